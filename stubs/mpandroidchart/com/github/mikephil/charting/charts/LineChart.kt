// Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts), which no registry here
// serves. Written from the calls in HistGraficoFragment; only what they use.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.highlight.Highlight
import java.util.Locale
import kotlin.math.hypot

/**
 * Draws each data set as a line in its colour over the whole x range of the data, each against its
 * axis (left or right), with the axes' labels and grid lines and the legend above. A tap picks the
 * nearest entry and shows the [marker] there.
 */
class LineChart : View {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    val description = Description()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    val legend = Legend()

    /** Shown at the tapped entry. */
    var marker: MarkerView? = null

    /** What is drawn; null draws nothing. A new value drops the tapped entry. */
    var data: LineData? = null
        set(value) {
            field = value
            picked = null
            invalidate()
        }

    // The whole range is always shown, so dragging and zooming have nothing to move: these settings
    // are kept and act on nothing.
    var isDragEnabled = true
    fun setScaleEnabled(enabled: Boolean) {}
    fun setPinchZoom(enabled: Boolean) {}

    private var touchEnabled = true

    /** Whether a tap picks an entry. */
    fun setTouchEnabled(enabled: Boolean) { touchEnabled = enabled }

    /** Empties the chart. */
    fun clear() { data = null }

    private var picked: Pair<Entry, Highlight>? = null

    private fun px(dp: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, resources.displayMetrics)
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pad get() = px(4f)

    /** The plot area and the value ranges it shows, worked out for the current data and size. */
    private inner class Plot(
        val left: Float, val top: Float, val right: Float, val bottom: Float,
        val xMin: Float, val xMax: Float,
        val yRanges: Map<YAxis.AxisDependency, ClosedFloatingPointRange<Float>>,
        val legendLines: List<List<String>>
    ) {
        fun sx(x: Float) = if (xMax > xMin) left + (x - xMin) / (xMax - xMin) * (right - left) else (left + right) / 2f
        fun sy(y: Float, dep: YAxis.AxisDependency): Float {
            val r = yRanges.getValue(dep)
            return bottom - (y - r.start) / (r.endInclusive - r.start) * (bottom - top)
        }
    }

    private fun axisOf(dep: YAxis.AxisDependency) = if (dep == YAxis.AxisDependency.LEFT) axisLeft else axisRight

    /** Six label values from the low end to the high end of a range. */
    private fun ticks(r: ClosedFloatingPointRange<Float>) = (0..5).map { r.start + it * (r.endInclusive - r.start) / 5f }

    private fun number(v: Float, step: Float): String {
        val decimals = when { step >= 1f -> 0; step >= 0.1f -> 1; else -> 2 }
        return String.format(Locale.getDefault(), "%.${decimals}f", v)
    }

    private fun xLabel(v: Float, step: Float) = xAxis.valueFormatter?.getFormattedValue(v) ?: number(v, step)

    private fun shows(axis: YAxis) = axis.isEnabled && axis.drawLabels

    private fun plot(): Plot? {
        val sets = data?.dataSets?.filter { it.entries.isNotEmpty() }.orEmpty()
        if (sets.isEmpty() || width == 0 || height == 0) return null
        val all = sets.flatMap { it.entries }
        val xMin = all.minOf { it.x }
        val xMax = all.maxOf { it.x }

        // Each axis takes the range of the sets drawn against it; one with no sets takes the other's.
        for (dep in YAxis.AxisDependency.values()) {
            val ys = sets.filter { it.axisDependency == dep }.flatMap { it.entries }.map { it.y }
                .ifEmpty { all.map { it.y } }
            axisOf(dep).dataMinimum = ys.min()
            axisOf(dep).dataMaximum = ys.max()
        }
        val yRanges = YAxis.AxisDependency.values().associateWith { dep ->
            var lo = axisOf(dep).axisMinimum
            var hi = axisOf(dep).axisMaximum
            if (hi <= lo) { val c = (lo + hi) / 2f; lo = c - 1f; hi = c + 1f }
            lo..hi
        }

        val line = textPaint.fontSpacing
        fun labelWidth(dep: YAxis.AxisDependency): Float {
            val r = yRanges.getValue(dep)
            val step = (r.endInclusive - r.start) / 5f
            return ticks(r).maxOf { textPaint.measureText(number(it, step)) } + pad
        }
        val left = pad + if (shows(axisLeft)) labelWidth(YAxis.AxisDependency.LEFT) else 0f
        val right = width - pad - if (shows(axisRight)) labelWidth(YAxis.AxisDependency.RIGHT) else 0f

        // Legend labels, in as many rows as the width needs.
        val legendLines = mutableListOf<MutableList<String>>()
        if (legend.isEnabled) {
            var used = 0f
            for (label in data!!.dataSets.map { it.label }.filter { it.isNotEmpty() }) {
                val w = textPaint.measureText(label) + 2 * pad
                if (legendLines.isEmpty() || used + w > width - 2 * pad) { legendLines.add(mutableListOf()); used = 0f }
                legendLines.last().add(label); used += w
            }
        }
        val legendHeight = if (legend.drawInside || legendLines.isEmpty()) 0f else legendLines.size * line + pad
        val top = pad + legendHeight + line / 2f
        val bottom = height - pad - if (xAxis.isEnabled && xAxis.drawLabels) line + pad else line / 2f
        if (right <= left || bottom <= top) return null
        return Plot(left, top, right, bottom, xMin, xMax, yRanges, legendLines)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val p = plot() ?: return
        val sets = data!!.dataSets
        val line = textPaint.fontSpacing
        linePaint.strokeWidth = px(1f)

        // Grid lines and labels of the x axis: a few values spread over the data's x range.
        val xStep0 = (p.xMax - p.xMin)
        val sample = textPaint.measureText(xLabel(p.xMin, xStep0)) + 4 * pad
        val xCount = if (p.xMax > p.xMin) ((p.right - p.left) / sample).toInt().coerceIn(2, 5) else 1
        val xs = if (xCount == 1) listOf(p.xMin) else (0 until xCount).map { p.xMin + it * xStep0 / (xCount - 1) }
        val xStep = if (xCount > 1) xStep0 / (xCount - 1) else 1f
        if (xAxis.isEnabled && xAxis.drawGridLines) {
            linePaint.color = xAxis.gridColor
            for (x in xs) canvas.drawLine(p.sx(x), p.top, p.sx(x), p.bottom, linePaint)
        }
        for (dep in YAxis.AxisDependency.values()) {
            val axis = axisOf(dep)
            if (!axis.isEnabled || !axis.drawGridLines) continue
            linePaint.color = axis.gridColor
            for (y in ticks(p.yRanges.getValue(dep))) canvas.drawLine(p.left, p.sy(y, dep), p.right, p.sy(y, dep), linePaint)
        }
        linePaint.color = Color.GRAY
        if (xAxis.isEnabled && xAxis.drawAxisLine) canvas.drawLine(p.left, p.bottom, p.right, p.bottom, linePaint)
        if (axisLeft.isEnabled && axisLeft.drawAxisLine) canvas.drawLine(p.left, p.top, p.left, p.bottom, linePaint)
        if (axisRight.isEnabled && axisRight.drawAxisLine) canvas.drawLine(p.right, p.top, p.right, p.bottom, linePaint)

        // The data, kept inside the plot area (manual axis limits may cut it).
        canvas.save()
        canvas.clipRect(p.left, p.top, p.right, p.bottom)
        for (set in sets) {
            if (set.entries.isEmpty()) continue
            val dep = set.axisDependency
            val path = Path()
            set.entries.forEachIndexed { i, e ->
                if (i == 0) path.moveTo(p.sx(e.x), p.sy(e.y, dep)) else path.lineTo(p.sx(e.x), p.sy(e.y, dep))
            }
            linePaint.color = set.color
            linePaint.strokeWidth = px(set.lineWidth)
            canvas.drawPath(path, linePaint)
            dotPaint.color = set.color
            textPaint.color = set.color
            val r = p.yRanges.getValue(dep)
            for (e in set.entries) {
                if (set.drawCircles) canvas.drawCircle(p.sx(e.x), p.sy(e.y, dep), px(3f), dotPaint)
                if (set.drawValues) {
                    val s = number(e.y, (r.endInclusive - r.start) / 5f)
                    canvas.drawText(s, p.sx(e.x) - textPaint.measureText(s) / 2f, p.sy(e.y, dep) - pad, textPaint)
                }
            }
        }
        canvas.restore()

        // Axis labels.
        val baseline = -textPaint.ascent() / 2f
        if (xAxis.isEnabled && xAxis.drawLabels) {
            textPaint.color = xAxis.textColor
            for (x in xs) {
                val s = xLabel(x, xStep)
                val w = textPaint.measureText(s)
                canvas.drawText(s, (p.sx(x) - w / 2f).coerceIn(0f, (width - w).coerceAtLeast(0f)), p.bottom + pad - textPaint.ascent(), textPaint)
            }
        }
        for (dep in YAxis.AxisDependency.values()) {
            val axis = axisOf(dep)
            if (!shows(axis)) continue
            textPaint.color = axis.textColor
            val r = p.yRanges.getValue(dep)
            for (y in ticks(r)) {
                val s = number(y, (r.endInclusive - r.start) / 5f)
                val x = if (dep == YAxis.AxisDependency.LEFT) p.left - pad - textPaint.measureText(s) else p.right + pad
                canvas.drawText(s, x, p.sy(y, dep) + baseline, textPaint)
            }
        }

        // Legend: rows centred at the top, above the plot or inside it.
        textPaint.color = legend.textColor
        var rowTop = if (legend.drawInside) p.top + pad else pad
        for (row in p.legendLines) {
            val rowWidth = row.sumOf { (textPaint.measureText(it) + 2 * pad).toDouble() }.toFloat()
            var x = (width - rowWidth) / 2f + pad
            for (label in row) {
                canvas.drawText(label, x, rowTop - textPaint.ascent(), textPaint)
                x += textPaint.measureText(label) + 2 * pad
            }
            rowTop += line
        }

        // The marker at the tapped entry, moved by its offset.
        val m = marker
        val (entry, h) = picked ?: return
        if (m == null) return
        val offset = m.getOffset()
        val dep = sets.getOrNull(h.dataSetIndex)?.axisDependency ?: return
        canvas.save()
        canvas.translate(p.sx(entry.x) + offset.x, p.sy(entry.y, dep) + offset.y)
        m.draw(canvas)
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!touchEnabled) return false
        if (event.actionMasked == MotionEvent.ACTION_UP) pick(event.x, event.y)
        return true
    }

    /** Picks the entry drawn nearest to the point and shows the marker there. */
    private fun pick(tx: Float, ty: Float) {
        val p = plot() ?: return
        var best: Pair<Entry, Highlight>? = null
        var bestDistance = Float.MAX_VALUE
        data!!.dataSets.forEachIndexed { i, set ->
            for (e in set.entries) {
                val d = hypot(p.sx(e.x) - tx, p.sy(e.y, set.axisDependency) - ty)
                if (d < bestDistance) { bestDistance = d; best = e to Highlight(e.x, e.y, i) }
            }
        }
        val chosen = best ?: return
        picked = chosen
        marker?.refreshContent(chosen.first, chosen.second)
        invalidate()
    }
}
