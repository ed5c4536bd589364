package com.example.ts2631_androidapp

import android.graphics.Bitmap
import android.graphics.Canvas
import com.example.ts2631_androidapp.R.id
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start with a TS2631 station stand-in plugged in (`mvn -B test -Dtest=AppStart`): it syncs,
 * prints the Datos screen and saves it as target/app-start.png. Not a test of its own: surefire runs
 * it only when named.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    @Test fun start() {
        val rig = StationRig().start()
        rig.run(1_000)
        val screen = buildString {
            appendLine("== Datos ==")
            appendLine("Estado: ${rig.text(id.tvIdentificador)}")
            appendLine(rig.text(id.tvStationId))
            appendLine(rig.text(id.tvUtrDateTime))
            rig.cards().forEach { (name, value, unit) -> appendLine("  $name: $value $unit") }
        }
        print(screen)
        val decor = rig.activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        val png = File("target/app-start.png").absoluteFile
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
        rig.stop()
    }
}
