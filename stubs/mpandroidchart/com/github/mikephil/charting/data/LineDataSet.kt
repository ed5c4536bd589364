// Stand-in for MPAndroidChart's LineDataSet (com.github.mikephil.charting.data), which no registry here
// serves. Written from the calls in HistGraficoFragment; only what they use.
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.components.YAxis

/** Entries drawn as one line; [label] names it in the legend (an empty label is left out). */
class LineDataSet(val entries: List<Entry>, val label: String) {
    var color: Int = Color.BLUE
    /** Line width in dp. */
    var lineWidth: Float = 1f
    var axisDependency: YAxis.AxisDependency = YAxis.AxisDependency.LEFT
    internal var drawCircles = true
    internal var drawValues = true

    /** Whether each entry gets a dot. */
    fun setDrawCircles(enabled: Boolean) { drawCircles = enabled }

    /** Whether each entry's value is written above it. */
    fun setDrawValues(enabled: Boolean) { drawValues = enabled }
}
