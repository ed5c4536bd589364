/*
 * Lets the user pick a configured channel and a date range, asks MainActivity to download that
 * channel's history, and shows the records the activity keeps in historyData in a sortable table.
 * The spinner's positions index the list that spinnerSensors() rebuilds on every use, so fetching,
 * refreshing, exporting and summarizing all find the channel the same way. Public methods let
 * loading state, progress, received data and resets be pushed into the view. When data arrives,
 * onHistoryDataReceived summarizes it, stores it in the database and in shared preferences, and
 * redraws the table with the current sort.
 */
package com.example.ts2631_androidapp.ui

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.ts2631_androidapp.MainActivity
import com.example.ts2631_androidapp.R
import com.example.ts2631_androidapp.comm.HistoricoRecord
import com.example.ts2631_androidapp.data.AppDatabase
import com.example.ts2631_androidapp.data.SensorRecord
import com.example.ts2631_androidapp.util.UiUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class MemoriaFragment : Fragment() {

    private lateinit var viewModel: HistoricoViewModel
    private lateinit var spinnerChannels: Spinner
    private lateinit var etRangoFechas: TextView
    private lateinit var btnFetch: Button
    private lateinit var pbLoading: ProgressBar
    private lateinit var tvProgress: TextView
    private lateinit var btnExport: Button
    private lateinit var layoutHeader: View
    private lateinit var rvTable: RecyclerView
    private lateinit var histAdapter: HistoricTableAdapter

    /**
     * Last position the user chose in the spinner. setupChannelSpinner restores it only while the
     * spinner has no adapter yet, as on the first setup after the view is created.
     */
    private var savedSelection = 0

    /**
     * Uses the device time zone because it formats the picker's range. Records are formatted in
     * UTC further down.
     */
    private val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    /**
     * Null until setupDateInputs sets a default range. onFetchClicked still checks both values
     * before using them.
     */
    private var startDate: Long? = null
    private var endDate: Long? = null

    private lateinit var tvRecordCount: TextView
    private lateinit var tvRealRange: TextView
    private lateinit var tvReadStatus: TextView
    private lateinit var layoutResumen: View
    private lateinit var containerNavArrows: View
    private lateinit var btnJumpTop: ImageButton
    private lateinit var btnJumpBottom: ImageButton

    /**
     * Tapping a header toggles that column between ascending and descending. Tapping a different
     * column always starts it ascending.
     */
    private var currentSort: SortType = SortType.DATE_ASC

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_memoria, container, false)
    }

    /**
     * Posts to the UI thread, so any thread can call it. The isInitialized checks let it run
     * before onViewCreated has bound the views. It leaves the spinner, the date range and the sort
     * untouched.
     */
    fun resetFragmentUI() {
        activity?.runOnUiThread {
            if (::histAdapter.isInitialized) histAdapter.updateData(emptyList())
            if (::layoutResumen.isInitialized) layoutResumen.visibility = View.GONE
            if (::tvRecordCount.isInitialized) tvRecordCount.text = ""
            if (::tvReadStatus.isInitialized) tvReadStatus.text = ""
            if (::tvProgress.isInitialized) tvProgress.text = ""
            if (::pbLoading.isInitialized) pbLoading.visibility = View.GONE
            if (::btnExport.isInitialized) btnExport.visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel = ViewModelProvider(this).get(HistoricoViewModel::class.java)
        spinnerChannels = view.findViewById(R.id.spinnerMemChannels)
        etRangoFechas = view.findViewById(R.id.etMemRangoFechas)
        // Keeps the keyboard from opening on the range field. setupDateInputs later sets a click
        // listener on it, and that makes the field clickable again.
        etRangoFechas.isFocusable = false
        etRangoFechas.isClickable = false
        btnFetch = view.findViewById(R.id.btnMemFetch)
        pbLoading = view.findViewById(R.id.pbMemLoading)
        btnExport = view.findViewById(R.id.btnMemExport)
        layoutHeader = view.findViewById(R.id.layoutMemHeader)
        rvTable = view.findViewById(R.id.rvMemTable)

        tvRecordCount = view.findViewById(R.id.tvMemRecordCount)
        tvRealRange = view.findViewById(R.id.tvMemRealRange)
        tvReadStatus = view.findViewById(R.id.tvMemReadStatus)
        tvProgress = view.findViewById(R.id.tvMemProgress)
        layoutResumen = view.findViewById(R.id.layoutMemResumen)
        containerNavArrows = view.findViewById(R.id.containerNavArrows)
        btnJumpTop = view.findViewById(R.id.btnJumpTop)
        btnJumpBottom = view.findViewById(R.id.btnJumpBottom)

        // The adapter starts empty. The text size falls back to 12f when the host activity is not
        // a MainActivity.
        histAdapter = HistoricTableAdapter(mutableListOf(), getMain()?.sensorNameSize ?: 12f)
        rvTable.layoutManager = LinearLayoutManager(context)
        rvTable.adapter = histAdapter

        // setupChannelSpinner and setupDateInputs need the views bound above. setupChannelSpinner
        // runs again in onResume to pick up changes to the sensor list.
        setupChannelSpinner()
        setupDateInputs()

        setupSorting()

        btnFetch.setOnClickListener { onFetchClicked() }
        btnExport.setOnClickListener { exportHistoricalToCSV() }

        setupJumpButtons()
        setupDraggableArrows()
    }

    private fun setupJumpButtons() {
        btnJumpTop.setOnClickListener {
            rvTable.scrollToPosition(0)
        }
        btnJumpBottom.setOnClickListener {
            val count = histAdapter.itemCount
            // The guard avoids scrolling to position -1 when the table is empty.
            if (count > 0) rvTable.scrollToPosition(count - 1)
        }
    }

    private fun setupDraggableArrows() {
        UiUtils.setupDraggableNavigation(containerNavArrows)
    }

    private fun setupSorting() {
        // Fecha
        view?.findViewById<LinearLayout>(R.id.layoutMemHeaderDate)?.setOnClickListener {
            val newSort = if (currentSort == SortType.DATE_ASC) SortType.DATE_DESC else SortType.DATE_ASC
            updateSort(newSort)
        }

        // Hora
        view?.findViewById<LinearLayout>(R.id.layoutMemHeaderTime)?.setOnClickListener {
            val newSort = if (currentSort == SortType.TIME_ASC) SortType.TIME_DESC else SortType.TIME_ASC
            updateSort(newSort)
        }

        // Valor
        view?.findViewById<LinearLayout>(R.id.layoutMemHeaderValue)?.setOnClickListener {
            val newSort = if (currentSort == SortType.VAL_ASC) SortType.VAL_DESC else SortType.VAL_ASC
            updateSort(newSort)
        }
    }

    /**
     * Updates the header icons first, then re-sorts and redraws the current channel's data.
     */
    private fun updateSort(newSort: SortType) {
        currentSort = newSort
        updateHeadersUI()
        refreshTable()
    }

    private fun updateHeadersUI() {
        val ivDate = view?.findViewById<ImageView>(R.id.ivMemSortDate)
        val ivTime = view?.findViewById<ImageView>(R.id.ivMemSortTime)
        val ivValue = view?.findViewById<ImageView>(R.id.ivMemSortValue)

        // Only the active column shows a direction icon. Every other column shows the neutral
        // icon.
        ivDate?.setImageResource(when(currentSort) {
            SortType.DATE_ASC -> R.drawable.ic_sort_asc
            SortType.DATE_DESC -> R.drawable.ic_sort_desc
            else -> R.drawable.ic_sort
        })

        ivTime?.setImageResource(when(currentSort) {
            SortType.TIME_ASC -> R.drawable.ic_sort_asc
            SortType.TIME_DESC -> R.drawable.ic_sort_desc
            else -> R.drawable.ic_sort
        })

        ivValue?.setImageResource(when(currentSort) {
            SortType.VAL_ASC -> R.drawable.ic_sort_asc
            SortType.VAL_DESC -> R.drawable.ic_sort_desc
            else -> R.drawable.ic_sort
        })
    }

    /**
     * Sets the text directly instead of posting it, so the caller must already be on the main
     * thread.
     */
    fun updateProgress(current: Int, total: Int) {
        if (!isAdded) return
        tvProgress.text = getString(R.string.download_progress_format, current, total)
    }

    override fun onResume() {
        super.onResume()
        // Refrescar el spinner de canales
        setupChannelSpinner()
        applyFontScale()
    }

    /**
     * Remembers the current position, rebuilds the list and selects that position again when it
     * still fits. For example, position 2 is dropped if the new list has only 2 entries. A
     * position of -1 means nothing was selected.
     */
    fun refreshChannels() {
        if (!isAdded) return
        val currentSelection = if (::spinnerChannels.isInitialized) spinnerChannels.selectedItemPosition else -1
        setupChannelSpinner()
        if (currentSelection >= 0 && currentSelection < spinnerChannels.adapter.count) {
            spinnerChannels.setSelection(currentSelection)
        }
    }

    /** The sensors the channel spinner lists, in its order, so a spinner position picks one. */
    private fun spinnerSensors() = getMain()?.sensorList?.filter {
        it.isConfigured && it.descripcion.isNotEmpty() && it.descripcion != " - "
    } ?: emptyList()

    private fun setupChannelSpinner() {
        val activeSensors = spinnerSensors()

        val channelNames = activeSensors.map { it.descripcion.ifEmpty { "Canal ${it.canal}" } }
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, channelNames)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // Si ya teníamos adaptador, preservar la selección, si no, usar la guardada
        val currentSelection = if (spinnerChannels.adapter != null) spinnerChannels.selectedItemPosition else savedSelection

        // Replacing the adapter lets the spinner report a selection again. The listener set below
        // then saves the position and calls refreshTable.
        spinnerChannels.adapter = adapter

        if (currentSelection >= 0 && currentSelection < adapter.count) {
            spinnerChannels.setSelection(currentSelection)
        }

        // A selection redraws the table from data already held in historyData for that channel, so
        // switching channels shows earlier downloads without fetching again.
        spinnerChannels.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                savedSelection = position
                refreshTable()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun setupDateInputs() {
        val listener = View.OnClickListener {
            UiUtils.pickDateRange(parentFragmentManager) { start, end ->
                startDate = start.timeInMillis
                endDate = end.timeInMillis
                etRangoFechas.text = getString(R.string.date_range_format, sdf.format(start.time), sdf.format(end.time))
            }
        }
        view?.findViewById<View>(R.id.layoutMemRangoFechas)?.setOnClickListener(listener)
        etRangoFechas.setOnClickListener(listener)

        // RANGO POR DEFECTO: Última semana
        val c = Calendar.getInstance()
        // The default range ends now and starts 7 × 86,400,000 = 604,800,000 ms earlier, well
        // inside the 90-day cap.
        val end = c.timeInMillis
        c.add(Calendar.DAY_OF_YEAR, -7)
        val start = c.timeInMillis

        startDate = start
        endDate = end

        etRangoFechas.text = getString(R.string.date_range_format, sdf.format(Date(start)), sdf.format(Date(end)))
    }

    private fun getMain() = activity as? MainActivity

    private fun onFetchClicked() {
        // Toast.show() returns Unit, so this returns from onFetchClicked right after showing the
        // error.
        val start = startDate ?: return Toast.makeText(requireContext(), R.string.error_enter_date_range, Toast.LENGTH_SHORT).show()
        val end = endDate ?: return Toast.makeText(requireContext(), R.string.error_enter_date_range, Toast.LENGTH_SHORT).show()

        if (end < start) {
            Toast.makeText(requireContext(), R.string.error_hasta_after_desde, Toast.LENGTH_SHORT).show()
            return
        }

        // Limitar a un máximo de 90 días (7.776.000.000 ms)
        val diffMs = end - start
        val maxRangeMs = 90L * 24L * 60L * 60L * 1000L
        // The check is strict, so a span of exactly 7,776,000,000 ms is allowed. A 91-day span of
        // 7,862,400,000 ms is rejected.
        if (diffMs > maxRangeMs) {
            Toast.makeText(requireContext(), getString(R.string.error_range_too_wide) + " (máx. 90 días)", Toast.LENGTH_LONG).show()
            return
        }

        val selectedIdx = spinnerChannels.selectedItemPosition
        val activeSensors = spinnerSensors()

        // The spinner position indexes the same filtered list the adapter was built from, so the
        // filter in spinnerSensors must stay the one both use.
        if (selectedIdx >= 0 && selectedIdx < activeSensors.size) {
            val sensor = activeSensors[selectedIdx]
            // A channel string that is not a number becomes -1, and that value is what the
            // download receives.
            val canal = sensor.canal.toIntOrNull() ?: -1

            val startStr = sdf.format(start)
            val endStr = sdf.format(end)
            val nombre = sensor.descripcion.ifEmpty { sensor.canal }
            val msg = getString(R.string.history_download_confirm_msg, nombre, startStr, endStr)

            AlertDialog.Builder(requireContext())
                .setTitle(R.string.confirm_download_title)
                .setMessage(msg)
                .setPositiveButton(R.string.download_action_label) { _, _ ->
                    getMain()?.downloadHistoryRange(canal, start, end)
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        } else {
            Toast.makeText(requireContext(), R.string.error_select_channel, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads whichever channel is selected now, so the summary follows the current spinner
     * position. Returns at once if the fragment is no longer added.
     */
    fun onHistoryDataReceived() {
        if (!isAdded) return
        try {
            val currentIdx = spinnerChannels.selectedItemPosition
            val activeSensors = spinnerSensors()

            if (currentIdx >= 0 && currentIdx < activeSensors.size) {
                val canalReal = activeSensors[currentIdx].canal.toIntOrNull() ?: -1
                val data = getMain()?.historyData?.get(canalReal) ?: emptyList()

                if (data.isNotEmpty()) {
                    layoutHeader.visibility = View.VISIBLE
                    layoutResumen.visibility = View.VISIBLE
                    btnExport.visibility = View.VISIBLE

                    // Uses min and max rather than the first and last items, so the record order
                    // does not matter. The list is non-empty here, so minOf cannot throw.
                    val minTs = data.minOf { it.longTimestamp }
                    val maxTs = data.maxOf { it.longTimestamp }
                    // The station's clock is read as UTC, so its times are shown in UTC.
                    val sdfFull = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }

                    tvRealRange.text = getString(R.string.history_real_period, sdfFull.format(Date(minTs)), sdfFull.format(Date(maxTs)))
                    tvRecordCount.text = getString(R.string.history_record_count, data.size)

                    tvReadStatus.text = getString(R.string.history_download_status_ok, activeSensors[currentIdx].descripcion)
                    tvReadStatus.setTextColor(Color.parseColor("#2E7D32"))

                    // Persists the rows to the database in the background and records this
                    // channel's first and last timestamps.
                    saveToInternalStorage(canalReal, data)
                    saveValidRange(canalReal, minTs, maxTs)
                } else {
                    tvReadStatus.text = getString(R.string.history_read_status_no_data)
                    tvReadStatus.setTextColor(Color.parseColor("#C62828"))
                    layoutResumen.visibility = View.VISIBLE
                }
                // Runs in both branches, so an empty result also clears the table.
                refreshTable()
            }
        } catch (e: Exception) {
            // Logs and swallows any error, which can leave the summary only partly updated.
            Log.e("MemoriaFragment", "Error en onHistoryDataReceived: ${e.message}", e)
        }
    }

    private fun refreshTable() {
        val currentIdx = spinnerChannels.selectedItemPosition
        val activeSensors = spinnerSensors()
        if (currentIdx < 0 || currentIdx >= activeSensors.size) return
        val canalReal = activeSensors[currentIdx].canal.toIntOrNull() ?: -1
        // Works on a copy, so sorting never reorders the activity's list. A channel with no entry
        // gives an empty table.
        val rawData = getMain()?.historyData?.get(canalReal)?.toMutableList() ?: mutableListOf()

        when (currentSort) {
            SortType.DATE_ASC -> rawData.sortBy { it.longTimestamp }
            SortType.DATE_DESC -> rawData.sortByDescending { it.longTimestamp }
            SortType.TIME_ASC -> rawData.sortBy {
                // Subtracting the whole day keeps only the time of day the table shows: the
                // station's clock, read as UTC. Example: a timestamp at 23:30 UTC gives key
                // 84,600,000.
                it.longTimestamp % (24 * 60 * 60 * 1000)
            }
            SortType.TIME_DESC -> rawData.sortByDescending {
                it.longTimestamp % (24 * 60 * 60 * 1000)
            }
            // Commas are read as decimal points, so "12,5" sorts as 12.5. An unparseable value
            // sorts as 0.0. sortBy is stable, so equal keys keep their order.
            SortType.VAL_ASC -> rawData.sortBy { it.valor.replace(",", ".").toDoubleOrNull() ?: 0.0 }
            SortType.VAL_DESC -> rawData.sortByDescending { it.valor.replace(",", ".").toDoubleOrNull() ?: 0.0 }
        }
        histAdapter.updateData(rawData)
    }

    private fun saveValidRange(canal: Int, min: Long, max: Long) {
        // Keys are built from the channel, so channel 3 uses "range_3_min" and "range_3_max". Each
        // download overwrites them, and apply() writes asynchronously.
        val prefs = requireContext().getSharedPreferences("TS2631_Ranges", Context.MODE_PRIVATE)
        prefs.edit().apply {
            putLong("range_${canal}_min", min)
            putLong("range_${canal}_max", max)
            apply()
        }
    }

    /**
     * Finds the sensor among all configured sensors rather than the spinner's filtered list.
     * Returns without saving if no sensor has this channel number.
     */
    private fun saveToInternalStorage(canal: Int, data: List<HistoricoRecord>) {
        val activeSensors = getMain()?.sensorList?.filter { it.isConfigured } ?: emptyList()
        val sensor = activeSensors.firstOrNull { (it.canal.toIntOrNull() ?: -1) == canal } ?: return

        // Runs on the IO dispatcher and is tied to the view's lifecycle, so the job is cancelled
        // if the view is destroyed. Errors are only printed.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val db = AppDatabase.getDatabase(requireContext())
                val records = data.map { record ->
                    SensorRecord(
                        timestamp = record.longTimestamp,
                        canal = canal,
                        origen = "UTR",
                        sensorName = sensor.descripcion.ifEmpty { sensor.canal },
                        unidad = sensor.unidad,
                        valor = record.valor.replace(",", ".").toFloatOrNull() ?: 0f
                    )
                }
                db.sensorDao().insertRecords(records)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The lookup runs before posting to the UI thread, and the whole call is skipped until the
     * views are bound.
     */
    fun setFetchHistoryState(isFetching: Boolean) {
        if (!::btnFetch.isInitialized) return
        val layoutLoading = view?.findViewById<View>(R.id.layoutMemLoading)
        activity?.runOnUiThread {
            if (isFetching) {
                // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                // jump.
                btnFetch.visibility = View.INVISIBLE
                layoutLoading?.visibility = View.VISIBLE
                pbLoading.visibility = View.VISIBLE
                btnExport.visibility = View.GONE
            } else {
                // Ending a fetch hides the loading block but leaves the export button hidden. Only
                // onHistoryDataReceived shows it again, and only when data exists.
                btnFetch.visibility = View.VISIBLE
                layoutLoading?.visibility = View.GONE
            }
        }
    }

    private fun exportHistoricalToCSV() {
        val selectedIdx = spinnerChannels.selectedItemPosition
        val activeSensors = spinnerSensors()
        if (selectedIdx < 0 || selectedIdx >= activeSensors.size) return
        val sensor = activeSensors[selectedIdx]
        val canal = sensor.canal.toIntOrNull() ?: -1
        // Exports rows in historyData order, not in the table's current sort.
        val data = getMain()?.historyData?.get(canal) ?: emptyList()

        if (data.isEmpty()) {
            Toast.makeText(context, R.string.no_data_to_export, Toast.LENGTH_SHORT).show()
            return
        }

        val sId = getMain()?.stationId ?: 0L
        // A missing or zero station id leaves the ID part out of the file name.
        val idPart = if (sId > 0) "ID${sId}_" else ""
        val nombreGuardado = sensor.descripcion.ifEmpty { "Canal_$canal" }
        val sdfFile = SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault())
        // The file name's stamp follows the pattern yyyyMMdd_HHmm in device local time, while the
        // rows below are in UTC.
        val currentDate = sdfFile.format(Date())
        val fileName = "Historico_$idPart${nombreGuardado}_$currentDate.csv"

        // Fields are separated by semicolons, and each value is written exactly as received, so a
        // comma decimal stays a comma.
        val header = "Fecha;Hora;Variable;Valor;Unidad\n"
        // In UTC, as the table shows the station's clock.
        val sdfDate = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val sdfTime = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }

        val rows = data.joinToString("\n") { record ->
            val d = Date(record.longTimestamp)
            "${sdfDate.format(d)};${sdfTime.format(d)};${sensor.descripcion};${record.valor};${sensor.unidad}"
        }

        getMain()?.saveDataToFile(fileName, header + rows)
    }

    /**
     * Called from onResume. It does nothing until the fragment is added and the adapter exists.
     */
    fun applyFontScale() {
        if (!isAdded || !::histAdapter.isInitialized) return
        histAdapter.updateTextSize(getMain()?.sensorNameSize ?: 12f)
    }
}
