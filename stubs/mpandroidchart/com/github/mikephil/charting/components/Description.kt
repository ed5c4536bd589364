// Stand-in for MPAndroidChart's Description (com.github.mikephil.charting.components), which no registry
// here serves. Written from the calls in HistGraficoFragment; only what they use.
package com.github.mikephil.charting.components

/** The chart's description; the code only turns it off, and it carries no text to draw. */
class Description : ComponentBase()
