package jp.dorlemex.readingmemo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.PackageInfoCompat
import org.json.JSONObject

/**
 * 新しい版が公開されていれば知らせる。公開先は最新版を
 * {"versionCode": …, "versionName": …, "url": …} のJSONで返す。
 */
object AppUpdater {

    /**
     * Where releases are published; %s is the app's name. It points at the stand-in in stubs/ on
     * this machine, and is to be pointed at the real release server (README).
     */
    var releaseUrl = "http://localhost:8631/releases/%s"

    fun check(activity: Activity, app: String) {
        // The request runs off the main thread, as MainActivity.onScanned's lookup does.
        Thread {
            // A server that is down, an HTTP error or bad JSON shows nothing, as in BookLookup.find.
            runCatching {
                val conn = URL(releaseUrl.format(app)).openConnection() as HttpURLConnection
                conn.connectTimeout = 6000
                conn.readTimeout = 6000
                val latest = try {
                    JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                } finally {
                    conn.disconnect()
                }
                val installed = PackageInfoCompat.getLongVersionCode(
                    activity.packageManager.getPackageInfo(activity.packageName, 0))
                if (latest.getLong("versionCode") <= installed) return@Thread
                val name = latest.getString("versionName")
                val url = latest.getString("url")
                activity.runOnUiThread {
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    AlertDialog.Builder(activity).setTitle("新しい版 $name があります")
                        .setPositiveButton("ダウンロード") { _, _ ->
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }.setNegativeButton("やめる", null).show()
                }
            }
        }.start()
    }
}
