/*
 * The start: opens the real MainActivity in Robolectric (with -Ddata as the intent's link and
 * -Dextras as key=value pairs), shows what its setContent holds and plays -Dsteps, separated by ';':
 * tap:<text>, type:<field label>=<text>, back, wait:<ms>, push:<title>|<body>[|<mail id>],
 * open:<link> (a link opened while the app runs), cell:<x>,<y>,<grid size> (taps that cell of the board),
 * tapnote (the player taps the last posted notification). tap: matches a text, test tag or content description,
 * type: a label or test tag.
 * After each step it writes target/screens/NN.png of the topmost window, prints the texts of the screen and
 * each open dialog, and the activities that the app started.
 * Run with: mvn -q -B -Pstart test -Dsteps="wait:2500;tap:Play"
 */
package com.example.start

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextReplacement
import com.example.MainActivity
import com.example.TestApp
import com.example.notifications.ArrowDashMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.supabase.standin.SupabaseServerStandIn
import java.io.File
import javax.imageio.ImageIO
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val compose = createComposeRule()

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }) +
            node.children.flatMap { texts(it) }

    @Test fun start() {
        SupabaseServerStandIn.start()
        // The player allows notifications when the app asks, so a pushed message is shown.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val intent = Intent(Intent.ACTION_MAIN)
        System.getProperty("data")?.takeIf { it.isNotBlank() }?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        System.getProperty("extras")?.split(',')?.filter { '=' in it }?.forEach {
            val (key, value) = it.split('=', limit = 2)
            value.toIntOrNull()?.let { n -> intent.putExtra(key, n) } ?: intent.putExtra(key, value)
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        compose.setContent { activity.content!!() }
        val dir = File("target/screens").apply { mkdirs() }
        val steps = listOf("show") + System.getProperty("steps").orEmpty().split(';').filter { it.isNotBlank() }
        steps.forEachIndexed { i, step ->
            val arg = step.substringAfter(':', "")
            when (step.substringBefore(':')) {
                "tap" -> compose.onAllNodes(hasClickAction() and (hasText(arg, substring = true, ignoreCase = true) or
                    hasTestTag(arg) or hasContentDescription(arg, substring = true, ignoreCase = true))).let { found ->
                    // A match in the topmost window (an open dialog) first, as the player can reach only that one.
                    val top = compose.onAllNodes(isRoot()).fetchSemanticsNodes().last().id
                    fun SemanticsNode.rootId(): Int = parent?.rootId() ?: id
                    found[found.fetchSemanticsNodes().indexOfFirst { it.rootId() == top }.coerceAtLeast(0)]
                }.apply { runCatching { performScrollTo() } }.performClick()
                "cell" -> arg.split(',').map { it.trim().toFloat() }.let { (x, y, n) ->
                    compose.onNodeWithTag("arrow_puzzle_board").performTouchInput { click(Offset((x + 0.5f) * width / n, (y + 0.5f) * height / n)) }
                }
                "tapnote" -> shadowOf(activity.getSystemService(android.app.NotificationManager::class.java)).allNotifications.last()
                    .let { controller.newIntent(shadowOf(it.contentIntent).savedIntent) }
                "type" -> compose.onAllNodes(hasSetTextAction() and (hasText(arg.substringBefore('='), substring = true) or hasTestTag(arg.substringBefore('='))))
                    .onFirst().performTextReplacement(arg.substringAfter('='))
                "open" -> controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(arg)))
                "back" -> @Suppress("DEPRECATION") activity.onBackPressed()
                "wait" -> compose.mainClock.advanceTimeBy(arg.toLong())
                "push" -> {
                    val parts = arg.split('|')
                    val data = mutableMapOf("title" to parts[0], "body" to parts.getOrElse(1) { "" })
                    parts.getOrNull(2)?.let { data["mail_id"] = it }
                    Robolectric.setupService(ArrowDashMessagingService::class.java).onMessageReceived(RemoteMessage(data))
                    shadowOf(activity.getSystemService(android.app.NotificationManager::class.java)).allNotifications
                        .forEach { println("notification: ${it.extras.getString("android.title")} / ${it.extras.getString("android.text")}") }
                }
            }
            TestApp.settle(400, compose)
            val file = File(dir, "%02d.png".format(i))
            ImageIO.write(compose.onAllNodes(isRoot()).onLast().captureToImage().toAwtImage(), "png", file)
            println("== $step -> $file")
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEachIndexed { window, root ->
                if (window > 0) println("  -- dialog")
                texts(root).forEach { println("  $it") }
            }
            @Suppress("DEPRECATION") // a chooser's own intent is shown through the one that it offers
            generateSequence { shadowOf(activity).nextStartedActivity }
                .forEach { println("  started: ${Uri.decode((it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: it).toUri(0))}") }
        }
    }
}
