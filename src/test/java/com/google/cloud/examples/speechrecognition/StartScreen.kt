/*
 * Runs the activity under Robolectric with native graphics against the local TextToSpeechServer,
 * then dumps what the screen shows, both as text and as a PNG. The server's address goes into
 * tts.endpoint before the activity is built. The storage permission is answered as granted so the
 * screen stays open. printTexts then walks the decor view depth first.
 */
package com.google.cloud.examples.speechrecognition

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.cloud.texttospeech.standin.TextToSpeechServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * The README's start command (`mvn test -Dtest=StartScreen`; plain `mvn test` does not run it): opens
 * the screen in its host, prints the texts it shows and saves a picture of it as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {
    @Test
    fun start() {
        val server = TextToSpeechServer.start(0)
        System.setProperty("tts.endpoint", server.endpoint)
        println("Cloud Text-to-Speech stand-in at ${server.endpoint}")
        val activity = Robolectric.buildActivity(TextMP3Activity::class.java).setup().get()
        activity.onRequestPermissionsResult(200, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        val screen = activity.window.decorView
        printTexts(screen)
        // createBitmap throws if the laid-out decor view has a width or height of 0.
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        FileOutputStream("target/screen.png").use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
        server.stop()
    }

    private fun printTexts(view: View) {
        // A hidden or gone view is skipped together with all its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            // A view without an id prints its bare text.
            val name = if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id) + ": "
            println(name + view.text)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
