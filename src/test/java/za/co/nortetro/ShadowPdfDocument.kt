/*
 * Robolectric shadow of PdfDocument that keeps the size of each finished page and writes the pages
 * out as a minimal PDF-like text file.
 */
package za.co.nortetro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the phone's PDF writer (PdfDocument's natives are the phone's; Robolectric has none): pages are
 * drawn on bitmaps as usual and written out as a bare list of their page objects.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<PdfDocument.PageInfo>()

    /**
     * Page's constructor is private, so it is called by reflection with a canvas over a bitmap of
     * the page's size.
     */
    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page =
        PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)), info)

    /**
     * Only finished pages are recorded, so a page that was started but never finished is absent
     * from the output.
     */
    @Implementation
    fun finishPage(page: PdfDocument.Page) { pages += page.info }

    @Implementation
    fun writeTo(out: OutputStream) {
        out.write("%PDF-1.4\n".toByteArray())
        // One line per page, giving its width and height as the media box.
        pages.forEach { out.write("<< /Type /Page /MediaBox [0 0 ${it.pageWidth} ${it.pageHeight}] >>\n".toByteArray()) }
        out.write("%%EOF\n".toByteArray())
    }

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = pages.toList()

    @Implementation
    fun close() = Unit
}
