package com.example.ts2631_androidapp.util

import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.example.ts2631_androidapp.R

/** Guarda un CSV en el URI que el usuario elige (createDocument); lo usan MainActivity y HistoricoActivity. */
class CsvDocumentSaver(private val activity: ComponentActivity) {
    private var pendingFileContent: String? = null
    /**
     * Registered at construction because launchers must exist before the activity starts. The
     * content waits in pendingFileContent until the picker returns; a cancelled picker gives a
     * null uri and nothing is written.
     */
    private val createCsvLauncher = activity.registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri ->
        uri?.let { saveToUri(it, pendingFileContent ?: "") }
    }

    private fun saveToUri(uri: Uri, content: String) {
        try {
            // use closes the stream even when write throws; a null stream skips the write.
            activity.contentResolver.openOutputStream(uri)?.use { it.write(content.toByteArray(Charsets.UTF_8)) }
            Toast.makeText(activity, R.string.export_success_msg, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(activity, activity.getString(R.string.error_label, e.message), Toast.LENGTH_LONG).show()
        }
    }

    /** Exporta un CSV eligiendo el destino con el Storage Access Framework. */
    fun save(fileName: String, content: String) {
        pendingFileContent = content
        createCsvLauncher.launch(fileName)
    }
}
