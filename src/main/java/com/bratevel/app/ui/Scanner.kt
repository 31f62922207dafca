/*
 * The QR page's camera. QrCameraView shows the back camera's preview in a SurfaceView and opens the
 * camera once that surface exists. Each preview frame that arrives while no other frame is being
 * read goes to one analysis thread, where onBarcodeAnalyzed reads its luminance with ZXing's QR
 * reader. The first text read goes to onResult on the main thread, and handled keeps every later
 * frame of the same view from reporting again. The camera is released when the surface goes or the
 * view leaves the composition, and the analysis thread stops with it.
 */
package com.bratevel.app.ui

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.Camera
import android.hardware.display.DisplayManager
import android.util.Size
import android.view.Display
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import app.camera.util.SizeAreaComparator
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.Closeable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import util.threads.NamedDaemonThreadFactory

/** One preview frame in NV21: its first width × height bytes are the luminance plane. */
class CameraFrame(val data: ByteArray, val width: Int, val height: Int)

/**
 * The view is keyed to nothing but its own composition, so a page that shows it again, for example
 * after an unreadable code, starts with a fresh handled flag and reads again.
 */
@Composable
fun QrCameraView(modifier: Modifier = Modifier, onResult: (String) -> Unit) {
    val context = LocalContext.current
    val result by rememberUpdatedState(onResult)
    val camera = remember { QrCamera(context.applicationContext, QRCodeReader(), AtomicBoolean(false)) { result(it) } }
    // The callback is added before the view is attached, so the surface's creation is not missed.
    AndroidView(factory = { SurfaceView(it).apply { holder.addCallback(camera) } }, modifier = modifier)
    DisposableEffect(camera) { onDispose { camera.close() } }
}

/**
 * Reads one frame. A frame with no readable code, or any frame after the first code was read, is
 * dropped; the reader is reset after every frame so no state carries over to the next one.
 */
fun onBarcodeAnalyzed(
    reader: QRCodeReader,
    handled: AtomicBoolean,
    context: Context,
    onResult: (String) -> Unit,
    frame: CameraFrame,
) {
    if (handled.get()) return
    val source = PlanarYUVLuminanceSource(frame.data, frame.width, frame.height, 0, 0, frame.width, frame.height, false)
    val text = try {
        reader.decode(BinaryBitmap(HybridBinarizer(source))).text
    } catch (_: ReaderException) {
        null
    } finally {
        reader.reset()
    }
    if (text.isNullOrBlank() || !handled.compareAndSet(false, true)) return
    ContextCompat.getMainExecutor(context).execute { onResult(text) }
}

/**
 * The camera behind one QrCameraView. All camera calls happen on the main thread, where the surface
 * callbacks and the preview frames arrive; only the reading runs on the analysis thread.
 */
private class QrCamera(
    private val context: Context,
    private val reader: QRCodeReader,
    private val handled: AtomicBoolean,
    private val onResult: (String) -> Unit,
) : SurfaceHolder.Callback, Camera.PreviewCallback, Closeable {
    private val analysis = Executors.newSingleThreadExecutor(NamedDaemonThreadFactory("rumi-qr-analysis", true))
    private val busy = AtomicBoolean(false)
    private var camera: Camera? = null
    private var size = Size(0, 0)

    override fun surfaceCreated(holder: SurfaceHolder) {
        if (camera != null || analysis.isShutdown) return
        // A camera that is missing, in use or not permitted leaves the view dark.
        camera = try {
            open(holder)
        } catch (_: Exception) {
            null
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) = release()

    private fun open(holder: SurfaceHolder): Camera? {
        val info = Camera.CameraInfo()
        val id = (0 until Camera.getNumberOfCameras()).firstOrNull {
            Camera.getCameraInfo(it, info)
            info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
        } ?: return null
        val opened = Camera.open(id)
        try {
            val parameters = opened.parameters
            // The largest preview up to HD: enough for a code across the frame, light to read.
            val sizes = parameters.supportedPreviewSizes.map { Size(it.width, it.height) }.sortedWith(SizeAreaComparator(true))
            size = sizes.firstOrNull { it.width * it.height <= MAX_PREVIEW_AREA } ?: sizes.last()
            parameters.setPreviewSize(size.width, size.height)
            parameters.previewFormat = ImageFormat.NV21
            if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE in parameters.supportedFocusModes.orEmpty()) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            }
            opened.parameters = parameters
            opened.setDisplayOrientation((info.orientation - displayDegrees() + 360) % 360)
            opened.setPreviewDisplay(holder)
            opened.setPreviewCallback(this)
            opened.startPreview()
        } catch (e: Exception) {
            opened.release()
            throw e
        }
        return opened
    }

    private fun displayDegrees(): Int =
        when (context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)?.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }

    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        if (data == null || handled.get() || analysis.isShutdown || !busy.compareAndSet(false, true)) return
        val frame = CameraFrame(data, size.width, size.height)
        analysis.execute {
            try {
                onBarcodeAnalyzed(reader, handled, context, onResult, frame)
            } finally {
                busy.set(false)
            }
        }
    }

    private fun release() {
        val current = camera ?: return
        camera = null
        current.setPreviewCallback(null)
        current.stopPreview()
        current.release()
    }

    override fun close() {
        release()
        analysis.shutdownNow()
    }

    private companion object {
        const val MAX_PREVIEW_AREA = 1280 * 720
    }
}
