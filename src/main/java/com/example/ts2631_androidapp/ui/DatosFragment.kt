/*
 * Lets the user read the station's current data once or poll it continuously, and shows the
 * connection status, station ID, station clock and the times of the last and next update. Most
 * work goes to the hosting MainActivity through the nullable main property: buttons and the switch
 * call requestData, startPolling, stopPolling, updatePollingInterval, exportCurrentReadings and
 * openConfigDialog. In the other direction, the activity's state is pulled in by updateStatus,
 * updateNextTick, updateIntervalDisplay, setManualReadState and resetFragmentUI. The interval unit
 * and value are loaded from shared preferences when the view is created, and the unit is saved
 * again on each change. These public methods do their view work inside runOnUiThread, and most
 * check isInitialized first, so they can be called before the view exists.
 */
package com.example.ts2631_androidapp.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.example.ts2631_androidapp.MainActivity
import com.example.ts2631_androidapp.R
import com.example.ts2631_androidapp.util.Prefs
import com.example.ts2631_androidapp.util.UiUtils
import com.google.android.material.materialswitch.MaterialSwitch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Holds no polling state of its own; the interval in use, the connection state and the busy flags
 * are all read from the activity each time they are shown.
 */
class DatosFragment : Fragment() {

    private lateinit var etInterval: EditText
    private lateinit var rgIntervalUnit: RadioGroup
    private lateinit var swContinuous: MaterialSwitch
    private lateinit var btnGetData: Button
    private lateinit var tvIdentificador: TextView
    private lateinit var tvUtrDateTime: TextView
    private lateinit var tvStationId: TextView
    private lateinit var btnExport: Button
    private lateinit var tvLastUpdate: TextView
    private lateinit var tvNextUpdate: TextView
    private lateinit var tvLastUpdateLabel: TextView
    private lateinit var tvNextUpdateLabel: TextView
    private lateinit var rvInstantData: RecyclerView
    private lateinit var btnConfigGrid: ImageButton

    /**
     * The modal shown during a manual read; it holds at most one dialog, replaced on each new read
     * and dropped when the read ends or the view is destroyed.
     */
    private var readingDialog: AlertDialog? = null
    /**
     * Decides how enteredIntervalSecs reads the typed number: true multiplies by 60, false takes
     * it as seconds.
     */
    var intervalInMinutes = false
    // Set while updateIntervalDisplay shows the interval in use, so the unit listener does not apply it.
    private var showingInterval = false

    /**
     * Null when the fragment is detached or hosted by another activity; every call made through it
     * is then skipped.
     */
    private val main: MainActivity? get() = activity as? MainActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_datos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        etInterval = view.findViewById(R.id.etInterval)
        rgIntervalUnit = view.findViewById(R.id.rgIntervalUnit)
        swContinuous = view.findViewById(R.id.swContinuous)
        btnGetData = view.findViewById(R.id.btnGetData)
        tvIdentificador = view.findViewById(R.id.tvIdentificador)
        tvUtrDateTime = view.findViewById(R.id.tvUtrDateTime)
        tvStationId = view.findViewById(R.id.tvStationId)
        btnExport = view.findViewById(R.id.btnExport)
        tvLastUpdate = view.findViewById(R.id.tvLastUpdate)
        tvNextUpdate = view.findViewById(R.id.tvNextUpdate)
        tvLastUpdateLabel = view.findViewById(R.id.tvLastUpdateLabel)
        tvNextUpdateLabel = view.findViewById(R.id.tvNextUpdateLabel)
        rvInstantData = view.findViewById(R.id.rvInstantData)
        btnConfigGrid = view.findViewById(R.id.btnConfigGrid)

        // CARGAR ESTADO GUARDADO
        val prefs = requireContext().getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE)
        // With nothing saved, the screen opens in seconds with a value of 30.
        intervalInMinutes = prefs.getBoolean("interval_in_minutes", false)
        val intervalValue = prefs.getInt("interval_value", 30)

        // Both branches show the saved number unchanged; they differ only in which unit button is
        // checked.
        if (intervalInMinutes) {
            rgIntervalUnit.check(R.id.rbMin)
            etInterval.setText(String.format(Locale.getDefault(), "%d", intervalValue))
        } else {
            rgIntervalUnit.check(R.id.rbSec)
            etInterval.setText(String.format(Locale.getDefault(), "%d", intervalValue))
        }

        // Attached only after the saved unit is checked, so loading the preferences neither saves
        // the unit again nor restarts polling.
        rgIntervalUnit.setOnCheckedChangeListener { _, checkedId ->
            intervalInMinutes = checkedId == R.id.rbMin
            // GUARDAR CAMBIO DE UNIDAD
            prefs.edit { putBoolean("interval_in_minutes", intervalInMinutes) }
            
            // Switching units keeps the typed number and reads it in the new unit, so "5" becomes
            // 300 s when switching to minutes, and is raised to 30 s with a toast when switching
            // to seconds.
            if (swContinuous.isChecked && !showingInterval) {
                val newSecs = enteredIntervalSecs()
                main?.updatePollingInterval(newSecs)
                if (swContinuous.isChecked) {
                    main?.startPolling(newSecs)
                }
            }
        }

        setupSwitchColors()
        setupAutoDismiss()

        // The reading dialog opened here stays up until setManualReadState(false) runs, either
        // directly or through updateStatus once the link is no longer busy.
        btnGetData.setOnClickListener {
            main?.requestData()
            setManualReadState(true)
        }

        btnExport.setOnClickListener {
            main?.exportCurrentReadings()
        }

        btnConfigGrid.setOnClickListener {
            main?.openConfigDialog()
        }

        // Turning the switch on sends the typed interval in seconds; turning it off also clears
        // the next-update time, since no tick is pending.
        swContinuous.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                main?.startPolling(enteredIntervalSecs())
            } else {
                main?.stopPolling()
                tvNextUpdate.text = getString(R.string.dash)
            }
        }

        // FLECHAS DE NAVEGACIÓN
        val containerNavArrows = view.findViewById<View>(R.id.containerNavArrowsDatos)
        val btnJumpTop = view.findViewById<View>(R.id.btnJumpTopDatos)
        val btnJumpBottom = view.findViewById<View>(R.id.btnJumpBottomDatos)
        val nestedScroll = view.findViewById<androidx.core.widget.NestedScrollView>(R.id.nestedScrollDatos)

        // These arrow views are looked up with findViewById, which can give null, so each use is
        // null-safe.
        btnJumpTop?.setOnClickListener { nestedScroll?.smoothScrollTo(0, 0) }
        btnJumpBottom?.setOnClickListener { 
            // fullScroll is posted so it runs on a later pass of the main loop rather than inside
            // the click.
            nestedScroll?.post {
                nestedScroll.fullScroll(View.FOCUS_DOWN) 
            }
        }

        // Mover flechas (Drag & Drop)
        var dX = 0f
        // dX and dY hold the gap between the view's corner and the finger at touch-down, and live
        // on across events in the closure; with the view at x=100 and the finger at 150, dX is
        // -50, so a finger at 200 puts the view at 150 and keeps the grab point.
        var dY = 0f
        containerNavArrows?.setOnTouchListener { v, event ->
            when (event.action) {

                MotionEvent.ACTION_DOWN -> {
                    dX = v.x - event.rawX
                    dY = v.y - event.rawY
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
                    // Every gesture that ends, drag or tap, is reported as a click, and all three
                    // handled actions return true so the container consumes them.
                    v.performClick()
                    true
                }
                else -> false
            }
        }

        // CONFIGURAR RECYCLERVIEW CENTRALIZADO
        main?.setupRecyclerView(rvInstantData)

        // Runs after every view field is assigned, so the isInitialized checks inside both methods
        // pass.
        updateStatus()
        applyFontScale()
    }

    override fun onResume() {
        super.onResume()
        // Shows the interval the activity is actually using, which can differ from the value
        // loaded from preferences.
        main?.let { updateIntervalDisplay(it.intervalSecs) }
        updateStatus()
        applyFontScale()
    }

    fun updateIntervalDisplay(secs: Int) {
        if (!::etInterval.isInitialized || !::rgIntervalUnit.isInitialized) return
        activity?.runOnUiThread {
            // Whole minutes of at least one minute show in minutes, anything else in seconds. For
            // example 120 shows as "2" min, 90 as "90" s, and 0 as "0" s. Calling check() fires
            // the unit listener (once for the old unit, then for the new one) before the new text
            // is set; it saves the unit, and leaves the interval alone, as it is already in use.
            showingInterval = true
            if (secs % 60 == 0 && secs >= 60) {
                intervalInMinutes = true
                rgIntervalUnit.check(R.id.rbMin)
                etInterval.setText(String.format(Locale.getDefault(), "%d", secs / 60))
            } else {
                intervalInMinutes = false
                rgIntervalUnit.check(R.id.rbSec)
                etInterval.setText(String.format(Locale.getDefault(), "%d", secs))
            }
            showingInterval = false
        }
    }

    fun applyFontScale() {
        // Falls back to 11 and 20 when there is no MainActivity; with valueSize 20 the identifier
        // becomes 18, the station ID 14, the station date 12 and the interval field 17.
        val nameSize = main?.sensorNameSize ?: 11f
        val valueSize = main?.sensorValueSize ?: 20f

        // Several fields here are used without an isInitialized check, so this must only run after
        // onViewCreated.
        tvIdentificador.textSize = valueSize * 0.9f
        if (::tvStationId.isInitialized) tvStationId.textSize = valueSize * 0.7f
        if (::tvUtrDateTime.isInitialized) tvUtrDateTime.textSize = valueSize * 0.6f

        tvLastUpdateLabel.textSize = nameSize
        tvLastUpdate.textSize = nameSize * 1.1f
        tvNextUpdateLabel.textSize = nameSize
        tvNextUpdate.textSize = nameSize * 1.1f
        
        // The unit buttons are looked up on each call instead of being kept in fields; with no
        // view the calls do nothing.
        view?.findViewById<android.widget.RadioButton>(R.id.rbSec)?.textSize = nameSize
        view?.findViewById<android.widget.RadioButton>(R.id.rbMin)?.textSize = nameSize
        if (::etInterval.isInitialized) etInterval.textSize = valueSize * 0.85f
    }

    fun setManualReadState(isReading: Boolean) {
        if (!::btnGetData.isInitialized) return
        activity?.runOnUiThread {
            if (isReading) {
                btnGetData.isEnabled = false
                // Amber while a read is running; the other branch puts back blue and the normal
                // label.
                btnGetData.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FFC107"))
                // Any earlier dialog is dismissed first, so repeated calls never stack dialogs.
                readingDialog?.dismiss()
                readingDialog = AlertDialog.Builder(requireContext())
                    .setMessage(R.string.reading_utr_wait)
                    .setCancelable(false)
                    .show()
            } else {
                btnGetData.isEnabled = true
                btnGetData.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#0054A6"))
                btnGetData.setText(R.string.manual_label)
                readingDialog?.dismiss()
                readingDialog = null
            }
        }
    }

    override fun onDestroyView() {
        // The reading dialog is not cancelable; it goes with the view it belongs to.
        readingDialog?.dismiss()
        readingDialog = null
        super.onDestroyView()
    }

    fun updateNextTick(ticks: Int) {
        // ticks is the number of seconds until the next poll; 0 or less shows a dash.
        if (!isAdded) return
        activity?.runOnUiThread {
            // Checked again inside the block, as the posted work may run after the view is gone.
            if (!::tvNextUpdate.isInitialized) return@runOnUiThread
            if (ticks <= 0) { tvNextUpdate.text = getString(R.string.dash); return@runOnUiThread }
            // The clock time is now plus ticks; at 10:00:00 with 90 ticks it shows 10:01:30 with
            // the minute form filled with 1 and 30, while exactly 60 still uses the seconds form
            // because the test is strict.
            val cal = Calendar.getInstance()
            cal.add(Calendar.SECOND, ticks)
            val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val timeStr = sdf.format(cal.time)
            val unitLabel = if (ticks > 60) {
                val min = ticks / 60
                val sec = ticks % 60
                getString(R.string.interval_unit_min_complex, min, sec)
            } else {
                getString(R.string.interval_unit_sec_complex, ticks)
            }
            tvNextUpdate.text = getString(R.string.next_tick_label_complex, timeStr, unitLabel)
        }
    }

    fun updateStatus() {
        if (!isAdded) return
        activity?.runOnUiThread {
            if (::tvIdentificador.isInitialized) {
                val status = main?.connectionStatus ?: "Desconectado"
                val id = main?.stationId ?: -1L
                val utrTime = main?.utrTime
                
                val fullMsg = getString(R.string.status_without_id, status)
                // Matching is on lowercase text, so "Desconectado" sets both isErr and isOk
                // because it contains "conectado".
                val isErr = status.lowercase(Locale.ROOT).contains("error") || status.lowercase(Locale.ROOT).contains("desconectado")
                val isOk = status.lowercase(Locale.ROOT).contains("conectado")
                UiUtils.applyStatusColor(tvIdentificador, fullMsg, isErr, isOk)
                
                // A negative ID from the activity means none is known, so the last ID saved under
                // "station_id" is shown instead; 0 shows as S/N, 42 as 0042, and a negative value
                // as dashes.
                val displayId = if (id >= 0) id else {
                    context?.getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE)?.getLong("station_id", -1L) ?: -1L
                }

                if (::tvStationId.isInitialized) {
                    tvStationId.text = when {
                        displayId == 0L -> "ID: S/N"
                        displayId > 0 -> getString(R.string.id_label_format, String.format(Locale.getDefault(), "%04d", displayId))
                        else -> "ID: ----"
                    }
                }

                if (::tvUtrDateTime.isInitialized) {
                    tvUtrDateTime.text = if (utrTime != null) "Fecha UTR: $utrTime" else "Fecha UTR: --/--/---- --:--:--"
                }

                // This exact match sets the text color after applyStatusColor, so only "Conectado"
                // turns green, "Conectando" orange, and any other text red.
                when (status) {
                    "Conectado" -> tvIdentificador.setTextColor(Color.parseColor("#4CAF50"))
                    "Conectando" -> tvIdentificador.setTextColor(Color.parseColor("#FF9800"))
                    else -> tvIdentificador.setTextColor(Color.parseColor("#F44336"))
                }
            }
            if (::tvLastUpdate.isInitialized) {
                // Shows a dash until the activity has a local data time.
                tvLastUpdate.text = main?.lastLocalDataTime ?: getString(R.string.dash)
            }
            if (::btnGetData.isInitialized) {
                btnGetData.let {
                    // btnGetData es el botón de Petición Manual.
                    // Se bloquea durante la descarga del histórico o si el sondeo continuo tiene la comunicación ocupada.
                    val isBusy = main?.isCommBusy ?: false
                    val isDownloading = main?.isDownloadingHistory ?: false
                    val isPolling = main?.usbService?.isPolling ?: false
                    // A free link ends any manual read, and that closes the reading dialog.
                    // Because this code is already on the UI thread, runOnUiThread runs the call
                    // at once, so the enabled state set just below is the one that stays.
                    if (!isBusy) {
                        setManualReadState(false)
                    }
                    
                    // Disabled while history downloads or while polling holds the link; a busy
                    // link without polling leaves the button usable. A disabled button is shown at
                    // half opacity.
                    it.isEnabled = !(isDownloading || (isPolling && isBusy))
                    it.alpha = if (it.isEnabled) 1.0f else 0.5f
                }
            }
        }
    }

    /**
     * The typed interval in seconds, as the unit listener, the switch and leaving the field all
     * apply it. Text that is empty or not a number falls back to 30. In seconds mode anything
     * under 30 is raised to 30 and the field rewritten; minutes are not floored. The interval is
     * always sent in seconds, so 5 min becomes 300.
     */
    private fun enteredIntervalSecs(): Int {
        // toIntOrNull also accepts a leading minus sign, so in minutes mode the typed number is
        // used as it is.
        var rawInput = etInterval.text.toString().toIntOrNull() ?: 30
        if (!intervalInMinutes && rawInput < 30) {
            Toast.makeText(requireContext(), getString(R.string.error_cycle_too_short), Toast.LENGTH_SHORT).show()
            rawInput = 30
            etInterval.setText(getString(R.string.thirty))
        }
        return if (intervalInMinutes) rawInput * 60 else rawInput
    }

    private fun setupAutoDismiss() {
        // Posting to the main looper lets the runnable touch views whatever the focus callback's
        // timing.
        val handler = Handler(Looper.getMainLooper())
        val dismissRunnable = Runnable {
            // The delayed run can fire up to 8 s after it was posted, so it does nothing once the
            // fragment is no longer attached.
            if (isAdded) {
                val secs = enteredIntervalSecs()
                etInterval.clearFocus()
                // Focus moves to the parent layout so no other field takes it and brings the
                // keyboard back.
                view?.findViewById<View>(R.id.parentDatosLayout)?.requestFocus()
                val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(etInterval.windowToken, 0)
                main?.updatePollingInterval(secs)
                // The new interval is pushed to the activity in every case, but polling is
                // restarted only while the switch is on.
                if (::swContinuous.isInitialized && swContinuous.isChecked) main?.startPolling(secs)
            }
        }
        // Leaving the field applies the value at once. Gaining focus schedules the same apply 8000
        // ms later, which hides the keyboard even if the user never leaves the field. Either one
        // replaces an apply still pending, so the value is applied once.
        etInterval.setOnFocusChangeListener { _, hasFocus ->
            handler.removeCallbacks(dismissRunnable)
            if (!hasFocus) handler.post(dismissRunnable) else handler.postDelayed(dismissRunnable, 8000)
        }
    }

    private fun setupSwitchColors() {
        // The minus sign marks the unchecked state; the switch shows red when off and green when
        // on.
        val states = arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked))
        val thumbColors = intArrayOf(Color.parseColor("#F44336"), Color.parseColor("#4CAF50"))
        val trackColors = intArrayOf(Color.parseColor("#FFCDD2"), Color.parseColor("#C8E6C9"))
        swContinuous.thumbTintList = ColorStateList(states, thumbColors)
        swContinuous.trackTintList = ColorStateList(states, trackColors)
    }

    /**
     * Unchecking the switch here fires its listener, so this also calls stopPolling and clears the
     * next-update time.
     */
    fun resetFragmentUI() {
        activity?.runOnUiThread {
            if (::swContinuous.isInitialized) swContinuous.isChecked = false
            if (::tvIdentificador.isInitialized) tvIdentificador.text = getString(R.string.dash)
            if (::tvStationId.isInitialized) tvStationId.text = getString(R.string.id_label_format, "----")
            if (::tvUtrDateTime.isInitialized) tvUtrDateTime.text = getString(R.string.utr_date_label_format, "--/--/---- --:--:--")
            if (::tvLastUpdate.isInitialized) tvLastUpdate.text = getString(R.string.dash)
            if (::tvNextUpdate.isInitialized) tvNextUpdate.text = getString(R.string.dash)
        }
    }
}
