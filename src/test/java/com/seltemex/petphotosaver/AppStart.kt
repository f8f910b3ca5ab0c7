package com.seltemex.petphotosaver

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.seltemex.stubs.ApiServer
import com.seltemex.stubs.PrintServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The README's start command (not part of the test run): starts the API server stand-in, then the app
 * at its launcher activity as Android does, prints the texts that the screen shows and saves a screenshot as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)  // the print stand-in's TLS is the JDK's own
class AppStart {

    @Test
    fun start() {
        // The app's API server is stood in for by stubs/java/com/seltemex/stubs/ApiServer.java; the setting points ApiService at it.
        val server = ApiServer.start()
        System.setProperty("petphotosaver.api.url", server.url)
        println("API server stand-in: " + server.url)
        // The print service behind the print SDK: stubs/java/com/seltemex/stubs/PrintServer.java, which points the SDK's setting at itself.
        val printServer = PrintServer.start()
        printServer.useAsPrintService()
        println("Print service stand-in: " + printServer.url)
        val activity = StartTest.launch()
        val root = activity.window.decorView
        println("Screen: " + activity.javaClass.name)
        printTexts(root)
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target").mkdirs()
        FileOutputStream("target/screen.png").use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  [" + view.javaClass.simpleName + "] " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
