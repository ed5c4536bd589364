/*
 * Builds the settings screen. onViewCreated binds the views, fills each control from
 * MainActivity's current state or from the preferences file named by Prefs.FILE, and then attaches
 * listeners that write changes back. Font size, log visibility and polling interval are pushed
 * into MainActivity methods. Chart gap, storage location, retention days and thresholds are stored
 * as preference keys, and thresholds are also set on MainActivity's sensor objects. Record counts
 * and purging go through the activity-scoped HistoricoViewModel, and full deletion goes through
 * AppDatabase's DAO.
 */
package com.example.ts2631_androidapp.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.example.ts2631_androidapp.MainActivity
import com.example.ts2631_androidapp.R
import com.example.ts2631_androidapp.data.AppDatabase
import com.example.ts2631_androidapp.util.FileUtils
import com.example.ts2631_androidapp.util.Prefs
import com.google.android.material.materialswitch.MaterialSwitch
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingsFragment : Fragment() {

    /**
     * The lateinit views are assigned in onViewCreated. updateIntervalDisplay checks the two
     * interval views with isInitialized before it touches them.
     */
    private lateinit var btnConfigThresholds: Button
    private lateinit var btnResetConfig: Button
    private lateinit var rgSettingsUnit: RadioGroup
    private lateinit var etPollingInterval: EditText
    private lateinit var switchShowLog: MaterialSwitch
    /**
     * This is null when the fragment is detached or hosted by another activity. Every use goes
     * through a safe call, so those actions then do nothing.
     */
    private val mainActivity get() = activity as? MainActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        btnConfigThresholds = view.findViewById(R.id.btnConfigThresholds)
        btnResetConfig = view.findViewById(R.id.btnResetConfig)
        val rgFontSize: RadioGroup = view.findViewById(R.id.rgFontSize)
        rgSettingsUnit = view.findViewById(R.id.rgSettingsIntervalUnit)
        etPollingInterval = view.findViewById(R.id.etPollingInterval)
        val prefs = requireContext().getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE)

        // Maps the activity's current value size back to a button, and only the exact values 46,
        // 38 and 30 match. Anything else, such as the 20f set by a reset, shows Normal. The check
        // runs before the listener below is attached, so it does not call updateFontSize.
        mainActivity?.let { main ->
            when (main.sensorValueSize) {
                46f -> rgFontSize.check(R.id.rbFontEnormous)
                38f -> rgFontSize.check(R.id.rbFontVeryLarge)
                30f -> rgFontSize.check(R.id.rbFontLarge)
                else -> rgFontSize.check(R.id.rbFontNormal)
            }
        }

        // Each pair is (value text size, description text size). For example, Very large sends 38f
        // for values and 24f for descriptions.
        rgFontSize.setOnCheckedChangeListener { _, checkedId ->
            val (szValue, szDesc) = when (checkedId) {
                R.id.rbFontLarge -> 30f to 18f
                R.id.rbFontVeryLarge -> 38f to 24f
                R.id.rbFontEnormous -> 46f to 30f
                else -> 22f to 13f
            }
            mainActivity?.updateFontSize(szValue, szDesc)
        }
        btnConfigThresholds.setOnClickListener {
            showThresholdsDialog()
        }

        btnResetConfig.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.factory_reset_label)
                .setMessage(R.string.factory_reset_confirm_msg)
                .setPositiveButton(R.string.restore_label) { _, _ ->
                    prefs.edit().clear().apply()
                    // If another size was checked, this fires the font listener (22f/13f); the
                    // 20f/11f call below then leaves the first start's size either way.
                    rgFontSize.check(R.id.rbFontNormal)
                    // The thresholds are cleared in memory as well, because clearing the
                    // preferences only removed the stored th_ keys. loadGridConfig runs after the
                    // clear, so it reads the emptied preferences.
                    mainActivity?.let { m ->
                        for (sensor in m.sensorList) {
                            sensor.minThreshold = null
                            sensor.maxThreshold = null
                        }
                        m.loadGridConfig()
                        m.updateFontSize(20f, 11f)
                    }
                    // The reset does not change intervalSecs. The field is reset only to the unit
                    // Seconds and shows the interval still in use.
                    rgSettingsUnit.check(R.id.rbSettingsSec)
                    // The interval in use, in the seconds now shown.
                    etPollingInterval.setText(String.format(Locale.getDefault(), "%d", mainActivity?.intervalSecs ?: 30))
                    // The theme is forced to light mode. This screen has no matching preference to
                    // clear.
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    Toast.makeText(requireContext(), R.string.factory_reset_success, Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        val btnApplyInterval: Button = view.findViewById(R.id.btnApplyInterval)
        // Whole minutes of at least 60 s are shown in minutes, and all other values in seconds.
        // For example, 120 shows Min and "2", 90 shows Sec and "90", and 0 shows Sec and "0".
        // updateIntervalDisplay uses the same rule.
        mainActivity?.let { main ->
            val currSecs = main.intervalSecs
            if (currSecs % 60 == 0 && currSecs >= 60) {
                rgSettingsUnit.check(R.id.rbSettingsMin)
                etPollingInterval.setText(String.format(Locale.getDefault(), "%d", currSecs / 60))
            } else {
                rgSettingsUnit.check(R.id.rbSettingsSec)
                etPollingInterval.setText(String.format(Locale.getDefault(), "%d", currSecs))
            }
        }

        btnApplyInterval.setOnClickListener {
            // Empty or non-numeric input is ignored and no message is shown.
            val valRaw = etPollingInterval.text.toString().toIntOrNull() ?: return@setOnClickListener
            val isMin = rgSettingsUnit.checkedRadioButtonId == R.id.rbSettingsMin
            // For example, "2" with Min checked gives 120 seconds.
            val secs = if (isMin) valRaw * 60 else valRaw

            // The interval must be at least 30 seconds. Zero, negative values and 0 minutes are
            // all rejected here before any dialog appears.
            if (secs < 30) {
                Toast.makeText(requireContext(), R.string.error_cycle_too_short, Toast.LENGTH_SHORT).show()
                // Puts back the interval currently in use, in its own unit, or 30 s when no
                // MainActivity is attached.
                updateIntervalDisplay(mainActivity?.intervalSecs ?: 30)
                return@setOnClickListener
            }

            // The plural quantity is the number in the unit the user typed, so "2" minutes picks
            // the form for 2, not the form for 120.
            val confirmMsg = if (isMin) resources.getQuantityString(R.plurals.update_cycle_confirm_min, valRaw, valRaw)
            else resources.getQuantityString(R.plurals.update_cycle_confirm_sec, secs, secs)

            AlertDialog.Builder(requireContext())
                .setTitle(R.string.update_cycle_title)
                .setMessage(confirmMsg)
                .setPositiveButton(R.string.apply) { _, _ ->
                    mainActivity?.updatePollingInterval(secs)
                    Toast.makeText(requireContext(), R.string.interval_applied, Toast.LENGTH_SHORT).show()
                    etPollingInterval.clearFocus()
                    val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(etPollingInterval.windowToken, 0)
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        val etChartGap: EditText = view.findViewById(R.id.etChartGapThreshold)
        val btnApplyChartGap: Button = view.findViewById(R.id.btnApplyChartGap)
        // The gap is stored as a string in days, with "7" as the default. It is written back as a
        // formatted integer string.
        val currentGapDays = prefs.getString("chart_gap_threshold", "7")
        etChartGap.setText(currentGapDays)

        btnApplyChartGap.setOnClickListener {
            val gapDays = etChartGap.text.toString().toIntOrNull()
            // Non-integers, zero and negative values are rejected, and nothing is saved.
            if (gapDays == null || gapDays <= 0) {
                Toast.makeText(requireContext(), R.string.error_invalid_days, Toast.LENGTH_SHORT).show()
            } else {
                prefs.edit().putString("chart_gap_threshold", String.format(Locale.getDefault(), "%d", gapDays)).apply()
                Toast.makeText(requireContext(), R.string.gap_threshold_saved, Toast.LENGTH_SHORT).show()
                etChartGap.clearFocus()
                val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(etChartGap.windowToken, 0)
            }
        }
        switchShowLog = view.findViewById(R.id.switchShowLog)
        // The switch is checked only if MainActivity has a globalLogContainer that is currently
        // VISIBLE. It is set before its listener is attached, so it does not call setLogVisibility
        // at startup.
        mainActivity?.let { main ->
            val logContainer = main.findViewById<View>(R.id.globalLogContainer)
            val isVisible = logContainer != null && logContainer.visibility == View.VISIBLE
            switchShowLog.isChecked = isVisible
        }
        switchShowLog.setOnCheckedChangeListener { _, isChecked ->
            mainActivity?.setLogVisibility(isChecked)
        }

        // Storage Location Radio Group
        val rgStorageLocation: RadioGroup = view.findViewById(R.id.rgStorageLocation)
        val tvStoragePath: TextView = view.findViewById(R.id.tvStoragePath)

        // The initial check happens before the listener is attached at 189, so showing the saved
        // choice does not rewrite the preference.
        val isExt = prefs.getBoolean("storage_external", false)
        if (isExt) {
            rgStorageLocation.check(R.id.rbStorageExternal)
        } else {
            rgStorageLocation.check(R.id.rbStorageInternal)
        }

        fun updatePathDisplay() {
            val folder = FileUtils.getHistFilesDir(requireContext())
            tvStoragePath.text = folder.absolutePath
        }
        updatePathDisplay()

        // The flag is written before FileUtils is asked for the folder. SharedPreferences.apply
        // updates the in-memory values at once, so the path shown is resolved after the new flag
        // is in place.
        rgStorageLocation.setOnCheckedChangeListener { _, checkedId ->
            val useExt = (checkedId == R.id.rbStorageExternal)
            prefs.edit().putBoolean("storage_external", useExt).apply()
            // Update displayed path immediately to reflect the selected storage root
            tvStoragePath.text = FileUtils.getHistFilesDir(requireContext()).absolutePath
        }

        // Data Retention Policy Spinner
        val spRetention: Spinner = view.findViewById(R.id.spDataRetention)
        // The first element of each pair is the number of days kept. A value of 0 stands for
        // unlimited.
        val retentionOptions = listOf(
            Pair(7, getString(R.string.retention_7_days)),
            Pair(30, getString(R.string.retention_30_days)),
            Pair(90, getString(R.string.retention_90_days)),
            Pair(0, getString(R.string.retention_unlimited))
        )
        val retentionAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item,
            retentionOptions.map { it.second })
        spRetention.adapter = retentionAdapter

        val savedRetentionDays = prefs.getInt("data_retention_days", 30)
        // A saved value that is not in the list, for example 14, makes indexOfFirst return -1.
        // That is coerced to 0, so the spinner shows 7 days without changing the stored
        // preference.
        val retentionIdx = retentionOptions.indexOfFirst { it.first == savedRetentionDays }.coerceAtLeast(0)
        spRetention.setSelection(retentionIdx, false)
        // This flag swallows the first onItemSelected call. That keeps the spinner's initial
        // selection from saving the preference or purging records.
        var isRetentionInitializing = true

        spRetention.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Skip the selection callback fired by the spinner's first layout
                if (isRetentionInitializing) {
                    isRetentionInitializing = false
                    return
                }
                val days = retentionOptions[pos].first
                prefs.edit().putInt("data_retention_days", days).apply()
                // The ViewModel is scoped to the activity, so this is the same instance that other
                // screens get from requireActivity.
                val vm = ViewModelProvider(requireActivity())[HistoricoViewModel::class.java]
                // The purge is also requested for 0, which means unlimited. Only in that case is
                // no toast shown.
                vm.purgeOldRecords(days)
                if (days > 0) {
                    Toast.makeText(requireContext(),
                        getString(R.string.retention_applied, retentionOptions[pos].second),
                        Toast.LENGTH_SHORT).show()
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Delete All Records button
        val btnClearAll: Button = view.findViewById(R.id.btnClearAllRecords)
        btnClearAll.setOnClickListener {
            val vm = ViewModelProvider(requireActivity())[HistoricoViewModel::class.java]
            // The count is read in a coroutine tied to the fragment's lifecycle. The confirmation
            // dialog opens only when there is at least one record.
            lifecycleScope.launch {
                val totalCount = vm.getTotalRecordCount()

                if (totalCount == 0) {
                    Toast.makeText(requireContext(), R.string.no_data_to_export, Toast.LENGTH_SHORT).show()
                    return@launch
                }

                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.delete_all_records)
                    .setMessage(getString(R.string.delete_all_confirm_full_db, totalCount))
                    .setPositiveButton(R.string.delete_btn) { _, _ ->
                        // Run deletion on the IO dispatcher
                        lifecycleScope.launch(Dispatchers.IO) {
                            val db = AppDatabase.getDatabase(requireContext())
                            db.sensorDao().deleteAllRecords()
                        }
                        Toast.makeText(requireContext(),
                            getString(R.string.deleted_records_count, totalCount),
                            Toast.LENGTH_SHORT).show()
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
        }
    }

    /**
     * Only sensors with isConfigured set are listed. Saving changes the SensorData objects held in
     * MainActivity's sensorList directly, and also stores the values under per-channel keys.
     */
    private fun showThresholdsDialog() {
        val main = mainActivity ?: return
        val activeSensors = main.sensorList.filter { it.isConfigured }
        if (activeSensors.isEmpty()) {
            Toast.makeText(requireContext(), R.string.no_sensors_available, Toast.LENGTH_SHORT).show()
            return
        }
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_thresholds, null)
        val spinner: Spinner = dialogView.findViewById(R.id.spinnerSensorThreshold)
        val etMin: EditText = dialogView.findViewById(R.id.etThresholdMin)
        val etMax: EditText = dialogView.findViewById(R.id.etThresholdMax)
        val btnSave: Button = dialogView.findViewById(R.id.btnSaveThreshold)

        // A null threshold is shown as an empty field.
        fun load(sensor: SensorData) {
            etMin.setText(sensor.minThreshold?.toString() ?: "")
            etMax.setText(sensor.maxThreshold?.toString() ?: "")
        }

        // A sensor with an empty descripcion is labelled "Canal" followed by its channel number.
        // The save toast uses the same label.
        val options = activeSensors.map { if (it.descripcion.isEmpty()) "Canal ${it.canal}" else it.descripcion }
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, options)
        spinner.adapter = adapter
        // The spinner reports its first selection after layout, which fills the fields for the
        // first sensor. After that, each change reloads the fields for the newly picked sensor.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                load(activeSensors[pos])
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        btnSave.setOnClickListener {
            val sensor = activeSensors[spinner.selectedItemPosition]
            // A blank or unparsable field gives null, which clears that bound both in memory and
            // in the preferences.
            val minVal = etMin.text.toString().toDoubleOrNull()
            val maxVal = etMax.text.toString().toDoubleOrNull()
            sensor.minThreshold = minVal
            sensor.maxThreshold = maxVal
            val prefs = requireContext().getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            // Keys are built per channel, so channel 3 uses "th_3_min" and "th_3_max".
            if (minVal != null) editor.putString("th_${sensor.canal}_min", minVal.toString())
            else editor.remove("th_${sensor.canal}_min")
            if (maxVal != null) editor.putString("th_${sensor.canal}_max", maxVal.toString())
            else editor.remove("th_${sensor.canal}_max")
            editor.apply()
            Toast.makeText(requireContext(), getString(R.string.threshold_saved_msg, if (sensor.descripcion.isEmpty()) "Canal ${sensor.canal}" else sensor.descripcion), Toast.LENGTH_SHORT).show()
        }
        // The dialog has no buttons, and Save does not close it. This lets several sensors be
        // edited in one session until the user dismisses the dialog.
        AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .show()
    }

    /**
     * Returns before touching the views if onViewCreated has not assigned them yet. The update
     * runs on the UI thread through runOnUiThread, so callers on other threads can use it. If the
     * fragment has no activity, nothing happens.
     */
    fun updateIntervalDisplay(secs: Int) {
        if (!::etPollingInterval.isInitialized || !::rgSettingsUnit.isInitialized) return
        activity?.runOnUiThread {
            if (secs % 60 == 0 && secs >= 60) {
                rgSettingsUnit.check(R.id.rbSettingsMin)
                etPollingInterval.setText(String.format(Locale.getDefault(), "%d", secs / 60))
            } else {
                rgSettingsUnit.check(R.id.rbSettingsSec)
                etPollingInterval.setText(String.format(Locale.getDefault(), "%d", secs))
            }
        }
    }
}
