package com.example.ts2631_androidapp.ui

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.example.ts2631_androidapp.R
import kotlinx.coroutines.launch

/**
 * Muestra el diálogo de selección de un canal (el mismo para Tabla y Gráfico).
 * Solo se puede elegir un canal a la vez.
 * [onComplete]: se llama tras guardar la selección y el flag stale.
 */
fun HistoricoActivity.showSelectorDialog(onComplete: () -> Unit) {
    // Tied to the activity lifecycle, so the lookup is cancelled if the activity is destroyed.
    lifecycleScope.launch {
        val origenStr = if (HistSharedState.currentOrigin == DataOrigin.UTR) "UTR" else "LOCAL"
        val channels = viewModel.getAvailableChannels(origenStr)
        // With no channels no dialog is shown and onComplete is not called.
        if (channels.isEmpty()) {
            Toast.makeText(this@showSelectorDialog, R.string.no_records_available, Toast.LENGTH_SHORT).show()
            return@launch
        }
        // Etiqueta: prefijo de estación (si no es LOCAL), nombre del sensor y unidad si la hay.
        val displayList = channels
            .map { Triple(
                it.canal,
                ((if (HistSharedState.currentOrigin != DataOrigin.LOCAL) "Est $stationId - " else "") +
                 it.sensorName + " " + (if (it.unidad.isNotEmpty()) "(${it.unidad})" else "")).trim(),
                it
            ) }
            .distinctBy { it.first }  // un elemento por canal

        // Names share indices with displayList, which keeps only the first entry for each channel.
        val names = displayList.map { it.second }
        // -1 when no stored channel is in the list, so no item starts checked.
        val preSelectedIdx = displayList.indexOfFirst { it.first in HistSharedState.selectedChannels }
        // Solo un canal a la vez (lista de una selección)
        var selectedIdx = preSelectedIdx

        AlertDialog.Builder(this@showSelectorDialog)
            .setTitle(R.string.select_registers)
            .setSingleChoiceItems(names.toTypedArray(), preSelectedIdx) { _, idx -> selectedIdx = idx }
            .setPositiveButton(R.string.btn_accept) { _, _ ->
                HistSharedState.selectedChannels.clear()
                // Accepting without picking leaves the selection empty.
                if (selectedIdx >= 0) HistSharedState.selectedChannels.add(displayList[selectedIdx].first)
                // Marked stale even when the same channel is chosen again; Cancel changes nothing
                // and skips onComplete.
                HistSharedState.isDataStale = true
                HistSharedState.saveSelection(this@showSelectorDialog)
                onComplete()
            }
            .setNegativeButton(R.string.cancel_btn, null)
            .show()
    }
}
