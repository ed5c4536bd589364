/*
 * Shows the sensor history held by HistoricoActivity's view model as a line chart, with controls
 * for series, date range and Y scale. Each filter change writes into HistSharedState, marks it
 * stale and calls refreshAll, which asks the view model to reload. The fragment collects
 * viewModel.allData while started and hands each emission to updateChart. updateChart builds the
 * datasets on a background coroutine, then applies them, the axis formatter, the Y range and the
 * min/avg/max summary on the main thread. X values are indexes into currentTimestamps, which the
 * marker and the axis labels turn back into dates.
 */
package com.example.ts2631_androidapp.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.example.ts2631_androidapp.R
import com.example.ts2631_androidapp.data.SensorRecord
import com.example.ts2631_androidapp.util.HistoryUtils
import com.example.ts2631_androidapp.util.Prefs
import com.example.ts2631_androidapp.util.UiUtils
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HistGraficoFragment : Fragment() {
    internal lateinit var chart: LineChart
    private lateinit var btnSelectSeries: Button
    internal lateinit var etRangoFechas: TextView
    internal lateinit var layoutRangoFechas: View
    internal lateinit var rgScale: RadioGroup
    private lateinit var tvManualScaleBadge: TextView
    private lateinit var scrollControls: ScrollView

    private lateinit var layoutSummary: View
    private lateinit var tvMax: TextView
    private lateinit var tvMin: TextView
    private lateinit var tvAvg: TextView

    /**
     * Set only while exactly one series is drawn; the scale button needs it and null means the
     * dialog is refused.
     */
    private var currentSingleSensorName: String? = null
    private var currentSingleSensorUnit: String? = null
    /**
     * Sorted, distinct timestamps of every shown record; a chart x value n stands for
     * currentTimestamps[n], so x = 2 is the third-earliest time across all series together.
     */
    internal var currentTimestamps: List<Long> = emptyList()
    // The rebuild in progress; a newer update cancels it so stale data never reaches the chart.
    private var chartJob: Job? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            = inflater.inflate(R.layout.fragment_hist_grafico, container, false)

    /**
     * Reapplies the portrait/landscape layout split when an orientation change is delivered to the
     * fragment instead of recreating it.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        applyRescaling(isLandscape)
    }

    private fun applyRescaling(isLandscape: Boolean) {
        HistoryUtils.applyHistRescaling(this, R.id.layoutRootGrafico, R.id.scrollControlsGrafico, R.id.layoutChartContainer, isLandscape)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        
        // The configuration callback does not run for the starting orientation, so the layout is
        // sized here before the views are looked up.
        applyRescaling(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        
        btnSelectSeries = v.findViewById(R.id.btnSelectSeries)
        chart = v.findViewById(R.id.histLineChart)
        etRangoFechas = v.findViewById(R.id.etRangoFechas)
        layoutRangoFechas = v.findViewById(R.id.layoutRangoFechas)
        rgScale = v.findViewById(R.id.rgScaleType)
        tvManualScaleBadge = v.findViewById(R.id.tvManualScaleBadge)
        scrollControls = v.findViewById(R.id.scrollControlsGrafico)
        val btnClearFechas = v.findViewById<ImageButton>(R.id.btnClearFilters)
        val btnConfigScale = v.findViewById<ImageButton>(R.id.btnConfigScales)
        
        layoutSummary = v.findViewById(R.id.layoutGraficoSummary)
        tvMax = v.findViewById(R.id.tvGraficoMax)
        tvMin = v.findViewById(R.id.tvGraficoMin)
        tvAvg = v.findViewById(R.id.tvGraficoAvg)
        
        setupChart(chart)
        
        // Collection is tied to the view lifecycle: it is cancelled when the view drops below
        // STARTED and begins again each time it returns, so the chart follows every new value the
        // view model publishes.
        val vm = (requireActivity() as HistoricoActivity).viewModel
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                vm.allData.collect { updateChart(it) }
            }
        }
        
        // Marking the data stale is what makes refreshAll reload instead of returning early.
        btnSelectSeries.setOnClickListener { 
            val ha = activity as? HistoricoActivity ?: return@setOnClickListener
            ha.showSelectorDialog {
                HistSharedState.isDataStale = true
                refreshAll() 
            }
        }

        v.findViewById<View>(R.id.layoutSensorSelectorGrafico)?.setOnClickListener {
            btnSelectSeries.performClick()
        }
        
        // The chosen range is stored in the shared state, persisted, and shown as dd/MM/yyyy
        // before the reload is requested.
        layoutRangoFechas.setOnClickListener { 
            UiUtils.pickDateRange(childFragmentManager) { desde, hasta ->
                HistSharedState.desdeCalendar = desde
                HistSharedState.hastaCalendar = hasta
                HistSharedState.isDataStale = true
                HistSharedState.saveSelection(requireContext())
                val f = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                etRangoFechas.text = "${f.format(desde.time)} - ${f.format(hasta.time)}"
                refreshAll() 
            }
        }

        // Botón para borrar los filtros de fecha
        btnClearFechas?.setOnClickListener {
            // Null bounds become 0 and Long.MAX_VALUE in refreshAll, so clearing them removes the
            // date filter entirely.
            HistSharedState.desdeCalendar = null
            HistSharedState.hastaCalendar = null
            HistSharedState.isDataStale = true
            HistSharedState.saveSelection(requireContext())
            etRangoFechas.text = ""
            refreshAll()
        }
        
        // Switching between auto and manual scale only redraws the data already loaded; no reload
        // is requested.
        rgScale.setOnCheckedChangeListener { _, checkedId ->
            tvManualScaleBadge.visibility = if (checkedId == R.id.rbManualScale) View.VISIBLE else View.GONE
            updateChart((requireActivity() as HistoricoActivity).viewModel.allData.value)
        }

        // Manual limits are stored per sensor, so the dialog opens only when a single series is on
        // screen.
        btnConfigScale?.setOnClickListener {
            val sName = currentSingleSensorName
            if (sName != null) {
                showScaleConfigDialog(sName)
            } else {
                android.widget.Toast.makeText(requireContext(), getString(R.string.select_one_record_warning), android.widget.Toast.LENGTH_SHORT).show()
            }
        }

        // Navegación flotante arrastrable
        UiUtils.setupDraggableNavigation(v.findViewById(R.id.containerNavArrowsHistGrafico))

        v.findViewById<ImageButton>(R.id.btnJumpTopHistGrafico).setOnClickListener {
            scrollControls.smoothScrollTo(0, 0)
        }
        v.findViewById<ImageButton>(R.id.btnJumpBottomHistGrafico).setOnClickListener {
            scrollControls.smoothScrollTo(0, scrollControls.getChildAt(0).height)
        }

        // Resumen estadístico arrastrable
        UiUtils.setupDraggableNavigation(layoutSummary)

        // Reloads on first display only if the shared state is stale; otherwise the collector
        // shows what the view model already holds.
        refreshAll()
    }

    /**
     * HistSharedState lives outside this fragment, so its range may differ from what this view
     * last showed; the text is rebuilt and a pending stale flag triggers a reload.
     */
    override fun onResume() {
        super.onResume()
        val f = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val desde = HistSharedState.desdeCalendar
        val hasta = HistSharedState.hastaCalendar
        if (desde != null && hasta != null) {
            etRangoFechas.text = "${f.format(desde.time)} - ${f.format(hasta.time)}"
        } else {
            etRangoFechas.text = ""
        }
        
        if (HistSharedState.isDataStale) {
            refreshAll()
        }
    }

    /**
     * Requests a reload only when something marked the selection stale, then clears the flag so
     * the many callers (onViewCreated, onResume, listeners) do not request the same load twice.
     * The selection is copied with toList so later changes to the shared set do not alter this
     * request.
     */
    fun refreshAll() {
        if (!HistSharedState.isDataStale) return
        
        // Snapshot of the current selection
        val selected = HistSharedState.selectedChannels.toList()
        val origen = if (HistSharedState.currentOrigin == DataOrigin.UTR) "UTR" else "LOCAL"
        // A missing start widens to 0 and a missing end to Long.MAX_VALUE, so an unset bound
        // covers the whole time line.
        val desde = HistSharedState.desdeCalendar?.timeInMillis ?: 0L
        val hasta = HistSharedState.hastaCalendar?.timeInMillis ?: Long.MAX_VALUE
        
        (requireActivity() as HistoricoActivity).viewModel.loadData(selected, origen, desde, hasta)
        HistSharedState.isDataStale = false
    }

    /**
     * One-time styling; the right axis starts disabled and updateChart enables it per render when
     * two units are shown.
     */
    private fun setupChart(c: LineChart) {
        c.description.isEnabled = false
        c.setTouchEnabled(true); c.isDragEnabled = true; c.setScaleEnabled(true); c.setPinchZoom(true)
        
        c.xAxis.apply {
            position = com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM
            textColor = Color.BLACK
            setDrawGridLines(true)
            gridColor = Color.parseColor("#66000000")
            setDrawLabels(true) // Asegurar etiquetas X
            setDrawAxisLine(true)
        }
        c.axisLeft.apply { 
            textColor = Color.BLACK
            setDrawGridLines(true)
            gridColor = Color.parseColor("#66000000")
            setDrawLabels(true) // Asegurar etiquetas Y
            setDrawAxisLine(true)
        }
        c.axisRight.isEnabled = false
        
        c.legend.apply { 
            textColor = Color.BLACK; form = com.github.mikephil.charting.components.Legend.LegendForm.NONE
            verticalAlignment = com.github.mikephil.charting.components.Legend.LegendVerticalAlignment.TOP
            horizontalAlignment = com.github.mikephil.charting.components.Legend.LegendHorizontalAlignment.CENTER
            orientation = com.github.mikephil.charting.components.Legend.LegendOrientation.HORIZONTAL
            setDrawInside(false)
        }
        
        // Configurar Marcador Interactivo
        c.marker = ChartMarkerView(requireContext(), R.layout.item_chart_marker)
    }

    /**
     * Inner class so it reads the fragment's currentTimestamps and unit at the moment a point is
     * touched.
     */
    inner class ChartMarkerView(context: Context, layoutResource: Int) : MarkerView(context, layoutResource) {
        private val tvContent: TextView = findViewById(R.id.tvMarkerContent)
        
        override fun refreshContent(e: Entry?, highlight: Highlight?) {
            e?.let {
                // Entry x is an index, not a time; an index outside currentTimestamps leaves the
                // previous text in place.
                val idx = it.x.toInt()
                if (idx >= 0 && idx < currentTimestamps.size) {
                    val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
                    val date = sdf.format(Date(currentTimestamps[idx]))
                    val unit = currentSingleSensorUnit ?: ""
                    tvContent.text = getString(R.string.marker_value_unit_format, date, String.format(Locale.getDefault(), "%.1f", it.y), unit)
                }
            }
            super.refreshContent(e, highlight)
        }

        /**
         * Moves the marker left by half its width and up by its full height so it sits centred
         * above the touched point.
         */
        override fun getOffset(): MPPointF {
            return MPPointF(-(width / 2f), -height.toFloat())
        }
    }


    /**
     * Renders one emission from the view model, where each pair's list is one series. Any earlier
     * build still running is cancelled first, including when this call only clears the chart. An
     * empty selection or empty data clears the chart and hides the summary without starting a
     * coroutine.
     */
    private fun updateChart(allData: List<Pair<Int, List<SensorRecord>>>) {
        val currentCtx = context ?: return
        chartJob?.cancel()
        if (HistSharedState.selectedChannels.isEmpty() || allData.isEmpty()) {
            btnSelectSeries.text = getString(R.string.select_records_hint_dots)
            chart.clear()
            // No series shown: the scale dialog is refused.
            currentSingleSensorName = null
            layoutSummary.visibility = View.GONE
            return
        }
        
        // Processing on a background thread
        chartJob = viewLifecycleOwner.lifecycleScope.launch(kotlinx.coroutines.Dispatchers.Default) {
            // Data Calculations (Off-Main)
            val seriesNames = allData.joinToString(", ") { (_, data) -> 
                val s = data[0].sensorName
                val u = data[0].unidad
                if (u.isNotEmpty()) "$s ($u)" else s
            }
            val prefs = currentCtx.getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE)
            // The gap threshold is stored as a string of days; a missing or non-numeric value
            // falls back to 7, which gives 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms.
            val thresholdVal = prefs.getString("chart_gap_threshold", "7")?.toLongOrNull() ?: 7L
            val thresholdMs = thresholdVal * 24 * 60 * 60 * 1000L
            
            val axisMap = mutableMapOf<String, YAxis.AxisDependency>()
            // Units are taken in series order, so units [V, A, V] give distinct [V, A]: V goes
            // left and A right. A third unit gets no map entry and falls back to the left axis
            // when its datasets are built.
            val uniqueUnits = allData.map { (_, d) -> d[0].unidad }.distinct()
            val useDualAxis = uniqueUnits.size > 1
            
            // Distribuir unidades: 1ª -> Izquierda, 2ª -> Derecha, resto -> Izquierda (fallback)
            if (uniqueUnits.isNotEmpty()) axisMap[uniqueUnits[0]] = YAxis.AxisDependency.LEFT
            if (uniqueUnits.size > 1) axisMap[uniqueUnits[1]] = YAxis.AxisDependency.RIGHT

            val colors = listOf(Color.parseColor("#0054A6"), Color.parseColor("#D32F2F"), Color.parseColor("#388E3C"), Color.parseColor("#FBC02D"), Color.parseColor("#7B1FA2"))
            // Merges the timestamps of all series into one shared x scale, so points taken at the
            // same time line up across series even when the series have different lengths.
            val allTimestampsRaw = allData.flatMap { it.second }.map { it.timestamp }.distinct().sorted()
            val uniqueTimestampsMap = allTimestampsRaw.withIndex().associate { it.value to it.index }
            this@HistGraficoFragment.currentTimestamps = allTimestampsRaw

            // Each series is split wherever two consecutive records are further apart than the
            // threshold. With 7 days, records on day 0, 1 and 10 give segments [0, 1] and [10].
            // Each segment becomes its own dataset, so no line is drawn across the gap.
            val newChartData = allData.flatMapIndexed { index, (_, data) ->
                val unit = data[0].unidad
                val sName = data[0].sensorName
                // Colours follow series order and cycle, so the sixth series reuses the first
                // colour.
                val color = colors[index % colors.size]
                val segments = mutableListOf<MutableList<Entry>>()
                var currentSeg = mutableListOf<Entry>()
                segments.add(currentSeg)
                
                data.forEachIndexed { i, r ->
                    if (i > 0 && r.timestamp - data[i-1].timestamp > thresholdMs) {
                        currentSeg = mutableListOf()
                        segments.add(currentSeg)
                    }
                    // Every record timestamp is a key of this map because the map was built from
                    // these same records.
                    val xIdx = uniqueTimestampsMap[r.timestamp]?.toFloat() ?: 0f
                    currentSeg.add(Entry(xIdx, r.valor))
                }
                
                segments.mapIndexed { sIdx, entries ->
                    if (entries.isEmpty()) null 
                    else {
                        // Only the first segment carries the series label; later segments of the
                        // same series get an empty one.
                        val lds = com.github.mikephil.charting.data.LineDataSet(entries, if (sIdx == 0) "$sName ($unit)" else "")
                        lds.color = color
                        lds.setDrawCircles(false)
                        lds.lineWidth = 2f
                        lds.setDrawValues(false)
                        val axisDep = axisMap[unit] ?: YAxis.AxisDependency.LEFT
                        lds.axisDependency = axisDep
                        lds
                    }
                }.filterNotNull()
            }

            // UI Updates (Main-Thread)
            withContext(kotlinx.coroutines.Dispatchers.Main) {
                // The fragment may have been detached while the data was computed; in that case
                // the view updates are skipped.
                if (!isAdded) return@withContext
                
                btnSelectSeries.text = seriesNames
                
                // Aplicar configuración de Eje Derecho
                chart.axisRight.isEnabled = useDualAxis
                
                chart.data = LineData(newChartData)
                
                // Turns an axis position back into a date through the shared index list; coerceIn
                // keeps positions past either end on the first or last timestamp, so x = 12 with
                // ten timestamps shows the tenth.
                chart.xAxis.valueFormatter = object : ValueFormatter() {
                    private val fmt = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                    override fun getFormattedValue(v: Float): String {
                        val idx = v.toInt().coerceIn(0, currentTimestamps.size - 1)
                        return fmt.format(Date(currentTimestamps[idx]))
                    }
                }

                // Lógica de Rango (Manual vs Auto)
                if (allData.size == 1) {
                    val sName = allData[0].second[0].sensorName
                    currentSingleSensorName = sName
                    currentSingleSensorUnit = allData[0].second[0].unidad
                    
                    // The same key normalisation is used by the scale dialog, so both read and
                    // write the same preference entries.
                    val scaleKey = HistoryUtils.normalizeScaleKey(sName)

                    if (rgScale.checkedRadioButtonId == R.id.rbManualScale) {
                        val escalaPrefs = currentCtx.getSharedPreferences(Prefs.ESCALAS, Context.MODE_PRIVATE)
                        val defaults = HistoryUtils.getDefaultScaleRules(sName)
                        
                        // A stored limit wins; otherwise the sensor's default rule from
                        // HistoryUtils is used.
                        chart.axisLeft.axisMinimum = escalaPrefs.getFloat("${scaleKey}_min", defaults.first)
                        chart.axisLeft.axisMaximum = escalaPrefs.getFloat("${scaleKey}_max", defaults.second)
                    } else {
                        chart.axisLeft.resetAxisMinimum()
                        chart.axisLeft.resetAxisMaximum()
                    }
                    
                    layoutSummary.visibility = View.VISIBLE
                    // Statistics cover every value of the one series: values 1.0, 2.0 and 4.5 give
                    // min 1.0, avg 2.5 and max 4.5, each shown to one decimal.
                    val values = allData.flatMap { it.second }.map { it.valor }
                    val unit = allData[0].second[0].unidad
                    
                    // Indiv Highlighting Visual
                    UiUtils.applySummaryStyles(tvMin, tvAvg, tvMax)

                    // The 0 fallback is used only if the list is empty.
                    tvMin.text = getString(R.string.min_label_with_unit, String.format(Locale.getDefault(), "%.1f", values.minOrNull() ?: 0.0f), unit)
                    tvAvg.text = getString(R.string.avg_label_with_unit, String.format(Locale.getDefault(), "%.1f", values.average()), unit)
                    tvMax.text = getString(R.string.max_label_with_unit, String.format(Locale.getDefault(), "%.1f", values.maxOrNull() ?: 0.0f), unit)
                } else {
                    currentSingleSensorName = null
                    currentSingleSensorUnit = null
                    chart.axisLeft.resetAxisMinimum()
                    chart.axisLeft.resetAxisMaximum()
                    layoutSummary.visibility = View.GONE
                }
                // Forces a redraw with the new data, axes and range.
                chart.invalidate()
            }
        }
    }

    /**
     * Edits the manual Y limits for one sensor using the threshold dialog layout, with its sensor
     * spinner hidden. The fields are prefilled with the stored or default limits to one decimal.
     * Save writes both limits only when both fields parse as floats; otherwise the click is
     * ignored and the dialog stays open. After saving, the chart is redrawn from the current data,
     * and the new limits show only while the manual radio button is checked.
     */
    private fun showScaleConfigDialog(sensorName: String) {
        val escalaPrefs = requireContext().getSharedPreferences(Prefs.ESCALAS, Context.MODE_PRIVATE)
        val scaleKey = HistoryUtils.normalizeScaleKey(sensorName)
        val defaults = HistoryUtils.getDefaultScaleRules(sensorName)
        
        val dView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_thresholds, null)
        val etMin = dView.findViewById<android.widget.EditText>(R.id.etThresholdMin)
        val etMax = dView.findViewById<android.widget.EditText>(R.id.etThresholdMax)
        val btnSave = dView.findViewById<Button>(R.id.btnSaveThreshold)
        
        dView.findViewById<View>(R.id.spinnerSensorThreshold).visibility = View.GONE
        
        etMin.setText(String.format(Locale.getDefault(), "%.1f", escalaPrefs.getFloat("${scaleKey}_min", defaults.first)))
        etMax.setText(String.format(Locale.getDefault(), "%.1f", escalaPrefs.getFloat("${scaleKey}_max", defaults.second)))
        
        // show() returns the dialog, so the save listener set afterwards can dismiss it.
        val dialog = AlertDialog.Builder(requireContext())
            .setView(dView)
            .setTitle(getString(R.string.scale_dialog_title, sensorName))
            .show()
            
        btnSave.setOnClickListener {
            val minValue = etMin.text.toString().toFloatOrNull()
            val maxValue = etMax.text.toString().toFloatOrNull()
            if (minValue != null && maxValue != null) {
                escalaPrefs.edit().apply {
                    putFloat("${scaleKey}_min", minValue)
                    putFloat("${scaleKey}_max", maxValue)
                    apply()
                }
                dialog.dismiss()
                updateChart((requireActivity() as HistoricoActivity).viewModel.allData.value)
            }
        }
    }
}
