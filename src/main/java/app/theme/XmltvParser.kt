/*
 * Downloads an XMLTV document through the given HTTP call and reads it with a pull parser, keeping
 * only programmes that fall in a window around the moment this parser was created. parse runs the
 * call and hands the parser, positioned on the root tv tag, to readAndSavePrograms. That method
 * walks the root's children and asks readProgram to turn each programme element into a Program.
 * Old rows are removed before reading, and kept programmes are collected in memory and inserted in
 * one batch at the end. Every helper shares the one parser and leaves it on the end tag of the
 * element it read, which the loops rely on.
 */
package app.theme

import android.util.Xml
import com.welbera.dataprovider.models.Program
import dao.ProgramDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import okhttp3.Call
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

class XmltvParser(private val httpCall: Call, private val dao : ProgramDao) {

    /**
     * Computed once per parser, and a parser is made for each parse, so every parse uses one
     * window around its own moment.
     */
    private val nowMillis = System.currentTimeMillis()
    /**
     * Passed to deleteOlderThan, and also the earliest start a kept programme may have.
     */
    private val dayAgoMillis = nowMillis - TimeUnit.DAYS.toMillis(1)
    private val dayAheadMillis = nowMillis + TimeUnit.DAYS.toMillis(1)

    suspend fun parse()  = withContext(Dispatchers.IO) {
        val response = httpCall.execute()
        response.use {
            return@withContext if (!response.isSuccessful) {
                // A failed response is raised with its status code, message and body text before
                // readAndSavePrograms runs, so no rows are deleted or inserted.
                throw Exception("Code: " + response.code + " , Message: " + response.message + " , Body: " + response.body?.string())
            } else {
                val parser = Xml.newPullParser()
                parser.setInput(response.body?.byteStream(), null)
                // Moves to the first start tag, which readAndSavePrograms requires to be tv.
                parser.nextTag()
                return@withContext readAndSavePrograms(parser)
            }
        }
    }

    private suspend fun formatDate(date: String?) = withContext(Dispatchers.Default) {
        // A missing attribute yields -1, which is before dayAgoMillis, so readProgram drops that
        // programme; the pattern expects fourteen digits, a space and a zone.
        if (date == null) -1L else SimpleDateFormat("yyyyMMddHHmmss z", Locale.getDefault()).parse(date).time
    }

    private suspend fun readAndSavePrograms(parser: XmlPullParser) = withContext(Dispatchers.IO) {
        parser.require(XmlPullParser.START_TAG, null, "tv")
        val programs = ArrayList<Program>()
        var total = 0
        var irrelevant = 0
        var skipped = 0
        dao.deleteOlderThan(dayAgoMillis)
        val startTime = System.currentTimeMillis()
        // The loop ends at the closing tv tag because every branch consumes its child element
        // through that child's end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            val name = parser.name
            if (name == "programme") {
                val program = readProgram(parser)
                if (program != null) {
                    programs.add(program)
                    total++
                } else {
                    // readProgram returns null before reading any child, so the parser still sits
                    // on the programme start tag and skip can consume the whole element.
                    skip(parser)
                    skipped++
                }
            } else {
                skip(parser)
                irrelevant++
            }
        }
        val timeToParse = System.currentTimeMillis() - startTime
        dao.insertAll(programs)
        // Timings are logged in whole seconds by integer division, so a 900 ms save logs as 0.
        val timeToSave = System.currentTimeMillis() - startTime - timeToParse
        log("Time to Parse: ${timeToParse/1000} Save: ${timeToSave/1000} Total:${(System.currentTimeMillis() - startTime)/1000}")
        log("Saved $total Skipped $skipped Irrelevant $irrelevant")
        log("Total Items in Database ${dao.getCount()}")
    }

    private suspend fun readDescription(parser: XmlPullParser) = withContext(Dispatchers.IO) {
        parser.require(XmlPullParser.START_TAG, null, "desc")
        val desc = readText(parser)
        parser.require(XmlPullParser.END_TAG, null, "desc")
        desc
    }

    private suspend fun readProgram(parser: XmlPullParser) = withContext(Dispatchers.IO) {
        var title = ""
        var description = ""
        parser.require(XmlPullParser.START_TAG, null, "programme")
        val start = formatDate(parser.getAttributeValue(null, "start"))
        val end = formatDate(parser.getAttributeValue(null, "stop"))
        // Only programmes within the relevant time window are kept
        if(start < dayAgoMillis || start > dayAheadMillis || end < nowMillis)
            return@withContext null
        val channel = parser.getAttributeValue(null, "channel")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                "title" -> title = readTitle(parser)
                "desc" -> description = readDescription(parser)
                else -> skip(parser)
            }
        }
        // Masking with 0x0FFFFFFF keeps the id non-negative within 28 bits, so a hash of -1
        // becomes 268435455; different keys can still give the same id.
        val uniqueProgId = "$channel:$start:$end".hashCode().and(0x0FFFFFFF)
        return@withContext Program(uniqueProgId,title,description,channel,start,end)
    }

    private suspend fun readText(parser: XmlPullParser) = withContext(Dispatchers.IO) {
        // For an empty element, next returns the end tag, so the caller's require on that end tag
        // still holds and the text is empty.
        if (parser.next() == XmlPullParser.TEXT) {
            val result = parser.text
            parser.nextTag()
            result
        } else {
            ""
        }
    }

    private suspend fun readTitle(parser: XmlPullParser) = withContext(Dispatchers.IO) {
        parser.require(XmlPullParser.START_TAG, null, "title")
        val title = readText(parser)
        parser.require(XmlPullParser.END_TAG, null, "title")
        title
    }

    private suspend fun skip(parser: XmlPullParser) = withContext(Dispatchers.IO) {
        if (parser.eventType != XmlPullParser.START_TAG) {
            throw IllegalStateException()
        }
        // Starts at 1 for the current tag; for <a><b/></a> the depth goes 2, 1, 0 and stops on
        // </a>.
        var depth = 1
        while (depth != 0) {
            when (parser.next()) {
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.START_TAG -> depth++
            }
        }
    }
}
