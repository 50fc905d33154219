package io.taldeza.android

/** Usual locations of an su binary. */
val SU_PATHS = listOf(
    "/system/bin/su",
    "/system/xbin/su",
    "/sbin/su",
    "/su/bin/su",
    "/data/local/su",
    "/data/local/bin/su",
    "/data/local/xbin/su",
    "/system/sd/xbin/su",
    "/system/bin/failsafe/su",
    "/vendor/bin/su",
)

/** Magisk's own files and directories. */
val MAGISK_PATHS = listOf(
    "/sbin/.magisk",
    "/data/adb/magisk",
    "/data/adb/magisk.db",
    "/data/adb/modules",
    "/cache/.disable_magisk",
)

/** Package names of root managers. */
val ROOT_PACKAGES = listOf(
    "com.topjohnwu.magisk",
    "eu.chainfire.supersu",
    "com.noshufou.android.su",
    "com.noshufou.android.su.elite",
    "com.koushikdutta.superuser",
    "com.thirdparty.superuser",
    "com.yellowes.su",
    "com.kingroot.kinguser",
    "com.kingo.root",
    "me.weishu.kernelsu",
)

/**
 * Pure root classification over pre-collected evidence.
 */
public fun detectRoot(
    existingPaths: Set<String> = emptySet(),
    packages: Set<String> = emptySet(),
    buildTags: String = "",
): RootEvidence {
    val tells = mutableListOf<String>()
    // Only known su and Magisk paths count; other present paths are ignored.
    for (path in existingPaths.intersect((SU_PATHS + MAGISK_PATHS).toSet())) tells += "path:$path"
    // The package set may also hold cloner packages; only root managers count here.
    for (pkg in packages.intersect(ROOT_PACKAGES.toSet())) tells += "package:$pkg"
    if (buildTags.contains("test-keys")) tells += "tags:test-keys"
    // Duplicates dropped; first-seen order kept.
    return RootEvidence(tells.distinct())
}
