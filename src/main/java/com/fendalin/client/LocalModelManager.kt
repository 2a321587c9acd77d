/*
 * Downloads a fixed list of model files into app-private storage and treats a file as usable only
 * when its exact size and SHA-256 match its Spec. initialize goes through the list, skips files
 * that already pass valid unless forced, streams each download into a ".download" sibling,
 * verifies it and then renames it into place. status recomputes readiness by hashing every file.
 * requireReady and copyTo rely on the same check, so initialize must have succeeded before either
 * is used.
 */
package com.fendalin.client

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class LocalModelManager(private val context: Context) {
    /**
     * One expected file: kind and version pick the remote directory, name is the file, and size
     * plus lowercase hex sha256 are what valid compares against.
     */
    data class Spec(val kind: String, val version: String, val name: String, val size: Long, val sha256: String)

    companion object {
        // The download host is a setting: the system property yujian.modelBaseUrl, else the given URL.
        private val BASE get() = System.getProperty("yujian.modelBaseUrl", "https://models.example/badminton")
        private val RALLY_MODEL_URL get() = "$BASE/rally/3255f247c8f7893a2dbef9020987877416ebc4d635629326e1074dbd3feca16d/android/best.onnx"
        private val specs = listOf(
            Spec("rally", "3255f247c8f7893a2dbef9020987877416ebc4d635629326e1074dbd3feca16d", "best.onnx", 6080718, "e7b911141c1bfa2ff663d0cb5d3329265505bc0ef22824eef53e9faa5bf9ed09"),
            Spec("tracknet", "fe48c82119e30734b719966288411c1cfe4e35ea903bb3250ba9ea82271d2fbd", "tracknet.param", 3090, "52ea86053b09e7de37461144e96ce96adae94ee8d14069e7ceb8ffc85c683ab9"),
            Spec("tracknet", "fe48c82119e30734b719966288411c1cfe4e35ea903bb3250ba9ea82271d2fbd", "tracknet.bin", 5682472, "e9e798ddd4051457b2bbae4c5233b67c2a967ba1af69879e159a0b4726fd269b"),
            Spec("court", "4294ae61498843f80010f2cbcf214a75895db5cf0b999c243e60994d7025a0d3", "court.param", 29710, "bf28ac3c2bd3a2a8c65bca6dd181d271e219b478d870c56c8708980fd51d99f6"),
            Spec("court", "4294ae61498843f80010f2cbcf214a75895db5cf0b999c243e60994d7025a0d3", "court.bin", 20831236, "cba3280c27f2736d631c5a41f6137041fa7214beefba883bca57894d43129830"),
        )
        /**
         * Sum of the declared sizes: 6080718 + 3090 + 5682472 + 29710 + 20831236 = 32627226 bytes.
         */
        val totalBytes = specs.sumOf { it.size }

        @JvmStatic
        fun formatHexByte(value: Byte): String = "%02x".format(value)
    }

    /**
     * Each file lives at local_models/<kind>/<name> in internal storage, so files of the same kind
     * share one folder.
     */
    private val root = File(context.filesDir, "local_models")

    fun file(kind: String, name: String) = File(File(root, kind), name)

    fun copyTo(kind: String, name: String, destination: File) {
        // Only listed kind/name pairs are accepted; any other pair throws IllegalStateException.
        val spec = specs.firstOrNull { it.kind == kind && it.name == name } ?: error("未知模型文件：$kind/$name")
        val source = file(kind, name)
        // The source is hashed again on every copy, so a truncated or altered file is never copied
        // out.
        if (!valid(spec, source)) error("本地模型缺失或损坏：$name")
        destination.parentFile?.mkdirs()
        source.inputStream().use { input -> destination.outputStream().use { output -> input.copyTo(output) } }
    }

    /**
     * Locks this instance so two callers cannot write the same .download file at once; status and
     * copyTo take no lock.
     */
    @Synchronized
    fun initialize(force: Boolean = false): Map<String, Any> {
        root.mkdirs()
        for (spec in specs) {
            val target = file(spec.kind, spec.name)
            // Without force, a file that already matches is not fetched again; with force, all
            // five are downloaded again.
            if (!force && valid(spec, target)) continue
            target.parentFile?.mkdirs()
            val temporary = File(target.parentFile, "${target.name}.download")
            // Clears a partial file left by an earlier interrupted run.
            temporary.delete()
            try {
                download(spec, temporary)
                if (!valid(spec, temporary)) error("模型文件校验失败：${spec.name}")
                // If the old file cannot be deleted, the loop stops with an error instead of
                // renaming over it.
                if (target.exists() && !target.delete()) error("无法替换旧模型：${spec.name}")
                if (!temporary.renameTo(target)) error("无法保存模型：${spec.name}")
            } finally {
                // After a successful rename the temporary is already gone. On failure this
                // discards the partial file, the exception propagates and later specs are not
                // attempted.
                temporary.delete()
            }
        }
        return status()
    }
    /**
     * Goes through status, so every call reads and hashes about 32 MB.
     */
    fun requireReady() { if (status()["ready"] != true) error("本地模型尚未初始化，请先下载模型") }

    fun status(): Map<String, Any> {
        // downloadedBytes sums declared sizes of passing files only, so a half-written file adds
        // nothing.
        val installed = specs.filter { valid(it, file(it.kind, it.name)) }
        return mapOf("ready" to (installed.size == specs.size), "downloadedBytes" to installed.sumOf { it.size }, "totalBytes" to totalBytes, "fileCount" to installed.size, "totalFiles" to specs.size)
    }

    private fun download(spec: Spec, destination: File) {
        // The URL has the form <base>/<kind>/<version>/android/<name>, and rally uses a prebuilt
        // constant of that same form.
        val url = if (spec.kind == "rally") RALLY_MODEL_URL else "$BASE/${spec.kind}/${spec.version}/android/${spec.name}"
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            // Asks for an unencoded body so the saved bytes are what the size and hash checks
            // expect.
            setRequestProperty("Accept-Encoding", "identity")
        }
        try {
            // After redirects, any status outside 200..299 throws before the body is read.
            if (connection.responseCode !in 200..299) error("模型下载失败（HTTP ${connection.responseCode}）：${spec.name}")
            connection.inputStream.use { input -> destination.outputStream().buffered().use { output -> input.copyTo(output) } }
        } finally {
            connection.disconnect()
        }
    }

    private fun valid(spec: Spec, file: File): Boolean {
        // Checking the length first rejects a wrong-sized file without hashing it.
        if (!file.isFile || file.length() != spec.size) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(1 shl 20)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // A plain string comparison, so spec.sha256 must be lowercase with no separators.
        return digest.digest().joinToString("") { formatHexByte(it) } == spec.sha256
    }
}
