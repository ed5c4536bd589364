// Stand-in for MPAndroidChart's MPPointF (com.github.mikephil.charting.utils), which no registry here
// serves. Written from the calls in HistGraficoFragment; only what they use.
package com.github.mikephil.charting.utils

/** A point or offset in pixels. */
class MPPointF(val x: Float, val y: Float)
