// Stand-in for MPAndroidChart's ValueFormatter (com.github.mikephil.charting.formatter), which no registry
// here serves. Written from the calls in HistGraficoFragment; only what they use.
package com.github.mikephil.charting.formatter

/** Turns an axis value into its label. */
abstract class ValueFormatter {
    abstract fun getFormattedValue(value: Float): String
}
