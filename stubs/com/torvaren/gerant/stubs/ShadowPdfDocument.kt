// STAND-IN: android.graphics.pdf.PdfDocument has no implementation in the Robolectric host
// (its natives are missing, so startPage says "document is closed!"). This shadow, registered in
// src/test/resources/robolectric.properties, replaces the public methods: each page is a real
// Canvas drawing into a white Bitmap (at twice the page size, for legible text), and writeTo
// writes a valid PDF 1.4 where each finished page is one Flate-compressed RGB image.
package com.torvaren.gerant.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject
    private lateinit var document: PdfDocument
    private val pages = ArrayList<PdfDocument.PageInfo>()
    private val images = ArrayList<Bitmap>()
    private var pageCourante: PdfDocument.Page? = null
    private var imageCourante: Bitmap? = null
    private var fermee = false

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo?): PdfDocument.Page {
        verifierOuvert()
        check(pageCourante == null) { "Current page not finished!" }
        requireNotNull(pageInfo) { "page cannot be null" }
        // The real PdfDocument records the page canvas as PDF drawing commands. This stub's canvas
        // instead paints into a white bitmap ECHELLE times the page size, so text ends up as
        // pixels.
        val image = Bitmap.createBitmap(pageInfo.pageWidth * ECHELLE, pageInfo.pageHeight * ECHELLE, Bitmap.Config.ARGB_8888)
        image.eraseColor(Color.WHITE)
        val canvas = Canvas(image).apply { scale(ECHELLE.toFloat(), ECHELLE.toFloat()) }
        val constructeur = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        constructeur.isAccessible = true
        return constructeur.newInstance(canvas, pageInfo).also { pageCourante = it; imageCourante = image }
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page?) {
        verifierOuvert()
        requireNotNull(page) { "page cannot be null" }
        check(page === pageCourante) { "invalid page" }
        pages.add(page.info)
        images.add(imageCourante!!)
        pageCourante = null
        imageCourante = null
        // The finished page gives up its canvas, as the real Page.finish() does.
        PdfDocument.Page::class.java.getDeclaredField("mCanvas").apply { isAccessible = true }.set(page, null)
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> {
        verifierOuvert()
        return java.util.Collections.unmodifiableList(pages)
    }

    @Implementation
    protected fun writeTo(out: OutputStream?) {
        verifierOuvert()
        check(pageCourante == null) { "Current page not finished!" }
        requireNotNull(out) { "out cannot be null!" }
        val pdf = ByteArrayOutputStream()
        val positions = ArrayList<Int>()
        fun objet(corps: ByteArray) {
            positions.add(pdf.size())
            pdf.write("${positions.size} 0 obj\n".toByteArray())
            pdf.write(corps)
            pdf.write("\nendobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".toByteArray(Charsets.ISO_8859_1))
        // Objects: 1 catalog, 2 page tree, then for page i: 3+3i page, 4+3i contents, 5+3i image.
        objet("<< /Type /Catalog /Pages 2 0 R >>".toByteArray())
        val enfants = pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }
        objet("<< /Type /Pages /Kids [$enfants] /Count ${pages.size} >>".toByteArray())
        pages.forEachIndexed { i, info ->
            val w = info.pageWidth
            val h = info.pageHeight
            objet(("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] " +
                "/Resources << /XObject << /Im0 ${5 + 3 * i} 0 R >> >> /Contents ${4 + 3 * i} 0 R >>").toByteArray())
            val dessin = "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray()
            objet("<< /Length ${dessin.size} >>\nstream\n".toByteArray() + dessin + "\nendstream".toByteArray())
            val image = images[i]
            val pixels = IntArray(image.width * image.height)
            image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
            val rgb = ByteArrayOutputStream()
            DeflaterOutputStream(rgb).use { z ->
                val ligne = ByteArray(image.width * 3)
                for (y in 0 until image.height) {
                    for (x in 0 until image.width) {
                        val p = pixels[y * image.width + x]
                        ligne[3 * x] = (p shr 16).toByte(); ligne[3 * x + 1] = (p shr 8).toByte(); ligne[3 * x + 2] = p.toByte()
                    }
                    z.write(ligne)
                }
            }
            objet(("<< /Type /XObject /Subtype /Image /Width ${image.width} /Height ${image.height} /ColorSpace /DeviceRGB " +
                "/BitsPerComponent 8 /Filter /FlateDecode /Length ${rgb.size()} >>\nstream\n").toByteArray() + rgb.toByteArray() + "\nendstream".toByteArray())
        }
        val xref = pdf.size()
        val table = StringBuilder("xref\n0 ${positions.size + 1}\n0000000000 65535 f \n")
        positions.forEach { table.append(String.format("%010d 00000 n \n", it)) }
        table.append("trailer\n<< /Size ${positions.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        pdf.write(table.toString().toByteArray())
        out.write(pdf.toByteArray())
    }

    @Implementation
    protected fun close() {
        fermee = true
        pageCourante = null
        images.clear()
        // The real constructor opened its CloseGuard; close it as the real close() does.
        val garde = PdfDocument::class.java.getDeclaredField("mCloseGuard").apply { isAccessible = true }.get(document)
        garde?.javaClass?.getMethod("close")?.invoke(garde)
    }

    private fun verifierOuvert() = check(!fermee) { "document is closed!" }

    private companion object {
        const val ECHELLE = 2
    }
}
