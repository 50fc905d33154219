/*
 * Classifies hooking from evidence collected elsewhere: process map text, existing file paths,
 * loadable class names and a port probe result, with no I/O of its own. Each hit becomes a tell
 * prefixed by its source, such as "path:" or "class:".
 */
package io.taldeza.android

internal val FRIDA_MAP_MARKERS = listOf("frida", "gum-js-loop", "gmain", "linjector", "frida-agent")
internal val XPOSED_MAP_MARKERS = listOf("xposedbridge", "libxposed", "lspd", "riru")
internal val HOOK_PATHS = listOf(
    "/data/local/tmp/frida-server",
    "/system/framework/XposedBridge.jar",
    "/system/lib/libxposed_art.so",
    "/data/adb/lspd",
    "/data/adb/riru",
)
internal val HOOK_CLASSES = listOf(
    "de.robv.android.xposed.XposedBridge",
    "de.robv.android.xposed.XC_MethodHook",
)
internal const val FRIDA_DEFAULT_PORT = 27042

/**
 * Pure hook classification over pre-collected evidence.
 */
public fun detectHooking(
    mapsContent: String = "",
    presentPaths: Set<String> = emptySet(),
    loadableClasses: Set<String> = emptySet(),
    fridaPortOpen: Boolean? = null,
): HookEvidence {
    val tells = mutableListOf<String>()
    // Markers are all lowercase, so lowercasing the map text makes matching case-insensitive;
    // "Frida-Agent" yields both "maps:frida" and "maps:frida-agent".
    val maps = mapsContent.lowercase()
    for (marker in FRIDA_MAP_MARKERS) if (marker in maps) tells += "maps:$marker"
    for (marker in XPOSED_MAP_MARKERS) if (marker in maps) tells += "maps:$marker"
    for (path in presentPaths.intersect(HOOK_PATHS.toSet())) tells += "path:$path"
    for (klass in loadableClasses.intersect(HOOK_CLASSES.toSet())) tells += "class:$klass"
    // A null result, meaning not probed, adds nothing, just like false.
    if (fridaPortOpen == true) tells += "port:$FRIDA_DEFAULT_PORT"
    return HookEvidence(tells.distinct())
}
