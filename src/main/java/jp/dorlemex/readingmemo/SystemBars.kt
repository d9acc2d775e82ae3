/*
 * Pads the view by the window's system-bar insets each time they arrive, so its content stays
 * clear of the bars.
 */
package jp.dorlemex.readingmemo

import android.view.View

/**
 * ステータスバー・ナビゲーションバーの分だけ view に余白を取り、内容がバーに隠れないようにする。
 * targetSdk 35 では Android 15 以降、画面の端まで描かれるため。
 */
@Suppress("DEPRECATION")
fun padForSystemBars(view: View) = view.setOnApplyWindowInsetsListener { v, insets ->
    v.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
        insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
    // Returning the insets unconsumed lets child views receive them too.
    insets
}
