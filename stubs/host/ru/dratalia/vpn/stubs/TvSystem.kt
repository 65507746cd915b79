/*
 * Stand-in for the parts of Android that the TV set stand-in and the tests share: the service
 * manager that starts the services the app asks for, and a reader of the texts on screen.
 */
package ru.dratalia.vpn.stubs

import android.app.Activity
import android.app.Service
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object TvSystem {
    private val services = HashMap<String, ServiceController<out Service>>()

    /** Starts the services the app asked for and ends those that stopped themselves. */
    fun startServices() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, 1)
            if (shadowOf(controller.get()).isStoppedBySelf) services.remove(name)?.destroy()
        }
    }

    /** The texts on screen in order; those of the focused control are marked with ▶. */
    fun screenLines(activity: Activity): List<String> {
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode, focused: Boolean) {
            val inFocus = focused || node.config.getOrNull(SemanticsProperties.Focused) == true
            val mark = if (inFocus) "▶ " else ""
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "$mark[поле: $it]" }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += "$mark$it" }
            node.children.forEach { walk(it, inFocus) }
        }
        findCompose(activity.window.decorView)?.semanticsOwner?.unmergedRootSemanticsNode?.let { walk(it, false) }
        return lines
    }

    private fun findCompose(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findCompose(g.getChildAt(it)) } }
}
