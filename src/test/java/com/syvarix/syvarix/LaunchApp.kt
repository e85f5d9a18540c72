package com.syvarix.syvarix

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.syvarix.server.LocalServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app: `mvn -q test -Dtest=LaunchApp -Dscreen=target/screen.png`. Not a test: its name is outside
 * surefire's default includes, so `mvn test` skips it. It starts the server stand-in (a free user's config) and
 * points the app at it, registers the call-log stand-in; Robolectric runs the manifest's Application; this starts the manifest's launcher activity, follows the activities it starts, prints the visible view tree
 * (class, id, text) and writes the screen to the PNG named by -Dscreen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    companion object {
        init {
            val server = LocalServer.start("""{"created":"${java.time.LocalDateTime.now()}","show_ad_on_limit":false}""")
            System.setProperty("syvarix.api.url", server.url)
        }
    }

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(com.syvarix.device.CallLogProvider::class.java, android.provider.CallLog.AUTHORITY)
        Robolectric.setupContentProvider(com.syvarix.device.ContactsProvider::class.java, android.provider.ContactsContract.AUTHORITY)
        println("application: ${app.javaClass.name}")
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity? = null
        for (step in 0 until 5) {
            val cls = try {
                Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            } catch (e: ClassNotFoundException) {
                println("not in the build yet: ${e.message}")
                break
            }
            activity = Robolectric.buildActivity(cls, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            println("activity: ${cls.name}")
            intent = shadowOf(activity).nextStartedActivity ?: break
            if (intent.component == null) break
        }
        val root = (activity ?: return).window.decorView
        dump(root, "")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("screen", "target/screen.png")).absoluteFile
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $out")
    }

    private fun dump(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id != View.NO_ID) runCatching { " #" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName}$id$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), "$indent  ")
    }
}
