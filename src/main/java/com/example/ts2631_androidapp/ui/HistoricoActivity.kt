/*
 * Shows the historical data screen: a ViewPager2 with two tabs, graph and table, a toggle that
 * picks the data origin, and a toolbar status line. The origin and channel selection live in
 * HistSharedState. They are restored in onCreate, and when the origin changes they are saved and
 * the visible fragment is refreshed. The station id comes from the intent, or from
 * SharedPreferences when it is missing. The status comes from the intent and is then replaced by
 * app broadcasts that arrive while the screen exists; each resume repaints it. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.example.ts2631_androidapp.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.example.ts2631_androidapp.R
import com.example.ts2631_androidapp.util.CsvDocumentSaver
import com.example.ts2631_androidapp.util.Prefs
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * Pantalla principal del módulo de históricos: muestra GRÁFICO o TABLA en pestañas y un toggle
 * elige el origen de los datos. Selección de canal compartida via [HistSharedState].
 */
class HistoricoActivity : AppCompatActivity() {

    /**
     * Set in onCreate; the selector dialog extension reads it to load the available channels.
     */
    lateinit var viewModel: HistoricoViewModel
    /**
     * Readable from outside so the selector dialog can prefix labels with the station, but only
     * this activity assigns it.
     */
    var stationId: Long = 0
        private set
    // The last status heard, from the launch intent and then from the broadcasts.
    private var connectionStatus = "Desconectado"

    // ── createDocument: guardar CSV al URI elegido ────────────────────────────
    private val csvSaver = CsvDocumentSaver(this)

    /** Exporta un CSV eligiendo el destino con el Storage Access Framework. */
    fun saveDataToFile(fileName: String, content: String) = csvSaver.save(fileName, content)

    // ── Estado de conexión en la toolbar ──────────────────────────────────────
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Updates the cached status or the station id and repaints the toolbar, or closes the
            // screen on the force-close action.
            when (intent.action) {
                "com.example.ts2631.USB_STATUS_CHANGE" -> {
                    val status = intent.getStringExtra("status") ?: "Desconectado"
                    connectionStatus = status
                    updateGlobalStatusUI(status)
                }
                "com.example.ts2631.ID_UPDATED" -> {
                    // Keeps the current id when the broadcast carries no "id" extra.
                    stationId = intent.getLongExtra("id", stationId)
                    val tvStatus = findViewById<TextView>(R.id.tvGlobalStatus)
                    // Takes the text before the first " | " as the status, so only the id part
                    // changes; falls back to "Conectado" when the view is missing.
                    val currentStatusText = tvStatus?.text?.toString() ?: "Conectado"
                    updateGlobalStatusUI(currentStatusText.split(" | ")[0])
                }
                "com.example.ts2631.FORCE_CLOSE_HISTORY" -> finish()
            }
        }
    }
    /**
     * Landscape gives a 48 dp toolbar and hides the source toggle; portrait gives 72 dp and shows
     * it. For example, at density 2.0 that is 96 px versus 144 px.
     */
    private fun applyRescaling(isLandscape: Boolean) {
        val appBar = findViewById<com.google.android.material.appbar.AppBarLayout>(R.id.appBarLayoutHist)
        val toolbar = findViewById<Toolbar>(R.id.toolbarHist)
        val toggleContainer = findViewById<View>(R.id.layoutToggleContainer)

        if (isLandscape) {
            toolbar?.layoutParams?.height = (48 * resources.displayMetrics.density).toInt()
            toggleContainer?.visibility = View.GONE
        } else {
            toolbar?.layoutParams?.height = (72 * resources.displayMetrics.density).toInt()
            toggleContainer?.visibility = View.VISIBLE
        }
        // The height is changed on the existing LayoutParams object, so a layout pass must be
        // requested for it to take effect.
        appBar?.requestLayout()
    }

    /**
     * Android calls this only when the activity handles the orientation change itself instead of
     * being recreated; onCreate covers the recreated case.
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        applyRescaling(newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_historico)

        // Scoped to the activity, so the same instance survives recreation and is shared with the
        // extension function.
        viewModel = ViewModelProvider(this)[HistoricoViewModel::class.java]
        // Must run before the toggle is checked, because the check reads
        // HistSharedState.currentOrigin.
        HistSharedState.restoreSelection(this)
        applyRescaling(resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)

        // stationId: primero del Intent, fallback a SharedPreferences
        stationId = intent.getLongExtra("stationId", 0L)
        // An id of zero or below counts as missing. If SharedPreferences also yields 0, the status
        // line shows no id.
        if (stationId <= 0L) {
            stationId = getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE)
                .getLong("station_id", 0L)
        }
        val initialStatus = intent.getStringExtra("status") ?: "Desconectado"
        connectionStatus = initialStatus

        // ── Toolbar ───────────────────────────────────────────────────────────
        val toolbar = findViewById<Toolbar>(R.id.toolbarHist)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.historicos_title)
        toolbar?.setNavigationOnClickListener { finish() }

        // Back closes the screen directly, the same as the toolbar arrow.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { finish() }
        })

        // ── Tabs GRÁFICO / TABLA ──────────────────────────────────────────────
        val tabLayout = findViewById<TabLayout>(R.id.tabLayoutHist)
        val viewPager = findViewById<ViewPager2>(R.id.viewPagerHist)
        val toggleSource = findViewById<MaterialButtonToggleGroup>(R.id.toggleSource)

        // Position 0 is the graph; every other position is the table.
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 2
            override fun createFragment(position: Int) =
                if (position == 0) HistGraficoFragment() else HistTablaFragment()
        }
        TabLayoutMediator(tabLayout, viewPager) { tab, pos ->
            tab.text = getString(if (pos == 0) R.string.tab_grafico else R.string.tab_tabla)
        }.attach()
        // The listener also fires when a button is unchecked; only the newly checked button is
        // acted on, and any button other than UTR means LOCAL.
        toggleSource.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) {
                val newOrigin = if (checkedId == R.id.btnSourceUtr) DataOrigin.UTR
                                else DataOrigin.LOCAL
                // Skips the work when the origin is unchanged. The programmatic check below
                // therefore keeps the restored channel selection.
                if (HistSharedState.currentOrigin != newOrigin) {
                    HistSharedState.currentOrigin = newOrigin
                    HistSharedState.selectedChannels.clear()
                    HistSharedState.isDataStale = true
                    HistSharedState.saveSelection(this)

                    // Refrescar de inmediato el fragmento visible
                    val currentFrag = supportFragmentManager.findFragmentByTag("f${viewPager.currentItem}")
                    (currentFrag as? HistGraficoFragment)?.refreshAll()
                    (currentFrag as? HistTablaFragment)?.refreshAll()
                }
            }
        }
        val targetBtn = if (HistSharedState.currentOrigin == DataOrigin.UTR) R.id.btnSourceUtr else R.id.btnSourceLocal
        toggleSource.check(targetBtn)
        // Paints the status once before any broadcast arrives.
        updateGlobalStatusUI(initialStatus)

        val filter = IntentFilter().apply {
            addAction("com.example.ts2631.USB_STATUS_CHANGE")
            addAction("com.example.ts2631.ID_UPDATED")
            addAction("com.example.ts2631.FORCE_CLOSE_HISTORY")
        }
        // Not exported, so only broadcasts from this app arrive. Registered for the whole life of
        // the screen, so a change while it is away is not missed.
        ContextCompat.registerReceiver(this, statusReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }
        
   

    override fun onResume() {
        super.onResume()
        // Every resume shows the last status heard.
        updateGlobalStatusUI(connectionStatus)
    }

    override fun onDestroy() {
        // Swallows the exception unregisterReceiver throws when the receiver is not registered.
        try { unregisterReceiver(statusReceiver) } catch (_: Exception) {}
        super.onDestroy()
    }

    private fun updateGlobalStatusUI(status: String) {
        // Broadcasts can arrive while the activity is closing, so no views are touched then.
        if (isFinishing || isDestroyed) return
        val tvStatus = findViewById<TextView>(R.id.tvGlobalStatus) ?: return
        val viewDot  = findViewById<View>(R.id.viewStatusDot) ?: return

        // The id is shown only when it is positive.
        tvStatus.text = if (stationId > 0) {
            getString(R.string.status_with_id, status, stationId)
        } else {
            getString(R.string.status_without_id, status)
        }

        when {
            // "Conectado" is compared as a literal; the other states are compared against string
            // resources. Any status that matches none of them gets the last style.
            status == "Conectado" -> {
                tvStatus.setTextColor(Color.WHITE)
                viewDot.background.setTint(Color.parseColor("#4CAF50"))
            }
            status == getString(R.string.disconnected) -> {
                tvStatus.setTextColor(Color.parseColor("#BFFFFFFF"))
                viewDot.background.setTint(Color.parseColor("#D32F2F"))
            }
            status == getString(R.string.connecting) ||
            status == getString(R.string.status_configuring) -> {
                tvStatus.setTextColor(Color.WHITE)
                viewDot.background.setTint(Color.parseColor("#FF9800"))
            }
            else -> {
                tvStatus.setTextColor(Color.parseColor("#BFFFFFFF"))
                viewDot.background.setTint(Color.parseColor("#9E9E9E"))
            }
        }
    }
}
