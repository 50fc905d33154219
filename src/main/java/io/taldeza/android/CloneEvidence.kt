package io.taldeza.android

/** Android-only multi-user / cloner-app results, kept separate from [DeviceAttributes]. */
data class CloneEvidence(
    val tells: List<String> = emptyList(),
    /** Android user id (0 = primary user; anything else is a secondary user or profile). */
    val androidUserId: Int = 0,
) {
    /** True when a known cloner app is installed or the data dir shows a hosted/virtual install. */
    fun isCloned(): Boolean = tells.isNotEmpty()

    /** Running inside a secondary Android user. */
    fun isSecondaryUser(): Boolean = androidUserId != 0
}
