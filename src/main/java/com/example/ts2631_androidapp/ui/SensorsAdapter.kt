/*
 * Binds a list of SensorData to RecyclerView cards showing name, value, unit, a trend arrow for
 * the delta, a keyword-chosen icon, and a red background when the value is outside its thresholds.
 * updateData and updateFontSize replace the list or sizes and trigger rebinding. Taps are paired
 * into double clicks through the shared lastClickTime and lastClickPos fields, and a double click
 * hands that card's sensor to onDoubleClick.
 */
package com.example.ts2631_androidapp.ui

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.example.ts2631_androidapp.R

/**
 * When onDoubleClick is null, double clicks are still detected but do nothing.
 */
class SensorsAdapter(
    private var sensors: List<SensorData>,
    private var valueSize: Float = 20f,
    private var nameSize: Float = 11f,
    private val onDoubleClick: ((SensorData) -> Unit)? = null,
) : RecyclerView.Adapter<SensorsAdapter.SensorViewHolder>() {

    // ────────────────────────────────────────────────────────────
    // Detección manual de doble clic sobre la card.
    // ────────────────────────────────────────────────────────────
    private var lastClickTime = 0L
    /**
     * -1 never equals a real position, so the first tap can only arm the double-click state.
     */
    private var lastClickPos  = -1

    /**
     * Views are looked up once per inflated item, so rebinding a recycled holder skips the
     * view-tree search.
     */
    class SensorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tvSensorName)
        val tvIcon: TextView = itemView.findViewById(R.id.tvSensorIcon)
        val tvValue: TextView = itemView.findViewById(R.id.tvSensorValue)
        val tvUnit: TextView = itemView.findViewById(R.id.tvSensorUnit)
        val tvDelta: TextView = itemView.findViewById(R.id.tvSensorDelta)
        val card: View = itemView.findViewById(R.id.cardSensor)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SensorViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sensor, parent, false)
        return SensorViewHolder(view)
    }

    override fun getItemCount(): Int = sensors.size

    override fun onBindViewHolder(holder: SensorViewHolder, position: Int) {
        val sensor = sensors[position]

        // An empty description falls back to the channel name.
        holder.tvName.text = sensor.descripcion.ifEmpty { sensor.canal }
        holder.tvValue.text = sensor.value
        holder.tvUnit.text = sensor.unidad

        holder.tvName.textSize  = nameSize
        holder.tvValue.textSize = valueSize
        // The unit is drawn at 65% of the value size, e.g. 20f gives 13f.
        holder.tvUnit.textSize  = valueSize * 0.65f

        if (sensor.delta != null) {
            holder.tvDelta.isVisible = true
            // A var property of another object cannot be smart-cast, so the Elvis yields a
            // non-null Double; 0.0 is never used after the null check.
            val deltaVal = sensor.delta ?: 0.0
            val arrow = when {
                deltaVal > 0 -> "↑ "
                deltaVal < 0 -> "↓ "
                else         -> "→ "
            }
            val color = when {
                deltaVal > 0 -> 0xFF4CAF50.toInt()
                deltaVal < 0 -> 0xFFF44336.toInt()
                else         -> 0xFF616161.toInt()
            }
            // The arrow carries the sign and the number is the magnitude, e.g. -1.5 gives "↓ "
            // with 1.5.
            holder.tvDelta.text = holder.tvDelta.context.getString(
                R.string.sensor_delta_format, arrow, Math.abs(deltaVal)
            )
            holder.tvDelta.setTextColor(color)
        } else {
            // Recycled holders keep their last state, so the delta must be hidden explicitly or a
            // previous row's trend would show.
            holder.tvDelta.isVisible = false
        }

        val descLower = sensor.descripcion.lowercase()
        // Checked top to bottom and the first match wins, so "dirección viento" gets the compass,
        // not the wind icon; short keys also match inside longer words.
        holder.tvIcon.text = when {
            descLower.contains("temperatura") || descLower.contains("temp") -> "🌡️"
            descLower.contains("hum") -> "💧"
            descLower.contains("bater") || descLower.contains("bat") -> "🔋"
            descLower.contains("dirección") || descLower.contains("dir") -> "🧭"
            descLower.contains("viento") || descLower.contains("vto") || descLower.contains("vel") -> "🌬️"
            descLower.contains("presi") -> "⏲️"
            descLower.contains("rad") -> "☀️"
            descLower.contains("lluvia") || descLower.contains("pluv") || descLower.contains("milim") -> "🌧️"
            descLower.contains("hoja") -> "🍃"
            else -> "📊"
        }

        // Alerta de color rojo si está fuera del umbral
        val currentVal = sensor.value.replace(",", ".").toDoubleOrNull()
        var isAlert = false

        if (currentVal != null) {
            val minTh = sensor.minThreshold
            val maxTh = sensor.maxThreshold
            // Bounds are exclusive: a value equal to a threshold is not an alert, and a null bound
            // is skipped.
            if (minTh != null && currentVal < minTh) isAlert = true
            if (maxTh != null && currentVal > maxTh) isAlert = true
        }

        // Todos los valores en la misma cromía (negro). 
        // Solo el fondo cambia a rojo si hay 'isAlert'
        holder.tvValue.setTextColor(Color.BLACK)
        holder.tvUnit.setTextColor(Color.BLACK)
        holder.tvName.setTypeface(null, Typeface.BOLD)

        if (isAlert) {
            // ARGB with alpha 0x44 gives a translucent red.
            holder.card.setBackgroundColor(0x44FF0000) // Rojo suave transparente
        } else {
            // Alpha 0 makes the card fully transparent.
            holder.card.setBackgroundColor(0x00FFFFFF)
        }

        // ── Doble clic manual ──────────────────────────────────
        holder.card.setOnClickListener {
            val currentPos = holder.adapterPosition
            // A holder with no current position, such as during a pending layout, ignores the tap.
            if (currentPos == RecyclerView.NO_POSITION) return@setOnClickListener

            val now = System.currentTimeMillis()
            // Taps at 1000 and 1300 ms on one row fire; resetting lastClickTime to 0 makes a third
            // tap start a new pair.
            if (currentPos == lastClickPos && (now - lastClickTime) < 400) {
                onDoubleClick?.invoke(sensor)
                lastClickTime = 0L
            } else {
                lastClickTime = now
                lastClickPos  = currentPos
            }
        }
        // ───────────────────────────────────────────────────────
    }

    fun updateData(newList: List<SensorData>) {
        // Equal sizes assume rows correspond by index and signal item changes; any size change
        // forces a full reset.
        if (sensors.size == newList.size) {
            sensors = newList
            notifyItemRangeChanged(0, newList.size)
        } else {
            sensors = newList
            notifyDataSetChanged()
        }
    }

    fun updateFontSize(newValueSize: Float, newNameSize: Float) {
        valueSize = newValueSize
        nameSize  = newNameSize
        // Every bound row must pick up the new sizes, so the whole list is rebound.
        notifyDataSetChanged()
    }
}
