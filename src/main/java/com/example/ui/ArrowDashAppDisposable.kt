/*
 * Compose effect cleanup that ends lifecycle observation and background music when the effect
 * leaves composition.
 */
package com.example.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.example.audio.SoundEffectManager

class ArrowDashAppDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Detaches the observer first, then stops music through the shared sound manager.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        SoundEffectManager.stopBackgroundMusic()
    }
}
