/*
 * Sends a JSON body by HTTP POST to the base URL plus "/v1/fp" and reports the outcome as a Result
 * instead of throwing. The connection is configured first and then checked, and a non-HTTPS
 * connection goes ahead only for the prefixes in isLoopback. A 2xx status gives ok=true, other
 * statuses carry the error-stream text, and exceptions give status 0 with the exception's simple
 * class name.
 */
package io.taldeza.android

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Posts the serialized fingerprint JSON to `/v1/fp` under the given base URL.
 * Cleartext is refused except for loopback hosts.
 */
internal object Beacon {

    private const val TAG = "Taldeza"
    private const val TIMEOUT_MS = 10_000

    /**
     * status is 0 when no HTTP response was read; error holds the response body,
     * "cleartext_refused", or an exception class name.
     */
    data class Result(val ok: Boolean, val status: Int, val error: String? = null)

    fun post(baseUrl: String, body: String): Result {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(baseUrl.trimEnd('/') + "/v1/fp")
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("X-Taldeza-Platform", "android")
            }

            // The check runs before any body is written, so a refused URL sends nothing, and the
            // finally block still disconnects it.
            if (conn !is HttpsURLConnection && !isLoopback(baseUrl)) {
                Log.w(TAG, "refusing to beacon over cleartext: $baseUrl")
                return Result(false, 0, "cleartext_refused")
            }

            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = conn.responseCode
            if (status in 200..299) {
                Result(true, status)
            } else {
                // errorStream can be null, in which case the log shows "no body" and error stays
                // null.
                val errBody = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                Log.w(TAG, "beacon rejected ($status): ${errBody ?: "no body"}")
                Result(false, status, errBody)
            }
        } catch (t: Throwable) {
            val err = t.javaClass.simpleName
            Log.w(TAG, "beacon failed: $err: ${t.message}")
            Result(false, 0, err)
        } finally {
            try { conn?.disconnect() } catch (_: Throwable) {}
        }
    }

    /**
     * A plain prefix match on the URL text as written; HTTPS URLs never reach it because the
     * caller checks the connection type first.
     */
    private fun isLoopback(baseUrl: String): Boolean =
        baseUrl.startsWith("http://127.0.0.1") ||
            baseUrl.startsWith("http://localhost") ||
            baseUrl.startsWith("http://10.0.2.2") // android emulator -> host
}
