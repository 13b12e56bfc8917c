/*
 * Plays the game's short sound effects as system tones and a looping tone melody as background
 * music. Every effect takes the caller's sound setting and stays silent when it is off.
 */
package com.example.audio

import android.media.AudioManager
import android.media.ToneGenerator

object SoundEffectManager {
    private val tones: ToneGenerator? by lazy {
        try { ToneGenerator(AudioManager.STREAM_MUSIC, 70) } catch (e: RuntimeException) { null }
    }

    @Volatile
    var isMusicPlaying = false
        private set
    private var musicThread: Thread? = null

    private fun play(enabled: Boolean, tone: Int, durationMs: Int) {
        if (enabled) tones?.startTone(tone, durationMs)
    }

    fun playClick(enabled: Boolean) = play(enabled, ToneGenerator.TONE_PROP_BEEP, 60)
    fun playCoinReward(enabled: Boolean) = play(enabled, ToneGenerator.TONE_PROP_ACK, 180)
    fun playArrowEscape(enabled: Boolean) = play(enabled, ToneGenerator.TONE_PROP_BEEP2, 90)
    fun playArrowBlocked(enabled: Boolean) = play(enabled, ToneGenerator.TONE_PROP_NACK, 160)
    fun playLevelWin(enabled: Boolean) = play(enabled, ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 400)

    /** Starts the music loop when enabled and stops it otherwise. */
    fun updateMusicState(enabled: Boolean) {
        if (enabled) startBackgroundMusic() else stopBackgroundMusic()
    }

    @Synchronized
    private fun startBackgroundMusic() {
        if (isMusicPlaying) return
        isMusicPlaying = true
        musicThread = Thread {
            val melody = intArrayOf(ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_5)
            var i = 0
            try {
                while (isMusicPlaying) {
                    tones?.startTone(melody[i++ % melody.size], 200)
                    Thread.sleep(600)
                }
            } catch (e: InterruptedException) {
                // stopped
            }
        }.apply { isDaemon = true; start() }
    }

    @Synchronized
    fun stopBackgroundMusic() {
        isMusicPlaying = false
        musicThread?.interrupt()
        musicThread = null
    }
}
