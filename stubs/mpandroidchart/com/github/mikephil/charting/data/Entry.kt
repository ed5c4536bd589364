// Stand-in for MPAndroidChart's Entry (com.github.mikephil.charting.data), which no registry here
// serves. Written from the calls in HistGraficoFragment; only what they use.
package com.github.mikephil.charting.data

/** One point of a data set. */
class Entry(val x: Float, val y: Float)
