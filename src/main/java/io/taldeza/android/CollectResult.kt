package io.taldeza.android

/**
 * Everything gathered in one collection pass.
 */
data class CollectResult(
    val signals: DeviceSignals,
    val attributes: DeviceAttributes,
    val hardware: HardwareProfile,
    val certSha256: String?,
    val ssaid: String?,
    val mediaDrmId: String?,
    val gsfId: String?,
    /** Human-readable summary of what was present this run. */
    val evidence: List<String>,
)
