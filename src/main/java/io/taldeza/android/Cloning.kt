package io.taldeza.android

// Marker analysis for app cloners. Evidence comes from (a) this process's data dir not matching the
// stock Android app dir, or carrying a virtual/cloner path segment, and (b) a cloner being installed.

/** Package names of known app-cloner / app-virtualization apps. */
val CLONER_PACKAGES = listOf(
    "com.lbe.parallel",
    "com.lbe.parallel.intl",
    "com.excelliance.dualaid",
    "com.ludashi.dualspace",
    "com.parallel.space.lite",
    "com.jiubang.commerce.gomultiple",
    "com.polestar.domultiple",
    "com.trigtech.privateme",
    "io.va.exposed",
    "com.oasisfeng.island",
)

/** Path segments that mark a hosted/cloned install's data dir. */
val VIRTUAL_PATH_MARKERS = listOf("/virtual/", "/parallel", "/dualspace", "/DualSpace", "/virtualapp")

/**
 * [installedPackages] = packages seen from the caller's context; pass an empty set when they are
 * not known.
 */
fun detectCloning(
    dataDir: String,
    packageName: String,
    uid: Int,
    installedPackages: Set<String> = emptySet(),
): CloneEvidence {
    val tells = mutableListOf<String>()
    // Android encodes uid as userId * 100000 + appId, so uid 1010123 gives user 10.
    val userId = uid / 100_000

    // Path tells: the data dir is expected to be /data/data/<pkg> or /data/user/<userId>/<pkg>;
    // anything else is flagged.
    val expectedPrimary = "/data/data/$packageName"
    val expectedUser = "/data/user/$userId/$packageName"
    // An empty dataDir adds no path tell; otherwise only an exact match passes, so even a trailing
    // slash is flagged.
    if (dataDir.isNotEmpty() && dataDir != expectedPrimary && dataDir != expectedUser) {
        tells.add("data_dir:unexpected")
    }
    for (marker in VIRTUAL_PATH_MARKERS) {
        // Case is ignored, so "/DualSpace" and "/dualspace" both give "data_dir_marker:dualspace";
        // distinct() below keeps one.
        if (dataDir.contains(marker, ignoreCase = true)) tells.add("data_dir_marker:${marker.trim('/')}")
    }
    for (cloner in CLONER_PACKAGES) {
        // Case-sensitive substring: a dir under "com.lbe.parallel.intl" also matches
        // "com.lbe.parallel", giving both tells.
        if (dataDir.contains(cloner)) tells.add("hosted_by:$cloner")
    }

    // Cloner apps present among the given installed packages.
    installedPackages.intersect(CLONER_PACKAGES.toSet()).forEach { tells.add("cloner_installed:$it") }

    return CloneEvidence(tells = tells.distinct(), androidUserId = userId)
}
