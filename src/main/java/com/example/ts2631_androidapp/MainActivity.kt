/*
 * Hosts the main screen: it starts and binds UsbService, turns the service's broadcasts and
 * callbacks into calls on the Datos, Memoria, Settings and log fragments, and passes user actions
 * such as polling, history download and exports back to the service. Most shared state is read
 * through getters on the bound service, so it falls back to empty or default values until
 * onServiceConnected runs. onCreate sets up the fragments first, then registers the receivers,
 * then binds the service, so every lateinit fragment exists before any broadcast or service
 * callback can reach it. The polling interval, font sizes, log visibility and hidden grid channels
 * are kept in the Prefs shared-preferences file and reloaded at start.
 */
package com.example.ts2631_androidapp

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.ts2631_androidapp.comm.HistoricoRecord
import com.example.ts2631_androidapp.comm.UsbService
import com.example.ts2631_androidapp.data.AppDatabase
import com.example.ts2631_androidapp.data.SensorRecord
import com.example.ts2631_androidapp.ui.DatosFragment
import com.example.ts2631_androidapp.ui.HistoricoActivity
import com.example.ts2631_androidapp.ui.LogFragment
import com.example.ts2631_androidapp.ui.MemoriaFragment
import com.example.ts2631_androidapp.ui.SensorData
import com.example.ts2631_androidapp.ui.SensorsAdapter
import com.example.ts2631_androidapp.ui.SettingsFragment
import com.example.ts2631_androidapp.util.CsvDocumentSaver
import com.example.ts2631_androidapp.util.LogToFileHelper
import com.example.ts2631_androidapp.util.Prefs
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.hoho.android.usbserial.driver.UsbSerialProber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Pantalla principal: une las pantallas (Datos, Memoria, Ajustes y el log) con UsbService.
 * Los fragmentos se agregan una sola vez y se muestran u ocultan, así la actividad puede
 * llamarlos aunque no estén visibles.
 */
class MainActivity : AppCompatActivity() {

    // --- ESTADO COMPARTIDO CON LAS PANTALLAS ---
    var usbService: UsbService? = null
    /** La lista del servicio: los mismos objetos, así los umbrales de Ajustes se aplican. */
    val sensorList: List<SensorData> get() = usbService?.sensorList ?: emptyList()
    /**
     * Returns the service's map keyed by channel number; with no service bound, each read returns
     * a new empty map.
     */
    val historyData: MutableMap<Int, MutableList<HistoricoRecord>> get() = usbService?.historyData ?: mutableMapOf()
    /**
     * Last status text shown on the Datos screen; showStatus updates it, and it is passed to
     * HistoricoActivity when that screen opens.
     */
    var connectionStatus = "Desconectado"
    /**
     * Reads -1 while no service is bound; the export and its file name treat any value not above 0
     * as no station.
     */
    val stationId: Long get() = usbService?.stationId ?: -1L
    val utrTime: String? get() = usbService?.lastUtrDateTime
    var lastLocalDataTime: String? = null
    /**
     * Both flags read false until the service is bound.
     */
    val isCommBusy: Boolean get() = usbService?.isCommBusy ?: false
    val isDownloadingHistory: Boolean get() = usbService?.isDownloadingHistory ?: false
    /**
     * Polling interval in seconds; onCreate replaces the default from preferences, and
     * updatePollingInterval keeps it in step with the service.
     */
    var intervalSecs = 30
    /**
     * Font sizes for the sensor grid, loaded in onCreate and saved by updateFontSize; these
     * defaults match the preference defaults.
     */
    var sensorValueSize = 20f
    var sensorNameSize = 11f

    /**
     * Assigned in onCreate before the receivers are registered and the service is bound, so the
     * callbacks that use them find them initialised.
     */
    private lateinit var datosFragment: DatosFragment
    private lateinit var memoriaFragment: MemoriaFragment
    private lateinit var settingsFragment: SettingsFragment
    private lateinit var logFragment: LogFragment

    /**
     * Null until a screen calls setupRecyclerView, so refreshGrid and updateFontSize do nothing
     * before then.
     */
    private var sensorsAdapter: SensorsAdapter? = null
    // Canales ocultos de la grilla (por número de canal); vacío = todos los configurados
    private val hiddenChannels = mutableSetOf<String>()

    companion object {
        // Sent only to this package through the PendingIntent built in requestUsbPermission, and
        // caught by usbReceiver.
        private const val ACTION_USB_PERMISSION = "com.example.ts2631.USB_PERMISSION"
        // Preference key holding the hidden channel numbers joined with commas, e.g. "3,7".
        private const val KEY_HIDDEN_CHANNELS = "grid_hidden_channels"
        // Todas las líneas del log desde que arrancó el proceso (sobrevive a la recreación)
        private val logBuffer = StringBuilder()
    }

    // --- EXPORTACIÓN CON EL STORAGE ACCESS FRAMEWORK (la misma que HistoricoActivity) ---
    private val csvSaver = CsvDocumentSaver(this)

    /**
     * Delegates to csvSaver; the fragments reach the exporter through this method.
     */
    fun saveDataToFile(fileName: String, content: String) = csvSaver.save(fileName, content)

    // --- CONEXIÓN CON EL SERVICIO ---
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // If the binder is not a UsbService.LocalBinder, the method returns here and
            // usbService stays null.
            usbService = (binder as? UsbService.LocalBinder)?.getService() ?: return
            // Connection comes first; the grid and the Memoria channel list are then built from
            // the service list, which is reachable only once usbService is set.
            connectToDevice()
            // La grilla y el selector de Memoria se arman sobre la lista del servicio
            loadGridConfig()
            memoriaFragment.refreshChannels()
            datosFragment.updateStatus()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Only clears the reference; the getters above fall back to their defaults until the
            // next connection.
            usbService = null
        }
    }

    private fun connectToDevice() {
        // The service may call either callback later: status text goes through onServiceStatus and
        // log lines through onLog.
        usbService?.scanAndConnect({ status -> onServiceStatus(status) }, { msg -> onLog(msg) })
    }

    // --- USB: CONEXIÓN, DESCONEXIÓN Y PERMISO ---
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // A newly attached device triggers the same scan as the first connection.
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> connectToDevice()
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    // Both screens are cleared before the service handles the detach, and the grid
                    // is then refreshed from the service's list.
                    datosFragment.resetFragmentUI()
                    memoriaFragment.resetFragmentUI()
                    // El servicio informa "Desconectado" por el callback de estado
                    usbService?.handleDeviceDetached()
                    refreshGrid()
                }
                ACTION_USB_PERMISSION -> {
                    // A denied permission does nothing here.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) connectToDevice()
                }
            }
        }
    }

    private fun requestUsbPermission() {
        val manager = getSystemService(Context.USB_SERVICE) as UsbManager
        // El mismo equipo que elige el servicio: el primero que detecta el prober
        val device = UsbSerialProber.getDefaultProber().findAllDrivers(manager).firstOrNull()?.device ?: return
        // Mutable para que el sistema agregue EXTRA_PERMISSION_GRANTED; con paquete fijo (explícito)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        // Request code 0; the explicit mutability flag is set only from Android 12 (S) on, where
        // the platform requires one.
        val permissionIntent = PendingIntent.getBroadcast(this, 0, Intent(ACTION_USB_PERMISSION).setPackage(packageName), flags)
        // The answer comes back to usbReceiver as ACTION_USB_PERMISSION, which reconnects only
        // when EXTRA_PERMISSION_GRANTED is true.
        manager.requestPermission(device, permissionIntent)
    }

    // --- BROADCASTS DEL SERVICIO ---
    private val serviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.example.ts2631.TICK" -> datosFragment.updateNextTick(intent.getIntExtra("remaining", 0))
                "com.example.ts2631.DATA_UPDATED" -> {
                    // New readings: the grid is redrawn, the values are stored as LOCAL records,
                    // and the local receive time is set before updateStatus runs.
                    refreshGrid()
                    recordLocalReadings()
                    lastLocalDataTime = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(Date())
                    datosFragment.updateStatus()
                }
                "com.example.ts2631.ID_UPDATED",
                "com.example.ts2631.UTR_TIME_UPDATED" -> datosFragment.updateStatus()
                "com.example.ts2631.USB_STATUS_CHANGE" -> showStatus(intent.getStringExtra("status") ?: connectionStatus)
                "com.example.ts2631.CONFIG_COMPLETE" -> {
                    refreshGrid()
                    memoriaFragment.refreshChannels()
                    // Fin de "Configurando...": volver al estado real de la conexión
                    usbService?.let { onServiceStatus(it.getConnectionStatus()) }
                }
                "com.example.ts2631.INITIAL_SYNC_START" -> {
                    // Clears both screens at the start of a sync.
                    datosFragment.resetFragmentUI()
                    memoriaFragment.resetFragmentUI()
                }
                "com.example.ts2631.INITIAL_SYNC_ERROR" -> {
                    // A missing message becomes an empty toast and an empty log line.
                    val msg = intent.getStringExtra("message") ?: ""
                    Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
                    onLog(msg)
                }
                "com.example.ts2631.HISTORY_PARTIAL" ->
                    memoriaFragment.updateProgress(intent.getIntExtra("current", 0), intent.getIntExtra("total", 0))
                "com.example.ts2631.HISTORY_COMPLETE" -> {
                    // Clears the fetching state that downloadHistoryRange set, then hands Memoria
                    // the finished data; HISTORY_PARTIAL only moves the progress.
                    memoriaFragment.setFetchHistoryState(false)
                    memoriaFragment.onHistoryDataReceived()
                }
            }
        }
    }

    private fun showStatus(status: String) {
        // The stored text is what later status refreshes show and what the HistoricoActivity
        // launch passes on.
        connectionStatus = status
        datosFragment.updateStatus()
    }

    // Estado informado por el servicio: se muestra y se reenvía para que HistoricoActivity lo siga
    private fun onServiceStatus(status: String) {
        showStatus(status)
        // This package-bound broadcast reaches HistoricoActivity and also this activity's
        // serviceReceiver, which calls showStatus again with the same text.
        sendBroadcast(Intent("com.example.ts2631.USB_STATUS_CHANGE").apply {
            putExtra("status", status)
            setPackage(packageName)
        })
        // Only this exact status text starts a USB permission request.
        if (status == "Falta Permiso") requestUsbPermission()
    }

    // Puede llegar desde el hilo de lectura del servicio
    private fun onLog(msg: String) {
        // The buffer lives in the companion object, so it outlives recreation of this activity;
        // every read of it elsewhere takes the same lock.
        synchronized(logBuffer) { logBuffer.append(msg).append('\n') }
        logFragment.appendLog(msg)
        // Each line also goes to the automatic log file, which onCreate prunes by retention days.
        LogToFileHelper.appendAutoLog(this, "$msg\n")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val prefs = getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE)
        sensorValueSize = prefs.getFloat("sensor_value_size", 20f)
        sensorNameSize = prefs.getFloat("sensor_name_size", 11f)
        // Misma lectura que UsbService.initSensorList
        val isMin = prefs.getBoolean("interval_in_minutes", false)
        val intValue = prefs.getInt("interval_value", 30)
        // Stored minutes are turned into seconds: interval_in_minutes true with interval_value 5
        // gives 300.
        intervalSecs = if (isMin) intValue * 60 else intValue
        // Log panel visibility as saved by setLogVisibility.
        findViewById<View>(R.id.globalLogContainer).visibility = if (prefs.getBoolean("show_log", false)) View.VISIBLE else View.GONE
        // Old automatic log files are removed at each start using data_retention_days, 30 when
        // unset.
        LogToFileHelper.cleanOldAutoLogs(this, prefs.getInt("data_retention_days", 30))

        // Un LogFragment creado de nuevo (p. ej. al rotar) recibe todo el log acumulado
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            // Registered before fragments are added or restored, so the first LogFragment view
            // also gets the buffer; false limits this to fragments of this manager, not their
            // children.
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                if (f is LogFragment) f.setFullLog(synchronized(logBuffer) { logBuffer.toString() })
            }
        }, false)

        // On first launch the four fragments are created and added; after recreation the
        // FragmentManager has restored them and they are looked up by the same tags, so the tags
        // must match in both branches.
        if (savedInstanceState == null) {
            datosFragment = DatosFragment()
            memoriaFragment = MemoriaFragment()
            settingsFragment = SettingsFragment()
            logFragment = LogFragment()
            // Datos stays visible, and the log fragment sits in its own container, outside the
            // switching done by showScreen.
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, datosFragment, "datos")
                .add(R.id.fragmentContainer, memoriaFragment, "memoria").hide(memoriaFragment)
                .add(R.id.fragmentContainer, settingsFragment, "settings").hide(settingsFragment)
                .add(R.id.globalLogContainer, logFragment, "log")
                .commit()
        } else {
            datosFragment = supportFragmentManager.findFragmentByTag("datos") as DatosFragment
            memoriaFragment = supportFragmentManager.findFragmentByTag("memoria") as MemoriaFragment
            settingsFragment = supportFragmentManager.findFragmentByTag("settings") as SettingsFragment
            logFragment = supportFragmentManager.findFragmentByTag("log") as LogFragment
        }

        // Returning true marks the tapped item selected; false leaves the current selection.
        findViewById<BottomNavigationView>(R.id.bottomNav).setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_datos -> { showScreen(datosFragment); true }
                R.id.nav_download_hist -> { showScreen(memoriaFragment); true }
                R.id.nav_settings -> { showScreen(settingsFragment); true }
                R.id.nav_historico -> {
                    // Pantalla aparte: la selección de la barra no cambia
                    startActivity(Intent(this, HistoricoActivity::class.java)
                        .putExtra("stationId", stationId)
                        .putExtra("status", connectionStatus))
                    false
                }
                else -> false
            }
        }

        // Lists every action serviceReceiver handles; a new action needs an entry in both places.
        val serviceFilter = IntentFilter().apply {
            addAction("com.example.ts2631.TICK")
            addAction("com.example.ts2631.DATA_UPDATED")
            addAction("com.example.ts2631.ID_UPDATED")
            addAction("com.example.ts2631.UTR_TIME_UPDATED")
            addAction("com.example.ts2631.USB_STATUS_CHANGE")
            addAction("com.example.ts2631.CONFIG_COMPLETE")
            addAction("com.example.ts2631.INITIAL_SYNC_START")
            addAction("com.example.ts2631.INITIAL_SYNC_ERROR")
            addAction("com.example.ts2631.HISTORY_PARTIAL")
            addAction("com.example.ts2631.HISTORY_COMPLETE")
        }
        // Registered not exported, so other apps cannot deliver these actions to it.
        ContextCompat.registerReceiver(this, serviceReceiver, serviceFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        val usbFilter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(ACTION_USB_PERMISSION)
        }
        // Attach and detach come from the system and the permission reply from this package's
        // PendingIntent, both of which still arrive when not exported.
        ContextCompat.registerReceiver(this, usbReceiver, usbFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // El servicio se inicia (sigue vivo sin la actividad) y se enlaza
        val serviceIntent = Intent(this, UsbService::class.java)
        startService(serviceIntent)
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected runs later on the
        // main thread.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        // Undoes the two registrations and the binding made in onCreate.
        unregisterReceiver(serviceReceiver)
        unregisterReceiver(usbReceiver)
        unbindService(serviceConnection)
        super.onDestroy()
    }

    private fun showScreen(target: Fragment) {
        supportFragmentManager.beginTransaction().apply {
            // Only the three navigation screens switch, and the log fragment is left alone;
            // identity (===) picks the target.
            listOf(datosFragment, memoriaFragment, settingsFragment).forEach { if (it === target) show(it) else hide(it) }
        }.commit()
    }

    // --- SONDEO (a través del servicio) ---
    fun requestData() { usbService?.requestData() }

    /**
     * With no service bound, these pass-throughs do nothing.
     */
    fun startPolling(secs: Int) { usbService?.startPolling(secs) }

    fun stopPolling() { usbService?.stopPolling() }

    fun updatePollingInterval(secs: Int) {
        intervalSecs = secs
        usbService?.intervalSecs = secs
        // Minutos enteros (desde 60 s) se guardan en minutos, como lo muestran ambas pantallas
        val inMinutes = secs % 60 == 0 && secs >= 60
        getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE).edit {
            putBoolean("interval_in_minutes", inMinutes)
            putInt("interval_value", if (inMinutes) secs / 60 else secs)
        }
        // Both screens show the new value, whichever one started the change.
        datosFragment.updateIntervalDisplay(secs)
        settingsFragment.updateIntervalDisplay(secs)
    }

    fun updateFontSize(valueSize: Float, nameSize: Float) {
        sensorValueSize = valueSize
        sensorNameSize = nameSize
        getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE).edit {
            putFloat("sensor_value_size", valueSize)
            putFloat("sensor_name_size", nameSize)
        }
        // Cards already bound get the new sizes, and the fragments then rescale their own text.
        sensorsAdapter?.updateFontSize(valueSize, nameSize)
        datosFragment.applyFontScale()
        memoriaFragment.applyFontScale()
    }

    // --- GRILLA DE SENSORES ---
    private fun shownSensors(): List<SensorData> = sensorList.filter { it.isConfigured && it.canal !in hiddenChannels }

    private fun refreshGrid() {
        // The shown list is recomputed from the service list on each call.
        sensorsAdapter?.updateData(shownSensors())
    }

    fun setupRecyclerView(rv: RecyclerView) {
        // Two columns.
        rv.layoutManager = GridLayoutManager(this, 2)
        val adapter = SensorsAdapter(shownSensors(), sensorValueSize, sensorNameSize) { sensor ->
            // Doble toque sobre una tarjeta: ocultar ese canal
            AlertDialog.Builder(this)
                .setTitle(R.string.hide_channel_title)
                .setMessage(getString(R.string.hide_channel_confirm, sensor.descripcion.ifEmpty { sensor.canal }))
                .setPositiveButton(R.string.btn_accept) { _, _ ->
                    hiddenChannels.add(sensor.canal)
                    // Saved before refreshing, so a later loadGridConfig keeps the channel hidden.
                    saveGridConfig()
                    refreshGrid()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
        // Only the latest grid adapter is kept; refreshGrid and updateFontSize act on it.
        sensorsAdapter = adapter
        rv.adapter = adapter
    }

    private fun saveGridConfig() {
        getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE).edit {
            // The set is saved comma-joined, e.g. {"3","7"} becomes "3,7"; an empty set saves an
            // empty string.
            putString(KEY_HIDDEN_CHANNELS, hiddenChannels.joinToString(","))
        }
    }

    fun loadGridConfig() {
        // Sin nada guardado (p. ej. tras el reset de fábrica) se muestran todos los configurados
        val saved = getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE).getString(KEY_HIDDEN_CHANNELS, "") ?: ""
        // Replaces rather than merges: "3,7" gives {"3","7"}, and an empty string splits into one
        // blank entry that the filter drops, leaving nothing hidden.
        hiddenChannels.clear()
        hiddenChannels.addAll(saved.split(",").filter { it.isNotBlank() })
        refreshGrid()
    }

    fun openConfigDialog() {
        val configured = sensorList.filter { it.isConfigured }
        // Indexes match configured; an entry starts ticked when its channel is shown.
        val checked = BooleanArray(configured.size) { configured[it].canal !in hiddenChannels }
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_multi_selector, null)
        val rv = dialogView.findViewById<RecyclerView>(R.id.rvTreeSelector)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val cb = CheckBox(parent.context).apply {
                    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
                return object : RecyclerView.ViewHolder(cb) {}
            }

            override fun getItemCount() = configured.size

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val cb = holder.itemView as CheckBox
                val s = configured[position]
                // The listener is cleared before isChecked is set, so a recycled box does not
                // write its old state into another position.
                cb.setOnCheckedChangeListener(null)
                cb.text = s.descripcion.ifEmpty { "Canal ${s.canal}" }
                cb.isChecked = checked[position]
                cb.setOnCheckedChangeListener { _, isChecked -> checked[position] = isChecked }
            }
        }
        val dialog = AlertDialog.Builder(this).setView(dialogView).create()
        dialogView.findViewById<Button>(R.id.btnApplySelector).setOnClickListener {
            // Ticked channels become shown and unticked ones hidden; hidden channels that are not
            // configured stay as they were.
            configured.forEachIndexed { i, s -> if (checked[i]) hiddenChannels.remove(s.canal) else hiddenChannels.add(s.canal) }
            saveGridConfig()
            refreshGrid()
            dialog.dismiss()
        }
        // Cancel discards the choices, since they live only in checked.
        dialogView.findViewById<Button>(R.id.btnCancelSelector).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    // --- GRABACIÓN LOCAL (origen LOCAL de HistoricoActivity) ---
    private fun recordLocalReadings() {
        // Every record of one update shares this timestamp.
        val now = System.currentTimeMillis()
        val records = sensorList.filter { it.isConfigured }.mapNotNull { s ->
            val canal = s.canal.toIntOrNull() ?: return@mapNotNull null
            // Comma decimals are accepted, so "12,5" becomes 12.5; text such as " - " does not
            // parse and that sensor is skipped, as is a non-numeric channel.
            val valor = s.value.replace(",", ".").toFloatOrNull() ?: return@mapNotNull null
            SensorRecord(canal = canal, origen = "LOCAL", sensorName = s.descripcion, unidad = s.unidad, timestamp = now, valor = valor)
        }
        // Nothing is written when no value parsed.
        if (records.isEmpty()) return
        val db = AppDatabase.getDatabase(this)
        // Inserts off the main thread in the activity's scope; an exception is printed and those
        // readings are dropped.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                db.sensorDao().insertRecords(records)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // --- EXPORTACIÓN DE LECTURAS ACTUALES ---
    fun exportCurrentReadings() {
        val shown = shownSensors()
        // " - " es el valor inicial de SensorData: aún no llegó ninguna lectura
        if (shown.all { it.value == " - " }) {
            Toast.makeText(this, R.string.no_data_to_export, Toast.LENGTH_SHORT).show()
            return
        }
        val now = Date()
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
        val sId = stationId
        val sb = StringBuilder()
        // Station id and UTR date fall back to "-"; fields are separated by semicolons.
        sb.append("ID Estación;${if (sId > 0) sId.toString() else "-"}\n")
        sb.append("Fecha UTR;${utrTime ?: "-"}\n")
        sb.append("Fecha Exportación;${sdf.format(now)}\n\n")
        sb.append("Canal;Descripción;Valor;Unidad\n")
        // Values are written as received, comma decimals included, with no quoting.
        shown.forEach { s -> sb.append("${s.canal};${s.descripcion};${s.value};${s.unidad}\n") }

        // With station 12 the name is Datos_ID12_ followed by the yyyyMMdd_HHmm stamp; without a
        // station the ID part is left out.
        val idPart = if (sId > 0) "ID${sId}_" else ""
        val fileName = "Datos_$idPart${SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(now)}.csv"
        saveDataToFile(fileName, sb.toString())
    }

    // --- LOG ---
    fun shareLogAsFile() {
        val fileName = "TS2631_Log_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}.txt"
        // The buffer is copied under the lock; a null path from writeLogToFile ends without
        // sharing.
        val path = LogToFileHelper.writeLogToFile(this, fileName, synchronized(logBuffer) { logBuffer.toString() }) ?: return
        LogToFileHelper.shareLogFile(this, path)
    }

    fun setLogVisibility(visible: Boolean) {
        // Saved under show_log, which onCreate reads.
        findViewById<View>(R.id.globalLogContainer).visibility = if (visible) View.VISIBLE else View.GONE
        getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE).edit { putBoolean("show_log", visible) }
    }

    // --- DESCARGA DE HISTÓRICOS ---
    /**
     * Días del UTR: 1 = 2001-01-01 (la misma base que UsbService). Se toma la fecha local de [ms].
     */
    private fun utrDayNumber(ms: Long): Int {
        // Only the local calendar date of ms is kept; rebuilding it at midnight UTC and
        // subtracting the UTC base gives whole days with no daylight-saving shift.
        val local = Calendar.getInstance().apply { timeInMillis = ms }
        val utcDay = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH))
        }
        val base = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(2001, Calendar.JANUARY, 1)
        }
        // The base day itself gives 0 days plus 1, so 1, and a date 31 days later gives 32.
        return ((utcDay.timeInMillis - base.timeInMillis) / 86_400_000L).toInt() + 1
    }

    fun downloadHistoryRange(canal: Int, start: Long, end: Long) {
        // Without a bound service the request is ignored.
        val service = usbService ?: return
        // Records already received for this channel are discarded before the new range arrives.
        service.historyData[canal]?.clear()
        // La cola usa el canal base 0; una petición por día, desde la página 0
        val queue = (utrDayNumber(start)..utrDayNumber(end)).map { day -> Triple(canal - 1, day, 0) }
        // Marks Memoria as fetching; HISTORY_COMPLETE clears this state.
        memoriaFragment.setFetchHistoryState(true)
        // Channel 3 over days n to n+2 queues (2, n, 0), (2, n+1, 0) and (2, n+2, 0); if start
        // falls on a later day than end, the queue is empty.
        service.startHistoryDownload(queue)
    }
}
