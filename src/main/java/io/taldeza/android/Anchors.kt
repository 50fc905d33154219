/*
 * Collects two device identifiers, each as a hex string or null: a SHA-256 digest of the MediaDrm
 * "deviceUniqueId" property, and the GSF android_id read through a ContentResolver. Each getter
 * wraps its work in Timeouts.run with its own millisecond budget and turns any Throwable into
 * null, so callers never see exceptions from these reads.
 */
package io.taldeza.android

import android.content.ContentResolver
import android.media.MediaDrm
import android.net.Uri
import android.os.Build
import java.security.MessageDigest
import java.util.UUID

/**
 * Hardware-bound identity anchors, gathered defensively.
 *
 * Any throw swallows to null, and any call that could plausibly block
 * runs under Timeouts.
 */
internal object Anchors {

    // Widevine UUID
    private val WIDEVINE_UUID: UUID =
        UUID(-1301668207276963122L, -6645017420763422227L)

    private val GSF_PROVIDER = "content://com.google.android.gsf.gservices"

    // ---- MediaDRM widevine id -------------------------------------

    fun mediaDrmId(): String? = Timeouts.run<String?>(3_000L) drm@ {
        // Declared outside the try so the finally block can free the session even when
        // getPropertyByteArray throws; it stays null if the constructor itself fails.
        var mediaDrm: MediaDrm? = null
        try {
            // Widevine deviceUniqueId, returned only as a SHA-256 hex digest.
            mediaDrm = MediaDrm(WIDEVINE_UUID)
            val raw = mediaDrm.getPropertyByteArray("deviceUniqueId")
            // An empty property gives null rather than the digest of zero bytes.
            if (raw.isEmpty()) null else {
                val md = MessageDigest.getInstance("SHA-256")
                md.digest(raw).toHex()
            }
        } catch (_: Throwable) {
            null
        } finally {
            try {
                // close() is used from API 28 (P) onward, and older levels fall back to release();
                // errors here are swallowed so they cannot replace the lambda's result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    mediaDrm?.close()
                } else {
                    @Suppress("DEPRECATION")
                    mediaDrm?.release()
                }
            } catch (_: Throwable) {}
        }
    }

    // ---- GSF Android-ID -------------------------------------------

    /**
     * Google Services Framework android-id, as a hex string.
     */
    fun gsfId(resolver: ContentResolver?): String? =
        Timeouts.run<String?>(1_000L) gsf@ {
            if (resolver == null) return@gsf null
            try {
                val uri = Uri.parse(GSF_PROVIDER)
                val cursor =
                    resolver.query(
                        uri,
                        null,
                        null,
                        arrayOf("android_id"),
                        null,
                    )
                // A null cursor makes the lambda return null, and use closes the cursor once the
                // row is read.
                cursor?.use { c ->
                    if (!c.moveToFirst() || c.columnCount < 2) null else {
                        val idStr = c.getString(1) ?: return@gsf null
                        // parseLong throws on non-numeric text, and the catch turns that into
                        // null; "255" becomes "ff", while a negative such as "-1" becomes its
                        // two's-complement hex "ffffffffffffffff".
                        val v = java.lang.Long.parseLong(idStr)
                        java.lang.Long.toHexString(v)
                    }
                }
            } catch (_: Throwable) {
                null
            }
        }
}
