// Stand-in for MPAndroidChart's ComponentBase (com.github.mikephil.charting.components), which no registry
// here serves. Written from the calls in HistGraficoFragment; only what they use.
package com.github.mikephil.charting.components

import android.graphics.Color

/** What the chart's parts (axes, legend, description) share. */
abstract class ComponentBase {
    var isEnabled: Boolean = true
    var textColor: Int = Color.BLACK
}
