/*
 * Builds a rally statistics table as a paged PDF from a JSON object holding a "rows" array and a
 * "summary" object, then either saves it through MediaStore or offers it to other apps. export
 * drives the flow: it parses and sorts the rows, creates the document, and writes it to a cache
 * file. It then branches on the action. Sharing ends with a chooser posted to the main thread, so
 * the call returns null, while saving returns a message that includes the content Uri.
 */
package com.fendalin.client

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

class RallyStatisticsPdf(private val context: Context) {

    fun export(
        statistics: JSONObject,
        baseName: String,
        sortField: String,
        sortDescending: Boolean,
        action: String
    ): String? {
        // The action is checked before any parsing or file work, so an unknown action leaves the
        // cache directory untouched.
        if (action != "save" && action != "share") {
            throw IllegalArgumentException("未知统计表操作")
        }
        val rows = parseRows(statistics)
            .sortedWith(comparator(sortField, sortDescending))
        // Source name without extension, reduced to letters, digits, '_' and '-', at most 48 chars
        val fileName = "${baseName.substringBeforeLast('.')
            .replace(Regex("[^\\p{L}\\p{N}_-]+"), "_")
            .trim('_')
            .take(48)
            .ifBlank { "羽剪" }}_回合统计_${timestamp()}.pdf"
        // Every file left in this directory is deleted on each export, so it only ever holds the
        // newest report.
        val outDir = File(context.cacheDir, "shared_reports").apply {
            mkdirs()
            listFiles()?.forEach { if (it.isFile) it.delete() }
        }
        val file = File(outDir, fileName)
        val document = createDocument(statistics, rows, sortField, sortDescending)
        // The document is closed even if writing fails, releasing its pages before the exception
        // propagates.
        try {
            file.outputStream().use { document.writeTo(it) }
        } finally {
            document.close()
        }
        if (file.length() <= 0L) {
            throw IllegalArgumentException("PDF 生成失败")
        }
        if (action == "save") {
            // The cache copy is only needed as the copy source, so it is deleted once MediaStore
            // holds the data.
            val uri = saveToDocuments(file, fileName)
            file.delete()
            return "统计表已保存到文档（Documents/YuJian）\n$uri"
        }
        // The authority is the package name plus ".fileprovider", so the manifest's provider must
        // use that authority and expose the cache path.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Setting ClipData along with the read grant flag lets the receiving app open the
            // content Uri.
            clipData = ClipData.newUri(context.contentResolver, "回合统计", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The chooser is started later on the main looper, and null tells the caller that nothing
        // was saved.
        Handler(Looper.getMainLooper()).post { startShareChooser(this, intent) }
        return null
    }

    /**
     * getJSONArray throws when "rows" is missing. A missing rallyIndex falls back to the 1-based
     * array position, and negative durations are clamped to 0. strokeCount is null when the key is
     * absent or JSON null.
     */
    private fun parseRows(statistics: JSONObject): List<RallyStatisticRow> {
        val rows = statistics.getJSONArray("rows")
        return (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            RallyStatisticRow(
                rallyIndex = row.optInt("rallyIndex", index + 1),
                game = row.optInt("game", 1),
                topScore = row.optInt("topScore"),
                bottomScore = row.optInt("bottomScore"),
                scoreConfirmed = row.optBoolean("scoreConfirmed"),
                durationSec = row.optDouble("durationSec", 0.0).coerceAtLeast(0.0),
                strokeCount = if (row.has("strokeCount") && !row.isNull("strokeCount"))
                    row.optInt("strokeCount") else null
            )
        }
    }

    /**
     * Any sortField other than "duration" or "strokes" sorts by rallyIndex. Ties are always broken
     * by rallyIndex ascending, even when descending is true.
     */
    private fun comparator(
        sortField: String,
        descending: Boolean
    ): Comparator<RallyStatisticRow> = Comparator { left, right ->
        val fieldResult = when (sortField) {
            "duration" -> left.durationSec.compareTo(right.durationSec)
            "strokes" -> when {
                left.strokeCount == null && right.strokeCount == null -> 0
                // These early returns skip the negation below, so rows without a stroke count sort
                // last in both directions. For example, counts 3, null and 7 sorted descending
                // give 7, 3, null.
                left.strokeCount == null -> return@Comparator 1
                right.strokeCount == null -> return@Comparator -1
                else -> compareValues(left.strokeCount, right.strokeCount)
            }
            else -> compareValues(left.rallyIndex, right.rallyIndex)
        }
        val result = if (descending) -fieldResult else fieldResult
        if (result != 0) result else compareValues(left.rallyIndex, right.rallyIndex)
    }

    private fun createDocument(
        statistics: JSONObject,
        rows: List<RallyStatisticRow>,
        sortField: String,
        descending: Boolean
    ): PdfDocument {
        val document = PdfDocument()
        val pageWidth = 595
        val pageHeight = 842
        val margin = 36f
        // There are five column edges and therefore four columns, 114, 150, 135 and 124 points
        // wide, ending at pageWidth minus margin.
        val columnX = floatArrayOf(margin, 150f, 300f, 435f, 559f)
        val rowHeight = 27f
        val headerHeight = 88f
        val footerSpace = 38f
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF232B30.toInt()
            textSize = 11f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        val boldPaint = Paint(textPaint).apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFBEC6CA.toInt()
            style = Paint.Style.STROKE
            strokeWidth = 0.7f
        }
        val finalRow = statistics.getJSONObject("summary")
        var rowIndex = 0
        var pageNumber = 1
        var finalRowDrawn = false
        // Pages keep being added until every row and the summary are drawn, so an empty row list
        // still yields one page with the header and summary.
        while (rowIndex < rows.size || !finalRowDrawn) {
            val info = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
            val page = document.startPage(info)
            val canvas = page.canvas
            // The paints are shared across pages and the footer changes textPaint, so sizes and
            // colours are set again on each page.
            boldPaint.textSize = 20f
            canvas.drawText("回合统计表", margin, 48f, boldPaint)
            textPaint.textSize = 9.5f
            textPaint.color = Color.DKGRAY
            canvas.drawText(
                "比分顺序：远端 : 近端    排序：${when (sortField) {
                    "duration" -> "时长"
                    "strokes" -> "拍数"
                    else -> "回合数"
                }}${if (descending) "（大到小）" else "（小到大）"}",
                margin,
                68f,
                textPaint
            )
            drawTableRow(
                canvas,
                columnX,
                headerHeight,
                rowHeight,
                listOf("回合数", "比分", "时长", "拍数"),
                boldPaint,
                linePaint,
                header = true
            )
            textPaint.textSize = 11f
            textPaint.color = 0xFF232B30.toInt()
            var y = headerHeight + rowHeight
            // Data rows stop 58pt above the page bottom; the summary row may use the space down to footerSpace
            while (rowIndex < rows.size && y + rowHeight <= pageHeight - 58f) {
                val row = rows[rowIndex++]
                val values = listOf(
                    "${row.rallyIndex}".padStart(2, '\u3000'),
                    if (row.scoreConfirmed) "${row.topScore} : ${row.bottomScore}" else "--",
                    formatDuration(row.durationSec),
                    row.strokeCount?.toString() ?: "--"
                )
                drawTableRow(canvas, columnX, y, rowHeight, values, textPaint, linePaint, false)
                y += rowHeight
            }
            // The summary is drawn only after the last data row. If it does not fit, the next page
            // carries just the header and the summary.
            if (rowIndex == rows.size && !finalRowDrawn && y + rowHeight <= pageHeight - footerSpace) {
                // The score is shown only when finalTopScore is non-null. In that case
                // finalBottomScore must also exist, or getInt throws.
                val values = listOf(
                    "汇总（${finalRow.optInt("rallyCount")}）",
                    if (!finalRow.isNull("finalTopScore"))
                        "${finalRow.getInt("finalTopScore")} : ${finalRow.getInt("finalBottomScore")}"
                    else "--",
                    formatDuration(finalRow.optDouble("effectiveDurationSec")),
                    if (finalRow.isNull("totalStrokeCount")) "--"
                    else "${finalRow.getInt("totalStrokeCount")}"
                )
                drawTableRow(canvas, columnX, y, rowHeight, values, boldPaint, linePaint, true)
                finalRowDrawn = true
            }
            textPaint.textSize = 8.5f
            textPaint.color = Color.GRAY
            canvas.drawText(
                "注：比分与拍数由 AI 分析结果生成，仅供技术复盘参考。",
                margin,
                pageHeight - 24f,
                textPaint
            )
            textPaint.textAlign = Paint.Align.RIGHT
            canvas.drawText("第 $pageNumber 页", pageWidth - margin, pageHeight - 24f, textPaint)
            // The alignment is restored because textPaint is reused for the next page.
            textPaint.textAlign = Paint.Align.LEFT
            document.finishPage(page)
            pageNumber++
        }
        return document
    }

    /**
     * The values list needs at least columns.size - 1 entries, one per cell. Each cell's text is
     * centred horizontally and vertically.
     */
    private fun drawTableRow(
        canvas: Canvas,
        columns: FloatArray,
        y: Float,
        height: Float,
        values: List<String>,
        textPaint: Paint,
        linePaint: Paint,
        header: Boolean
    ) {
        if (header) {
            // The header background is filled before the cell borders, so the borders stay visible
            // on top of it.
            canvas.drawRect(columns.first(), y, columns.last(), y + height, Paint().apply {
                color = 0xFFE8EEF0.toInt()
            })
        }
        for (index in 0 until columns.lastIndex) {
            val left = columns[index]
            val right = columns[index + 1]
            canvas.drawRect(left, y, right, y + height, linePaint)
            textPaint.textAlign = Paint.Align.CENTER
            // ascent is negative, so this centres the glyphs vertically. For example, with ascent
            // -10, descent 3 and height 27, the baseline is y + 17.
            val baseline = y + height / 2f - (textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2f
            canvas.drawText(values[index], (left + right) / 2f, baseline, textPaint)
        }
        // The alignment goes back to LEFT because callers pass shared paints that they use for
        // left-aligned text.
        textPaint.textAlign = Paint.Align.LEFT
    }

    /**
     * Durations are rounded to whole seconds. 3725.4 gives "01:02:05", and 65 gives "01:05"; hours
     * appear only when non-zero.
     */
    private fun formatDuration(seconds: Double): String {
        val roundedSeconds = seconds.roundToInt().coerceAtLeast(0)
        val hours = roundedSeconds / 3600
        val minutes = roundedSeconds % 3600 / 60
        val remainingSeconds = roundedSeconds % 60
        return if (hours > 0) "%02d:%02d:%02d".format(hours, minutes, remainingSeconds)
        else "%02d:%02d".format(minutes, remainingSeconds)
    }

    private fun saveToDocuments(file: File, fileName: String): Uri {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
            // On Q and later the entry goes under Documents/YuJian and stays pending, hidden from
            // other apps, until the copy finishes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/YuJian")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Files.getContentUri("external"), values)
            ?: throw IllegalStateException("无法创建 PDF 文件")
        try {
            resolver.openOutputStream(uri)?.use { output ->
                file.inputStream().use { input -> input.copyTo(output) }
            } ?: error("无法写入 PDF 文件")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(
                    uri,
                    ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                    null,
                    null
                )
            }
            return uri
        } catch (error: Throwable) {
            resolver.delete(uri, null, null)
            throw error
        }
    }

    private fun timestamp(): String {
        // Locale.US keeps the digits ASCII in file names, using the device's local time.
        return SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    }

    companion object {
        @JvmStatic
        fun startShareChooser(pdf: RallyStatisticsPdf, intent: Intent) {
            val chooser = Intent.createChooser(intent, "分享回合统计").apply {
                // NEW_TASK is required because the context may not be an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            pdf.context.startActivity(chooser)
        }
    }
}
