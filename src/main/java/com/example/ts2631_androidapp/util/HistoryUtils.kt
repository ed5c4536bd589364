/*
 * Helpers for history screens. They turn sensor names into scale keys, choose a default axis range
 * by matching fragments of those names, and switch a fragment's layout between side-by-side
 * (landscape) and stacked (portrait). getDefaultScaleRules goes through normalizeScaleKey, so
 * names that differ only in capitals, spaces or acute-accented vowels match the same fragments.
 */
package com.example.ts2631_androidapp.util

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment

object HistoryUtils {

    fun normalizeScaleKey(sensorName: String): String {
        // Lowercases first, so capital accented vowels are also stripped. For example, "Presión
        // Atmosférica" becomes "presion_atmosferica". Other characters, such as ñ or ü, are kept
        // as they are.
        return sensorName.lowercase()
            .replace(" ", "_")
            .replace("á", "a")
            .replace("é", "e")
            .replace("í", "i")
            .replace("ó", "o")
            .replace("ú", "u")
    }

    fun getDefaultScaleRules(sensorName: String): Pair<Float, Float> {
        val n = normalizeScaleKey(sensorName)
        // Branches are tried in order and the first match wins. For example, "bateria_temp"
        // matches "bat" and gets 5 to 15, not the temperature range. Names that match nothing get
        // 0 to 100.
        return when {
            n.contains("bat") || n.contains("carga_de") -> 5f to 15f
            n.contains("temp") -> -10f to 50f
            n.contains("hum") -> 0f to 100f
            n.contains("vel") -> -5f to 120f
            n.contains("dir") -> 0f to 360f
            n.contains("pluv") || n.contains("lluv") -> 0f to 500f
            n.contains("pres") -> 900f to 1100f
            else -> 0f to 100f
        }
    }

    fun applyHistRescaling(
        fragment: Fragment,
        rootId: Int,
        sidebarId: Int,
        dataContainerId: Int,
        isLandscape: Boolean
    ) {
        // Does nothing if the fragment has no view or any of the three ids is not found.
        val root = fragment.view?.findViewById<LinearLayout>(rootId) ?: return
        val sidebarScroll = fragment.view?.findViewById<View>(sidebarId) ?: return
        val dataContainer = fragment.view?.findViewById<View>(dataContainerId) ?: return

        if (isLandscape) {
            root.orientation = LinearLayout.HORIZONTAL
            
            // The cast requires the sidebar to be a direct child of a LinearLayout; otherwise it
            // throws ClassCastException.
            val lpSidebar = sidebarScroll.layoutParams as LinearLayout.LayoutParams
            // Converts 260 dp and 8 dp to pixels. At density 2.0 this gives a 520 px sidebar with
            // a 16 px end margin.
            lpSidebar.width = (260 * fragment.resources.displayMetrics.density).toInt()
            lpSidebar.height = LinearLayout.LayoutParams.MATCH_PARENT
            lpSidebar.weight = 0f
            lpSidebar.marginEnd = (8 * fragment.resources.displayMetrics.density).toInt()
            // Reassigning the params makes the view request a new layout, which changing the
            // fields alone does not.
            sidebarScroll.layoutParams = lpSidebar

            val lpData = dataContainer.layoutParams as LinearLayout.LayoutParams
            // Zero width with weight 1 lets the data take all the horizontal space left after the
            // fixed sidebar.
            lpData.width = 0
            lpData.height = LinearLayout.LayoutParams.MATCH_PARENT
            lpData.weight = 1f
            dataContainer.layoutParams = lpData
        } else {
            root.orientation = LinearLayout.VERTICAL
            
            val lpSidebar = sidebarScroll.layoutParams as LinearLayout.LayoutParams
            lpSidebar.width = ViewGroup.LayoutParams.MATCH_PARENT
            lpSidebar.height = ViewGroup.LayoutParams.WRAP_CONTENT
            lpSidebar.weight = 0f
            lpSidebar.marginEnd = 0
            sidebarScroll.layoutParams = lpSidebar

            val lpData = dataContainer.layoutParams as LinearLayout.LayoutParams
            lpData.width = ViewGroup.LayoutParams.MATCH_PARENT
            // Zero height with weight 1 lets the data fill the vertical space below the
            // wrap-content sidebar.
            lpData.height = 0
            lpData.weight = 1f
            dataContainer.layoutParams = lpData
        }
    }
}
