package com.fendalin.client

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.Build
import android.util.Log

import java.io.File
import java.nio.ByteBuffer

/**
 * Records the phone microphone to an AAC .m4a while the UVC camera records video, and muxes the
 * two into the final MP4. The built-in microphone is preferred, so a USB headset or the camera's
 * own microphone is not picked instead.
 */
class YuJianUvcAudioRecorder(private val context: Context) {
    companion object {
        private const val TAG = "YuJianUvcAudio"

        @JvmStatic
        fun describeDevice(recorder: YuJianUvcAudioRecorder, device: AudioDeviceInfo): String =
            recorder.describe(device)

        /**
         * Writes the video track of video and the audio track of audio into target (MP4) and
         * returns target.
         */
        @JvmStatic
        fun mux(video: File, audio: File, target: File): File {
            val videoExtractor = MediaExtractor()
            val audioExtractor = MediaExtractor()
            val muxer = MediaMuxer(target.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            try {
                videoExtractor.setDataSource(video.absolutePath)
                audioExtractor.setDataSource(audio.absolutePath)
                val videoTrack = muxer.addTrack(selectTrack(videoExtractor, "video/"))
                val audioTrack = muxer.addTrack(selectTrack(audioExtractor, "audio/"))
                muxer.start()
                copySamples(videoExtractor, muxer, videoTrack)
                copySamples(audioExtractor, muxer, audioTrack)
                muxer.stop()
            } finally {
                videoExtractor.release()
                audioExtractor.release()
                muxer.release()
            }
            Log.i(TAG, "muxed ${video.name} + ${audio.name} -> ${target.absolutePath}")
            return target
        }

        /** Selects the first track whose MIME type starts with prefix and returns its format. */
        private fun selectTrack(extractor: MediaExtractor, prefix: String): MediaFormat {
            for (index in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(index)
                if (format.getString(MediaFormat.KEY_MIME)?.startsWith(prefix) == true) {
                    extractor.selectTrack(index)
                    return format
                }
            }
            throw IllegalStateException("没有 $prefix 轨道")
        }

        private fun copySamples(extractor: MediaExtractor, muxer: MediaMuxer, track: Int) {
            val buffer = ByteBuffer.allocate(4 shl 20)
            val info = MediaCodec.BufferInfo()
            while (true) {
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) return
                info.set(0, size, extractor.sampleTime, extractor.sampleFlags)
                muxer.writeSampleData(track, buffer, info)
                extractor.advance()
            }
        }
    }

    private var recorder: MediaRecorder? = null
    private var output: File? = null

    private fun describe(device: AudioDeviceInfo): String =
        "${device.productName} type=${device.type} id=${device.id}"

    /** Starts recording to file; throws when the microphone cannot start. */
    fun start(file: File) {
        val inputs = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            .getDevices(AudioManager.GET_DEVICES_INPUTS)
        Log.i(TAG, "start ${file.absolutePath} inputs=${inputs.joinToString { describeDevice(this, it) }}")
        val mediaRecorder = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setAudioSamplingRate(44_100)
            mediaRecorder.setAudioEncodingBitRate(128_000)
            mediaRecorder.setOutputFile(file.absolutePath)
            inputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
                ?.let { mediaRecorder.setPreferredDevice(it) }
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (error: Throwable) {
            mediaRecorder.release()
            throw error
        }
        recorder = mediaRecorder
        output = file
    }

    /** Stops and finishes the .m4a file. */
    fun stop() {
        val mediaRecorder = recorder ?: return
        recorder = null
        try {
            mediaRecorder.stop()
        } finally {
            mediaRecorder.release()
        }
    }

    /** Stops after a failed recording and deletes the partial file. */
    fun abort() {
        val mediaRecorder = recorder ?: return
        recorder = null
        try {
            mediaRecorder.stop()
        } catch (error: RuntimeException) {
            Log.w(TAG, "abort: stop failed", error)
        } finally {
            mediaRecorder.release()
            output?.delete()
        }
    }
}
