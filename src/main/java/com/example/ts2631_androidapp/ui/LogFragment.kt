/*
 * Shows the in-app log in a scrolling text view, with buttons to copy it to the clipboard or pass
 * it to MainActivity for sharing as a file. The host pushes text in two ways: appendLog adds
 * single lines and setFullLog replaces the whole log. Both return early once the fragment is
 * detached and run their view work on the UI thread, then scroll to the bottom.
 */
package com.example.ts2631_androidapp.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.example.ts2631_androidapp.MainActivity
import com.example.ts2631_androidapp.R

class LogFragment : Fragment() {

    private lateinit var tvInAppLog: TextView
    private lateinit var logScrollView: ScrollView
    private lateinit var btnCopyLog: Button
    private lateinit var btnShareLog: Button

    // Cast seguro al contenedor principal para invocar funciones compartidas
    private val main: MainActivity? get() = activity as? MainActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_log, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The lateinit views are set here, so they exist only after onViewCreated has run.
        tvInAppLog = view.findViewById(R.id.tvInAppLog)
        logScrollView = view.findViewById(R.id.logScrollView)
        btnCopyLog = view.findViewById(R.id.btnCopyLog)
        btnShareLog = view.findViewById(R.id.btnShareLog)

        btnCopyLog.setOnClickListener {
            try {
                val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val logText = tvInAppLog.text.toString()

                // Solo se copian los últimos 40000 caracteres del log
                val safeLogText = if (logText.length > 40000) {
                    "...(truncado)\n" + logText.takeLast(40000)
                } else {
                    logText
                }

                val clip = ClipData.newPlainText(getString(R.string.log_clip_label), safeLogText)
                clipboard.setPrimaryClip(clip)
                // The plural form and the number shown both use the length actually copied,
                // including the marker.
                val msg = resources.getQuantityString(R.plurals.log_copied_msg, safeLogText.length, safeLogText.length)
                Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
            } catch (exception: Exception) {
                Toast.makeText(requireContext(), getString(R.string.error_copying, exception.message), Toast.LENGTH_LONG).show()
            }
        }

        btnShareLog.setOnClickListener {
            // Nothing happens if the host activity is not MainActivity.
            main?.shareLogAsFile()
        }
    }

    fun appendLog(msg: String) {
        if (!isAdded) return
        // Callers may be on any thread; the views are only touched on the UI thread, and only
        // while they are this fragment's current views. MainActivity hands a new view the whole log.
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread
            tvInAppLog.append("$msg\n")
            // The scroll is posted so it runs after the appended text has been laid out.
            logScrollView.post { logScrollView.fullScroll(ScrollView.FOCUS_DOWN) }
        }
    }

    fun setFullLog(msg: String) {
        if (!isAdded) return
        activity?.runOnUiThread {
            // Replaces all existing text, so a new view can start from the complete log.
            tvInAppLog.text = msg
            logScrollView.post { logScrollView.fullScroll(ScrollView.FOCUS_DOWN) }
        }
    }
}
