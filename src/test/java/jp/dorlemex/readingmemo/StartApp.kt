/*
 * Launches the app under Robolectric with native graphics and renders what shows into a PNG. The
 * activity class is resolved by reflection from the launcher intent, so it follows the manifest
 * rather than naming MainActivity.
 */
package jp.dorlemex.readingmemo

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.StandInCamera
import stubs.StubServer

/**
 * 起動（README）。ランチャーと同じく、マニフェストの MAIN/LAUNCHER が指すアクティビティを開き、
 * 映った画面（出ていればダイアログも）を target/start.png に保存してそのパスを出す。
 * stubs/ の代役を立てて BookLookup と AppUpdater をそこへ向ける。-Dscan=<コード> を渡すと、
 * それをカメラの前に置いて「バーコードで登録」を押す。テストではないので何も確かめない。
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = StubServer().start()
        BookLookup.server = server.address
        AppUpdater.releaseUrl = server.address + "/releases/%s"
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        System.getProperty("scan")?.let {
            StandInCamera.code = it
            activity.findViewById<View>(R.id.scan).performClick()
        }
        // 通信は別スレッドなので、その結果が画面に出るまで少し待つ
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        val root = activity.window.decorView
        // The bitmap takes the size of the laid-out decor view.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        root.draw(canvas)
        // A dialog has its own window and isn't part of the activity's decor view, so it is drawn
        // separately, centred over a dim of black at alpha 80.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let {
            canvas.drawARGB(80, 0, 0, 0)
            canvas.translate((root.width - it.width) / 2f, (root.height - it.height) / 2f)
            it.draw(canvas)
        }
        // The relative path resolves against the working directory of the test run.
        val png = File("target/start.png").absoluteFile
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.stop()
        println("screen: $png")
    }
}
