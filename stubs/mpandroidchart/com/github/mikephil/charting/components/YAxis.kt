// Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting.components), which no registry here
// serves. Written from the calls in HistGraficoFragment; only what they use.
package com.github.mikephil.charting.components

/**
 * A vertical axis (left or right). It spans [axisMinimum] to [axisMaximum]: the values set, or else the
 * range of the data sets that depend on it.
 */
class YAxis : AxisBase() {
    enum class AxisDependency { LEFT, RIGHT }

    private var manualMinimum: Float? = null
    private var manualMaximum: Float? = null

    /** The data's range on this axis, kept by the chart as it draws. */
    internal var dataMinimum = 0f
    internal var dataMaximum = 0f

    var axisMinimum: Float
        get() = manualMinimum ?: dataMinimum
        set(value) { manualMinimum = value }

    var axisMaximum: Float
        get() = manualMaximum ?: dataMaximum
        set(value) { manualMaximum = value }

    fun resetAxisMinimum() { manualMinimum = null }

    fun resetAxisMaximum() { manualMaximum = null }
}
