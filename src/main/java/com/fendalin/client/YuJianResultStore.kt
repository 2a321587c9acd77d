/*
 * Stores analysis results. persist hashes the source video to build the record id, normalizes
 * rally times and cuts padded rally clips into the gallery through saveVideo, which lists each
 * saved URI in the record's owned_media.txt. It then writes result.json and prepends a summary to
 * index.json. Later calls such as setHighlights and attachEditedVideos rewrite result.json and the
 * matching index entry under the companion lock, and resultFile only accepts files under
 * analysis_results. Deleting a record removes its index entry, its owned media and its directory,
 * and removes the source video too only when asked and the source is not shared.
 */
package com.fendalin.client

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import com.fendalin.client.RallyStatisticsKt.buildRallyStatistics
import com.fendalin.client.RallyStatisticsKt.strokeCountsFromStored
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * 分析结果存储：结果 JSON 与索引存放在 filesDir/analysis_results，回合片段和合辑保存到相册 DCIM/YuJian。
 *
 * 每条记录一个目录 analysis_results/<id>，id 为 "<创建毫秒>_<源视频 md5>"；index.json 为全部记录的摘要，
 * 新记录在前。记录目录里的 owned_media.txt 列出该记录保存到媒体库的视频，删除记录时一并删除。
 */
class YuJianResultStore(private val context: Context) {
    /**
     * Every record directory, index.json and its temporary files live here, and resultFile rejects
     * any path outside it.
     */
    private val root = File(context.filesDir, "analysis_results")
    /**
     * The index holds one summary object per record, newest first, because persist prepends.
     */
    private val indexFile = File(root, "index.json")

    /**
     * 保存一次分析：补齐回合的 startSec/endSec，逐回合切片（onProgress 报告进度，每切完一段调用
     * onComplete，它可抛出以停止保存），写入结果 JSON 与索引，并把 id、storage（resultDir、jsonUri、
     * clips）等写回 result。失败时删除已保存的片段和记录目录后重新抛出。
     */
    fun persist(
        videoPath: String,
        result: JSONObject,
        rallies: JSONArray,
        durationSec: Double,
        createdAt: Long,
        sourceUri: String? = null,
        highlightReady: Boolean = false,
        onProgress: (Int, Int) -> Unit = { processed, total -> emptyCallback(processed, total) },
        onComplete: () -> Unit = {},
    ) {
        val source = File(videoPath)
        val md5 = md5Of(source)
        // For example, createdAt 42 gives an id of "42_" followed by the 32 hex digits of the MD5,
        // so the same video analysed at a different time gets a separate record.
        val id = "${createdAt}_$md5"
        // The directory is created before the try so the rollback below has something to remove;
        // saveVideo appends clip URIs into it.
        val resultDir = File(root, id).apply { mkdirs() }
        val jsonFile = File(resultDir, "result.json")
        try {
            // Analyzer rallies carry serve_time/end_time, finalized live rallies startSec/endSec.
            for (index in 0 until rallies.length()) {
                val rally = rallies.getJSONObject(index)
                // If a rally has neither startSec nor serve_time, the value is NaN, which
                // JSONObject.put rejects by throwing, and persist rolls back. A value of -0.2 in a
                // 30 s video is stored as 0.0.
                rally.put("startSec", rally.optDouble("startSec", rally.optDouble("serve_time")).coerceIn(0.0, durationSec))
                rally.put("endSec", rally.optDouble("endSec", rally.optDouble("end_time")).coerceIn(0.0, durationSec))
            }
            val clips = JSONArray()
            // Reporting 0 of the total first lets the caller show the total even when there are no
            // rallies.
            onProgress(0, rallies.length())
            for (index in 0 until rallies.length()) {
                val rally = rallies.getJSONObject(index)
                // A clip spans the rally padded by 0.5 s on each side, clamped to the video
                // (rallyClipMatches checks the same span).
                val startSec = maxOf(0.0, rally.getDouble("startSec") - CLIP_PAD_SEC)
                val endSec = minOf(durationSec, rally.getDouble("endSec") + CLIP_PAD_SEC)
                val clip = JSONObject()
                    .put("index", index + 1)
                    .put("startSec", startSec)
                    .put("endSec", endSec)
                    .put("durationSec", endSec - startSec)
                // The temporary cut is deleted in the finally block whether or not it was saved,
                // because saveVideo copies its bytes into the media store.
                val cut = File.createTempFile("rally_", ".mp4", context.cacheDir)
                try {
                    cutClip(videoPath, startSec, endSec, cut)
                    // Passing resultDir lists the new URI in owned_media.txt, so both rollback and
                    // deleteAnalysisRecord remove it.
                    val uri = saveVideo(cut.absolutePath, "YuJian_${id}_rally_${index + 1}.mp4", resultDir.absolutePath)
                    clip.put("uri", uri.toString()).put("virtual", false)
                } catch (error: Exception) {
                    // A clip that cannot be cut now stays virtual and is exported on demand.
                    Log.w(TAG, "rally ${index + 1} not cut: ${error.message}")
                    // Only Exception is caught here; an Error still reaches the outer catch and
                    // rolls back the whole record.
                    clip.put("uri", "").put("virtual", true)
                } finally {
                    cut.delete()
                }
                clips.put(clip)
                onProgress(index + 1, rallies.length())
                // If onComplete throws, the outer catch deletes the clips saved so far along with
                // the record directory.
                onComplete()
            }
            val jsonUri = Uri.fromFile(jsonFile).toString()
            // An explicit sourceUri wins; a blank stored value becomes null, so no sourceUri key
            // is written.
            val resolvedSourceUri = sourceUri ?: result.optString("sourceUri").takeIf { it.isNotBlank() }
            result.put("id", id)
                .put("createdAt", createdAt)
                .put("sourcePath", source.absolutePath)
                .put("sourceMd5", md5)
                .put("highlightReady", highlightReady)
                .put("rallies", rallies)
                .put("storage", JSONObject()
                    .put("resultDir", resultDir.absolutePath)
                    .put("jsonPath", jsonFile.absolutePath)
                    .put("jsonUri", jsonUri)
                    .put("clips", clips))
            if (resolvedSourceUri != null) result.put("sourceUri", resolvedSourceUri)
            // result.json is written before the index, so the index never gains an entry whose
            // file was not written in this call.
            writeAtomically(jsonFile, result.toString())
            val entry = JSONObject()
                .put("id", id)
                .put("createdAt", createdAt)
                .put("source", result.optString("source", "本地视频"))
                .put("sourcePath", source.absolutePath)
                .put("sourceMd5", md5)
                .put("durationSec", durationSec)
                .put("rallyCount", rallies.length())
                .put("clipCount", clips.length())
                .put("highlightReady", highlightReady)
                .put("selectedRallies", JSONArray())
                .put("resultDir", resultDir.absolutePath)
                .put("jsonUri", jsonUri)
            if (resolvedSourceUri != null) entry.put("sourceUri", resolvedSourceUri)
            // The read, prepend and write happen under one lock, so concurrent persist or delete
            // calls cannot drop each other's entries.
            synchronized(lock) {
                val entries = readIndex()
                val kept = JSONArray().put(entry)
                for (index in 0 until entries.length()) kept.put(entries.getJSONObject(index))
                writeAtomically(indexFile, kept.toString())
            }
            Log.i(TAG, "saved id=$id rallies=${rallies.length()} clips=${clips.length()}")
        } catch (error: Throwable) {
            // Owned media is deleted first, because its list lives in resultDir and is gone once
            // the directory is removed.
            ownedMedia(resultDir).forEach(::deleteUri)
            resultDir.deleteRecursively()
            throw error
        }
    }

    /** 全部记录的索引（JSON 数组文本），新记录在前。 */
    fun loadIndex(): String = synchronized(lock) { readIndex().toString() }

    /** 源视频是否已不存在：空路径、读不到的 content URI 或不存在的文件。 */
    fun sourceVideoMissing(path: String): Boolean {
        // A blank path counts as missing. A content URI is probed by opening it, a file URI by its
        // path, and anything else as a plain path.
        if (path.isBlank()) return true
        val uri = Uri.parse(path)
        return when (uri.scheme) {
            ContentResolver.SCHEME_CONTENT -> isUriAbsent(this, uri)
            ContentResolver.SCHEME_FILE -> !File(uri.path.orEmpty()).isFile
            else -> !File(path).isFile
        }
    }

    /** 删除前的选项：源视频是否被其它记录共用、是否还在，以及能否一并删除源视频。 */
    fun analysisDeletionOptions(id: String): Map<String, Any> = synchronized(lock) {
        val entries = readIndex()
        // findRecord throws when the id is not in the index, so the options are never built for an
        // unknown record.
        val record = findRecord(entries, id)
        val shared = analysisSourceShared(record, entries)
        val missing = recordSourceMissing(record)
        // The source can only be deleted when it is neither shared with another record nor already
        // missing.
        mapOf("id" to id, "sourceShared" to shared, "sourceMissing" to missing, "canDeleteSource" to (!shared && !missing))
    }

    /**
     * 删除记录、它的目录和它保存到媒体库的视频。deleteSource 时源视频也删除，但被其它记录共用的
     * 源视频总是保留。
     */
    fun deleteAnalysisRecord(id: String, deleteSource: Boolean): Map<String, Any> = synchronized(lock) {
        val entries = readIndex()
        val record = findRecord(entries, id)
        val shared = analysisSourceShared(record, entries)
        val kept = JSONArray()
        for (index in 0 until entries.length()) {
            // Every entry except the one with this id is kept, in its original order.
            entries.getJSONObject(index).takeIf { it.optString("id") != id }?.let(kept::put)
        }
        // The index is rewritten before any files are removed, so the record is gone from the
        // index even if a later deletion fails.
        writeAtomically(indexFile, kept.toString())
        val resultDir = File(root, id)
        ownedMedia(resultDir).forEach(::deleteUri)
        resultDir.deleteRecursively()
        var sourceDeleted = false
        // The shared flag computed before the entry was dropped decides whether the source is
        // touched at all.
        if (deleteSource && !shared) {
            record.optString("sourceUri").takeIf { it.startsWith("content:") }?.let { sourceDeleted = deleteUri(it) }
            // delete() runs first in this expression, so the file is removed even when the content
            // URI was already deleted; sourceDeleted is true if either succeeded.
            record.optString("sourcePath").takeIf { it.isNotBlank() }?.let(::File)?.let { sourceDeleted = it.delete() || sourceDeleted }
        }
        mapOf("id" to id, "deleted" to true, "sourceShared" to shared, "sourceDeleted" to sourceDeleted)
    }

    /** 保存精彩回合选择（1 起的回合序号）。 */
    fun setHighlights(jsonUri: String, selected: List<*>) {
        synchronized(lock) {
            val file = resultFile(jsonUri)
            val result = JSONObject(file.readText())
            val rallyCount = result.getJSONArray("rallies").length()
            // A non-number entry throws. Duplicates are collapsed and sorted, so [3, 1, 3] becomes
            // [1, 3].
            val indexes = selected.map { (it as? Number)?.toInt() ?: error("回合序号无效：$it") }.distinct().sorted()
            // Range is checked before anything is written; 0 or a number above the rally count
            // leaves both files unchanged.
            require(indexes.all { it in 1..rallyCount }) { "回合序号超出范围" }
            // An empty selection clears highlightReady in both result.json and the index entry.
            result.put("selectedRallies", JSONArray(indexes)).put("highlightReady", indexes.isNotEmpty())
            writeAtomically(file, result.toString())
            updateEntry(result.optString("id")) { entry ->
                entry.put("selectedRallies", JSONArray(indexes)).put("highlightReady", indexes.isNotEmpty())
            }
        }
    }

    /** 已保存的统计表，没有时按回合和已存拍数现算（buildRallyStatistics 形式：rows、summary）。 */
    fun loadOrBuildStatistics(jsonUri: String): JSONObject {
        val result = JSONObject(resultFile(jsonUri).readText())
        // A stored statistics table is returned as it is; only when it is absent is one built from
        // montageSegments and the stored stroke counts.
        result.optJSONObject("statistics")?.let { return it }
        val segments = montageSegments(result)
        return buildRallyStatistics(segments, strokeCountsFromStored(result, segments.size))
    }

    /**
     * 现切一段回合视频：save 时存入相册并返回媒体库 URI，否则写入 cache/shared_reports 并返回
     * FileProvider URI，供分享。
     */
    fun exportRally(jsonUri: String, index: Int, save: Boolean): Uri {
        val result = JSONObject(resultFile(jsonUri).readText())
        val clips = result.getJSONObject("storage").getJSONArray("clips")
        // Clips are matched by their 1-based index field, not by array position, and the cut uses
        // the clip's stored padded times.
        val clip = (0 until clips.length()).map(clips::getJSONObject).firstOrNull { it.optInt("index") == index }
            ?: error("回合 $index 不存在")
        val name = "YuJian_Rally_${index}_${System.currentTimeMillis()}.mp4"
        if (save) {
            val cut = File.createTempFile("rally_", ".mp4", context.cacheDir)
            try {
                cutClip(result.getString("videoPath"), clip.getDouble("startSec"), clip.getDouble("endSec"), cut)
                // A rally the user saves is the user's: it stays when the record is deleted.
                return saveVideo(cut.absolutePath, name)
            } finally {
                cut.delete()
            }
        }
        // The name includes the current milliseconds, so repeated exports of one rally get
        // distinct files.
        val shared = File(File(context.cacheDir, "shared_reports").apply { mkdirs() }, name)
        try {
            cutClip(result.getString("videoPath"), clip.getDouble("startSec"), clip.getDouble("endSec"), shared)
        } catch (error: Throwable) {
            // A partial shared file is removed before the error propagates.
            shared.delete()
            throw error
        }
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", shared)
    }

    /**
     * 把视频复制到相册 DCIM/YuJian 并返回其媒体库 URI。给出 resultDir 时，该视频登记为这条记录所有，
     * 删除记录时一并删除。
     */
    fun saveVideo(path: String, displayName: String, resultDir: String? = null): Uri {
        val source = File(path)
        // A missing or zero-length file is rejected before any media store row is created.
        require(source.isFile && source.length() > 0L) { "视频文件不存在或为空" }
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/YuJian")
                // On Q and later the row stays pending, hidden from other apps, until publishVideo
                // clears the flag after the copy.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        // insert can return null, which is turned into an exception here.
        val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("无法创建相册视频")
        try {
            resolver.openOutputStream(uri)?.use { output ->
                source.inputStream().use { input -> input.copyTo(output) }
            } ?: error("无法写入相册视频")
            publishVideo(uri.toString())
            // The URI is listed as owned only after the copy and publish have succeeded.
            resultDir?.let { File(it, OWNED_MEDIA).appendText("$uri\n") }
            return uri
        } catch (error: Throwable) {
            // Any failure deletes the inserted row, so no empty or pending entry is left in the
            // gallery.
            resolver.delete(uri, null, null)
            throw error
        }
    }

    /** 结束媒体库条目的待定状态，让其它应用可见。 */
    fun publishVideo(uri: String) {
        // Before Q no pending flag was set, so there is nothing to clear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.contentResolver.update(
                Uri.parse(uri),
                ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                null,
                null,
            )
        }
    }

    /** 删除一个媒体库条目；失败或不存在时返回 false。 */
    fun deleteUri(uri: String): Boolean =
        runCatching { context.contentResolver.delete(Uri.parse(uri), null, null) > 0 }.getOrDefault(false)

    /**
     * 写入追球与剪辑结果：回合片段、拍数、统计表，以及合辑（montage 为 null 时保留原合辑，除非
     * replaceMontage）。
     */
    fun attachEditedVideos(
        jsonUri: String,
        clips: JSONArray,
        montage: JSONObject?,
        strokes: JSONArray?,
        statistics: JSONObject?,
        replaceMontage: Boolean,
    ) {
        synchronized(lock) {
            val file = resultFile(jsonUri)
            val result = JSONObject(file.readText())
            result.getJSONObject("storage").put("clips", clips)
            // montage null with replaceMontage removes the key, because JSONObject.put with null
            // removes the mapping; null strokes or statistics likewise remove those keys.
            if (montage != null || replaceMontage) result.put("montage", montage)
            result.put("strokes", strokes).put("statistics", statistics)
            writeAtomically(file, result.toString())
            updateEntry(result.optString("id")) { entry ->
                entry.put("clipCount", clips.length()).put("hasMontage", result.has("montage"))
            }
        }
    }

    /** 按源视频片段 [startSec, endSec] 复制音视频样本到新的 MP4，从起点前最近的关键帧开始。 */
    private fun cutClip(videoPath: String, startSec: Double, endSec: Double, target: File) {
        require(endSec > startSec) { "回合时间无效" }
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(videoPath)
            muxer = MediaMuxer(target.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val tracks = HashMap<Int, Int>()
            // The buffer starts at 4 MiB and grows to the largest KEY_MAX_INPUT_SIZE of any
            // selected track.
            var bufferSize = 4 shl 20
            for (track in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(track)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                // Tracks other than video and audio are skipped, and the map turns extractor track
                // indexes into muxer track indexes.
                if (!mime.startsWith("video/") && !mime.startsWith("audio/")) continue
                extractor.selectTrack(track)
                tracks[track] = muxer.addTrack(format)
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = maxOf(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                }
                if (mime.startsWith("video/") && format.containsKey(MediaFormat.KEY_ROTATION)) {
                    // The video rotation is carried over so the clip plays in the same
                    // orientation.
                    muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION))
                }
            }
            require(tracks.isNotEmpty()) { "视频没有可切的轨道" }
            // Example: 1.25 s becomes 1 250 000 µs.
            val startUs = (startSec * 1_000_000).toLong()
            val endUs = (endSec * 1_000_000).toLong()
            // Seeking to the previous sync sample makes the clip start on a keyframe, which can be
            // before startSec.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            muxer.start()
            val buffer = ByteBuffer.allocate(bufferSize)
            val info = MediaCodec.BufferInfo()
            val finished = HashSet<Int>()
            var baseUs = -1L
            var written = 0
            while (finished.size < tracks.size) {
                val track = extractor.sampleTrackIndex
                if (track < 0) break
                val timeUs = extractor.sampleTime
                // A track counts as finished at its first sample past endUs; the loop ends when
                // every selected track is finished or the extractor runs out.
                if (timeUs > endUs) {
                    finished += track
                } else {
                    // The first sample read after the seek becomes time zero. Example: a keyframe
                    // at 0.9 s when cutting from 1.25 s is written at 0, and a sample at 1.25 s at
                    // 350 000 µs.
                    if (baseUs < 0L) baseUs = timeUs
                    // Samples earlier than the base, for example audio ahead of the first video
                    // keyframe, are dropped so no timestamp goes negative.
                    if (timeUs >= baseUs) {
                        val size = extractor.readSampleData(buffer, 0)
                        if (size < 0) break
                        val keyFrame = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                        info.set(0, size, timeUs - baseUs, if (keyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                        muxer.writeSampleData(tracks.getValue(track), buffer, info)
                        written++
                    }
                }
                if (!extractor.advance()) break
            }
            // A clip with no samples throws before stop, so the caller's temporary file is
            // deleted.
            require(written > 0) { "回合区间内没有视频样本" }
            muxer.stop()
        } finally {
            // The muxer is still null if setDataSource or the muxer constructor failed.
            muxer?.release()
            extractor.release()
        }
    }

    /**
     * A missing index file reads as an empty array, so the first persist starts a new index.
     */
    private fun readIndex(): JSONArray =
        if (indexFile.isFile) JSONArray(indexFile.readText()) else JSONArray()

    private fun findRecord(entries: JSONArray, id: String): JSONObject =
        (0 until entries.length()).map(entries::getJSONObject).firstOrNull { it.optString("id") == id }
            ?: error("分析记录不存在")

    /**
     * An unknown id leaves the array unchanged, but it is still rewritten; callers hold the lock.
     */
    private fun updateEntry(id: String, change: (JSONObject) -> Unit) {
        val entries = readIndex()
        (0 until entries.length()).map(entries::getJSONObject).firstOrNull { it.optString("id") == id }?.let(change)
        writeAtomically(indexFile, entries.toString())
    }

    private fun recordSourceMissing(record: JSONObject): Boolean {
        val path = record.optString("sourcePath")
        val uri = record.optString("sourceUri")
        // A record counts as missing only when its path is missing and its URI is blank or missing
        // too. A gone file with a readable content URI gives false.
        return sourceVideoMissing(path) && (uri.isBlank() || sourceVideoMissing(uri))
    }

    /** 只接受本存储自己的结果文件（file: URI 或路径），不在 analysis_results 下的一律拒绝。 */
    private fun resultFile(jsonUri: String): File {
        val uri = Uri.parse(jsonUri)
        // canonicalFile resolves ".." segments, so a path that climbs out of analysis_results
        // fails the check below.
        val file = File(if (uri.scheme == ContentResolver.SCHEME_FILE) uri.path.orEmpty() else jsonUri).canonicalFile
        // The appended separator keeps a sibling directory whose name merely begins with
        // analysis_results from matching.
        require(file.path.startsWith(root.canonicalPath + File.separator) && file.isFile) { "找不到分析结果文件，请重新分析" }
        return file
    }

    /**
     * No list file, or only blank lines, gives an empty list.
     */
    private fun ownedMedia(resultDir: File): List<String> =
        File(resultDir, OWNED_MEDIA).takeIf(File::isFile)?.readLines()?.filter { it.isNotBlank() }.orEmpty()

    private fun writeAtomically(file: File, text: String) {
        file.parentFile?.mkdirs()
        // The temporary file sits in the same directory, so the rename replaces the target in one
        // step and readers never see half-written JSON.
        val temporary = File(file.parentFile, "${file.name}.tmp")
        temporary.writeText(text)
        if (!temporary.renameTo(file)) {
            temporary.delete()
            error("无法保存分析结果")
        }
    }

    /**
     * The file is streamed in 1 MiB blocks, so large videos are hashed without loading them whole.
     */
    private fun md5Of(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(1 shl 20)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { toHexByte(it) }
    }

    companion object {
        private const val TAG = "YuJianResultStore"
        private const val CLIP_PAD_SEC = 0.5
        private const val OWNED_MEDIA = "owned_media.txt"

        /** One lock for every store instance: the index and result files are shared. */
        private val lock = Any()

        /**
         * Bytes are formatted unsigned as two hex digits: -1 gives "ff" and 10 gives "0a".
         */
        @JvmStatic
        fun toHexByte(value: Byte): String = "%02x".format(value)

        /** The default persist progress callback: does nothing (returns Unit for Java callers). */
        @JvmStatic
        fun emptyCallback(processed: Int, total: Int): Any = Unit

        /** True when the content URI can no longer be opened. */
        @JvmStatic
        fun isUriAbsent(store: YuJianResultStore, uri: Uri): Boolean = runCatching {
            // A null descriptor means absent; a descriptor that opens is closed at once and gives
            // false; any exception counts as absent.
            store.context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { false } ?: true
        }.getOrDefault(true)
    }
}
