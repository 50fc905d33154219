package io.taldeza.android

import java.util.Locale

/**
 * Root-free emulator detection. Signals are split by weight (see [EmulatorEvidence]): strong
 * signals (emulator hardware or product names, known emulator paths, an x86 ABI on an ARM SoC),
 * weak signals that a sparse custom ROM may also show, and context signals that never stand alone.
 */

val EMULATOR_PATHS = listOf(
    "/dev/socket/qemud", "/dev/qemu_pipe", "/system/lib/libc_malloc_debug_qemu.so",
    "/sys/qemu_trace", "/system/bin/qemu-props", "/dev/socket/genyd",
    "/dev/socket/baseband_genyd", "/data/bluestacks.prop", "/system/bin/nox-prop",
    "/system/lib/libnoxspeedup.so",
)

/** Snapdragon / Mediatek / Exynos / Kirin / Spreadtrum ARM SoC `ro.hardware` prefixes. */
val ARM_SOC_PREFIXES = listOf(
    "qcom", "msm", "sdm", "sm6", "sm7", "sm8", "mt", "exynos", "universal",
    "samsungexynos", "kirin", "hi3", "ums", "sprd", "sc8", "sc9",
    "bengal", "lito", "taro", "kalama",
)

fun detectEmulator(
    p: BuildProfile,
    presentPaths: Set<String> = emptySet(),
    sensorCount: Int? = null,
    hasTelephony: Boolean? = null,
    hardwareTells: List<String> = emptyList(),
): EmulatorEvidence {
    val hard = mutableListOf<String>()
    val soft = mutableListOf<String>()
    val context = mutableListOf<String>()

    // Lowercasing with the root locale keeps matches stable on devices whose locale changes case
    // rules, such as Turkish dotless i.
    val lc = Locale.ROOT
    val fp = p.fingerprint.lowercase(lc)
    val model = p.model.lowercase(lc)
    val product = p.product.lowercase(lc)
    val hw = p.hardware.lowercase(lc)
    val mfr = p.manufacturer.lowercase(lc)
    val brand = p.brand.lowercase(lc)
    val deviceName = p.device.lowercase(lc)

    // hard: emulator-only hardware/product identifiers.
    for (tell in listOf("goldfish", "ranchu", "vbox86", "ttvm", "nox", "cancro", "intel_x86"))
        if (hw.contains(tell)) hard += "hardware:$tell"
    for (tell in listOf("bluestacks", "ldplayer", "genymotion", "memu", "koplayer", "andy"))
        if (fp.contains(tell) || model.contains(tell) || product.contains(tell) || mfr.contains(tell) || brand.contains(tell)) hard += "name:$tell"
    if (mfr.contains("genymotion")) hard += "manufacturer:genymotion"
    if (product.contains("sdk_gphone") || model.contains("sdk_gphone")) hard += "product:sdk_gphone"
    if (model.contains("android sdk built for")) hard += "model:android_sdk"
    for (path in presentPaths.intersect(EMULATOR_PATHS.toSet())) hard += "path:$path"

    // soft: mild, easily evaded signals.
    if (fp.startsWith("generic") || fp.startsWith("unknown")) soft += "fingerprint:generic"
    // Both brand and device must start with "generic". One alone is not enough.
    if (brand.startsWith("generic") && deviceName.startsWith("generic")) soft += "brand:generic"
    if (p.board.equals("unknown", true)) soft += "board:unknown"
    if (p.host.equals("Build", true)) soft += "host:Build"
    // An empty ABI list is not treated as x86-only.
    if (p.abis.isNotEmpty() && p.abis.none { it.startsWith("arm") }) soft += "abi:x86_only"
    // Null means the sensors were not probed and adds nothing. Zero to three sensors count as a
    // soft signal.
    if (sensorCount != null && sensorCount <= 3) soft += "sensors:$sensorCount"

    // context: emulator-correlated absences that a legit vendor build can also produce.
    if (hasTelephony == false) context += "telephony:absent"
    if (p.bootloader.equals("unknown", true)) context += "bootloader:unknown"

    // x86 ABI on an ARM SoC is a contradiction → emulator/translation layer.
    if (p.abis.any { it.startsWith("x86") } && ARM_SOC_PREFIXES.any { hw.startsWith(it) }) {
        hard += "abi:x86_on_arm_soc"
    }

    // Fingerprint owner mismatch: the brand and device encoded in the fingerprint
    // (brand/product/device:...) differ from the reported ones. Both, or either alone → soft.
    val fpBrand = fp.substringBefore('/', "")
    // The fingerprint is read as brand/product/device:rest, so "google/sdk_gphone/emu64:14/..."
    // gives fpBrand "google" and fpDev "emu64". With fewer than two slashes fpDev is empty and
    // that check is skipped.
    val fpDev = fp.substringAfter('/', "").substringAfter('/', "").substringBefore(':', "")
    // The brand check fires only if the fingerprint brand matches neither the reported brand nor
    // the manufacturer. An empty value on any side skips the check.
    val brandBad = fpBrand.isNotEmpty() && brand.isNotEmpty() && mfr.isNotEmpty() &&
        fpBrand != brand && fpBrand != mfr
    val devBad = fpDev.isNotEmpty() && deviceName.isNotEmpty() && fpDev != deviceName
    if (brandBad && devBad) soft += "fingerprint:brand+device_mismatch"
    else if (brandBad) soft += "fingerprint:brand_mismatch"
    else if (devBad) soft += "fingerprint:device_mismatch"

    // Tells from the hardware probe count as strong signals.
    hard += hardwareTells

    // Duplicates are dropped while first-seen order is kept, since hardwareTells may repeat tells
    // already added here.
    return EmulatorEvidence(hard.distinct(), soft.distinct(), context.distinct())
}
