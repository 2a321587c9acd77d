package capture

import android.media.MediaRecorder

/**
 * Hooks the phone camera's capture path reads while a live session runs: recorderFactory builds the
 * video recorder (path, width, height, bit rate, frame rate, rotation) and frameListener receives
 * each analysis frame (width, height, planes, captureTimeUs). Both are null when no session runs.
 */
object CaptureHooks {
    @JvmField @Volatile var recorderFactory: ((String?, Int, Int, Int, Int, Int) -> MediaRecorder)? = null
    @JvmField @Volatile var frameListener: ((HashMap<Any?, Any?>) -> Unit)? = null
}
