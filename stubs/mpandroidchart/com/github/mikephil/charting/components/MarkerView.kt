// Stand-in for MPAndroidChart's MarkerView (com.github.mikephil.charting.components), which no registry
// here serves. Written from the calls in HistGraficoFragment; only what they use.
package com.github.mikephil.charting.components

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF

/**
 * The view a chart draws at the tapped point, built from [layoutResource]. Subclasses fill it in
 * [refreshContent]; the chart draws it at the point moved by [getOffset].
 */
open class MarkerView(context: Context, layoutResource: Int) : RelativeLayout(context) {
    init {
        LayoutInflater.from(context).inflate(layoutResource, this)
    }

    /** Called with the tapped entry; this base sizes the view to its new content. */
    open fun refreshContent(e: Entry?, highlight: Highlight?) {
        measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        layout(0, 0, measuredWidth, measuredHeight)
    }

    /** Where the view's top left corner goes relative to the point. */
    open fun getOffset(): MPPointF = MPPointF(0f, 0f)
}
