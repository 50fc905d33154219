package io.taldeza.android

/**
 * Coarse hardware characteristics. Fields default to blank/null.
 */
public data class HardwareProfile(
    val sensors: List<String> = emptyList(),
    val cameras: List<String> = emptyList(),
    val glesVersion: String = "",
    val cpuCores: Int? = null,
    val totalRamMb: Long? = null,
    val totalStorageGb: Long? = null,
    val kernelVersion: String = "",
)
