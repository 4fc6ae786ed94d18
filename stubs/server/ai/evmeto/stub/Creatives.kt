/*
 * The small creative files the stand-in ad server holds: an image, an mp4, an H5 page, a zip with
 * index.html and a zip without one. They are made in code when first asked for.
 */
package ai.evmeto.stub

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

object Creatives {
    const val PAGE = "<!DOCTYPE html><html><body style=\"background:#1565C0;color:#fff\"><h1>Ad</h1></body></html>"

    /** A 32×32 solid blue PNG. */
    val image: ByteArray by lazy {
        val img = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(0x1565C0); fillRect(0, 0, 32, 32); dispose() }
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** An ISO base media file with an ftyp and an empty movie header: a valid mp4 with no tracks. */
    val video: ByteArray by lazy {
        fun box(type: String, body: ByteArray) =
            ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
        val ftyp = box("ftyp", "isom".toByteArray() + ByteArray(4) + "isommp41".toByteArray())
        val mvhd = box("mvhd", ByteBuffer.allocate(100).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(1000)
            .putInt(0x00010000).putShort(0x0100).array())
        ftyp + box("moov", mvhd)
    }

    /** A zip holding index.html (and a style sheet beside it). */
    val zip: ByteArray by lazy { zipOf("index.html" to PAGE, "style.css" to "body{margin:0}") }

    /** A zip without index.html, which the SDK must refuse. */
    val zipWithoutIndex: ByteArray by lazy { zipOf("page.html" to PAGE) }

    private fun zipOf(vararg files: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            for ((name, text) in files) {
                zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry()
            }
        }
    }.toByteArray()

    fun serve(name: String): MockResponse = when (name) {
        "image.png" -> bytes(image, "image/png")
        "video.mp4" -> bytes(video, "video/mp4")
        "page.html" -> MockResponse().setHeader("Content-Type", "text/html").setBody(PAGE)
        "bundle.zip" -> bytes(zip, "application/zip")
        "no-index.zip" -> bytes(zipWithoutIndex, "application/zip")
        else -> MockResponse().setResponseCode(404)
    }

    private fun bytes(data: ByteArray, type: String) =
        MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(data))
}
