package io.taldeza.android

/** Tiered emulator evidence; `isEmulator` fires on ≥1 strong tell or ≥2 weak tells. */
data class EmulatorEvidence(
    val strong: List<String> = emptyList(),
    val weak: List<String> = emptyList(),
    val context: List<String> = emptyList(),
) {
    /**
     * Context entries never count here; one weak tell alone is not enough.
     */
    val isEmulator: Boolean get() = strong.isNotEmpty() || weak.size >= 2
    /**
     * Order is strong, weak, context; duplicates are kept.
     */
    val all: List<String> get() = strong + weak + context
    /** All signals prefixed by tier. */
    val tiered: List<String>
        get() = strong.map { "strong/$it" } + weak.map { "weak/$it" } + context.map { "context/$it" }
}
