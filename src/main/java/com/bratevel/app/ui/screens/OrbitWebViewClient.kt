/*
 * Serves the web UI only from the app's night-orbit assets. Every request is intercepted, and each
 * failure returns an empty text/plain response. Navigation is always cancelled. After each page
 * load, the current snapshot is pushed in.
 */
package com.bratevel.app.ui.screens

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream

internal class OrbitWebViewClient(private val context: Context, private val snapshot: () -> String) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse {
        val url = request.url
        if (url.scheme != "https" || url.host != "orbit.example") return WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
        val path = url.path.orEmpty().removePrefix("/")
        // Rejecting ".." keeps lookups inside the night-orbit folder.
        if (path.contains("..")) return WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
        val extension = path.substringAfterLast('.')
        // A path with no dot uses the whole path as its extension and falls back to octet-stream.
        val mime = when (extension) { "html" -> "text/html"; "js" -> "application/javascript"; "css" -> "text/css"; "png" -> "image/png"; "webp" -> "image/webp"; else -> "application/octet-stream" }
        // Missing assets, including the empty root path, yield an empty body instead of an error.
        return try { WebResourceResponse(mime, "UTF-8", context.assets.open("night-orbit/$path")) } catch (_: Exception) { WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0))) }
    }
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
    /**
     * The supplier reads the latest snapshot, so reloads render current state.
     */
    override fun onPageFinished(view: WebView, url: String) { view.evaluateJavascript("window.rumiOrbit?.update(${snapshot()})", null) }
}
