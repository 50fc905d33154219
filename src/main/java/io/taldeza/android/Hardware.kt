package io.taldeza.android

import java.util.Locale

/** Vendors that indicate an emulated/virtual sensor stack (AOSP, Genymotion, qemu…). */
val EMULATED_SENSOR_VENDORS = listOf(
    "the android open source project", "aosp", "genymotion", "goldfish", "ranchu",
    "vbox", "bluestacks", "ldplayer", "nox",
)

/**
 * Rounds down to a multiple of 256 MB. For example, 3900 becomes 3840 and 4095 becomes 3840, so
 * totals within one step hash alike. Null stays null.
 */
fun bucketRamMb(mb: Long?): Long? = mb?.let { (it / 256) * 256 }

/** Minimum hardware-profile components required before a [HardwareProfile] is hashed. */
const val MIN_PROFILE_COMPONENTS = 3

/**
 * Stable device identifier from sensors + cameras + GL + CPU cores + bucketed RAM.
 *
 * Returns null unless at least [MIN_PROFILE_COMPONENTS] components were observed; otherwise an
 * empty or partially-failed probe would hash to one constant ID shared by many devices. Missing
 * components are written as "?". The canonical text is salted with [salt] and hashed.
 */
fun hardwareProfileId(p: HardwareProfile, salt: String): String? {
    val components = listOf(
        p.sensors.isNotEmpty(),
        p.cameras.isNotEmpty(),
        p.glesVersion.isNotEmpty(),
        p.cpuCores != null,
        p.totalRamMb != null,
        p.totalStorageGb != null,
    ).count { it }
    if (components < MIN_PROFILE_COMPONENTS) return null
    val canonical = buildString {
        // Sorting makes the hash independent of probe order. An empty list writes nothing after
        // "=", not "?".
        append("sensors=").append(p.sensors.sorted().joinToString(",")).append('\n')
        append("cameras=").append(p.cameras.sorted().joinToString(",")).append('\n')
        append("gles=").append(p.glesVersion.ifEmpty { "?" }).append('\n')
        append("cores=").append(p.cpuCores?.toString() ?: "?").append('\n')
        append("ram=").append(bucketRamMb(p.totalRamMb)?.toString() ?: "?").append('\n')
        append("storage=").append(p.totalStorageGb?.toString() ?: "?")
    }
    return sha256Hex(canonical + salt)
}

/** Emulator tells derived from the hardware probe (sensor-vendor set). */
fun hardwareEmulatorTells(p: HardwareProfile): List<String> {
    val tells = mutableListOf<String>()
    for (s in p.sensors) {
        // The vendor is the text after the first '|'. Without one it is empty and matches no
        // entry.
        val vendor = s.substringAfter('|', "").lowercase(Locale.ROOT)
        // Spaces become underscores, giving "sensor_vendor:the_android_open_source_project". One
        // vendor string may match several entries.
        for (bad in EMULATED_SENSOR_VENDORS) if (vendor.contains(bad)) tells += "sensor_vendor:${bad.replace(' ', '_')}"
    }
    // Many sensors from one vendor yield a single tell.
    return tells.distinct()
}
