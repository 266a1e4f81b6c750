/*
 * Downloads a zipped theme, unpacks it into a directory and parses its manifest.xml into a
 * ThemeManifest. readManifest drives the flow on the IO dispatcher: processTheme spools the stream
 * to a temporary file, replaces the target directory and calls unzip, and then parseManifest walks
 * the manifest. parseManifest hands each color, drawable and preview section to a reader that
 * requires the section's opening tag and loops until the next END_TAG. This relies on each item
 * reader leaving the parser on the item's own end tag.
 */
package app.theme

import android.graphics.Color
import android.util.Xml
import com.welbera.dataprovider.models.AppTheme
import com.welbera.dataprovider.models.ThemeManifest
import com.welbera.dataprovider.models.ThemeManifest.DrawableItem
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser

/**
 * Blank text or "default" maps to 0. Any other text goes to Color.parseColor, which throws on a
 * string it does not recognise.
 */
fun XmlPullParser.readColorItem(): Pair<String, Int> {
    require(XmlPullParser.START_TAG, null, "item")
    val name = getAttributeValue(null, "name")
    val color_value = readText()
    val color_value_parsed = when (color_value) {
        "default" -> 0
        "" -> 0
        else -> when (color_value.isBlank()) {
            true -> 0
            else -> Color.parseColor(color_value)
        }
    }

    return Pair(name, color_value_parsed)
}

/**
 * This advances once. For text content it takes the text and moves on to the closing tag. An empty
 * element yields "" with the parser already on its END_TAG, so in both cases the caller ends on
 * the element's end tag.
 */
fun XmlPullParser.readText(): String {
    var result = ""
    if (next() == XmlPullParser.TEXT) {
        result = getText()
        nextTag()
    }
    return result
}

fun XmlPullParser.readItemValue(): String {
    require(XmlPullParser.START_TAG, null, "item")
    return readText()
}

fun XmlPullParser.readColors(): HashMap<String, Int> {
    val hash = HashMap<String, Int>()
    require(XmlPullParser.START_TAG, null, "color")
    while (next() != XmlPullParser.END_TAG) {
        if (eventType != XmlPullParser.START_TAG) continue
        when (name) {
            "item" -> {
                val colorItem = readColorItem()
                // Zero doubles as the "no color" marker, so a color that parses to 0, such as
                // "#00000000", is dropped too.
                if (colorItem.second != 0)
                    hash.put(colorItem.first, colorItem.second)
            }
        }
    }
    return hash
}

fun XmlPullParser.readDrawableItem(): Pair<String, DrawableItem> {
    require(XmlPullParser.START_TAG, null, "item")
    val name = getAttributeValue(null, "name")
    var value: String? = null
    // Only "image" and "color" keep a value. Any other type's text is read past, keeping value
    // null, and readDrawables drops it.
    val type = when (getAttributeValue(null, "type")) {
        "image" -> DrawableItem.Type.IMAGE
        "color" -> DrawableItem.Type.COLOR
        else -> DrawableItem.Type.DEFAULT
    }

    when (type) {
        DrawableItem.Type.IMAGE -> {
            value = readText()
        }
        DrawableItem.Type.COLOR -> {
            val color_value = readText()
            value = color_value
        }
        else -> readText()
    }
    log("Color Value ${value}")
    return Pair(name, DrawableItem(type ,value))
}

fun XmlPullParser.readDrawables(): HashMap<String, DrawableItem> {
    val hash = HashMap<String, DrawableItem>()
    require(XmlPullParser.START_TAG, null, "drawable")
    while (next() != XmlPullParser.END_TAG) {
        if (eventType != XmlPullParser.START_TAG) continue
        when (name) {
            "item" -> {
                val drawableItem = readDrawableItem()
                // Only items with a value are kept, and a repeated name overwrites the earlier
                // entry.
                if (drawableItem.second.value != null)
                    hash.put(drawableItem.first, drawableItem.second).also {
                        log("${hash.toString()}")
                    }
            }
        }
    }
    return hash
}

fun XmlPullParser.readPreviews(): ArrayList<String> {
    val list = ArrayList<String>()
    require(XmlPullParser.START_TAG, null, "preview")
    while (next() != XmlPullParser.END_TAG) {
        if (eventType != XmlPullParser.START_TAG) continue
        when (name) {
            "item" -> {
                // Items are kept in document order, and an empty item adds "".
                list.add(readItemValue())
            }
        }
    }
    return list
}

@Throws(IOException::class)
fun File.parseManifest(name: String): ThemeManifest {
    if (!isDirectory) {
        throw IOException("File is not a directory")
    }
    val manifestDir = File(this, "manifest.xml")
    if (!manifestDir.exists()) {
        throw IOException("Not a valid theme directory")
    }
    // The manifest's path is the theme directory itself, not manifest.xml.
    val manifest = ThemeManifest().also {
        it.path = this.path
    }
    val inputStream = FileInputStream(manifestDir)
    val parser: XmlPullParser = Xml.newPullParser()
    // A null encoding lets the parser detect the encoding from the XML declaration.
    parser.setInput(inputStream, null)
    parser.nextTag()
    parser.require(XmlPullParser.START_TAG, null, "theme")
    val version = parser.getAttributeValue(null, "version")
    manifest.version = version
    while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.eventType != XmlPullParser.START_TAG) {
            continue
        }
        when (parser.name ?: "") {
            "color" -> manifest.colors = parser.readColors()
            "drawable" -> {
                manifest.drawables = parser.readDrawables()
                log(manifest.drawables.toString())
            }
            "preview" -> manifest.previews = parser.readPreviews()
        }
    }
    inputStream.close()
    // The name comes from the caller, not from manifest.xml.
    manifest.name = name
    return manifest
}

/**
 * Utility method to unzip
 */
@Throws(IOException::class)
fun ZipFile.unzip(outDir: File) {
    val zipEnumeration = entries()
    for (file in zipEnumeration.asSequence()) {
        log("Writing ${file.name} Now")
        // Entry names may contain folders, so the destination can lie several levels below outDir.
        val dstFile = File(outDir, file.name)
        // Skip entries that would be written outside the target directory
        if (!dstFile.canonicalPath.startsWith(outDir.canonicalPath + File.separator)) continue
        val dstDirectory = dstFile.parentFile
        if (dstDirectory != null) {
            if (!dstDirectory.exists()) dstDirectory.mkdirs()
        }

        // Only file entries are written; folders come from the mkdirs above, run for the entries
        // nested in them.
        if (!file.isDirectory) {
            dstFile.createNewFile()
            val output: OutputStream = FileOutputStream(dstFile)
            val fis: InputStream = getInputStream(file)
            // use closes both streams even when the copy throws.
            output.use { fis.use { it.copyTo(output) } }
        }
    }
}

suspend fun processTheme(
    inputStream: InputStream,
    file: File
) {
    return withContext(Dispatchers.IO) {
        // The temporary folder sits beside the target, not inside it, so the recursive delete
        // below cannot remove the spooled archive.
        val tmpEmptyDir = File(file.parentFile, "temp/")
        tmpEmptyDir.mkdirs()

        val tmpFile = File(tmpEmptyDir, "tmp.qth")
        if (tmpFile.exists()) {
            tmpFile.delete()
        }
        tmpFile.createNewFile()

        // ZipFile reads from a File, so the stream is written to disk first.
        val output = FileOutputStream(tmpFile)
        inputStream.copyTo(output)
        output.close()

        if (file.exists()) {
            // Removing the old directory keeps files from a previous theme out of the new one.
            file.deleteRecursively()
        }
        file.mkdirs()
        val zipFile = ZipFile(tmpFile)
        zipFile.use { it.unzip(file) }

        tmpFile.delete()
        // delete on a directory succeeds only when the directory is empty.
        tmpEmptyDir.delete()
        // The input stream is closed here once unpacking succeeds.
        inputStream.close()
    }
}

suspend fun readManifest(
    theme: AppTheme, file: File
): ThemeManifest {
    return withContext(Dispatchers.IO) {
        // openStream starts the download, and processTheme consumes and closes the stream.
        val stream = URL(theme.downloadUrl).openStream()
        processTheme(stream, file)
        // Parsing reads the unpacked directory, so it must come after processTheme.
        file.parseManifest(theme.name)
    }
}
