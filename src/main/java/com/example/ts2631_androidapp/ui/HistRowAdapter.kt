/*
 * Binds TableRecord rows into item_hist_row views as date, time, one-decimal value and unit, each
 * with a delete button that reports its position. A long press enters selection mode: rows are
 * then chosen by tap, tinted, and counted through onSelectionChanged, while the caller reads the
 * positions with getSelectedLineIndices. Selection is held as adapter positions, so updateData
 * drops it whenever the list is replaced.
 */
package com.example.ts2631_androidapp.ui

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.example.ts2631_androidapp.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * RecyclerView adapter for the individual record list of the history table.
 * Supports single-row delete and a long-press multi-selection mode.
 */
class HistRowAdapter(
    rows: List<TableRecord>,
    private val onDeleteSelected: (indices: Set<Int>) -> Unit
) : RecyclerView.Adapter<HistRowAdapter.VH>() {

    /**
     * Looks each child view up once per holder, so rebinding a recycled row does no view search.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvDate:   TextView    = v.findViewById(R.id.tvHistDate)
        val tvTime:   TextView    = v.findViewById(R.id.tvHistTime)
        val tvValue:  TextView    = v.findViewById(R.id.tvHistValue)
        val tvUnit:   TextView    = v.findViewById(R.id.tvHistUnit)
        val btnDel:   ImageButton = v.findViewById(R.id.btnDeleteRow)
    }

    companion object {
        /**
         * The literal is a Long above Int.MAX_VALUE; toInt() keeps the same 32 ARGB bits as a
         * negative Int.
         */
        private const val COLOR_SELECTED_BG = 0xFFE3F2FD.toInt()
    }

    /** The currently loaded records. */
    var rows: List<TableRecord> = rows
        /**
         * Replaced only through updateData, which keeps the diff and the selection reset in step.
         */
        private set

    /**
     * Holds positions, not record ids, so they are only valid for the list they were chosen on.
     */
    private val selectedLineIndices = mutableSetOf<Int>()
    var isSelectionMode = false
        private set
    /**
     * Receives the selected count after each change, and 0 whenever selection is reset.
     */
    var onSelectionChanged: ((selected: Int) -> Unit)? = null

    // SimpleDateFormat instances created once, not once per bind call (not thread-safe; UI thread only).
    private val sdfDate = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
    private val sdfTime = SimpleDateFormat("HH:mm:ss",   Locale.getDefault())

    /**
     * Replaces the full record list using DiffUtil for efficient partial refresh.
     * Falls back to notifyDataSetChanged() only when selection state is active.
     */
    fun updateData(newRows: List<TableRecord>) {
        // Compares the old rows with newRows before rows is reassigned; items match by id,
        // contents by data-class equality.
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = rows.size
            override fun getNewListSize() = newRows.size
            override fun areItemsTheSame(oi: Int, ni: Int) = rows[oi].id == newRows[ni].id
            override fun areContentsTheSame(oi: Int, ni: Int) = rows[oi] == newRows[ni]
        })
        // Read before the reset below, which would otherwise hide that rows were tinted or lacked
        // their delete button.
        val hadSelection = selectedLineIndices.isNotEmpty() || isSelectionMode
        rows = newRows
        selectedLineIndices.clear()
        isSelectionMode = false
        onSelectionChanged?.invoke(0)
        // A diff rebinds only changed rows, so after a selection every row is refreshed to drop
        // its tint and restore the button.
        if (hadSelection) notifyDataSetChanged() else diff.dispatchUpdatesTo(this)
    }

    fun clearSelection() {
        selectedLineIndices.clear()
        isSelectionMode = false
        onSelectionChanged?.invoke(0)
        notifyDataSetChanged()
    }

    /**
     * Returns a copy, so the caller's set stays fixed as the selection changes afterwards.
     */
    fun getSelectedLineIndices(): Set<Int> = selectedLineIndices.toSet()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_hist_row, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, pos: Int) {
        val row = rows[pos]
        val d = Date(row.timestamp)
        holder.tvDate.text  = sdfDate.format(d)
        holder.tvTime.text  = sdfTime.format(d)
        // Rounds to one decimal with the locale's separator, e.g. 3.14159 becomes "3.1", or "3,1"
        // where a comma is used.
        holder.tvValue.text = String.format(Locale.getDefault(), "%.1f", row.value)
        holder.tvUnit.text  = row.unit

        val ctx        = holder.itemView.context
        val tecmesBlue = ContextCompat.getColor(ctx, R.color.tecmes_blue)
        val alertGreen = ContextCompat.getColor(ctx, R.color.alert_green)

        holder.tvDate.setTextColor(tecmesBlue)
        holder.tvTime.setTextColor(Color.BLACK)
        holder.tvUnit.setTextColor(Color.BLACK)
        // HistSharedState is read at bind time, so a change of origin only shows on rows bound
        // after it.
        holder.tvValue.setTextColor(
            if (HistSharedState.currentOrigin == DataOrigin.LOCAL) alertGreen else Color.BLACK
        )

        val isSelected = selectedLineIndices.contains(pos)
        holder.itemView.setBackgroundColor(if (isSelected) COLOR_SELECTED_BG else Color.WHITE)

        // In selection mode a tap toggles the row, and the delete button is hidden. Removing the
        // last selected row leaves selection mode, which changes every row, so all are rebound.
        // The listeners read the holder's current position: a diff moves rows without rebinding.
        if (isSelectionMode) {
            holder.btnDel.visibility = View.GONE
            holder.itemView.setOnClickListener {
                val p = holder.adapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: return@setOnClickListener
                if (selectedLineIndices.contains(p)) {
                    selectedLineIndices.remove(p)
                    // With {2} selected, tapping row 2 empties the set and turns selection mode
                    // off.
                    if (selectedLineIndices.isEmpty()) isSelectionMode = false
                } else {
                    selectedLineIndices.add(p)
                }
                onSelectionChanged?.invoke(selectedLineIndices.size)
                // Still in selection mode, only the tapped row changes.
                if (isSelectionMode) notifyItemChanged(p) else notifyDataSetChanged()
            }
        } else {
            holder.btnDel.visibility = View.VISIBLE
            holder.btnDel.setOnClickListener {
                // Sends a one-element set, the same shape a multi-row delete uses.
                holder.adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { onDeleteSelected(setOf(it)) }
            }
            // Holders are recycled, so a tap listener left from selection mode is removed here.
            holder.itemView.setOnClickListener(null)
            holder.itemView.setOnLongClickListener {
                // Returning true consumes the long press, so no click follows it.
                val p = holder.adapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: return@setOnLongClickListener true
                isSelectionMode = true
                selectedLineIndices.add(p)
                onSelectionChanged?.invoke(selectedLineIndices.size)
                notifyDataSetChanged()
                true
            }
        }
    }

    override fun getItemCount() = rows.size
}
