package io.taldeza.android

/**
 * Root indicators as concrete textual tells.
 */
public data class RootEvidence(
    val tells: List<String> = emptyList(),
) {
    /** A single tell is enough. */
    val isRooted: Boolean get() = tells.isNotEmpty()
}
