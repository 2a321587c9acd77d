/*
 * Helpers for deciding about analysis records and their artifacts. `analysisSourceShared` reports
 * whether another entry points at the same source, by canonical path, URI or MD5.
 * `staleArtifactAbsent` returns true only for a non-blank path whose artifact exists while the
 * launch check passes.
 */
package com.fendalin.client

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Entries with the record's own id are skipped so it never matches itself; hashes compare
 * case-insensitively, and blank values never match.
 */
internal fun analysisSourceShared(
    record: JSONObject,
    entries: JSONArray,
): Boolean {
    val path = sourcePathOf(record)
    val uri = record.optString("sourceUri")
    val hash = sourceHashOf(record)
    return (0 until entries.length()).map { entries.getJSONObject(it) }.any { entry ->
        entry.optString("id") != record.optString("id") &&
            ((path != null && sourcePathOf(entry) == path) ||
                (uri.isNotBlank() && entry.optString("sourceUri") == uri) ||
                (hash.isNotBlank() && sourceHashOf(entry).equals(hash, ignoreCase = true)))
    }
}

private fun sourceHashOf(entry: JSONObject): String {
    val recorded = entry.optString("sourceMd5")
    if (recorded.isNotBlank()) return recorded

    // Without sourceMd5, the id suffix after the last '_' is used if it is 32 hex characters; for
    // example, "clip_" plus 32 hex digits yields those digits, otherwise the result is empty.
    val id = entry.optString("id")
    val suffix = id.substringAfterLast('_')
    return suffix.takeIf { it.matches(Regex("[0-9a-fA-F]{32}")) }.orEmpty()
}

private fun sourcePathOf(entry: JSONObject): String? = entry.optString("sourcePath")
    .takeIf { it.isNotBlank() }
    ?.let { File(it).canonicalPath }

internal fun staleArtifactAbsent(
    relativePath: String?,
    artifactExists: (String) -> Boolean,
    isLaunchCurrent: () -> Boolean,
): Boolean {
    // A null or blank path returns false without calling either lambda, and `isLaunchCurrent` runs
    // only when the artifact exists.
    val path = relativePath?.takeIf { it.isNotBlank() } ?: return false
    return artifactExists(path) && isLaunchCurrent()
}
