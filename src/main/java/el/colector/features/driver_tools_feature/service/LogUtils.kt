/*
 * Appends timestamped debug lines for the driver service to a text file in the app's external
 * files directory, separate from Logcat.
 */
package el.colector.features.driver_tools_feature.service

import android.content.Context
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val SERVICE_DEBUG_LOG_FILE_NAME = "driver_service_log.txt"

/**
 * Each call opens the file in append mode and closes it; an error adds an indented line with only
 * its message. Any failure is sent to Logcat and never reaches the caller.
 */
fun appendDriverServiceLog(context: Context, tag: String, message: String, error: Throwable? = null) {
    try {
        val logFile = File(context.getExternalFilesDir(null), SERVICE_DEBUG_LOG_FILE_NAME)
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        val timestamp = sdf.format(Date())
        val logEntry = "$timestamp [$tag]: $message\n"

        FileWriter(logFile, true).use { writer ->
            writer.append(logEntry)
            error?.let {
                writer.append("  ERROR: ${it.message ?: "Unknown error"}\n")
            }
        }
    } catch (e: Exception) {
        android.util.Log.e("LogToFileError", "Failed to write to $SERVICE_DEBUG_LOG_FILE_NAME", e)
    }
}
