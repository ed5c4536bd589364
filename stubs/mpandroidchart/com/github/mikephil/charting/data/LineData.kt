// Stand-in for MPAndroidChart's LineData (com.github.mikephil.charting.data), which no registry here
// serves. Written from the calls in HistGraficoFragment; only what they use.
package com.github.mikephil.charting.data

/** The data sets a line chart draws, in order. */
class LineData(val dataSets: List<LineDataSet>)
