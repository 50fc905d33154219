package io.taldeza.android

/**
 * Instrumentation / hooking indicators as concrete textual tells.
 */
public data class HookEvidence(
    val tells: List<String> = emptyList(),
) {
    /**
     * A single tell is enough; tells carry no weight or threshold.
     */
    val isHooked: Boolean get() = tells.isNotEmpty()
}
