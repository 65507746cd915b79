/*
 * Stand-in for the TV set. It launches the app in Robolectric as the TV launcher would (not in
 * touch mode, with the mock extras when -Dtv.mock / -Dtv.mockSheet are given), reads remote keys
 * from standard input one per line and, after each, prints the texts on screen and saves a PNG of
 * it under target/tv/. Lines: UP, DOWN, LEFT, RIGHT, OK, BACK; `type <text>` types the text key by
 * key; `link <url>` opens the app with a link; `wait <seconds>` lets time pass; `home` sends the app
 * to the background; `launch` opens it again from the launcher (a new activity once it was closed,
 * app data kept). Like Android, it starts the services the app asks for, shows the VPN consent
 * (answered by the next OK or BACK), gives the window its default focus when a direction key finds
 * nothing focused, and lets time run as on the wall clock.
 */
package ru.dratalia.vpn.stubs

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.net.VpnService
import android.os.Looper
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.InputDeviceBuilder
import ru.dratalia.vpn.tv.TvMainActivity

@RunWith(TvHostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class TvHost {
    private val remote = InputDeviceBuilder.newBuilder().setId(7).setSources(InputDevice.SOURCE_DPAD).build()
    private var clock = System.currentTimeMillis()
    private var consent: Intent? = null
    private var shot = 0

    @Test
    fun run() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), TvMainActivity::class.java.name)
        System.getProperty("tv.mock")?.let { launch.putExtra("mock", it.toBoolean()) }
        System.getProperty("tv.mockSheet")?.let { launch.putExtra("mockSheet", it) }
        var controller = Robolectric.buildActivity(TvMainActivity::class.java, launch).setup()
        var activity = controller.get()
        var background = false
        settle(activity, wait = false)
        settle(activity)
        while (true) {
            val line = readLine()?.trim() ?: break
            val word = line.substringBefore(' ').uppercase()
            val rest = line.substringAfter(' ', "")
            when {
                consent != null && (word == "OK" || word == "BACK") -> {
                    val granted = word == "OK"
                    if (granted) ShadowVpnService.setPrepareResult(null)
                    shadowOf(activity).receiveResult(consent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
                    consent = null
                }
                word == "TYPE" -> KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(rest.toCharArray())
                    ?.forEach { activity.dispatchKeyEvent(it); idle() }
                word == "LINK" -> controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
                word == "HOME" && !background && !activity.isFinishing -> {
                    controller.pause().stop()
                    background = true
                }
                word == "LAUNCH" && activity.isFinishing -> {
                    if (!background) controller.pause().stop()
                    controller.destroy()
                    controller = Robolectric.buildActivity(TvMainActivity::class.java, launch).setup()
                    activity = controller.get()
                    background = false
                }
                word == "LAUNCH" -> if (background) {
                    controller.restart().resume()
                    background = false
                }
                word == "WAIT" -> Thread.sleep((rest.toDoubleOrNull() ?: 1.0).times(1000).toLong())
                word in KEYS -> press(activity, KEYS.getValue(word))
                else -> println("? $line")
            }
            settle(activity)
        }
        if (!background) controller.pause().stop()
        controller.destroy()
    }

    private fun press(activity: Activity, code: Int) {
        for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val event = KeyEvent(action, code)
            shadowOf(event).setDevice(remote)
            val handled = activity.dispatchKeyEvent(event)
            if (!handled && code in DIRECTIONS && activity.window.decorView.findFocus() == null) {
                activity.window.decorView.restoreDefaultFocus()
            }
            idle()
        }
    }

    /** Runs what is due on the main thread, with the app's clock following the wall clock. */
    private fun idle() {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(now - clock, TimeUnit.MILLISECONDS)
        clock = now
    }

    /** Lets background calls land, plays the system's part, then shows the screen. */
    private fun settle(activity: Activity, wait: Boolean = true) {
        if (wait) repeat(30) {
            Thread.sleep(20)
            idle()
            TvSystem.startServices()
        }
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val started = shadowOf(activity).nextStartedActivityForResult ?: break
            if (VpnService.prepare(activity)?.filterEquals(started.intent) == true) consent = started.intent
            else println("[открыто: ${started.intent.dataString ?: started.intent}]")
        }
        println("---- экран ${++shot}")
        TvSystem.screenLines(activity).forEach(::println)
        val notifications = app.getSystemService(NotificationManager::class.java)!!.activeNotifications
        notifications.forEach { println("[уведомление: ${it.notification.extras.getCharSequence("android.title")}]") }
        if (consent != null) println("[системный запрос VPN: OK — разрешить, BACK — отказать]")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/tv/screen-%03d.png".format(shot)).apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[снимок: $file]")
        System.out.flush()
    }

    private companion object {
        val KEYS = mapOf(
            "UP" to KeyEvent.KEYCODE_DPAD_UP, "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
            "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT, "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "OK" to KeyEvent.KEYCODE_DPAD_CENTER, "BACK" to KeyEvent.KEYCODE_BACK,
        )
        val DIRECTIONS = KEYS.filterKeys { it != "OK" && it != "BACK" }.values
    }
}
