/*
 * Holds device build properties as strings plus a list of ABIs, each defaulting to empty so a
 * profile can be built from only the fields that are known.
 */
package io.taldeza.android

data class BuildProfile(
    val fingerprint: String = "",
    val model: String = "",
    val manufacturer: String = "",
    val brand: String = "",
    val device: String = "",
    val product: String = "",
    val hardware: String = "",
    val board: String = "",
    val bootloader: String = "",
    val tags: String = "",
    val host: String = "",
    val abis: List<String> = emptyList(),
)
