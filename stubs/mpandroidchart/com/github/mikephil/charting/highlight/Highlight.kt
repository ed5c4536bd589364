// Stand-in for MPAndroidChart's Highlight (com.github.mikephil.charting.highlight), which no registry
// here serves. Written from the calls in HistGraficoFragment; only what they use.
package com.github.mikephil.charting.highlight

/** The entry a tap picked: its values and the index of its data set. */
class Highlight(val x: Float, val y: Float, val dataSetIndex: Int)
