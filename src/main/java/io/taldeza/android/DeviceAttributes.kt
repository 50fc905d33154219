package io.taldeza.android

/**
 * Optional, non-identity attributes, kept apart from [DeviceSignals].
 */
data class DeviceAttributes(
    val osVersion: String? = null,
    val model: String? = null,
    val manufacturer: String? = null,
    val timezone: String? = null,
    val firstInstallMs: Long? = null,
    val bootCount: Int? = null,
    val uptimeMs: Long? = null,
    val deviceTimeMs: Long? = null,
)
