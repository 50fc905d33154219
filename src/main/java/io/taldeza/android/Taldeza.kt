package io.taldeza.android

import android.content.Context
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Device-intelligence collector. Collects the per-install anchor and a
 * passive device fingerprint (fused signals + attributes + evidence +
 * optional Play Integrity) and delivers one best-effort beacon.
 * Best-effort throughout: failures end up in the report, never thrown to the caller.
 */
object Taldeza {

    data class Config(
        val publishableKey: String,
        val baseUrl: String = "https://api.collector.example",
        /** Cloud project number for Play Integrity. */
        val cloudProjectNumber: Long? = null,
        /** Request a Play Integrity verdict (bound to a per-beacon nonce). Default true. */
        val requestIntegrity: Boolean = true
    )

    const val VERSION = "1.0.0"

    data class Report(
        val deviceId: String?,
        val mediaDrmId: String? = null,   // hashed MediaDRM id
        val gsfId: String? = null,        // hashed GSF id
        // Hardware profile id; null when none could be derived.
        val hardwareProfile: String? = null,
        // On-device fused signals.
        val signals: DeviceSignals,
        // Passive platform facts.
        val attributes: DeviceAttributes,
        val evidence: List<String>,
        // true if a Play Integrity verdict token was obtained and sent.
        val attested: Boolean,
        // true if a beacon was delivered to the endpoint.
        val delivered: Boolean,
        val error: String? = null,
        val httpStatus: Int? = null
    )

    /** Fire-and-forget. Collection + beacon run on a background worker;
     *  the optional callback is invoked on that worker. */
    @JvmStatic
    @JvmOverloads
    fun collect(
        context: Context,
        config: Config,
        callback: ((Report) -> Unit)? = null
    ) {
        /**
         * The worker keeps only the application context, not the one passed in.
         */
        val app = context.applicationContext
        executor.execute {
            val report = try { runCollection(app, config) }
                catch (t: Throwable) {
                    // Any throwable becomes a report with no ids, and error holds only the
                    // exception's simple class name.
                    Report(null, null, null, null, DeviceSignals(), DeviceAttributes(), emptyList(),
                        attested = false, delivered = false, error = t.javaClass.simpleName)
                }
            // Exceptions from the callback are swallowed, so they never escape the worker.
            try { callback?.invoke(report) } catch (_: Throwable) {}
        }
    }

    /**
     * One daemon thread, so collections run one at a time in submission order and never keep the
     * process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "taldeza-collector").apply { isDaemon = true }
    }

    private fun runCollection(context: Context, config: Config): Report {
        val collected = Collector(context).collect()

        // Every id is keyed with the publishable key, so one device yields different ids under
        // different keys.
        val deviceId = deriveDeviceId(collected.ssaid, config.publishableKey)
        // Hashed per-publisher anchors.
        val mediaDrmId = hashAnchor(collected.mediaDrmId, config.publishableKey)
        val gsfId = hashAnchor(collected.gsfId, config.publishableKey)
        // Per-publisher hardware profile id.
        val hardwareProfile = hardwareProfileId(collected.hardware, config.publishableKey)

        // Primary anchor for nonce binding + delivery gating: device id, else
        // the MediaDRM id, else the GSF id.
        val primaryAnchor = deviceId ?: mediaDrmId ?: gsfId
        var attested = false
        var token: String? = null
        var nonceTs: Long? = null

        // The nonce is bound to the anchor, so no integrity request is made without one.
        if (config.requestIntegrity && primaryAnchor != null) {
            val ts = System.currentTimeMillis()
            val nonce = Integrity.nonceFor(primaryAnchor, ts, config.publishableKey)
            // Block this worker thread on a latch, at most 8 seconds.
            val latch = CountDownLatch(1)
            // Stays at Unavailable("timeout") when no callback arrives within the 8-second wait,
            // so the beacon then goes out without a token.
            var result: IntegrityResult = IntegrityResult.Unavailable("timeout")
            Integrity.request(context, nonce, config.cloudProjectNumber) { r ->
                result = r; latch.countDown()
            }
            // The await result is ignored: a timeout and a late callback both leave whatever
            // result holds at this moment.
            latch.await(8, TimeUnit.SECONDS)
            val got = result
            if (got is IntegrityResult.Token) {
                // The timestamp is sent only alongside a token, so integrity_token and
                // integrity_nonce_ts are either both set or both null.
                token = got.token; attested = true; nonceTs = ts
            }
        }

        // Checked after the integrity step; with no anchor that step was skipped, so attested is
        // always false here.
        if (primaryAnchor == null) {
            // No anchor could be derived: report what was collected but skip delivery.
            return Report(deviceId, mediaDrmId, gsfId, hardwareProfile, collected.signals, collected.attributes, collected.evidence,
                attested = false, delivered = false, error = "no_device_id")
        }

        val body = Json.obj(listOf(
            "pk" to config.publishableKey,
            "device_id" to deviceId,
            "media_drm_id" to mediaDrmId,
            "gsf_id" to gsfId,
            "hardware_profile" to hardwareProfile,
            "platform" to "android",
            "package" to context.packageName,
            "cert_sha256" to collected.certSha256,
            "sdk_version" to VERSION,
            "integrity_token" to token,
            "integrity_nonce_ts" to nonceTs,
            // Fused on-device signals in their wire-map shape.
            "device" to collected.signals.toWireMap(),
            // Passive platform attributes.
            "attributes" to mapOf(
                "os" to "Android", "os_version" to collected.attributes.osVersion,
                "model" to collected.attributes.model,
                "manufacturer" to collected.attributes.manufacturer, "mobile" to true,
                "timezone" to collected.attributes.timezone,
                "first_install_ms" to collected.attributes.firstInstallMs,
                "boot_count" to collected.attributes.bootCount,
                "uptime_ms" to collected.attributes.uptimeMs,
                "device_time_ms" to collected.attributes.deviceTimeMs
            ),
            "evidence" to collected.evidence
        ))
        val res = Beacon.post(config.baseUrl, body)
        // attested and delivered are independent: a token may be obtained while the post still
        // fails.
        return Report(
            deviceId, mediaDrmId, gsfId, hardwareProfile, collected.signals, collected.attributes, collected.evidence,
            attested = attested, delivered = res.ok, error = res.error, httpStatus = res.status
        )
    }
}
