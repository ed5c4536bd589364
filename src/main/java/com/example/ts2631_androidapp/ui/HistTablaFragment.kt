/*
 * Shows the selected sensor history as a sortable table, with a summary, row deletion and CSV
 * export. The channels, date range, data origin and the isDataStale flag live in HistSharedState.
 * Every filter change or deletion sets the flag and then calls refreshAll, which asks the
 * activity's viewModel to load data. viewModel.allData is collected while the view is started, and
 * each value goes through refreshData. refreshData flattens the records into TableRecord rows,
 * sorts them by currentSort off the main thread, then updates the adapter, the summary and the
 * sort icons on the main thread.
 */
package com.example.ts2631_androidapp.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.ts2631_androidapp.R
import com.example.ts2631_androidapp.data.SensorRecord
import com.example.ts2631_androidapp.util.HistoryUtils
import com.example.ts2631_androidapp.util.UiUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pestaña del histórico en forma de tabla.
 */
class HistTablaFragment : Fragment() {

    private lateinit var btnSelectSeries: Button
    /**
     * Declared internal, not private, so other code in the module can reach the list and the
     * date-range views.
     */
    internal lateinit var rv: RecyclerView
    private lateinit var rvAdapter: HistRowAdapter
    internal lateinit var etRangoFechas: TextView
    internal lateinit var layoutRangoFechas: View
    private lateinit var layoutSummary: View
    private lateinit var tvSummaryCount: TextView
    private lateinit var tvSummaryRange: TextView
    private lateinit var tvSummaryStatus: TextView

    /**
     * Toggled by the header clicks and read inside refreshData's background coroutine. It is never
     * reloaded from storage, so a new fragment instance starts again from DATE_DESC.
     */
    private var currentSort = SortType.DATE_DESC // Por defecto: Fecha Descendente (más nuevo arriba)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_hist_tabla, container, false)
    }

    /**
     * Android delivers this only when the activity handles the configuration change itself instead
     * of being recreated, so the layout is rescaled in place here.
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        applyRescaling(newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
    }

    private fun applyRescaling(isLandscape: Boolean) {
        HistoryUtils.applyHistRescaling(
            this,
            R.id.layoutRootTabla,
            R.id.scrollControlsTabla,
            R.id.layoutDataContainerTabla,
            isLandscape
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // APLICAR ESCALADO AL ENTRAR
        applyRescaling(resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
        btnSelectSeries  = view.findViewById(R.id.btnSelectSeriesTabla)
        rv               = view.findViewById(R.id.rvHistTabla)
        etRangoFechas    = view.findViewById(R.id.etRangoFechasTabla)
        layoutRangoFechas = view.findViewById(R.id.layoutRangoFechasTabla)
        layoutSummary    = view.findViewById<View>(R.id.layoutSummary)
        tvSummaryCount   = view.findViewById(R.id.tvSummaryCount)
        tvSummaryRange   = view.findViewById(R.id.tvSummaryRange)
        tvSummaryStatus  = view.findViewById(R.id.tvSummaryStatus)
        val btnClear     = view.findViewById<View>(R.id.btnClearFiltersTabla)
        val btnExport    = view.findViewById<com.google.android.material.button.MaterialButton?>(R.id.btnExportHistCSV)

        // The adapter starts empty until the first allData value arrives. Its callback passes row
        // positions into rvAdapter.rows, and deleteRows turns them into record ids after
        // confirmation.
        rvAdapter = HistRowAdapter(emptyList()) { lineIndices ->
            deleteRows(lineIndices)
        }
        
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = rvAdapter
        
        val btnDeleteSelected = view.findViewById<Button?>(R.id.btnDeleteSelected)
        // Each time the count becomes positive, the click listener is bound again. The selection
        // is read when the button is clicked, not when the listener is set, so the latest set of
        // indices is deleted. If the layout has no such button, selection changes are ignored.
        rvAdapter.onSelectionChanged = { count ->
            if (btnDeleteSelected != null) {
                if (count > 0) {
                    btnDeleteSelected.visibility = View.VISIBLE
                    btnDeleteSelected.text = resources.getQuantityString(R.plurals.plural_selected_count, count, count)
                    btnDeleteSelected.setOnClickListener {
                        val indices = rvAdapter.getSelectedLineIndices()
                        deleteRows(indices)
                    }
                } else {
                    btnDeleteSelected.visibility = View.GONE
                }
            }
        }

        // Botón selector de selección múltiple
        btnSelectSeries.setOnClickListener {
            // The safe cast means the button does nothing if the fragment is hosted by any other
            // activity. refreshAll returns early unless isDataStale is true by the time the dialog
            // calls it back.
            val historicoActivity = activity as? HistoricoActivity
            if (historicoActivity != null) {
                historicoActivity.showSelectorDialog { refreshAll() }
            }
        }

        // El contenedor del selector delega en el botón
        view.findViewById<View?>(R.id.layoutSensorSelectorTabla)?.setOnClickListener {
            // Clicking the container reuses the button's listener, so both paths open the same
            // dialog.
            btnSelectSeries.performClick()
        }

        // Calendario de rango
        layoutRangoFechas.setOnClickListener {
            UiUtils.pickDateRange(childFragmentManager) { start, end ->
                HistSharedState.desdeCalendar = start
                HistSharedState.hastaCalendar = end
                // The stale flag is set before refreshAll, because refreshAll returns early while
                // the flag is false.
                HistSharedState.isDataStale = true
                HistSharedState.saveSelection(requireContext())
                
                val fmtVis = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                etRangoFechas.text = getString(R.string.date_range_format, fmtVis.format(start.time), fmtVis.format(end.time))
                refreshAll()
            }
        }

        // Botón limpiar filtros
        btnClear.setOnClickListener {
            // With both bounds null, refreshAll falls back to 0 and Long.MAX_VALUE, so the whole
            // history is loaded again.
            HistSharedState.desdeCalendar = null
            HistSharedState.hastaCalendar = null
            HistSharedState.isDataStale = true
            HistSharedState.saveSelection(requireContext())
            etRangoFechas.text = ""
            refreshAll()
        }

        // ELIMINACIÓN: usa todos los canales seleccionados
        view.findViewById<ImageButton>(R.id.btnDeleteHist).setOnClickListener {
            // This is the shared set itself, not a copy. The forEach over it finishes before the
            // set is cleared below.
            val channels = HistSharedState.selectedChannels
            if (channels.isEmpty()) return@setOnClickListener

            AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete_confirm_title)
                .setMessage(R.string.delete_all_confirm_msg)
                .setPositiveButton(R.string.delete_btn) { _, _ ->
                    val historicoActivity = activity as? HistoricoActivity ?: return@setPositiveButton
                    // Any origin other than UTR is sent as "LOCAL".
                    val origenStr = if (HistSharedState.currentOrigin == DataOrigin.UTR) "UTR" else "LOCAL"
                    channels.forEach { ch ->
                        historicoActivity.viewModel.deleteAllRecordsForChannel(ch, origenStr)
                    }
                    // After the clear, refreshAll loads with no channels. Once allData is
                    // republished, refreshData shows the empty placeholder state.
                    HistSharedState.selectedChannels.clear()
                    HistSharedState.isDataStale = true
                    refreshAll()
                }
                .setNegativeButton(R.string.cancel_btn, null)
                .show()
        }

        btnExport?.setOnClickListener {
            exportCsv()
        }

        // Flechas de navegación arrastrables
        val arrowContainer = view.findViewById<View>(R.id.containerNavArrowsHistTabla)
        UiUtils.setupDraggableNavigation(arrowContainer)

        // Salto al inicio/fin de la lista
        view.findViewById<ImageButton>(R.id.btnJumpTopHistTabla).setOnClickListener {
            rv.smoothScrollToPosition(0)
        }

        view.findViewById<ImageButton>(R.id.btnJumpBottomHistTabla).setOnClickListener {
            val countItems = rvAdapter.itemCount
            // The guard stops an empty list from scrolling to position -1.
            if (countItems > 0) rv.smoothScrollToPosition(countItems - 1)
        }

        // --- Lógica de Ordenación al Pulsar Cabecera ---
        view.findViewById<View>(R.id.layoutHeaderDate).setOnClickListener {
            // A second click on the same header flips the direction. Coming from another column,
            // it starts descending, for example VAL_ASC becomes DATE_DESC. The current allData
            // value is re-sorted without asking the viewModel to load again.
            currentSort = if (currentSort == SortType.DATE_DESC) SortType.DATE_ASC else SortType.DATE_DESC
            refreshData((requireActivity() as HistoricoActivity).viewModel.allData.value)
        }

        view.findViewById<View>(R.id.layoutHeaderTime).setOnClickListener {
            currentSort = if (currentSort == SortType.TIME_DESC) SortType.TIME_ASC else SortType.TIME_DESC
            refreshData((requireActivity() as HistoricoActivity).viewModel.allData.value)
        }

        view.findViewById<View>(R.id.layoutHeaderValue).setOnClickListener {
            currentSort = if (currentSort == SortType.VAL_DESC) SortType.VAL_ASC else SortType.VAL_DESC
            refreshData((requireActivity() as HistoricoActivity).viewModel.allData.value)
        }

        // Observer de datos
        val viewModel = (requireActivity() as HistoricoActivity).viewModel
        // repeatOnLifecycle cancels the collection when the view stops and restarts it on start.
        // After a restart, the collection runs again on the current value, so the table is
        // rebuilt.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.allData.collect { allData ->
                    refreshData(allData)
                }
            }
        }

        // The first load only happens if isDataStale is already true.
        refreshAll()
    }

    override fun onResume() {
        super.onResume()
        // Actualizar visualmente el rango de fecha al volver
        val fmtVis = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        // The label is rebuilt from the shared state on every resume, because the range lives in
        // HistSharedState rather than in this fragment.
        val start = HistSharedState.desdeCalendar
        val end = HistSharedState.hastaCalendar
        
        if (start != null && end != null) {
            etRangoFechas.text = getString(R.string.date_range_format, fmtVis.format(start.time), fmtVis.format(end.time))
        } else {
            etRangoFechas.text = ""
        }

        // onResume follows onViewCreated, but refreshAll clears the flag, so the two calls don't
        // load twice.
        if (HistSharedState.isDataStale) {
            refreshAll()
        }
    }

    fun refreshAll() {
        if (!HistSharedState.isDataStale) return
        
        // The channels are copied into a list, so later changes to the shared set don't change the
        // request already sent.
        val channels = HistSharedState.selectedChannels.toList()
        val origenStr = if (HistSharedState.currentOrigin == DataOrigin.UTR) "UTR" else "LOCAL"
        
        // A missing bound means no limit. With no range set, the request covers 0 to
        // Long.MAX_VALUE.
        val desde = HistSharedState.desdeCalendar?.timeInMillis ?: 0L
        val hasta = HistSharedState.hastaCalendar?.timeInMillis ?: Long.MAX_VALUE

        val historicoActivity = requireActivity() as HistoricoActivity
        historicoActivity.viewModel.loadData(channels, origenStr, desde, hasta)
        
        // El borrado de isDataStale se hace aquí una vez que disparamos la carga
        HistSharedState.isDataStale = false
    }

    private fun refreshData(allData: List<Pair<Int, List<SensorRecord>>>) {
        val channelIds = HistSharedState.selectedChannels.toList()
        // This early exit runs on the calling thread and clears the table and the summary at once.
        if (channelIds.isEmpty() || allData.isEmpty()) {
            btnSelectSeries.text = getString(R.string.select_records_hint_dots)
            rvAdapter.updateData(emptyList())
            view?.findViewById<View>(R.id.layoutSummary)?.visibility = View.GONE
            return
        }

        // Procesamiento de listas y ordenación en un hilo secundario
        viewLifecycleOwner.lifecycleScope.launch(kotlinx.coroutines.Dispatchers.Default) {
            // Each channel is labelled from its first record, as "name (unit)", or just the name
            // when the unit is empty. For example, "Temp (ºC), Nivel".
            val names = allData.joinToString(", ") { (_, records) ->
                val name = records[0].sensorName
                val unit = records[0].unidad
                if (unit.isNotEmpty()) "$name ($unit)" else name
            }

            // All channels are merged into one list. Each row keeps its own sensor name and unit,
            // so mixed series stay readable.
            val allRows = mutableListOf<TableRecord>()
            allData.forEach { (_, records) ->
                records.forEach { r ->
                    allRows += TableRecord(r.id, r.timestamp, r.valor, r.unidad, r.sensorName)
                }
            }

            val sortedRows = when (currentSort) {
                SortType.DATE_DESC -> allRows.sortedByDescending { it.timestamp }
                SortType.DATE_ASC  -> allRows.sortedBy { it.timestamp }
                // Adding the local zone offset and taking the remainder modulo 86,400,000 gives
                // milliseconds since local midnight, so the date is ignored. For example,
                // timestamp 90,000,000 with a +3,600,000 offset gives 93,600,000 % 86,400,000 =
                // 7,200,000, which is 02:00. The offset is looked up per timestamp, so
                // daylight-saving shifts are counted.
                SortType.TIME_DESC -> allRows.sortedByDescending { (it.timestamp + TimeZone.getDefault().getOffset(it.timestamp)) % 86_400_000L }
                SortType.TIME_ASC  -> allRows.sortedBy { (it.timestamp + TimeZone.getDefault().getOffset(it.timestamp)) % 86_400_000L }
                SortType.VAL_DESC  -> allRows.sortedByDescending { it.value }
                // sortedBy and sortedByDescending are stable, so rows with equal keys keep their
                // merged channel order.
                SortType.VAL_ASC   -> allRows.sortedBy { it.value }
            }

            // Volver al hilo principal para actualizar la UI
            withContext(kotlinx.coroutines.Dispatchers.Main) {
                // The fragment may have been detached while sorting ran on Dispatchers.Default. In
                // that case the UI update is skipped.
                if (!isAdded) return@withContext
                
                btnSelectSeries.text = names
                rvAdapter.updateData(sortedRows)

                // Actualizar Resumen
                view?.findViewById<View>(R.id.layoutSummary)?.visibility = View.VISIBLE
                tvSummaryCount.text = getString(R.string.history_record_count, sortedRows.size)
                if (sortedRows.isNotEmpty()) {
                    val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
                    // The period uses the smallest and largest timestamps, not the first and last
                    // rows, because the list may be sorted by value or by time of day.
                    val minDate = sortedRows.minOf { it.timestamp }
                    val maxDate = sortedRows.maxOf { it.timestamp }
                    tvSummaryRange.text = getString(R.string.history_real_period, sdf.format(Date(minDate)), sdf.format(Date(maxDate)))
                } else {
                    tvSummaryRange.text = ""
                }

                UiUtils.applySummaryStyles(tvSummaryCount, tvSummaryRange)

                val statusStr = if (sortedRows.isNotEmpty()) {
                    // With one channel, the status names that sensor from the first record of the
                    // first list. With several, a generic label is used.
                    val sensorName = if (channelIds.size == 1) {
                        allData[0].second[0].sensorName
                    } else getString(R.string.multiple_sensors_label)
                    
                    // Any origin other than LOCAL uses the UTR message.
                    val resId = if (HistSharedState.currentOrigin == DataOrigin.LOCAL) 
                        R.string.history_read_status_local else R.string.history_read_status_utr
                    getString(resId, sensorName)
                } else ""

                // An empty status string is passed together with the "has rows" flag, so UiUtils
                // decides how to show a result with no rows.
                UiUtils.applyStatusColor(tvSummaryStatus, statusStr, false, sortedRows.isNotEmpty())
                
                // The icons are updated only after the rows are shown, so they match the order on
                // screen.
                updateSortIcons()
            }
        }
    }

    /**
     * All three icons are reset to neutral first. Date and time sorts both mark the date and time
     * icons with the same direction, and value sorts mark only the value icon. If any icon is
     * missing from the layout, the method returns without changing anything.
     */
    private fun updateSortIcons() {
        val root = view ?: return
        val ivDate = root.findViewById<ImageView>(R.id.ivSortDate) ?: return
        val ivTime = root.findViewById<ImageView>(R.id.ivSortTime) ?: return
        val ivVal = root.findViewById<ImageView>(R.id.ivSortValue) ?: return

        ivDate.setImageResource(R.drawable.ic_sort)
        ivTime.setImageResource(R.drawable.ic_sort)
        ivVal.setImageResource(R.drawable.ic_sort)

        when (currentSort) {
            SortType.DATE_DESC, SortType.TIME_DESC -> {
                ivDate.setImageResource(R.drawable.ic_sort_desc)
                ivTime.setImageResource(R.drawable.ic_sort_desc)
            }
            SortType.DATE_ASC, SortType.TIME_ASC -> {
                ivDate.setImageResource(R.drawable.ic_sort_asc)
                ivTime.setImageResource(R.drawable.ic_sort_asc)
            }
            SortType.VAL_DESC -> ivVal.setImageResource(R.drawable.ic_sort_desc)
            SortType.VAL_ASC -> ivVal.setImageResource(R.drawable.ic_sort_asc)
        }
    }

    /**
     * Borrado individual o múltiple de filas de la tabla.
     */
    private fun deleteRows(lineIndices: Set<Int>) {
        // An empty selection opens no dialog.
        if (lineIndices.isEmpty()) return

        AlertDialog.Builder(requireContext())
            .setTitle(R.string.delete_confirm_title)
            .setMessage(resources.getQuantityString(R.plurals.plural_delete_confirm_msg, lineIndices.size, lineIndices.size))
            .setPositiveButton(R.string.delete_btn) { _, _ ->
                val currentData = rvAdapter.rows
                val itemsToDelete = lineIndices.map { currentData[it] }
                val idsToDelete = itemsToDelete.map { it.id }
                
                val historicoActivity = activity as? HistoricoActivity ?: return@setPositiveButton
                historicoActivity.viewModel.deleteRecordsByIds(idsToDelete)
                // Both confirming and cancelling clear the selection, so the delete button is
                // never left showing stale indices.
                rvAdapter.clearSelection()
                HistSharedState.isDataStale = true
                refreshAll()
            }
            .setNegativeButton(R.string.cancel_btn) { _, _ ->
                rvAdapter.clearSelection()
            }
            .show()
    }

    /**
     * Exportación de la tabla a CSV mediante el selector de archivos.
     */
    private fun exportCsv() {
        // The export uses the adapter's rows, so the file follows the on-screen filters and sort
        // order.
        val rows = rvAdapter.rows
        if (rows.isEmpty()) {
            context?.let { Toast.makeText(it, R.string.no_data_to_export, Toast.LENGTH_SHORT).show() }
            return
        }

        // Fields are joined with semicolons and are not quoted.
        val sb = StringBuilder("Fecha;Hora;Variable;Valor;Unidad\n")
        val sdfDate = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val sdfTime = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

        rows.forEach { r ->
            val date = Date(r.timestamp)
            // Each row's date and time are formatted in the device's default locale and time zone,
            // like the table.
            sb.append("${sdfDate.format(date)};${sdfTime.format(date)};${r.sensorName};${r.value};${r.unit}\n")
        }

        // The file name takes the form origin_sensor[_IDn]_yyyyMMdd_HHmm.csv. For example, LOCAL
        // with the single channel "Nivel rio" and station 12 gives "Local_Nivel_rio_ID12_"
        // followed by the current time.
        val sdf = SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault())
        val timeSuffix = sdf.format(Date())
        
        // A missing activity, or a station id of zero or less, leaves the ID part out.
        val stationId = (activity as? HistoricoActivity)?.stationId ?: -1L
        val idPart = if (stationId > 0L) "_ID$stationId" else ""
        val originPart = if (HistSharedState.currentOrigin == DataOrigin.LOCAL) "Local" else "UTR"
        
        // The sensor name is used only when exactly one channel is selected, with spaces replaced
        // by underscores. Otherwise the name is "Multiple".
        val sensorPart = if (HistSharedState.selectedChannels.size == 1 && rows.isNotEmpty()) {
            rows[0].sensorName.replace(" ", "_")
        } else {
            "Multiple"
        }

        val fileName = "${originPart}_${sensorPart}${idPart}_${timeSuffix}.csv"
        // Writing the file is left to UiUtils.saveFileWithPicker. If the fragment has no activity,
        // nothing is saved.
        activity?.let { UiUtils.saveFileWithPicker(it, fileName, sb.toString()) }
    }
}
