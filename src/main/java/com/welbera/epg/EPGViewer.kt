/*
 * Draws the guide on a single Canvas. The selection is a channel row (pages) plus a programme
 * index, where -1 means the channel cell. Channels arrive through submitData into a paged-list
 * differ, and scrollTo turns a pending selection into a real one once rows exist. moveChannel and
 * moveProgram update the selection, call scrollTo to bring the row and programme into view, then
 * notify the selected listener. onDraw turns times into x positions: timeOffset sits at the
 * channel column's right edge, and each 30 minutes spans halfHourWidth.
 */
package com.welbera.epg

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import androidx.paging.PagedList
import com.boxmasterqd.qd.R
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.ChannelResult
import com.welbera.dataprovider.models.Program
import epg.EpgEventListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The TV guide: channels down the left, their programmes across time from half an hour before
 * now, a line at now. The remote moves the selection: UP/DOWN the channel, LEFT/RIGHT the
 * programme (left of the first one, the channel itself); CENTER chooses it, holding CENTER asks for
 * its menu. The channels come as a paged list, loaded around the rows shown.
 */
class EPGViewer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * Declared before differ because property initializers run in order, so these are already set
     * when ListDifferProvider(this)() runs.
     */
    internal val listUpdateCallback = EpgListUpdateCallback(this)
    internal val asyncPageConfig = DiffConfigProvider()
    /**
     * ListDifferProvider(this) is invoked as a function to build the differ.
     */
    private val differ = ListDifferProvider(this)()

    /** The selected channel's row. */
    var pages = 0
        /**
         * Outside code moves the selection only through the select and scroll methods.
         */
        private set
    /** The selected programme of that row; -1 is the channel itself. */
    private var programIndex = -1
    /**
     * The first row drawn; scrollTo moves it so the selected row stays among the visible rows.
     */
    private var firstRow = 0
    /** The time that moving between channels keeps: the selected programme's. */
    private var focusTime = System.currentTimeMillis()
    /**
     * Now, rounded down to a half-hour boundary of epoch time, minus one half hour; for example,
     * at 10:47 the guide starts at 10:00. It is fixed when the view is built.
     */
    private val guideStart = (System.currentTimeMillis() / HALF_HOUR - 1) * HALF_HOUR
    /**
     * The time drawn at the channel column's edge; it is never set earlier than guideStart.
     */
    private var timeOffset = guideStart
    /**
     * While true, the next scrollTo that finds rows recomputes the selection; submitData and
     * scrollToPosition set it again.
     */
    private var selectionPending = true

    private var listener: EpgEventListener? = null
    private var selectedListener: ((Channel?, Program?) -> Unit)? = null

    /**
     * These sizes come from sdp dimensions in pixels; rowHeight and halfHourWidth set the grid
     * scale that x() and visibleRows use.
     */
    private val rowHeight = resources.getDimension(R.dimen._30sdp)
    private val headerHeight = resources.getDimension(R.dimen._18sdp)
    private val channelWidth = resources.getDimension(R.dimen._100sdp)
    private val halfHourWidth = resources.getDimension(R.dimen._80sdp)
    private val gap = resources.getDimension(R.dimen._1sdp)
    private val padding = resources.getDimension(R.dimen._4sdp)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = resources.getDimension(R.dimen._9sdp) }
    private val cellPaint = Paint().apply { color = Color.parseColor("#B3263238") }
    private val selectedPaint = Paint().apply { color = context.getColor(R.color.accent) }
    /**
     * Copies textPaint, so it keeps the size but not later colour changes. setEventLayoutTextSize
     * updates both paints, while setEventLayoutTextColor updates only textPaint.
     */
    private val selectedTextPaint = TextPaint(textPaint).apply { color = Color.BLACK }
    private val nowPaint = Paint().apply { color = Color.RED; strokeWidth = resources.getDimension(R.dimen._1sdp) }
    /**
     * A 12-hour clock with AM/PM, in the default locale.
     */
    private val timeFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())
    /**
     * Reused by cell for every rectangle, so onDraw allocates no RectF per cell.
     */
    private val rect = RectF()

    init {
        isFocusable = true
        isClickable = true
        isLongClickable = true
        setOnClickListener { choose() }
        setOnLongClickListener {
            // Reached by a long press, or by MENU through performLongClick; program() is null
            // while the channel cell is selected.
            listener?.onChannelProgramSelected(pages, programIndex, channel(), program())
            true
        }
        // XML colours replace the defaults only when the attribute is present; the TypedArray is
        // recycled afterwards.
        context.obtainStyledAttributes(attrs, R.styleable.EPGViewer).run {
            if (hasValue(R.styleable.EPGViewer_epgviewer_eventlayoutBackgroundselected)) {
                setEventLayoutBackgroundSelected(getColor(R.styleable.EPGViewer_epgviewer_eventlayoutBackgroundselected, 0))
            }
            if (hasValue(R.styleable.EPGViewer_epgviewer_eventlayoutTextColor)) {
                setEventLayoutTextColor(getColor(R.styleable.EPGViewer_epgviewer_eventlayoutTextColor, 0))
            }
            recycle()
        }
    }

    fun setEPGClickListener(listener: EpgEventListener) {
        this.listener = listener
    }

    /** Told the selected channel and programme each time the selection moves. */
    fun setEventSelectedListener(listener: (Channel?, Program?) -> Unit) {
        selectedListener = listener
    }

    fun setMainBackground(resId: Int) = setBackgroundResource(resId)

    fun setEventLayoutTextSize(size: Float) {
        textPaint.textSize = size
        selectedTextPaint.textSize = size
        invalidate()
    }

    fun setEventLayoutTextColor(color: Int) {
        textPaint.color = color
        invalidate()
    }

    fun setEventLayoutBackgroundSelected(color: Int) {
        selectedPaint.color = color
        invalidate()
    }

    /** Shows these channels; once they are there, the selection is made again (scrollToPosition). */
    fun submitData(channels: PagedList<ChannelResult>) {
        selectionPending = true
        differ.submitList(channels)
    }

    /**
     * Wraps around: with 10 channels, next from row 9 goes to row 0. With no channels, moveChannel
     * returns before using the row.
     */
    fun selectNextChannel(smooth: Boolean) = moveChannel(if (pages + 1 < count()) pages + 1 else 0)

    /**
     * From row 0 this wraps to count() - 1, which is -1 with no channels, but moveChannel returns
     * early in that case.
     */
    fun selectPreviousChannel(smooth: Boolean) = moveChannel(if (pages > 0) pages - 1 else count() - 1)

    fun scrollToChannel(position: Int) = moveChannel(position)

    /**
     * Goes back to that channel and the start of the guide; once the channels are there, the
     * programme on now is selected (else the one at that position).
     */
    fun scrollToPosition(channel: Int, program: Int) {
        // Nothing is clamped here; scrollTo clamps pages and the programme once channels exist.
        pages = channel
        programIndex = program
        focusTime = System.currentTimeMillis()
        timeOffset = guideStart
        firstRow = 0
        selectionPending = true
        // invalidate only redraws; the pending selection is resolved in the next scrollTo that
        // runs with rows.
        invalidate()
    }

    /** Keeps that channel's row in view, and its selected programme. */
    fun scrollTo(position: Int, smooth: Boolean) {
        // Runs once per pending selection, and only when there are rows.
        if (selectionPending && count() > 0) {
            selectionPending = false
            pages = pages.coerceIn(0, count() - 1)
            val list = programs()
            // Picks the programme airing at focusTime, or else keeps the stored index, capped at
            // the last programme. For example, at 20:15 with 20:00–21:00 at index 2, it picks 2.
            // With no programmes, the cap of size - 1 makes it -1, the channel cell.
            programIndex = list.indexOfFirst { focusTime in it.start until it.end }.takeIf { it != -1 } ?: programIndex.coerceAtMost(list.size - 1)
            notifySelection()
        }
        val rows = visibleRows()
        // Scrolls only as far as needed: with 5 visible rows, firstRow 0 and position 7, firstRow
        // becomes 7 - 5 + 1 = 3, so rows 3 to 7 show.
        if (position < firstRow) firstRow = position
        if (position >= firstRow + rows) firstRow = position - rows + 1
        firstRow = firstRow.coerceAtLeast(0)
        // Caps the index after the list has shrunk; an empty list brings it to -1.
        if (programIndex >= programs().size) programIndex = programs().size - 1
        program()?.let { program ->
            val visible = ((width - channelWidth) / halfHourWidth * HALF_HOUR).toLong()
            // Shifts only when the programme starts before the view or in its last half hour. The
            // new offset is its start rounded down to a half hour, but never earlier than
            // guideStart.
            if (program.start < timeOffset || program.start >= timeOffset + visible - HALF_HOUR) {
                timeOffset = (program.start / HALF_HOUR * HALF_HOUR).coerceAtLeast(guideStart)
            }
        }
        invalidate()
    }

    private fun count() = differ.itemCount

    /**
     * Out-of-range rows give null instead of being passed to the differ.
     */
    private fun channel(row: Int = pages): ChannelResult? = if (row in 0 until count()) differ.getItem(row) else null

    /** The row's programmes, in start order as the guide's query gives them. */
    private fun programs(row: Int = pages): List<Program> = channel(row)?.programs.orEmpty()

    /**
     * getOrNull makes index -1, or an index past the end, give null.
     */
    private fun program(): Program? = programs().getOrNull(programIndex)

    /**
     * Always at least 1, so the scrolling arithmetic still works while the view has no height.
     */
    private fun visibleRows() = ((height - headerHeight) / rowHeight).toInt().coerceAtLeast(1)

    private fun moveChannel(row: Int) {
        if (count() == 0) return
        pages = row.coerceIn(0, count() - 1)
        // The channel cell stays selected when it was selected. Otherwise the choice is the
        // programme airing at focusTime, else the first one starting after it, else the last one,
        // which is -1 on an empty list.
        if (programIndex != -1) {
            val list = programs()
            programIndex = list.indexOfFirst { focusTime in it.start until it.end }
                .takeIf { it != -1 } ?: list.indexOfFirst { it.start >= focusTime }.takeIf { it != -1 } ?: (list.size - 1)
        }
        // scrollTo runs before the notification, so the listener sees the programme index after
        // any capping.
        scrollTo(pages, true)
        notifySelection()
    }

    private fun moveProgram(index: Int) {
        programIndex = index
        // focusTime follows the programme's start, so a later UP or DOWN lands on what airs at
        // that time; at index -1 there is no programme and focusTime is unchanged.
        program()?.let { focusTime = it.start }
        scrollTo(pages, true)
        notifySelection()
    }

    private fun notifySelection() = selectedListener?.invoke(channel(), program())

    private fun choose() {
        val channel = channel() ?: return
        // The channel cell (-1) reports the channel alone; any other index also reports its
        // programme.
        if (programIndex == -1) listener?.onChannelSelected(pages, channel)
        else listener?.onProgramClicked(pages, programIndex, channel, program())
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Returning false at the top or bottom row leaves the key unhandled, so the framework
            // can move focus out of the guide.
            KeyEvent.KEYCODE_DPAD_UP -> if (pages > 0) moveChannel(pages - 1) else return false
            KeyEvent.KEYCODE_DPAD_DOWN -> if (pages + 1 < count()) moveChannel(pages + 1) else return false
            // LEFT from index 0 goes to -1, the channel cell; LEFT from -1 is not handled.
            KeyEvent.KEYCODE_DPAD_LEFT -> if (programIndex >= 0) moveProgram(programIndex - 1) else return false
            // RIGHT at the last programme still reaches return true, so it is consumed and focus
            // does not leave to the right.
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (programIndex + 1 < programs().size) moveProgram(programIndex + 1)
            KeyEvent.KEYCODE_MENU -> performLongClick()
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    /**
     * A new size changes visibleRows and the time span shown, so the selection is brought back
     * into view, and a pending selection is made.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = scrollTo(pages, false)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val right = width.toFloat()
        // For example, with timeOffset at 10:00 and a time of 11:15, the time is 2.5 half hours
        // in, so x = channelWidth + 2.5 × halfHourWidth.
        fun x(time: Long) = channelWidth + (time - timeOffset).toFloat() / HALF_HOUR * halfHourWidth
        // The time bar
        var slot = timeOffset
        // Labels each half hour from timeOffset up to the right edge.
        while (x(slot) < right) {
            canvas.drawText(timeFormat.format(Date(slot)), x(slot) + padding, headerHeight - padding, textPaint)
            slot += HALF_HOUR
        }
        // Draws one row past the whole rows that fit, so a partly visible last row is filled, but
        // never beyond count().
        for (row in firstRow until minOf(count(), firstRow + visibleRows() + 1)) {
            val top = headerHeight + (row - firstRow) * rowHeight
            val channel = channel(row)
            // The channel cell is highlighted only on the selected row, and only when programIndex
            // is -1.
            cell(canvas, 0f, top, channelWidth, channel?.let { "${it.number}. ${it.name}" }, row == pages && programIndex == -1)
            programs(row).forEachIndexed { index, program ->
                val start = maxOf(x(program.start), channelWidth)
                val end = minOf(x(program.end), right)
                if (end > start) cell(canvas, start, top, end, program.title, row == pages && index == programIndex)
            }
        }
        val now = x(System.currentTimeMillis())
        // The now line is drawn only when now falls inside the programme area.
        if (now > channelWidth && now < right) canvas.drawLine(now, headerHeight, now, height.toFloat(), nowPaint)
    }

    private fun cell(canvas: Canvas, left: Float, top: Float, right: Float, text: String?, selected: Boolean) {
        // gap insets all four sides, leaving a thin space between neighbouring cells.
        rect.set(left + gap, top + gap, right - gap, top + rowHeight - gap)
        canvas.drawRect(rect, if (selected) selectedPaint else cellPaint)
        val paint = if (selected) selectedTextPaint else textPaint
        // Text longer than the cell width, minus padding on both sides, is cut with an ellipsis.
        val shown = TextUtils.ellipsize(text.orEmpty(), paint, rect.width() - 2 * padding, TextUtils.TruncateAt.END)
        // Centres the text vertically: the baseline is centerY minus half of (descent + ascent),
        // and ascent is negative.
        canvas.drawText(shown, 0, shown.length, rect.left + padding, rect.centerY() - (paint.descent() + paint.ascent()) / 2, paint)
    }

    companion object {
        /**
         * 30 minutes, which is 1,800,000 ms.
         */
        private val HALF_HOUR = TimeUnit.MINUTES.toMillis(30)
    }
}
