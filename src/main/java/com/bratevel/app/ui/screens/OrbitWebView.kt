package com.bratevel.app.ui.screens

import android.content.Context
import android.webkit.WebView

// Держит страницу в начальной позиции: любой scrollTo сбрасывается в (0, 0).
internal class OrbitWebView(context: Context) : WebView(context) { override fun scrollTo(x: Int, y: Int) { super.scrollTo(0, 0) } }
