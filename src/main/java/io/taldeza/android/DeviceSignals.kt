package io.taldeza.android

/**
 * Device signals, each flag independently optional — `null` means
 * "not collected" and the key is omitted from the wire map (absent, not
 * defaulted to `false`).
 */
data class DeviceSignals(
    val isEmulator: Boolean? = null,
    val isRooted: Boolean? = null,
    val isCloned: Boolean? = null,
    val isHooked: Boolean? = null,
    val isSideloaded: Boolean? = null,
    val isAdbEnabled: Boolean? = null,
    val isMockLocation: Boolean? = null,
    val isVpnActive: Boolean? = null,
    val isDebuggable: Boolean? = null,
    val isAutoTimeOff: Boolean? = null,
) {
    /** Wire names are the snake_case forms of the property names. */
    fun toWireMap(): Map<String, Boolean> = buildMap {
        // Only non-null flags are put, so false is sent while uncollected flags are left out;
        // all-null gives an empty map. Keys keep this insertion order.
        isEmulator?.let { put("is_emulator", it) }
        isRooted?.let { put("is_rooted", it) }
        isCloned?.let { put("is_cloned", it) }
        isHooked?.let { put("is_hooked", it) }
        isSideloaded?.let { put("is_sideloaded", it) }
        isAdbEnabled?.let { put("is_adb_enabled", it) }
        isMockLocation?.let { put("is_mock_location", it) }
        isVpnActive?.let { put("is_vpn_active", it) }
        isDebuggable?.let { put("is_debuggable", it) }
        isAutoTimeOff?.let { put("is_auto_time_off", it) }
    }
}
