/*
 * Shows historic records as RecyclerView table rows, one per list entry. Each row splits the
 * timestamp into date and hour columns and shows them beside the value and unit. updateData
 * replaces the list's contents in place, and updateTextSize changes the base size; both redraw
 * every row.
 */
package com.example.ts2631_androidapp.ui

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.ts2631_androidapp.R
import com.example.ts2631_androidapp.comm.HistoricoRecord

class HistoricTableAdapter(
    private val records: MutableList<HistoricoRecord>,
    private var textSize: Float = 12f
) : RecyclerView.Adapter<HistoricTableAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvHistDate: TextView = view.findViewById(R.id.tvHistDate)
        val tvHistHour: TextView = view.findViewById(R.id.tvHistHour)
        val tvHistValue: TextView = view.findViewById(R.id.tvHistValue)
        val tvHistUnit: TextView = view.findViewById(R.id.tvHistUnit)

        /**
         * Colours and bold faces are the same for every row, so they are set once per holder
         * rather than on each bind.
         */
        init {
            val black = Color.parseColor("#000000")
            val tecmesBlue = Color.parseColor("#0054A6")

            tvHistDate.setTextColor(tecmesBlue)
            tvHistHour.setTextColor(black)
            tvHistValue.setTextColor(black)
            tvHistUnit.setTextColor(Color.parseColor("#666666"))
            
            tvHistDate.setTypeface(null, android.graphics.Typeface.BOLD)
            tvHistValue.setTypeface(null, android.graphics.Typeface.BOLD)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_hist_record, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val record = records[position]
        // The first space-separated piece is the date and the second the hour, so "d/m/y h" shows
        // "d-m-y" and "h". A timestamp with no space shows whole as the date, with an empty hour.
        val parts = record.timestamp.split(" ")
        val rawDate = if (parts.isNotEmpty()) parts[0] else record.timestamp
        
        holder.tvHistDate.text = rawDate.replace("/", "-")
        holder.tvHistHour.text = if (parts.size > 1) parts[1] else ""
        holder.tvHistValue.text = record.valor
        holder.tvHistUnit.text = record.unidad

        // Scale sizes
        holder.tvHistDate.textSize = textSize
        holder.tvHistHour.textSize = textSize
        // With the default 12, the value gets 13.2 and the unit 10.8, both in sp.
        holder.tvHistValue.textSize = textSize * 1.1f
        holder.tvHistUnit.textSize = textSize * 0.9f
    }

    override fun getItemCount() = records.size

    fun updateData(newRecords: List<HistoricoRecord>) {
        // This edits the list passed to the constructor in place, so any other holder of that list
        // sees the new rows too.
        records.clear()
        records.addAll(newRecords)
        notifyDataSetChanged()
    }
    
    fun updateTextSize(size: Float) {
        textSize = size
        notifyDataSetChanged()
    }
}
