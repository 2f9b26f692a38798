/*
 * Renders a permit into a multi-page PDF and writes it either to a stream or to a URI the user
 * picked. write fills one PdfDocument in a fixed order: the form page, the photo page, then one or
 * more round-log pages. Each page builder passes a running y coordinate through small drawing
 * helpers; each helper draws at the y it is given and returns the y for the next element. Photos
 * and signature marks are read from the repository as bytes, downsampled while decoding, drawn,
 * and then recycled.
 */
package com.mivolia.hotworkpad.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import com.mivolia.hotworkpad.data.Permit
import com.mivolia.hotworkpad.data.PermitRepository
import com.mivolia.hotworkpad.data.PermitStatus
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * PDF report of a permit, drawn with plain `android.graphics.pdf` on the device. It lays the permit out as a form
 * (fields + typed readings), embeds the area photos, and prints the fire-watch round log — everything in one
 * self-contained record.
 *
 * This is the record the DEVICE PRODUCED. The issuer/welder "signatures" here are the stored canvas marks the
 * people drew — NOT a public-key signature from anyone. It is not a substitute for the site's own rules, and
 * that's said on the page.
 */
class PermitPdf(private val context: Context, private val repo: PermitRepository) {

    /**
     * Shared by every timestamp on every page. Locale.US fixes the digits and symbols, and the
     * time zone is the device default.
     */
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)

    fun write(permit: Permit, out: OutputStream) {
        // The page builders must run in this order because PdfDocument numbers pages from the page
        // info given to each, and pageRounds continues counting from 3.
        val doc = PdfDocument()
        try {
            pageForm(doc, permit)
            pagePhotos(doc, permit)
            pageRounds(doc, permit)
            doc.writeTo(out)
        } finally {
            // Runs on success and on failure, so the document's native pages are always released
            // even if drawing or writeTo throws.
            doc.close()
        }
    }

    fun exportTo(permit: Permit, uri: Uri) {
        // openOutputStream can return null for a URI it cannot open; error turns that into an
        // IllegalStateException carrying a message the user can read.
        val os = context.contentResolver.openOutputStream(uri) ?: error("Could not open the file you picked.")
        // use closes the stream after write returns or throws.
        os.use { write(permit, it) }
    }

    // --- page 1: the form --------------------------------------------------------------------------------------
    private fun pageForm(doc: PdfDocument, p: Permit) {
        val page = doc.startPage(pageInfo(1))
        val c = page.canvas
        // The header leaves y at 82 (48 + 24 + 10), so the 16 labeled rows at 16 pt each end at
        // 338, and the extra 10 pt brings y to 348.
        var y = 48f

        y = header(c, y, p.number, p.status)
        y = labeled(c, y, "Location", p.location.ifBlank { "—" })
        y = labeled(c, y, "Work type", p.workType.label())
        y = labeled(c, y, "Start", ts(p.startAt))
        y = labeled(c, y, "Expiry", ts(p.expiryAt))
        y = labeled(c, y, "35-ft combustibles clear", yesNo(p.combustiblesCleared35ft))
        y = labeled(c, y, "Extinguisher on hand", yesNo(p.extinguisherOnHand))
        y = labeled(c, y, "Gas reading (typed)", p.gasReading.ifBlank { "—" })
        y = labeled(c, y, "Issuer", p.issuerName.ifBlank { "—" })
        y = labeled(c, y, "Welder", p.welderName.ifBlank { "—" })
        y = labeled(c, y, "Fire watch", p.fireWatchName.ifBlank { "—" })
        y = labeled(c, y, "Last spark", ts(p.lastSparkAt))
        y = labeled(c, y, "Fire-watch length", "${p.fireWatchMinutes} minutes")
        y = labeled(c, y, "Fire watch started", ts(p.fireWatchStartedAt))
        y = labeled(c, y, "Fire watch ends", ts(p.fireWatchEndsAt))
        y = labeled(c, y, "Closed", ts(p.closedAt))
        // Extra gap before the rule that separates the fields from the disclaimer text.
        y += 10f

        y = rule(c, y)
        y = wrap(c, y, "This PDF is the record this device produced. It is a filled form plus a fire-watch clock log. " +
            "It is not a stamp from anyone else, and it is not a substitute for the site’s own rules.")
        y = wrap(c, y, "Fieldline Works  ·  Hot Work Pad  ·  hello@fieldline.example")
        y = wrap(c, y, "Exported ${fmt.format(Date())}")
        // signatures row
        drawSigs(c, p, y + 8f)
        // drawSigs does not return a y, so nothing is drawn after the signature boxes on this
        // page.
        doc.finishPage(page)
    }

    // --- page 2: area photos ------------------------------------------------------------------------------------
    private fun pagePhotos(doc: PdfDocument, p: Permit) {
        val page = doc.startPage(pageInfo(2))
        val c = page.canvas
        var y = header(c, 48f, p.number, p.status)
        y = section(c, y, "Area photos")
        y = photoBlock(c, y, "Before work", p.beforePhotoName)
        // The return value is dropped because nothing follows the second photo on this page.
        photoBlock(c, y, "After close-out", p.afterPhotoName)
        doc.finishPage(page)
    }

    // --- page 3 on: fire-watch round log ------------------------------------------------------------------------
    private fun pageRounds(doc: PdfDocument, p: Permit) {
        // Counter for the page number, starting after the form and photo pages. It is bumped once
        // for each overflow page.
        var n = 3
        var page = doc.startPage(pageInfo(n))
        var c = page.canvas
        var y = header(c, 48f, p.number, p.status)
        y = section(c, y, "Fire-watch round log")
        if (p.rounds.isEmpty()) {
            wrap(c, y, "No rounds logged.")
        } else {
            // Rounds are numbered by their position in loggedAt order, not by their position in
            // the stored list.
            p.rounds.sortedBy { it.loggedAt }.forEachIndexed { i, r ->
                // A round takes its line (29 pt) and, with a photo, up to 188 pt more; one that would
                // reach the footer goes on a new page.
                if (y + 29f + (if (r.photoName != null) 188f else 0f) > PAGE_H - 36f) {
                    // Each round-log page gets its footer before it is finished. Pages 1 and 2
                    // carry no footer.
                    footer(c)
                    doc.finishPage(page)
                    page = doc.startPage(pageInfo(++n))
                    c = page.canvas
                    y = header(c, 48f, p.number, p.status)
                }
                // The fixed 29 pt above matches one wrapped line: wrap adds 12 + 13 + 4.
                val line = "${i + 1}.  ${ts(r.loggedAt)}  ·  ${if (r.clear) "Clear" else "Not clear"}" +
                    (if (r.note.isNotBlank()) "  ·  ${r.note}" else "")
                y = wrap(c, y, line)
                // With maxH 160, photoBlock advances at most 16 + 160 + 12 = 188 pt, which is the
                // photo allowance in the page-break test.
                r.photoName?.let { y = photoBlock(c, y, "Round photo", it, maxH = 160f) }
            }
        }
        footer(c)
        doc.finishPage(page)
    }

    // --- building blocks -----------------------------------------------------------------------------------------
    private fun header(c: Canvas, y0: Float, number: String, status: PermitStatus): Float {
        // Draws the app title and subtitle on the left, with the permit number and status label
        // right-aligned on the same two baselines.
        val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#1C2328"); textSize = 16f; typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        }
        val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#3E5C73"); textSize = 10f }
        c.drawText("Hot Work Pad", MARGIN, y0, title)
        c.drawText("Fieldline Works", MARGIN, y0 + 14f, sub)
        val right = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1C2328"); textSize = 12f; textAlign = Paint.Align.RIGHT; typeface = Typeface.DEFAULT_BOLD }
        c.drawText(number, PAGE_W - MARGIN, y0, right)
        right.textSize = 10f; right.typeface = Typeface.DEFAULT
        c.drawText(status.label(), PAGE_W - MARGIN, y0 + 14f, right)
        // Returns y0 + 34: 24 pt for the two text lines plus the 10 pt that rule adds.
        return rule(c, y0 + 24f)
    }

    private fun section(c: Canvas, y: Float, text: String): Float {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#3E5C73"); textSize = 11f; typeface = Typeface.DEFAULT_BOLD }
        c.drawText(text.uppercase(Locale.US), MARGIN, y + 12f, p)
        // The text baseline sits 12 pt below y, and the next element starts 22 pt below y.
        return y + 22f
    }

    private fun labeled(c: Canvas, y: Float, label: String, value: String): Float {
        val k = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#5A6E7C"); textSize = 9f }
        val v = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1C2328"); textSize = 11f }
        c.drawText(label, MARGIN, y + 10f, k)
        // Values start 150 pt right of the margin and are not wrapped, so a long value runs on in
        // one line.
        c.drawText(value, MARGIN + 150f, y + 10f, v)
        return y + 16f
    }

    /** Word-wraps [text] to the content width and returns the next y. */
    private fun wrap(c: Canvas, y0: Float, text: String): Float {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1C2328"); textSize = 10f }
        // 612 - 2 × 42 = 528 pt of usable width.
        val maxW = PAGE_W - 2 * MARGIN
        var y = y0 + 12f
        // Splits on single spaces only. Existing line breaks and runs of spaces stay inside the
        // words.
        val words = text.split(" ")
        var line = ""
        for (w in words) {
            val test = if (line.isEmpty()) w else "$line $w"
            // When adding the next word would pass the width, the line built so far is drawn and
            // that word starts the next line.
            if (p.measureText(test) > maxW) {
                c.drawText(line, MARGIN, y, p); y += 13f; line = w
            } else line = test
        }
        if (line.isNotEmpty()) { c.drawText(line, MARGIN, y, p); y += 13f }
        // The returned y is the last baseline plus 4 pt of spacing.
        return y + 4f
    }

    /**
     * Draws a thin line across the content width and returns y + 10.
     */
    private fun rule(c: Canvas, y: Float): Float {
        val p = Paint().apply { color = Color.parseColor("#C8BBA8"); strokeWidth = 0.8f }
        c.drawLine(MARGIN, y, PAGE_W - MARGIN, y, p)
        return y + 10f
    }

    private fun footer(c: Canvas) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#5A6E7C"); textSize = 8f }
        c.drawText("Hot Work Pad  ·  on-device record  ·  hello@fieldline.example", MARGIN, PAGE_H - 28f, p)
    }

    private fun drawSigs(c: Canvas, p: Permit, y: Float) {
        // Each box is 528 / 2 - 8 = 256 pt wide. The second box starts at 42 + 256 + 16 = 314 and
        // ends at 570, the right margin.
        val half = (PAGE_W - 2 * MARGIN) / 2f - 8f
        drawSig(c, MARGIN, y, half, "Issuer signature", p.issuerSignatureName)
        drawSig(c, MARGIN + half + 16f, y, half, "Welder signature", p.welderSignatureName)
    }

    private fun drawSig(c: Canvas, x: Float, y: Float, w: Float, label: String, name: String?) {
        // The box is 70 pt tall, and its label is drawn 12 pt below the bottom edge.
        val box = RectF(x, y, x + w, y + 70f)
        val border = Paint().apply { color = Color.parseColor("#C8BBA8"); style = Paint.Style.STROKE; strokeWidth = 0.8f }
        c.drawRect(box, border)
        // With no stored name, no readable bytes, or bytes that do not decode, the empty bordered
        // box is left as it is.
        name?.let { fn ->
            repo.readSignature(fn)?.let { bytes ->
                val bmp = decode(bytes) ?: return@let
                val pad = 4f
                // The mark is inset 4 pt on the top and sides and 16 pt at the bottom. With a null
                // source rect it is stretched to fill this rect, so its aspect ratio is not kept.
                val dst = RectF(box.left + pad, box.top + pad, box.right - pad, box.bottom - 16f)
                c.drawBitmap(bmp, null, dst, null)
                bmp.recycle()
            }
        }
        val k = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#5A6E7C"); textSize = 8f }
        c.drawText(label, x + 4f, y + 70f + 12f, k)
    }

    /**
     * Draws a label, then the photo scaled to fit the content width and maxH, and returns the y
     * below it.
     */
    private fun photoBlock(c: Canvas, y0: Float, label: String, name: String?, maxH: Float = 220f): Float {
        val k = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#5A6E7C"); textSize = 9f }
        c.drawText(label, MARGIN, y0 + 10f, k)
        var y = y0 + 16f
        // A missing name, unreadable bytes or undecodable data all lead to the "No photo." branch.
        val bmp = name?.let { repo.readPhoto(it) }?.let { decode(it) }
        if (bmp == null) {
            c.drawText("No photo.", MARGIN, y + 12f, k)
            // In that case the block advances y0 by 40 pt in total.
            return y + 24f
        }
        val maxW = PAGE_W - 2 * MARGIN
        // The capping at 1 means small images are never enlarged. For example, a 1200×900 bitmap
        // with maxH 220 gets min(0.44, 0.244, 1) = 0.244 and is drawn at about 293×220.
        val scale = minOf(maxW / bmp.width, maxH / bmp.height, 1f)
        val w = bmp.width * scale
        val h = bmp.height * scale
        c.drawBitmap(bmp, null, RectF(MARGIN, y, MARGIN + w, y + h), null)
        bmp.recycle()
        y += h + 12f
        return y
    }

    private fun decode(bytes: ByteArray): Bitmap? {
        // With inJustDecodeBounds set, this first pass allocates no pixels and only fills outWidth
        // and outHeight.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
        // For bytes that are not an image, the bounds stay negative, sample returns 1, and the
        // second decode returns null.
        val opts = BitmapFactory.Options().apply { inSampleSize = sample(o.outWidth, o.outHeight, 1200) }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    }

    private fun sample(w: Int, h: Int, max: Int): Int {
        var s = 1
        // Doubles s until both sides fit within max. For example, 4000×3000 against 1200 gives s =
        // 4, which decodes to 1000×750.
        while (w / s > max || h / s > max) s *= 2
        return s
    }

    /**
     * A null timestamp is printed as a dash, the same placeholder used for blank text fields.
     */
    private fun ts(ms: Long?): String = ms?.let { fmt.format(Date(it)) } ?: "—"
    private fun yesNo(v: Boolean?): String = when (v) { true -> "Yes"; false -> "No"; null -> "—" }

    /**
     * Page size in PDF points at 72 per inch: 612×792 is 8.5×11 inches.
     */
    private fun pageInfo(n: Int) = PdfDocument.PageInfo.Builder(PAGE_W.toInt(), PAGE_H.toInt(), n).create()

    companion object {
        private const val PAGE_W = 612f
        private const val PAGE_H = 792f
        // All layout coordinates in this file are measured from these page and margin sizes.
        private const val MARGIN = 42f
    }
}
