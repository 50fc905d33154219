package io.taldeza.android

import android.content.Context
import android.util.Base64

/**
 * Play Integrity token request (Android). When the client library is absent
 * the call reports `Unavailable("library_absent")` instead of crashing.
 */
public object Integrity {
    /** Whether the Google Play Integrity client library is bundled. */
    public val isAvailable: Boolean
        get() = try {
            // Reflection avoids a hard dependency; any Throwable, including linkage errors, means
            // absent.
            Class.forName("com.google.android.play.core.integrity.IntegrityManagerFactory")
            true
        } catch (_: Throwable) {
            false
        }

    public fun request(
        context: Context,
        nonce: String,
        cloudProjectNumber: Long?,
        onResult: (IntegrityResult) -> Unit,
    ) {
        // Checked first so PlayIntegrityProvider is not reached without the library.
        if (!isAvailable) {
            onResult(IntegrityResult.Unavailable("library_absent"))
            return
        }
        // A synchronous throw reaches onResult as its simple class name.
        try {
            PlayIntegrityProvider.request(context, nonce, cloudProjectNumber, onResult)
        } catch (t: Throwable) {
            onResult(IntegrityResult.Unavailable(t.javaClass.simpleName))
        }
    }

    /** base64url_nopad(sha256_hex("{deviceId}.{timestampMs}.{publishableKey}")) */
    public fun nonceFor(deviceId: String, timestampMs: Long, publishableKey: String): String =
        base64UrlNoPad(sha256Hex("$deviceId.$timestampMs.$publishableKey"))
}

/** URL-safe base64 of the string's UTF-8 bytes, with no padding and no line wrapping. */
internal fun base64UrlNoPad(s: String): String =
    Base64.encodeToString(s.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
