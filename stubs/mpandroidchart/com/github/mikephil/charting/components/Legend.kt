// Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting.components), which no registry here
// serves. Written from the calls in HistGraficoFragment; only what they use.
package com.github.mikephil.charting.components

/**
 * The data sets' labels in a row. The values the code sets are the only ones offered: labels without a
 * colour mark, in one row centred at the top, outside the plot unless drawn inside.
 */
class Legend : ComponentBase() {
    enum class LegendForm { NONE }
    enum class LegendVerticalAlignment { TOP }
    enum class LegendHorizontalAlignment { CENTER }
    enum class LegendOrientation { HORIZONTAL }

    var form: LegendForm = LegendForm.NONE
    var verticalAlignment: LegendVerticalAlignment = LegendVerticalAlignment.TOP
    var horizontalAlignment: LegendHorizontalAlignment = LegendHorizontalAlignment.CENTER
    var orientation: LegendOrientation = LegendOrientation.HORIZONTAL
    internal var drawInside = false

    fun setDrawInside(value: Boolean) { drawInside = value }
}
