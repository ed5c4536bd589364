// Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting.components), which no registry
// here serves. Written from the calls in HistGraficoFragment; only what they use.
package com.github.mikephil.charting.components

import android.graphics.Color

/** What both axes share: labels, grid lines and the axis line, each drawn when on. */
abstract class AxisBase : ComponentBase() {
    var gridColor: Int = Color.GRAY
    internal var drawGridLines = true
    internal var drawLabels = true
    internal var drawAxisLine = true

    fun setDrawGridLines(enabled: Boolean) { drawGridLines = enabled }

    fun setDrawLabels(enabled: Boolean) { drawLabels = enabled }

    fun setDrawAxisLine(enabled: Boolean) { drawAxisLine = enabled }
}
