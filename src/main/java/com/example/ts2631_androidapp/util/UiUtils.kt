/*
 * Groups stateless UI helpers that activities call directly. There is a Material date range picker
 * whose UTC day selection is rebuilt as local start and end of day, and a router that hands export
 * content to whichever of two activities can save it. It also colors summary labels and status
 * messages, and makes a view follow the finger. Nothing is shared between helpers; only the drag
 * listener keeps state, in offsets captured per view.
 */
package com.example.ts2631_androidapp.util

import android.app.Activity
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.util.Pair
import androidx.fragment.app.FragmentManager
import com.example.ts2631_androidapp.MainActivity
import com.example.ts2631_androidapp.ui.HistoricoActivity
import com.google.android.material.datepicker.MaterialDatePicker
import java.util.Calendar
import java.util.TimeZone

object UiUtils {

    /**
     * Muestra un selector de rango de fechas estándar (Material Design).
     */
    fun pickDateRange(
        fragmentManager: FragmentManager,
        onPicked: (start: Calendar, end: Calendar) -> Unit
    ) {
        val builder: MaterialDatePicker.Builder<Pair<Long, Long>> = MaterialDatePicker.Builder.dateRangePicker()
        builder.setTitleText("Seleccionar rango de fechas")
        
        val picker = builder.build()
        
        picker.addOnPositiveButtonClickListener { selection ->
            // La selección viene en UTC
            val startUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            // The picker reports each chosen day as midnight UTC, so the date must be read in a
            // UTC calendar to get the day the user tapped.
            startUtc.timeInMillis = selection.first
            
            val endUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            endUtc.timeInMillis = selection.second
            
            // Convertir a Local Time MANTENIENDO el día (año, mes, día)
            val startLocal = Calendar.getInstance()
            // Copying year, month and day into a local calendar keeps the tapped date. In UTC-5,
            // midnight UTC of 5 March read directly would be 4 March 19:00 local.
            startLocal.set(
                startUtc.get(Calendar.YEAR),
                startUtc.get(Calendar.MONTH),
                startUtc.get(Calendar.DAY_OF_MONTH),
                0, 0, 0
            )
            startLocal.set(Calendar.MILLISECOND, 0)

            val endLocal = Calendar.getInstance()
            endLocal.set(
                endUtc.get(Calendar.YEAR),
                endUtc.get(Calendar.MONTH),
                endUtc.get(Calendar.DAY_OF_MONTH),
                23, 59, 59
            )
            // Ending at 23:59:59.999 makes the range cover the whole last day inclusively.
            endLocal.set(Calendar.MILLISECOND, 999)

            onPicked(startLocal, endLocal)
        }
        // Using the instance string as tag gives each picker shown its own fragment tag.
        picker.show(fragmentManager, picker.toString())
    }

    /**
     * Delega el guardado del contenido a la pantalla que soporta exportación.
     */
    fun saveFileWithPicker(activity: Activity, fileName: String, content: String) {
        // Only these two activity types receive the content; any other activity gets a toast and
        // the content is not saved.
        if (activity is MainActivity) {
            activity.saveDataToFile(fileName, content)
        } else if (activity is HistoricoActivity) {
            activity.saveDataToFile(fileName, content)
        } else {
            Toast.makeText(activity, "Exportación no soportada en esta pantalla", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Aplica el color de marca (Azul #0054A6) a una lista de TextViews (etiquetas de resumen).
     */
    fun applySummaryStyles(vararg textViews: TextView?) {
        val colorPrimario: Int = Color.parseColor("#0054A6")
        // Null entries are skipped, so callers can pass views that may be absent.
        textViews.forEach { tv ->
            tv?.setTextColor(colorPrimario)
            tv?.setHintTextColor(colorPrimario)
        }
    }

    /**
     * Aplica colores a los mensajes de estado (Verde para OK/Completada, Rojo para Error).
     */
    fun applyStatusColor(
        tvStatus: TextView?,
        message: String,
        isError: Boolean,
        hasData: Boolean = false
    ) {
        if (tvStatus == null) return
        tvStatus.text = message
        
        // A blank message still replaces the text but hides the view instead of coloring it.
        if (message.isBlank()) {
            tvStatus.visibility = View.GONE
            return
        }
        tvStatus.visibility = View.VISIBLE
        val colorVerde: Int = Color.parseColor("#2E7D32")
        val colorRojo: Int = Color.parseColor("#C62828")
        tvStatus.setTextColor(if (isError) colorRojo else colorVerde)
    }

    /**
     * Permite que una vista se pueda arrastrar por la pantalla.
     */
    fun setupDraggableNavigation(view: View?) {
        if (view == null) return
        // These offsets live in the listener's closure and persist between touch events on this
        // view.
        var dX = 0f
        var dY = 0f
        view.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Storing the gap between view position and finger keeps the view from
                    // jumping. With x=100 and rawX=150, dX is -50, so a finger at 200 puts the
                    // view at 150.
                    dX = v.x - event.rawX
                    dY = v.y - event.rawY
                    // Stops a scrolling parent from taking over the gesture mid-drag.
                    v.parent.requestDisallowInterceptTouchEvent(true)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    v.animate()
                        .x(event.rawX + dX)
                        .y(event.rawY + dY)
                        .setDuration(0)
                        .start()
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // Release is reported as a click, and false leaves the event unconsumed.
                    v.performClick()
                    false
                }
                else -> false
            }
        }
    }
}
