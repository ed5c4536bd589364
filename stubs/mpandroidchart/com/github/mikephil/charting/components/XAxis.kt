// Stand-in for MPAndroidChart's XAxis (com.github.mikephil.charting.components), which no registry here
// serves. Written from the calls in HistGraficoFragment; only what they use.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

/** The horizontal axis; its labels are the x values as [valueFormatter] writes them. */
class XAxis : AxisBase() {
    enum class XAxisPosition { BOTTOM }

    var position: XAxisPosition = XAxisPosition.BOTTOM

    /** Writes the labels; without one, the x value itself is shown. */
    var valueFormatter: ValueFormatter? = null
}
