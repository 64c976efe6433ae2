/*
 * Lays report text and photographs out across numbered 595 by 842 point PDF pages, which is A4
 * size. One shared Paint and a vertical cursor y carry state between calls. text and photo open a
 * page when needed, and nextPage finishes the current page before starting another. finish draws
 * the footer and hands the page back to the document. Callers must call finish after the last
 * content so that the final page is closed. After photo, the paint stays at normal weight and 10
 * points for any later text.
 */
package za.co.nortetro.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument

internal class ReportPages(private val document: PdfDocument, private val reference: String) {
    private val width = 595
    private val height = 842
    private val margin = 36f
    /**
     * Content stops at 788, which leaves room for the footer rule at 803 and the footer text at
     * 819.
     */
    private val bottom = 788f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(27, 38, 48)
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        textSize = 11f
    }
    private var pageNumber = 0
    private var page: PdfDocument.Page? = null
    /**
     * This throws if no page is open, so drawing happens only after nextPage.
     */
    private val canvas: Canvas get() = requireNotNull(page).canvas
    private var y = margin

    private fun nextPage() {
        finish()
        pageNumber += 1
        page = document.startPage(PdfDocument.PageInfo.Builder(width, height, pageNumber).create())
        canvas.drawColor(Color.WHITE)
        y = margin
    }

    /**
     * Each newline starts a new paragraph, and an empty paragraph adds 8 points of space.
     */
    fun text(content: String) {
        if (page == null) nextPage()
        for (paragraph in content.split('\n')) {
            var remaining = paragraph.replace('\t', ' ')
            if (remaining.isEmpty()) {
                if (y + 8f > bottom) nextPage()
                y += 8f
                continue
            }
            while (remaining.isNotEmpty()) {
                if (y + paint.fontSpacing > bottom) nextPage()
                // coerceAtLeast(1) makes sure each pass consumes at least one character, even when
                // a single glyph is wider than the line.
                var count = paint.breakText(remaining, true, width - margin * 2, null).coerceAtLeast(1)
                if (count < remaining.length) {
                    // Stepping back one character keeps a surrogate pair from being split across
                    // two lines.
                    if (count > 0 && Character.isHighSurrogate(remaining[count - 1])) count--
                    val space = remaining.lastIndexOf(' ', count - 1)
                    // The line breaks at a space only when that space lies past half the fitted
                    // text. For example, with 60 characters fitting and the last space at 20, the
                    // line is cut at 60 in the middle of a word.
                    if (space > count / 2) count = space
                }
                count = count.coerceAtLeast(1)
                // fontMetrics.top is negative, so subtracting it places the baseline low enough
                // that the glyph tops sit at y.
                canvas.drawText(remaining.substring(0, count), margin, y - paint.fontMetrics.top, paint)
                y += paint.fontSpacing + 3f
                remaining = remaining.substring(count).trimStart(' ')
            }
        }
    }

    fun photo(title: String, description: String, bitmap: Bitmap) {
        nextPage()
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        paint.textSize = 16f
        text(title)
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        paint.textSize = 10f
        text(description)
        y += 12f
        val maxWidth = width - margin * 2
        val maxHeight = bottom - y
        // The image is scaled to fit while keeping its aspect ratio, and small images can be
        // enlarged. For example, a 1200 by 1600 bitmap in a 523 by 600 space gets scale min(0.436,
        // 0.375) = 0.375, which draws it at 450 by 600.
        val scale = minOf(maxWidth / bitmap.width, maxHeight / bitmap.height)
        val drawWidth = bitmap.width * scale
        val drawHeight = bitmap.height * scale
        val left = (width - drawWidth) / 2f
        canvas.drawBitmap(
            bitmap,
            null,
            RectF(left, y, left + drawWidth, y + drawHeight),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        )
        y += drawHeight
    }

    fun finish() {
        val active = page ?: return
        val gray = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            textSize = 8f
        }
        canvas.drawLine(margin, height - 39f, width - margin, height - 39f, gray)
        val pageNumberSpace = 65
        val footer = "Site Register | $reference"
        // breakText limits the footer so it leaves 65 points free for the page number on the
        // right.
        var length = gray.breakText(footer, true, width - margin * 2 - pageNumberSpace, null)
        if (
            length > 0 &&
            length < footer.length &&
            Character.isHighSurrogate(footer[length - 1])
        ) length--
        canvas.drawText(footer.take(length), margin, height - 23f, gray)
        canvas.drawText("Page $pageNumber", width - margin - 36, height - 23f, gray)
        document.finishPage(active)
        // Clearing page makes any further finish call return early, and the next text call opens a
        // fresh page.
        page = null
    }
}
