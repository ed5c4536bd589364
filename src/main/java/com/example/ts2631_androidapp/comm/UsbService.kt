package com.example.ts2631_androidapp.comm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.edit

import com.example.ts2631_androidapp.MainActivity
import com.example.ts2631_androidapp.R
import com.example.ts2631_androidapp.ui.SensorData
import com.example.ts2631_androidapp.util.Prefs
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber

import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.thread

class UsbService : Service() {

    private val binder = LocalBinder()
    inner class LocalBinder : Binder() { fun getService(): UsbService = this@UsbService }
    private val isReadThreadRunning = AtomicBoolean(false)
    private val handler = Handler(Looper.getMainLooper())

    private var usbPort: UsbSerialPort? = null
    var isPolling = false

    var ticksRemaining = 0

    /**
     * Set when a request goes out and cleared by the matching reply, a watchdog or the 3 s
     * fallback. Every request path checks it first.
     */
    @Volatile var isCommBusy = false  // Bandera global para evitar saturación USB
    
    // Timeout dinámico según la versión de Android
    private val syncTimeoutMs: Long get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) 10000L else 5000L
    private val configPageTimeoutMs: Long get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) 8000L else 3000L

    val sensorList = mutableListOf<SensorData>()
    /**
     * Keys are channels 1-26. Parsers look sensors up here, and a missing key is silently skipped.
     */
    val sensorMap = mutableMapOf<Int, SensorData>() // Mapa rápido: canalReal(1-26) -> SensorData

    @Volatile private var isReadingConfig = false
    @Volatile private var isReadingInitialTime = false // Flag para secuencia de inicio
    @Volatile private var isReadingRadioIdPage = false // Leyendo página 0 para ID de radio
    /**
     * Config pages run from 128 to 153, one per channel.
     */
    private var currentConfigPage = 128 // Empezamos leyendo la página 128 (Página 0 Canal 1)

    var stationId: Long = -1
    private var connStatus = "Desconectado"

    // Callbacks dinamicos (se actualizan desde la Activity que este visible)
    private var activeStatusCallback: ((String) -> Unit)? = null
    private var activeLogCallback: ((String) -> Unit)? = null

    // --- MÁQUINA DE ESTADOS PARA HISTÓRICOS ---
    var isDownloadingHistory = false
    private var wasPollingBeforeHistory = false // Recordar si el polling estaba activo
    val historyData = mutableMapOf<Int, MutableList<HistoricoRecord>>() // Mapa permanente: canal -> lista
    private var historyQueue = mutableListOf<Triple<Int, Int, Int>>() // Pendientes: Canal, Día, Página
    private var currentHistoryRequest: Triple<Int, Int, Int>? = null // Petición en curso
    private var currentHistoryIndex = 0 // Para el progreso visual
    private var totalHistoryPackages = 0 // Total de paquetes a descargar
    var lastUtrDateTime: String? = null // Guardar hora UTR para labels instantáneo

    private val historyTimeoutHandler = Handler(Looper.getMainLooper())
    /**
     * History timeout ends the whole download. Pending queue entries are left unsent and polling
     * resumes if it was running before.
     */
    private val historyTimeoutRunnable = Runnable {
        activeLogCallback?.invoke("Error: Tiempo de espera agotado para histórico.")
        // Marcar comunicación como libre para permitir resincronización
        isCommBusy = false
        // Marcar descarga como libre para permitir reintentos si la comunicación se recupera
        isDownloadingHistory = false
        // Reactivar polling si estaba activo antes
        if (wasPollingBeforeHistory) {
            isPolling = true
            wasPollingBeforeHistory = false
            handler.post(pollingRunnable)
        }
        sendBroadcast(Intent("com.example.ts2631.HISTORY_COMPLETE").setPackage(packageName))
    }

    // Watchdog de la secuencia de inicio: si el UTR no responde, avanza a la siguiente fase o aborta la configuración
    private val configWatchdogRunnable = Runnable {
        when {
            isReadingInitialTime -> {
                isReadingInitialTime = false
                isCommBusy = false
                activeLogCallback?.invoke("Aviso: Hora no respondió (timeout). Continuando con ID...")
                startReadId()
            }
            isReadingRadioIdPage -> {
                isReadingRadioIdPage = false
                isCommBusy = false // ¡LIBERAR COMM! Sin esto isCommBusy queda true para siempre
                activeLogCallback?.invoke("ℹ ID no respondió (timeout). Continuando con Config...")
                startReadConfig()
            }
            isReadingConfig -> {
                isReadingConfig = false
                isCommBusy = false

                activeLogCallback?.invoke("Error: Tiempo de espera agotado para configuración.")
                
                // Avisar a la UI del fallo explícitamente
                val errorIntent = Intent("com.example.ts2631.INITIAL_SYNC_ERROR").apply {
                    putExtra("message", "Error: El equipo no responde tras varios intentos.")
                    setPackage(packageName)
                }
                sendBroadcast(errorIntent)

                // Avisar a la UI del fin de config
                sendBroadcast(Intent("com.example.ts2631.CONFIG_COMPLETE").setPackage(packageName))
            }
        }
    }

    // Lógica de tiempo UTR (base 2001-01-01 00:00:00 UTC)
    private val baseDate2001 = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        set(2001, 0, 1, 0, 0, 0) 
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    // --- GESTIÓN DE CICLO DE VIDA ---
    private val channelId = "UsbServiceChannel"
    private val notifId = 101
    private var wakeLock: PowerManager.WakeLock? = null
    private var quitTimerHandler = Handler(Looper.getMainLooper())
    private val quitRunnable = Runnable { stopForeground(true); stopSelf() }

    override fun onBind(intent: Intent?): IBinder {
        quitTimerHandler.removeCallbacks(quitRunnable)
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Obligar al servicio a morir en 5 minutos de inactividad asegurando la liberación de memoria y batería
        quitTimerHandler.postDelayed(quitRunnable, 300000L) 
        return true
    }

    // onUnbind returns true, so a screen binding again arrives here instead of onBind.
    override fun onRebind(intent: Intent?) {
        quitTimerHandler.removeCallbacks(quitRunnable)
    }

    override fun onCreate() {
        super.onCreate()
        
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TS2631:UsbWakeLock")
        // The wake lock releases itself after one hour if onDestroy has not already released it.
        wakeLock?.acquire(60 * 60 * 1000L /*1 hour timeout safety*/)

        initSensorList()
        createNotificationChannel()
    }

    override fun onDestroy() {
        wakeLock?.let { if (it.isHeld) it.release() }
        stopForeground(true)
        // Stop the reader, polling and pending timers, and close the port.
        isReadThreadRunning.set(false)
        stopPolling()
        handler.removeCallbacksAndMessages(null)
        historyTimeoutHandler.removeCallbacksAndMessages(null)
        try { usbPort?.close() } catch (e: Exception) {}
        usbPort = null
        super.onDestroy()
    }

    /**
     * Closing the app's task stops the service at once instead of waiting for the unbind timer.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        quitTimerHandler.removeCallbacks(quitRunnable)
        stopForeground(true)
        stopSelf()
    }

    private fun initSensorList() {
        sensorList.clear()
        sensorMap.clear()
        val prefs = getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE)
        
        // Cargar ID Guardado y Configuración de Intervalo
        prefs.getLong("station_id", -2L).let { if (it >= 0) stationId = it }
        val isMin = prefs.getBoolean("interval_in_minutes", false)
        val intValue = prefs.getInt("interval_value", 30)
        // The stored interval is in minutes or seconds depending on the flag; 5 minutes becomes
        // 300 s.
        intervalSecs = if (isMin) intValue * 60 else intValue

        // Channels 1-26 are always created in order. The list and map share the same SensorData
        // objects.
        for (i in 1..26) {
            val canalId = i.toString()
            val s = SensorData(canalId)
            
            // Cargar Umbrales independientes
            s.minThreshold = prefs.getString("th_${canalId}_min", "")?.toDoubleOrNull()
            s.maxThreshold = prefs.getString("th_${canalId}_max", "")?.toDoubleOrNull()
            
            // Estado de configuración habilitada
            s.isConfigured = prefs.getBoolean("cfg_${canalId}", false)
            
            // Cargar descripción y unidad persistentes (comando 40)
            // Si no está guardada, usar el nombre genérico del hardware (buscarTipoCanal)
            val savedDesc = prefs.getString("desc_${canalId}", "") ?: ""
            s.descripcion = savedDesc.ifEmpty { ModRtuHelper.buscarTipoCanal(i) }
            s.unidad = prefs.getString("unit_${canalId}", "") ?: ""
            
            sensorList.add(s)
            sensorMap[i] = s
        }
    }

    fun getConnectionStatus(): String = connStatus

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                channelId,
                "USB Channel",
                NotificationManager.IMPORTANCE_LOW 
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(serviceChannel)
        }
    }

    private fun createNotification(): Notification {
        val pendingIntent = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        return NotificationCompat.Builder(this, channelId)
            .setContentTitle("TS2631")
            .setContentText("App TS2631: Servicio activo")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW) 
            .build()
    }

    // Lógica de conexión
    
    fun scanAndConnect(onStatus: (String) -> Unit, onLog: (String) -> Unit) {
        activeStatusCallback = onStatus
        activeLogCallback = onLog

        // Si ya hay una conexión abierta y configurada, solo se re-sincronizan los callbacks.
        // En cualquier otro caso se pasa al flujo de limpieza y re-sync.
        val isActuallyConfigured = (connStatus == "Conectado" && usbPort?.isOpen == true && !isReadingConfig && !isReadingInitialTime && !isReadingRadioIdPage && sensorList.any { it.isConfigured })
        
        if (isActuallyConfigured) {
            onStatus(connStatus)
            onLog("Re-sincronizado con conexión activa.")
            return
        }

        val manager = getSystemService(Context.USB_SERVICE) as UsbManager
        val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager)
        if (drivers.isEmpty()) {
            onStatus("Desconectado")
            onLog("Buscando equipos... No se detectó hardware compatible.")
            return
        }

        // Only the first detected driver and its first port are used.
        val driver = drivers[0]
        val device = driver.device
        
        if (!manager.hasPermission(device)) {
            onStatus("Falta Permiso")
            onLog("Equipo detectado (${device.deviceName}), pidiendo permiso USB...")
            return
        }
        val connection = manager.openDevice(device)
        if (connection == null) {
            onStatus("Error")
            onLog("Error: No se pudo abrir la conexión al equipo.")
            return
        }

        try {
            // Any earlier port is closed before being replaced, so a reconnect does not leave it
            // open.
            usbPort?.close()
            // A sync still running on the old port ends with it, so its replies and timers do not
            // mix with the new one's.
            isReadingConfig = false; isReadingRadioIdPage = false; isReadingInitialTime = false
            handler.removeCallbacks(configWatchdogRunnable)
            usbPort = driver.ports[0]
            usbPort?.open(connection)
            usbPort?.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            
            // Promover a Foreground Service SÓLO cuando tengamos USB Host
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(notifId, createNotification(), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            } else {
                startForeground(notifId, createNotification())
            }

            // DTR and RTS are raised after the port parameters are set.
            usbPort?.setDTR(true)
            usbPort?.setRTS(true)
            connStatus = "Conectado"
            onStatus(connStatus)
            onLog("✓ Comunicación establecida con UTR.")
            
            startReader { msg -> activeLogCallback?.invoke(msg) }
            
            // Breve delay para avisar a la UI si se está configurando
            handler.postDelayed({
                if (isReadingConfig) {
                    val intent = Intent("com.example.ts2631.USB_STATUS_CHANGE").apply {
                        putExtra("status", "Configurando...")
                        setPackage(packageName)
                    }
                    sendBroadcast(intent)
                }
            }, 200)
            
            // Secuencia de Inicio: Hora UTR -> ID

            handler.postDelayed({
                // --- LIMPIEZA DE CACHÉ AL CONECTAR ---
                stationId = -1
                val prefs = getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE)
                prefs.edit { remove("station_id") }
                
                // Reinicializar sensores de cero para evitar datos de otra estación
                initSensorList()
                
                // Avisar a la UI que reinicie labels de N/D
                sendBroadcast(Intent("com.example.ts2631.INITIAL_SYNC_START").setPackage(packageName))
                
                activeLogCallback?.invoke("[1/4] Leyendo hora UTR...")
                isReadingInitialTime = true
                isCommBusy = true
                sendPacket(TS2631Protocol.buildCmdTimeRead(0))
                
                // Watchdog: si no responde en syncTimeoutMs, pasa a leer el ID igual
                handler.postDelayed(configWatchdogRunnable, syncTimeoutMs)
            }, 300)
            
        } catch (e: Exception) {
            onStatus("Error")
            onLog("Error de conexión: ${e.message}")
            // After a failed open the port reference is dropped, so the next scan starts fresh.
            usbPort = null
        }
    }

    fun handleDeviceDetached() {
        activeLogCallback?.invoke("Cable desconectado. Limpiando caché de estación...")
        
        // 1. Apagar todo en un bloque compacto
        connStatus = "Desconectado"
        activeStatusCallback?.invoke(connStatus)
        stopForeground(true)
        // Sensors are cleared here and rebuilt by initSensorList on the next connection.
        sensorList.clear(); sensorMap.clear() // Borrar TODO de memoria
        stationId = -1; lastUtrDateTime = null
        isReadingConfig = false; isCommBusy = false; isDownloadingHistory = false
        wasPollingBeforeHistory = false; pendingTimeAfterInstant = false
        
        // 2. Limpiar handlers y hilos
        handler.removeCallbacks(configWatchdogRunnable)
        handler.removeCallbacks(commBusyResetRunnable)
        historyTimeoutHandler.removeCallbacks(historyTimeoutRunnable)
        // Stops the reader loop on its next pass.
        isReadThreadRunning.set(false)
        stopPolling()
        
        // 3. Cerrar puerto y resetear flags finales
        isCommBusy = false; isReadingConfig = false; isReadingRadioIdPage = false; isReadingInitialTime = false
        
        try { usbPort?.close() } catch (e: Exception) {}
        usbPort = null
        
        // 4. Borrar rastro en SharedPreferences
        getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE).edit { remove("station_id") }
    }

    private fun startReader(onLog: (String) -> Unit) {
        val port = usbPort ?: return
        
        isReadThreadRunning.set(true)
        thread {
            val readBuffer = ByteArray(2048)
            val acc = ArrayDeque<Byte>()
            while (isReadThreadRunning.get() && port.isOpen) {
                val len = try {
                    port.read(readBuffer, 1000)
                } catch (e: Exception) { -1 }

                if (len > 0) {
                    try {
                        for (j in 0 until len) acc.addLast(readBuffer[j])
                        
                        // Lógica de extracción de paquetes
                        while (true) {
                            val headerIdx = findHeader(acc)
                            // With no header marker in the buffer, one byte is dropped and
                            // extraction waits for more input.
                            if (headerIdx == -1) { 
                                if (acc.isNotEmpty()) acc.removeFirst(); 
                                break 
                            }
                            
                            if (headerIdx > 0) {
                                for(j in 0 until headerIdx) acc.removeFirst()
                            }
                            
                            if (acc.size < 13) break
                            // Wait until the full 13-byte header has arrived. It is verified
                            // before the packet length can be read from it.
                            val header = acc.take(13).toByteArray()
                            
                            if (TS2631Protocol.verifyResponse(header, -1)) {
                                val cmd = header[4].toInt() and 0xFF
                                // The expected packet length depends on the command byte. Commands
                                // 40 and 34 are 78 bytes. Command 35 is 13 plus the payload count
                                // in header byte 11; for example pb = 40 gives 53 bytes. A status
                                // of 128 or more, or pb = 0, means the header is the whole packet.
                                val packetLen = when (cmd) {
                                    TS2631Protocol.CMD_CONFIG_READ, TS2631Protocol.CMD_INSTANT -> 78 // Config(40) o Instant(34): siempre 78 bytes
                                    TS2631Protocol.CMD_HISTORY -> {
                                        // Histórico(35): tamaño variable según payloadBytes (pb+13)
                                        // Payload total = 13 cabecera + pb datos
                                        val st   = header[5].toInt() and 0xFF // byte de estado
                                        val pb   = header[11].toInt() and 0xFF // payloadBytes del UTR
                                        if (st >= 128 || pb == 0) 13 // error o sin datos: solo cabecera
                                        else 13 + pb // esperar cabecera + payload
                                    }
                                    else -> 13
                                }
                                // The rest of the packet has not arrived yet. The bytes stay in
                                // the accumulator and the next read appends to them.
                                if (acc.size < packetLen) break
                                
                                val packet = acc.take(packetLen).toByteArray()
                                val pId = TS2631Protocol.leUint16(packet, 2)
                                val pCmd = packet[4].toInt() and 0xFF
                                val pStatus = packet[5].toInt() and 0xFF
                                val pMin = TS2631Protocol.leUint16(packet, 6)
                                val pDate = TS2631Protocol.leUint16(packet, 8)
                                
                                val cmdName = when(pCmd) {
                                    TS2631Protocol.CMD_TIME_READ -> "TIME"
                                    TS2631Protocol.CMD_INSTANT -> "INSTANT"
                                    TS2631Protocol.CMD_HISTORY -> "HISTORY"
                                    TS2631Protocol.CMD_CONFIG_READ -> "CONFIG"
                                    else -> String.format("0x%02X", pCmd)
                                }
                                onLog("← RX [${packet.size}B] cmd=$cmdName id=$pId date=$pDate min=$pMin seg=$pStatus | ${TS2631Protocol.toHexLog(packet)}")
                                
                                parseFrame(packet, onLog)
                                // Bytes are removed only after parseFrame returns. The next loop
                                // pass then starts at the byte after this packet.
                                for (j in 0 until packetLen) acc.removeFirst()
                            } else {
                                // The 0x2A 0xAA pair did not verify as a header. Dropping one byte
                                // makes the next search start past it.
                                acc.removeFirst()
                            }
                        }
                    } catch (e: Exception) {
                        // A packet that fails to parse is dropped with the rest of the buffer; the
                        // reader keeps going.
                        Log.e("UsbService", "Error procesando paquete: ${e.message}", e)
                        acc.clear()
                    }
                }
                
                try {
                    // A negative length comes only from a read that threw. This reader stops, and
                    // detach cleanup runs on the main thread unless a reconnect has replaced its
                    // port. A zero-length read (nothing within 1000 ms) just loops again.
                    if (len < 0) {
                        handler.post { if (port === usbPort) handleDeviceDetached() }
                        break
                    }
                } catch (e: Exception) {
                    break // Salida absoluta preventiva
                }
            }
        }
    }

    /**
     * Returns the index of the first 0x2A 0xAA pair, or -1. A buffer of 0 or 1 bytes gives an
     * empty range and returns -1.
     */
    private fun findHeader(acc: ArrayDeque<Byte>): Int {
        for (i in 0 until acc.size - 1) {
            if (acc.elementAt(i) == TS2631Protocol.HEADER_1 && acc.elementAt(i + 1) == TS2631Protocol.HEADER_2) return i
        }
        return -1
    }

    private fun parseFrame(frame: ByteArray, onLog: (String) -> Unit) {
        val cmd = frame[4].toInt() and 0xFF
        
        // Scrape the station ID from ANY frame (local or broadcast)
        if (frame.size >= 13) {
            // Little-endian station ID from frame bytes 2-3. For example 0x34, 0x12 gives 0x1234 =
            // 4660. Values 0 and 0xFFFF are ignored and never overwrite the stored ID.
            val broadcastId = (frame[2].toInt() and 0xFF) + (frame[3].toInt() and 0xFF) * 256L
            if (broadcastId > 0 && broadcastId != 0xFFFFL && broadcastId != stationId) {
                stationId = broadcastId
                val prefs = getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE)
                prefs.edit { putLong("station_id", stationId) }
                sendBroadcast(Intent("com.example.ts2631.ID_UPDATED").apply { putExtra("id", stationId); setPackage(packageName) })
            }
        }
        
        // Command 40 answers both the radio-ID page and the channel pages. The active sync phase
        // decides which parser runs, and the config phase is checked first.
        if (cmd == TS2631Protocol.CMD_CONFIG_READ && isReadingConfig) {
            parseConfigFrame(frame, onLog)
        } else if (cmd == TS2631Protocol.CMD_CONFIG_READ && isReadingRadioIdPage) {
            parseRadioIdFrame(frame)
        } else if (cmd == TS2631Protocol.CMD_INSTANT) {
            parseInstantFrame(frame)
        } else if (cmd == TS2631Protocol.CMD_HISTORY) {
            parseHistoryResponse(frame)
        } else if (cmd == TS2631Protocol.CMD_TIME_READ) {
            parseTimeFrame(frame)
        }
    }

    private fun parseConfigFrame(frame: ByteArray, onLog: (String) -> Unit) {
        val payloadOffset = 13
        val iTipo = frame[payloadOffset].toInt() and 0xFF
        val flags = frame[payloadOffset + 2].toInt() and 0xFF
        
        // Offsets relativos al inicio del payload (byte 13 del frame)
        
        // --- EXTRAER RESOLUCIÓN ---
        val resByte = frame[payloadOffset + 51].toInt() and 0xFF
        // Resolution scale is 10 / 10^res: res 0 → 10, res 1 → 1, res 3 → 0.01.
        val multiplierRes = 10.0 / Math.pow(10.0, resByte.toDouble())
        
        // --- EXTRAER CERO ---
        var cero = TS2631Protocol.leUint16(frame, payloadOffset + 47)
        
        // --- EXTRAER SPAN ---
        var span = TS2631Protocol.leUint16(frame, payloadOffset + 45)
        
        // --- EXTRAER RANGO ---
        var rango = TS2631Protocol.leUint16(frame, payloadOffset + 43)
        val signoByte = frame[payloadOffset + 58].toInt() and 0xFF
        // A sign byte of 55 marks a negative range. The sign is applied before scaling.
        if (signoByte == 55) rango *= -1
        
        val rangoReal = rango * multiplierRes
        
        // --- EXTRAER RMIN ---
        val rMinLow = frame[payloadOffset + 41].toInt() and 0xFF
        val rMinHigh = frame[payloadOffset + 42].toInt() and 0xFF
        // Sign-magnitude: the high bit of byte 42 is the sign and the other 15 bits are the
        // magnitude. For example low 0x10, high 0x81 → -272, then scaled and truncated to Int.
        var rawRMin = rMinLow + ((rMinHigh and 0x7F) shl 8)
        if ((rMinHigh and 0x80) != 0) rawRMin *= -1
        val rMinReal = (rawRMin * multiplierRes).toInt()
        
        val paramCode = frame[payloadOffset + 56].toInt() and 0xFF
        val unitCode = frame[payloadOffset + 57].toInt() and 0xFF

        // Config pages map to channels as page - 127: 128 → 1, 153 → 26. Pages outside that range
        // find no sensor and only advance the page.
        val canal = currentConfigPage - 127
        val sensor = sensorMap[canal]
        if (sensor != null) {
            // Si bit 0 (CPU Activo) = 1, hay algo conectado
            sensor.isConfigured = (flags and 0x01) != 0
            sensor.typeId = iTipo

            // Determinar descripción:
            // canal 15 (pluviómetro) siempre es fijo; para los demás usar el código del EEPROM
            // o, si el nombre del parámetro es " - ", el tipo de canal como fallback
            if (canal == 15) {
                sensor.descripcion = "Pluviométrico"
                sensor.unidad = "mm"
            } else {
                val desc = ModRtuHelper.buscarNombreParametro(paramCode)
                if (desc != " - ") {
                    sensor.descripcion = desc
                } else {
                    sensor.descripcion = ModRtuHelper.getDescripcionByTipo(iTipo)
                }
                sensor.unidad = ModRtuHelper.buscarNombreUnidad(unitCode)
            }
            sensor.decimals = 3 // 3 decimales fijos
            sensor.cero = cero
            sensor.span = span
            sensor.rango = rangoReal
            sensor.rMin = rMinReal
            
            // Leer CTE.P de los bytes 52-53 del payload
            val cteR = TS2631Protocol.leUint16(frame, payloadOffset + 52)
            // CTE.P is stored in hundredths: 25 → 0.25. A zero value falls back to 0.25.
            sensor.cteP = if (cteR > 0) (cteR / 100.0).toFloat() else 0.25f

            // Guardar la unidad como caché de respaldo, indexada por descripción
            if (sensor.descripcion.isNotEmpty() && sensor.descripcion != " - ") {
                val uPrefs = getSharedPreferences("TS2631_Units", Context.MODE_PRIVATE)
                // Units are cached by description, lowercased with spaces turned into underscores.
                // For example "Nivel Rio" → "unit_nivel_rio".
                uPrefs.edit { putString("unit_${sensor.descripcion.lowercase().replace(" ", "_")}", sensor.unidad) }
            }
        }
        
        // The watchdog for this page is cancelled here. A new one is armed before the next page
        // request, so every page has its own configPageTimeoutMs.
        handler.removeCallbacks(configWatchdogRunnable) // La página respondió: cancelar watchdog
        val pageLog = "Rx OK Config pág $currentConfigPage"
        handler.post { onLog(pageLog) }
        currentConfigPage++
        isCommBusy = false // Liberar bus para el siguiente paso secuencial
        // Past page 153 all 26 channels have been read. The first data request follows after 300
        // ms.
        if (currentConfigPage > 153) {
            isReadingConfig = false
            activeLogCallback?.invoke("[4/4] Config completa. Leyendo sensores...")
            sendBroadcast(Intent("com.example.ts2631.CONFIG_COMPLETE").setPackage(packageName))
            handler.postDelayed({ requestData() }, 300)
        } else {
            // Programar el siguiente request con watchdog para evitar bloqueos por timeout
            handler.postDelayed(configWatchdogRunnable, configPageTimeoutMs)
            // Pequeña pausa de 100ms antes de pedir la siguiente página
            handler.postDelayed({ requestConfigPage() }, 100)
        }
    }

    private fun parseRadioIdFrame(frame: ByteArray) {
        // Cancelar watchdog — el equipo sí respondió
        handler.removeCallbacks(configWatchdogRunnable)
        isReadingRadioIdPage = false
        isCommBusy = false // ¡LIBERAR ANTES de startReadConfig()!
        
        // Extraer ID de radio del payload (offset 16-17)
        if (frame.size >= 18) {
            val idL = frame[16].toInt() and 0xFF
            val idH = frame[17].toInt() and 0xFF
            val extractedId = idL + (idH * 256L)
            
            // Only IDs 1 to 65534 are taken. 0 and 0xFFFF count as unprogrammed.
            if (extractedId in 1..<65535) {
                stationId = extractedId
                val prefs = getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE)
                prefs.edit { putLong("station_id", stationId) }
                activeLogCallback?.invoke("✓ ID de radio: $stationId")
                // Notificar UI del nuevo ID
                sendBroadcast(Intent("com.example.ts2631.ID_UPDATED").apply { putExtra("id", stationId); setPackage(packageName) })
            } else {
                activeLogCallback?.invoke("ℹ ID no programado en pág 0 (idLow=$idL idHigh=$idH)")
            }
        }
        
        // Continuar con la configuración de canales (páginas 128-153)
        startReadConfig()
    }

    private fun parseInstantFrame(frame: ByteArray) {
        isCommBusy = false // ¡LIBERAR ANTES de procesar! Sin esto isCommBusy queda true y bloquea el polling
        // Up to 29 little-endian words at frame offsets 13, 15, … 69. The loop stops early if the
        // frame is shorter. Word indexes that map to -1 carry no channel.
        for (wi in 0..28) {
            val off = 13 + (wi * 2)
            if (off + 1 >= frame.size) break
            
            val raw = TS2631Protocol.leUint16(frame, off)
            val canalReal = TS2631Protocol.mapWordIndexToChannel(wi)
            
            if (canalReal != -1) {
                sensorMap[canalReal]?.let { sensor ->
                    // Obtener valor numérico usando el motor de cálculo estándar
                    val numericVal = TS2631Protocol.calculateRawValue(
                        raw,
                        sensor.typeId,
                        sensor.cero,
                        sensor.span ?: 0,
                        sensor.rango,
                        sensor.rMin?.toDouble() ?: 0.0,
                        sensor.cteP
                    )

                    if (numericVal != null) {
                        // Calcular Delta si tenemos previo
                        sensor.lastNumericValue?.let { prev ->
                            sensor.delta = numericVal - prev
                        }
                        sensor.lastNumericValue = numericVal
                        // Formatear con la cantidad de decimales configurada en el canal
                        sensor.value = String.format(Locale.US, "%.${sensor.decimals}f", numericVal)
                    } else if (canalReal != 15 && sensor.typeId != 5) {
                        // Valor no disponible
                        // Excepción: pluviómetro (canal 15) o tipo 5
                        sensor.value = "N/D"
                        sensor.lastNumericValue = null
                        sensor.delta = null
                    } else {
                         // Pluviómetro o tipo 5 sin valor calculado: mostrar 0
                        sensor.value = String.format(Locale.US, "%.${sensor.decimals}f", 0.0)
                        sensor.lastNumericValue = 0.0
                        sensor.delta = null
                    }
                }
            }
        }
        
        // Procesar Digitales (Byte 69) -> Canales 16 a 21 (bits 0, 1 y 4 a 7)
        if (frame.size > 69) {
            val edByte = frame[69].toInt() and 0xFF
            var canal = 16
            
            // Byte 69 bits 0, 1, 4, 5, 6, 7 map in order to channels 16-21. Bit 0 → 16, bit 1 →
            // 17, bit 4 → 18 … bit 7 → 21.
            for (bit in 0..7) {
                if (bit == 2 || bit == 3) continue // Ignorar bits 2 y 3

                val hasBit = (edByte and (1 shl bit)) != 0
                val valStr = if (hasBit) "1" else "0"
                
                sensorMap[canal]?.let { s ->
                    s.value = valStr
                    s.lastNumericValue = valStr.toDoubleOrNull()
                }
                canal++
                if (canal > 21) break
            }
        }
        
        // Procesar Pulsos y Pluviómetro (Byte 72)
        if (frame.size > 72) {
            val sdByte = frame[72].toInt() and 0xFF
            // Canales 24, 25, 26 para bits 0, 1, 2
            for (bit in 0..2) {
                val canal = 24 + bit
                val hasBit = (sdByte and (1 shl bit)) != 0
                val valStr = if (hasBit) "1" else "0"
                
                sensorMap[canal]?.let { s ->
                    s.value = valStr
                    s.lastNumericValue = valStr.toDoubleOrNull()
                }
            }
        }
        
        sendBroadcast(Intent("com.example.ts2631.DATA_UPDATED").setPackage(packageName))
        
        // Datos recibidos: pedir la hora UTR a continuación.
        // Con polling activo, la flag hace que el bucle de polling llame a requestUtrTime.
        if (isPolling) {
            pendingTimeAfterInstant = true
        } else {
            handler.postDelayed({ requestUtrTime() }, 800)
        }
    }

    private var pendingTimeAfterInstant = false

    fun requestConfigPage() {
        // Any page request arriving after config reading has ended or was aborted is dropped.
        if (!isReadingConfig) return
        if (currentConfigPage > 153) {
            // Se acabaron las configs
            isReadingConfig = false
            sendBroadcast(Intent("com.example.ts2631.CONFIG_COMPLETE").setPackage(packageName))
            handler.postDelayed({ requestData() }, 300)
            return
        }
        
        // Formato Tipo/Canal (1 byte). 128 = Pag 0 Canal 1... 153 = Pag 25 Canal 26.
        sendPacket(TS2631Protocol.createPacket(TS2631Protocol.CMD_CONFIG_READ, "0/$currentConfigPage", 0))
    }

    /**
     * Fallback release of the bus in case no reply clears isCommBusy.
     */
    private val commBusyResetRunnable = Runnable { isCommBusy = false }

    fun requestData() {
        // Requests are skipped, not queued, while config, another exchange or a history download
        // holds the bus.
        if (isReadingConfig || isCommBusy || isDownloadingHistory) return
        isCommBusy = true // Bloquear bus para evitar saturación
        // Usar ID 0 (Global/Broadcast)
        sendPacket(TS2631Protocol.createPacket(TS2631Protocol.CMD_INSTANT, "0", 0))
        // Liberar isCommBusy después de 3s como fallback si el listener no llega
        handler.removeCallbacks(commBusyResetRunnable)
        handler.postDelayed(commBusyResetRunnable, 3000)
    }

    fun requestUtrTime() {
        if (isReadingConfig || isCommBusy || isDownloadingHistory) return
        isCommBusy = true // Bloquear bus para evitar saturación
        // El reloj se pide desde la dirección 0 (Global/Broadcast)
        sendPacket(TS2631Protocol.buildCmdTimeRead(0))
        // Liberar isCommBusy después de 3s como fallback si el listener no llega
        handler.removeCallbacks(commBusyResetRunnable)
        handler.postDelayed(commBusyResetRunnable, 3000)
    }

    // --- LOGICA DE HORA UTR ---

    private fun parseTimeFrame(frame: ByteArray) {
        // The sync phase is captured before the flag is cleared. Only a reply during sync moves
        // the sequence on to the ID read.
        val wasSync = isReadingInitialTime // Guardar estado antes de procesar
        isReadingInitialTime = false
        isCommBusy = false // ¡LIBERAR ANTES de startReadId! Sin esto el sync queda bloqueado
        handler.removeCallbacks(configWatchdogRunnable)
        
        try {
            if (frame.size < 13) {
                if (wasSync) startReadId()
                return
            }
            
            // Leer payload (offsets relativos al inicio del frame de 13 bytes)
            val seg = frame[5].toInt() and 0xFF
            val minOfDay = TS2631Protocol.leUint16(frame, 6)
            val dateAcc = TS2631Protocol.leUint16(frame, 8)
            
            // Sanity check del UTR
            if (dateAcc <= 0 || minOfDay >= 1440 || seg >= 60) {
                activeLogCallback?.invoke("Hora UTR no válida (dateAcc=$dateAcc min=$minOfDay seg=$seg)")
                if (wasSync) startReadId()
                return
            }
            
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                timeInMillis = baseDate2001
                // Day 1 is 2001-01-01. For example dateAcc = 32, minOfDay = 90, seg = 5 →
                // 01/02/2001 01:30:05.
                add(Calendar.DAY_OF_YEAR, dateAcc - 1)
                add(Calendar.MINUTE, minOfDay)
                add(Calendar.SECOND, seg)
            }
            val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
            // The formatter is set to UTC so the text matches the UTC base date.
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val utrTimeStr = sdf.format(cal.time)
            
            activeLogCallback?.invoke("Hora UTR: $utrTimeStr")

            // --- Guardar y notificar hora UTR a la UI ---
            lastUtrDateTime = utrTimeStr
            sendBroadcast(Intent("com.example.ts2631.UTR_TIME_UPDATED").apply {
                putExtra("utrTime", utrTimeStr)
                setPackage(packageName)
            })
            if (!wasSync) {
                // Llegó por polling — no interrumpir, solo actualizar label
                return
            }
            
            // Pasar a la siguiente fase de sincronización (2/4): Leer ID de radio en pág 0
            startReadId()
            
        } catch (e: Exception) {
            activeLogCallback?.invoke("Error parseando hora UTR: ${e.message}")
            if (wasSync) startReadId()
        }
    }

    /**
     * Phase 2 of 4. The watchdog moves on to config if page 0 does not answer within
     * syncTimeoutMs.
     */
    private fun startReadId() {
        activeLogCallback?.invoke("[2/4] Leyendo ID de radio (pág 0)...")
        isReadingRadioIdPage = true
        isCommBusy = true
        handler.removeCallbacks(configWatchdogRunnable)
        handler.postDelayed(configWatchdogRunnable, syncTimeoutMs)
        sendPacket(TS2631Protocol.createPacket(TS2631Protocol.CMD_CONFIG_READ, "0/0", 0))
    }

    /**
     * Phase 3 of 4 always restarts from page 128.
     */
    private fun startReadConfig() {
        activeLogCallback?.invoke("[3/4] Leyendo configuración de canales...")
        isReadingConfig = true
        currentConfigPage = 128
        handler.removeCallbacks(configWatchdogRunnable)
        handler.postDelayed(configWatchdogRunnable, syncTimeoutMs)
        requestConfigPage()
    }

    fun sendPacket(packet: ByteArray) {
        activeLogCallback?.invoke("→ TX [${packet.size}B]: ${toHexLog(packet)}")
        thread { 
            try { 
                // Writes run off the main thread with a 1000 ms timeout. Failures are reported
                // back on the main thread.
                usbPort?.write(packet, 1000)
            } catch (e: Exception) { 
                // Fail-safe: No crashear si el puerto no abrió o falló la transmisión
                handler.post {
                    if (usbPort?.isOpen != true) {
                        activeLogCallback?.invoke("Error de escritura USB: ${e.message}. Puerto cerrado.")
                        activeStatusCallback?.invoke("Desconectado")
                    } else {
                        // Si el puerto sigue abierto, lo logueamos pero no abortamos
                        activeLogCallback?.invoke("Aviso: Error al enviar paquete: ${e.message}")
                    }
                }
            } 
        }
    }

    private fun toHexLog(bytes: ByteArray): String = TS2631Protocol.toHexLog(bytes)

    // --- MOTOR DE POLLING (SINCRONIZACIÓN AUTOMÁTICA) ---
    var intervalSecs = 30
    private val pollingRunnable = object : Runnable {
        override fun run() {
            if (!isPolling) {
                return
            }

            // Ticks keep broadcasting but do not count down while the bus is busy or a sync or
            // download is running.
            if (!isCommBusy && !isReadingConfig && !isReadingRadioIdPage && !isDownloadingHistory) {
                if (pendingTimeAfterInstant) {
                    // Pedir la hora inmediatamente al terminar la lectura de datos
                    pendingTimeAfterInstant = false
                    requestUtrTime() // Esto seteará el isCommBusy = true primero
                    // Returns without the tick broadcast. The next check comes one second later.
                    handler.postDelayed(this, 1000) // Vuelve a revisar el siguiente segundo para ver si ya se liberó
                    return
                }

                // Counts seconds down to the next data request. With ticksRemaining = 1 from
                // startPolling, the first tick requests data at once.
                ticksRemaining--
                
                // Si ya llegó a 0, enviamos el request y reseteamos el contador
                if (ticksRemaining <= 0) {
                    requestData()
                    ticksRemaining = intervalSecs
                }
            }

            val tickIntent = Intent("com.example.ts2631.TICK").apply {
                putExtra("remaining", ticksRemaining)
                setPackage(packageName)
            }
            sendBroadcast(tickIntent)

            handler.postDelayed(this, 1000) // Siempre tic 1 segundo fijo
        }
    }

    fun startPolling(interval: Int) {
        isPolling = true
        intervalSecs = interval
        ticksRemaining = 1 // Empezar rápido en el primer tick
        handler.removeCallbacks(pollingRunnable)
        handler.post(pollingRunnable)
    }

    fun stopPolling() {
        isPolling = false
        handler.removeCallbacks(pollingRunnable)
    }

    // --- GESTIÓN DE DESCARGA DE HISTÓRICOS ---

    private fun parseHistoryResponse(frame: ByteArray) {
        try {
            val req = currentHistoryRequest ?: return
            // Cancelar watchdog
            historyTimeoutHandler.removeCallbacks(historyTimeoutRunnable)

            // Queue entries use a 0-based channel index; stored records use 1-based channels.
            val canalReal = req.first + 1
            val list = historyData.getOrPut(canalReal) { mutableListOf() }

            val status = frame[5].toInt() and 0xFF
            // A status of 128 or more is an error reply. The rest of this request's pages are
            // skipped.
            if (status >= 128) {
                processNextHistoryRequest()
                return
            }

            val pageActual = frame[6].toInt() and 0xFF
            val totalPages = TS2631Protocol.leUint16(frame, 8)
            val offsetInicio = frame[10].toInt() and 0xFF
            val offsetFin = frame[11].toInt() and 0xFF

            // An end offset of 0 means the page carries no records.
            if (offsetFin == 0) {
                checkNextPageOrRequest(pageActual, totalPages)
                return
            }

            // Traductor de Binario a Records
            val baseUTR = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                timeInMillis = baseDate2001
            }
            
            var currentDays = req.second // El día base de la petición original

            // Payload empieza en el byte 13. 
            var ptr = 13 + offsetInicio
            // Record offsets in bytes 10-11 are relative to the payload start at byte 13.
            val endPtr = 13 + offsetFin 
            
            // Parsing stops at the payload end offset or the frame end, whichever comes first.
            while (ptr < endPtr && ptr + 1 < frame.size) {
                val b0 = frame[ptr].toInt() and 0xFF
                val b1 = frame[ptr+1].toInt() and 0xFF
                
                // Terminadores
                if (b0 == 0xFF && b1 == 0xFF) break // Fin de datos
                // 00 00 is padding and takes 4 bytes.
                if (b0 == 0x00 && b1 == 0x00) { ptr += 4; continue } // Relleno
                
                // Marcador 00 40 -> Salto de días
                if (b0 == 0x00 && b1 == 0x40) {
                    if (ptr + 3 < frame.size) {
                        currentDays = TS2631Protocol.leUint16(frame, ptr + 2)
                    }
                    ptr += 8
                    continue
                }
                
                // Minutes use 11 bits: the low 3 bits of b1 above b0. For example b0 = 0x2C, b1 =
                // 0x11 → 300 minutes, with the long-record bit 0x10 set.
                val minutos = (b1 and 0x07) shl 8 or b0
                val esLargo = (b1 and 0x10) != 0
                val esEvento = (b1 and 0x80) != 0
                
                // Bit 0x80 marks an 8-byte event. Events are skipped and produce no record.
                if (esEvento) {
                    // Saltar eventos (8 bytes totales)
                    ptr += 8
                    continue
                }
                
                // Construir timestamp (UTC base)
                val cal = (baseUTR.clone() as Calendar).apply {
                    add(Calendar.DAY_OF_YEAR, currentDays - 1)
                    add(Calendar.MINUTE, minutos)
                }
                // Formatted in UTC, as the UTR clock is, so the text shows the station's own time.
                // The longTimestamp field stays in UTC milliseconds.
                val timeStr = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(cal.time)

                val sensor = sensorMap[canalReal]

                if (esLargo) {
                    // Bloque Largo (8 bytes totales)
                    if (ptr + 7 < frame.size) {
                        val raw = TS2631Protocol.leUint16(frame, ptr + 2)
                        val typeId = sensor?.typeId ?: 0
                        val cero = sensor?.cero ?: 0
                        val span = sensor?.span ?: 0
                        // Without channel config the value is computed with range 1.0 and zeros.
                        val rango = sensor?.rango ?: 1.0
                        val rMin = sensor?.rMin?.toDouble() ?: 0.0
                        val cteP = sensor?.cteP
                        
                        val valFinal = TS2631Protocol.calculateValue(raw, typeId, cero, span, rango, rMin, cteP)
                        
                        list.add(HistoricoRecord(
                            timestamp = timeStr,
                            longTimestamp = cal.timeInMillis,
                            canal = canalReal,
                            valor = valFinal,
                            unidad = sensor?.unidad ?: ""
                        ))
                    }
                    ptr += 8
                } else {
                    // Bloque Corto (4 bytes totales)
                    if (ptr + 3 < frame.size) {
                        val raw = TS2631Protocol.leUint16(frame, ptr + 2)
                        val typeId = sensor?.typeId ?: 0
                        val cero = sensor?.cero ?: 0
                        val span = sensor?.span ?: 0
                        val rango = sensor?.rango ?: 1.0
                        val rMin = sensor?.rMin?.toDouble() ?: 0.0
                        val cteP = sensor?.cteP
                        
                        val valFinal = TS2631Protocol.calculateValue(raw, typeId, cero, span, rango, rMin, cteP)
                        
                        list.add(HistoricoRecord(
                            timestamp = timeStr,
                            longTimestamp = cal.timeInMillis,
                            canal = canalReal,
                            valor = valFinal,
                            unidad = sensor?.unidad ?: ""
                        ))
                    }
                    ptr += 4
                }
            }
            
            checkNextPageOrRequest(pageActual, totalPages)
            
            val intentProg = Intent("com.example.ts2631.HISTORY_PARTIAL").apply {
                putExtra("current", currentHistoryIndex)
                putExtra("total", totalHistoryPackages)
                setPackage(packageName)
            }
            sendBroadcast(intentProg)
        } catch (e: Exception) {
            Log.e("UsbService", "parseHistoryResponse exception: ${e.message}", e)
            // Avoid crashing the service and give feedback to the log
            activeLogCallback?.invoke("Error procesando histórico: ${e.message}. Continuando...")
            historyTimeoutHandler.removeCallbacks(historyTimeoutRunnable)
            isCommBusy = false
            // Proceed to next package safely to not halt the entire queue
            processNextHistoryRequest()
        }
    }

    private fun checkNextPageOrRequest(pageActual: Int, totalPages: Int) {
        // Pages are 0-based. With totalPages = 3, pages 0, 1 and 2 are fetched before the next
        // queue entry.
        if (pageActual < totalPages - 1) {
            currentHistoryRequest = currentHistoryRequest?.copy(third = pageActual + 1)
            sendHistoryRequest(currentHistoryRequest!!)
        } else {
            processNextHistoryRequest()
        }
    }

    private fun processNextHistoryRequest() {
        if (historyQueue.isEmpty()) {
            isDownloadingHistory = false
            isCommBusy = false // ¡Liberar el bus!
            // Reactivar polling si estaba activo antes
            if (wasPollingBeforeHistory) {
                wasPollingBeforeHistory = false
                // Intervalo mínimo de 30 s al reanudar
                if (intervalSecs < 30) intervalSecs = 30
                // Reiniciar el contador de polling
                ticksRemaining = intervalSecs 
                isPolling = true
                handler.removeCallbacks(pollingRunnable)
                handler.post(pollingRunnable)
            }
            sendBroadcast(Intent("com.example.ts2631.HISTORY_COMPLETE").setPackage(packageName))
            return
        }
        currentHistoryIndex++
        currentHistoryRequest = historyQueue.removeAt(0)
        sendHistoryRequest(currentHistoryRequest!!)
    }

    private fun sendHistoryRequest(req: Triple<Int, Int, Int>) {
        // The Triple holds (channel, day, page); here it is passed as channel, page, day.
        val packet = TS2631Protocol.buildCmdHistory(0, req.first, req.third, req.second)
        activeLogCallback?.invoke("Rx Cmd 23 -> Canal ${req.first}, Día ${req.second}, Pág ${req.third}")
        sendPacket(packet)
        
        // 6 segundos para timeout
        historyTimeoutHandler.removeCallbacks(historyTimeoutRunnable)
        // Each page gets 6 s. Any reply, including an error, cancels this timer first.
        historyTimeoutHandler.postDelayed(historyTimeoutRunnable, 6000)
    }

    fun startHistoryDownload(queue: List<Triple<Int, Int, Int>>) {
        if (queue.isEmpty()) {
            activeLogCallback?.invoke("Error: Cola de históricos vacía.")
            return
        }

        // 1. Guardar estado de polling actual EXACTAMENTE una vez
        wasPollingBeforeHistory = isPolling

        // 2. Detener polling una sola vez
        if (isPolling) {
            isPolling = false
            handler.removeCallbacks(pollingRunnable)
        }

        // 3. Preparar y arrancar descarga
        historyQueue.clear()
        historyQueue.addAll(queue)
        totalHistoryPackages = queue.size
        currentHistoryIndex = 0
        isDownloadingHistory = true
        // The bus stays taken for the whole download and is released only when the queue empties
        // or a timeout fires.
        isCommBusy = true // ¡Tomar el bus de inmediato!
        
        activeLogCallback?.invoke("Iniciando descarga: ${queue.size} paquetes pendientes.")
        processNextHistoryRequest()
    }
}
