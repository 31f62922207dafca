// Stands in for the phone's camera, which Robolectric lacks: its ShadowCamera opens but never
// delivers a preview frame, and its SurfaceView never gets a surface. CameraStandIn (in place of
// ShadowCamera) is one back camera whose preview shows the image file named by the run's
// stubs.camera.image property: while the preview runs it sends that image, fitted into the preview
// size the app set, as NV21 frames ten times a second to the app's preview callback, on the looper
// that started the preview. CameraSurfaceStandIn gives a SurfaceView its surface when the view is
// attached, as a device does. Robolectric shadows, test scope; register them with
// @Config(shadows = [CameraStandIn::class, CameraSurfaceStandIn::class]).
package stubs.camera

import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.File
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(Camera::class)
class CameraStandIn {
    @RealObject private lateinit var camera: Camera
    private var parameters: Camera.Parameters? = null
    private var callback: Camera.PreviewCallback? = null
    @Volatile private var running = false

    @Implementation
    fun getParameters(): Camera.Parameters = parameters
        ?: ReflectionHelpers.callConstructor(Camera.Parameters::class.java, ClassParameter.from(Camera::class.java, camera))
            .also { it.unflatten(PARAMETERS); parameters = it }

    @Implementation
    fun setParameters(parameters: Camera.Parameters) {
        this.parameters = parameters
    }

    @Implementation
    fun setPreviewDisplay(holder: SurfaceHolder?) = Unit

    @Implementation
    fun setDisplayOrientation(degrees: Int) = Unit

    @Implementation
    fun setPreviewCallback(callback: Camera.PreviewCallback?) {
        this.callback = callback
    }

    @Implementation
    fun startPreview() {
        val size = getParameters().previewSize
        val frame = frame(size.width, size.height) ?: return
        val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        running = true
        thread(isDaemon = true, name = "camera-stand-in") {
            while (running) {
                handler.post { if (running) callback?.onPreviewFrame(frame, camera) }
                Thread.sleep(FRAME_MS)
            }
        }
    }

    @Implementation
    fun stopPreview() {
        running = false
    }

    @Implementation
    fun release() {
        running = false
        callback = null
    }

    companion object {
        /** The run names the image the camera sees with this system property. */
        const val IMAGE = "stubs.camera.image"
        private const val FRAME_MS = 100L
        private const val PARAMETERS = "preview-size=640x480;preview-size-values=320x240,640x480;" +
            "preview-format=yuv420sp;preview-format-values=yuv420sp"

        @JvmStatic
        @Implementation
        fun open(cameraId: Int): Camera = Shadow.newInstanceOf(Camera::class.java)

        @JvmStatic
        @Implementation
        fun getNumberOfCameras(): Int = 1

        @JvmStatic
        @Implementation
        fun getCameraInfo(cameraId: Int, info: Camera.CameraInfo) {
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK
            info.orientation = 90
        }

        /** The image scaled to fit width × height on white, as luminance plus neutral chroma. */
        private fun frame(width: Int, height: Int): ByteArray? {
            val image = System.getProperty(IMAGE)?.let { ImageIO.read(File(it)) } ?: return null
            val scale = minOf(width.toDouble() / image.width, height.toDouble() / image.height)
            val left = (width - image.width * scale) / 2
            val top = (height - image.height * scale) / 2
            val nv21 = ByteArray(width * height * 3 / 2) { 128.toByte() }
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val sx = ((x - left) / scale).toInt()
                    val sy = ((y - top) / scale).toInt()
                    val luminance = if (x >= left && y >= top && sx < image.width && sy < image.height) {
                        val rgb = image.getRGB(sx, sy)
                        (299 * (rgb shr 16 and 0xFF) + 587 * (rgb shr 8 and 0xFF) + 114 * (rgb and 0xFF)) / 1000
                    } else {
                        255
                    }
                    nv21[y * width + x] = luminance.toByte()
                }
            }
            return nv21
        }
    }
}

@Implements(SurfaceView::class)
class CameraSurfaceStandIn : ShadowSurfaceView() {
    @Implementation
    override fun onAttachedToWindow() {
        fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(fakeSurfaceHolder) }
    }
}
