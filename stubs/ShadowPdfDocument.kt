/*
 * Stand-in for the host's PDF writer: a Robolectric shadow of android.graphics.pdf.PdfDocument, which
 * has no natives under Robolectric. Each page gets a real bitmap Canvas, so the app's own drawing runs;
 * writeTo writes a plain PDF with one JPEG image per page. Registered in robolectric.properties.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.ByteArrayOutputStream
import java.io.OutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class Done(val info: PdfDocument.PageInfo, val width: Int, val height: Int, val jpeg: ByteArray)

    private val done = mutableListOf<Done>()
    private var bitmap: Bitmap? = null

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(bitmap == null) { "current page not finished!" }
        val bmp = Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        bitmap = bmp
        val canvas = Canvas(bmp).apply { scale(SCALE.toFloat(), SCALE.toFloat()) }
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info),
        )
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        // The page argument is used only for its info, and nothing checks that it is the page just
        // started. Android's PdfDocument throws for a page that is not the current one.
        val bmp = checkNotNull(bitmap) { "no page started" }
        val jpeg = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        done += Done(page.info, bmp.width, bmp.height, jpeg)
        bitmap = null
    }

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = done.map { it.info }

    @Implementation
    fun close() {
        // This only drops an unfinished page, and later calls still work. Android's PdfDocument
        // throws once it is closed.
        bitmap = null
    }

    /** Catalog (1), page tree (2), then per page: page, content stream, image. */
    @Implementation
    fun writeTo(out: OutputStream) {
        val buf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: String, stream: ByteArray? = null) {
            offsets += buf.size()
            buf.write("${offsets.size} 0 obj\n$body\n".toByteArray())
            if (stream != null) {
                buf.write("stream\n".toByteArray()); buf.write(stream); buf.write("\nendstream\n".toByteArray())
            }
            buf.write("endobj\n".toByteArray())
        }
        buf.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        val kids = done.indices.joinToString(" ") { "${3 + it * 3} 0 R" }
        obj("<< /Type /Pages /Kids [$kids] /Count ${done.size} >>")
        done.forEachIndexed { i, p ->
            val n = 3 + i * 3
            val w = p.info.pageWidth
            val h = p.info.pageHeight
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im0 ${n + 2} 0 R >> >> /Contents ${n + 1} 0 R >>")
            val draw = "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray()
            obj("<< /Length ${draw.size} >>", draw)
            obj(
                "<< /Type /XObject /Subtype /Image /Width ${p.width} /Height ${p.height} /ColorSpace /DeviceRGB " +
                    "/BitsPerComponent 8 /Filter /DCTDecode /Length ${p.jpeg.size} >>",
                p.jpeg,
            )
        }
        val xref = buf.size()
        buf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { buf.write("%010d 00000 n \n".format(it).toByteArray()) }
        buf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(buf.toByteArray())
    }

    companion object {
        /** Pixels per PDF point: 144 dpi. */
        private const val SCALE = 2
    }
}
