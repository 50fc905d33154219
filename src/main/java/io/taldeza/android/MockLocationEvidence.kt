package io.taldeza.android

/**
 * Mock-location detection evidence.
 */
data class MockLocationEvidence(
    /**
     * The tells seen. Empty = none seen.
     */
    val tells: List<String>,
) {
    /** True if any tell was seen. */
    val found: Boolean get() = tells.isNotEmpty()
}
