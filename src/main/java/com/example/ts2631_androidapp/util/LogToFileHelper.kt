/*
 * Writes communication logs to files and shares them. writeLogToFile saves a one-off file in the
 * public Downloads folder and returns its path, which shareLogFile turns into a content URI for a
 * send chooser. appendAutoLog and cleanOldAutoLogs share the per-day name comm_log_yyyy-MM-dd.txt
 * in an app-specific documents folder, and cleanup parses the date back out of that name. Each
 * method catches its own exceptions and logs them instead of throwing.
 */
package com.example.ts2631_androidapp.util

import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Environment
import android.util.Log
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object LogToFileHelper {

    /**
     * Write log content to a file in Downloads directory and return its path
     */
    fun writeLogToFile(context: Context, fileName: String, content: String): String? {
        // Overwrites any existing file with the same name, and any exception gives null.
        return try {
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = File(downloadsDir, fileName)

            // Kotlin's toByteArray encodes as UTF-8. use closes the stream even if the write
            // fails.
            FileOutputStream(file).use { outputStream ->
                outputStream.write(content.toByteArray())
            }

            // Notify MediaScanner to make file visible
            MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)

            file.absolutePath
        } catch (e: Exception) {
            Log.e("LogToFile", "Error escribiendo archivo: ${e.message}")
            null
        }
    }

    /**
     * Share a log file via Intent
     */
    fun shareLogFile(context: Context, filePath: String) {
        try {
            val file = File(filePath)
            // The authority must match a FileProvider declared as packageName.fileprovider that
            // covers this file's location, or getUriForFile throws and the toast below is shown.
            val uri = androidx.core.content.FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the receiving app read the URI without needing storage access of its own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            context.startActivity(Intent.createChooser(shareIntent, "Compartir Log"))
        } catch (e: Exception) {
            Log.e("LogToFile", "Error compartiendo: ${e.message}")
            Toast.makeText(context, "Error al compartir: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Append content to the daily auto-log file
     */
    fun appendAutoLog(context: Context, content: String) {
        try {
            val logsDir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "TS2631_Logs")
            if (!logsDir.exists()) {
                logsDir.mkdirs()
            }

            // Every append on the same day goes to the same file, and a new file starts when the
            // date changes.
            val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            val file = File(logsDir, "comm_log_$dateStr.txt")

            // true opens the file in append mode, so earlier entries from that day are kept.
            FileOutputStream(file, true).use { outputStream ->
                outputStream.write(content.toByteArray())
            }
        } catch (e: Exception) {
            Log.e("LogToFile", "Error escribiendo auto log: ${e.message}")
        }
    }

    /**
     * Delete auto log files older than the retention period
     */
    fun cleanOldAutoLogs(context: Context, retentionDays: Int) {
        // A retention of zero or less turns cleanup off.
        if (retentionDays <= 0) return

        try {
            val logsDir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "TS2631_Logs")
            if (!logsDir.exists()) return

            val now = Calendar.getInstance()
            // The cutoff is now minus retentionDays. With 7 days, run on the 10th at 15:00, the
            // cutoff is the 3rd at 15:00. The file dated the 3rd parses to that day's midnight,
            // falls before the cutoff and is deleted, while the file for the 4th is kept.
            now.add(Calendar.DAY_OF_YEAR, -retentionDays)
            val cutoffDate = now.time
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

            // listFiles returns null when the directory cannot be read, and then nothing is
            // deleted.
            logsDir.listFiles()?.forEach { file ->
                if (file.name.startsWith("comm_log_") && file.name.endsWith(".txt")) {
                    val dateStr = file.name.removePrefix("comm_log_").removeSuffix(".txt")
                    // Files whose middle part does not parse as a date are skipped without
                    // logging.
                    try {
                        val fileDate = sdf.parse(dateStr)
                        if (fileDate != null && fileDate.before(cutoffDate)) {
                            if (file.delete()) {
                                runCatching { Log.d("LogToFile", "Log antiguo eliminado: ${file.name}") }
                            }
                        }
                    } catch (e: Exception) {}
                }
            }
        } catch (e: Exception) {
            Log.e("LogToFile", "Error limpiando logs automáticos: ${e.message}")
        }
    }
}
