/*
 * Gathers one snapshot of device state from the Android framework and hands it back as a
 * CollectResult. collect() first reads the Build fields, the set of installed known packages and
 * the hardware profile once. It then passes them to the emulator, root, cloning, hooking and
 * mock-location detectors. Each detector runs inside runCatching, so one that throws becomes null
 * instead of ending the pass, and that null then shows up as an indeterminate signal and as
 * missing evidence. The private probes each read a single framework source and turn a failure into
 * null, an empty value or false. The only state the class keeps is the Context.
 */
package io.taldeza.android

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Environment
import android.os.Process
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.TimeZone

/** Run a block that may throw → null. */
private inline fun <T> safe(block: () -> T): T? = try {
    block()
} catch (e: Throwable) {
    null
}

/**
 * Nothing is cached between calls, so each collect() reads the current device state again.
 */
internal class Collector(private val context: Context) {

    /**
     * Build data, packages and hardware are read once and shared: packages feeds the root, cloning
     * and mock-location detectors, and hardware feeds both the emulator tells and the returned
     * result.
     */
    fun collect(): CollectResult {
        val build = buildProfile()
        // Holds only names from the three known lists, so the cloning detector's intersect can
        // only match CLONER_PACKAGES entries that are actually installed.
        val packages = installedPackages()
        val hardware = hardwareProfile()

        // If detectEmulator or any probe evaluated in its arguments throws, emulator is null,
        // isEmulator becomes null and no emulator evidence is added.
        val emulator = runCatching {
            detectEmulator(
                p = build,
                presentPaths = existing(EMULATOR_PATHS),
                sensorCount = sensorCount(),
                hasTelephony = hasTelephony(),
                hardwareTells = hardwareEmulatorTells(hardware),
            )
        }.getOrNull()

        // buildTags is read straight from Build.TAGS, which is the same source as build.tags.
        val root = runCatching {
            detectRoot(
                existingPaths = existing(SU_PATHS + MAGISK_PATHS),
                packages = packages,
                buildTags = Build.TAGS.orEmpty(),
            )
        }.getOrNull()

        // The user id is uid / 100000: for example, uid 1010123 gives user 10, so the expected
        // data dir is /data/user/10/<package>. An empty dataDir skips the unexpected-path tell,
        // but the marker and hosted_by checks still run on it.
        val clone = runCatching {
            detectCloning(
                dataDir = dataDir(),
                packageName = context.packageName,
                uid = Process.myUid(),
                installedPackages = packages,
            )
        }.getOrNull()

        val hook = runCatching {
            detectHooking(
                mapsContent = procSelfMaps(),
                presentPaths = existing(HOOK_PATHS),
                loadableClasses = loadableHookClasses(),
                fridaPortOpen = fridaPortOpen(),
            )
        }.getOrNull()

        // Besides its tells, this result backs isMockLocation whenever the legacy
        // setting yields null, which is always the case on API 23+.
        val location = runCatching { detectMockLocation(packages) }.getOrNull()

        // Config signals; null when indeterminate.
        val signals = DeviceSignals(
            isEmulator = emulator?.isEmulator,
            isRooted = root?.isRooted,
            isCloned = clone?.isCloned(),
            isHooked = hook?.isHooked,
            isSideloaded = isSideloaded(),
            isAdbEnabled = isAdbEnabled(),
            isMockLocation = isMockLocationEnabled() ?: location?.found,
            isVpnActive = isVpnActive(),
            isDebuggable = isDebuggable(),
            isAutoTimeOff = isAutoTimeOff(),
        )

        val attrs = DeviceAttributes(
            osVersion = runCatching { Build.VERSION.RELEASE }.getOrNull(),
            model = build.model.takeIf { it.isNotEmpty() },
            manufacturer = build.manufacturer.takeIf { it.isNotEmpty() },
            timezone = runCatching { TimeZone.getDefault().id }.getOrNull(),
            firstInstallMs = firstInstallMs(),
            bootCount = bootCount(),
            uptimeMs = runCatching { SystemClock.elapsedRealtime() }.getOrNull(),
            deviceTimeMs = runCatching { System.currentTimeMillis() }.getOrNull(),
        )

        // Identity anchors; each degrades to null on failure.
        val cert = certSha256()
        val ssaidVal = ssaid()
        val mediaDrm = Anchors.mediaDrmId()
        val gsf = Anchors.gsfId(context.contentResolver)

        // Human-readable evidence, prefixed by detector.
        val positives = buildList {
            // The emulator evidence comes from its tiered list rather than a tells list. Each
            // entry gets a detector prefix, such as "root/…".
            emulator?.tiered?.forEach { add("emulator/$it") }
            root?.tells?.forEach { add("root/$it") }
            clone?.tells?.forEach { add("clone/$it") }
            hook?.tells?.forEach { add("hook/$it") }
            // Mock-location tells are added as they are, with no detector prefix, unlike the four
            // lines above.
            location?.tells?.forEach { add(it) }
        }

        // The arguments are positional and must follow the constructor order. ssaid, mediaDrmId
        // and gsfId are all String?, so swapping two of them would still compile.
        return CollectResult(signals, attrs, hardware, cert, ssaidVal, mediaDrm, gsf, positives)
    }

    /** Raw Build fields; missing values become empty strings. */
    private fun buildProfile(): BuildProfile = BuildProfile(
        fingerprint = Build.FINGERPRINT.orEmpty(),
        model = Build.MODEL.orEmpty(),
        manufacturer = Build.MANUFACTURER.orEmpty(),
        brand = Build.BRAND.orEmpty(),
        device = Build.DEVICE.orEmpty(),
        product = Build.PRODUCT.orEmpty(),
        hardware = Build.HARDWARE.orEmpty(),
        board = Build.BOARD.orEmpty(),
        bootloader = Build.BOOTLOADER.orEmpty(),
        tags = Build.TAGS.orEmpty(),
        host = Build.HOST.orEmpty(),
        abis = runCatching { Build.SUPPORTED_ABIS?.toList() }.getOrNull() ?: emptyList(),
    )

    /** The given paths that exist on disk. */
    private fun existing(paths: List<String>): Set<String> =
        paths.filterTo(mutableSetOf()) { runCatching { File(it).exists() }.getOrDefault(false) }

    /** Settings.Secure ANDROID_ID, or null when unreadable. */
    @SuppressLint("HardwareIds")
    private fun ssaid(): String? = runCatching {
        // Any exception from the resolver read becomes null, the same as when the setting is
        // absent.
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }.getOrNull()

    /** App data directory, or empty when unavailable. */
    private fun dataDir(): String =
        runCatching { context.applicationInfo?.dataDir }.getOrNull().orEmpty()

    /** Known root, cloner and mock-location packages that are installed. */
    private fun installedPackages(): Set<String> {
        // A missing PackageManager gives an empty set, so the detectors see no installed packages
        // instead of failing.
        val pm = context.packageManager ?: return emptySet()
        // The concatenated lists can overlap, and filtering into a set removes duplicates.
        return (ROOT_PACKAGES + CLONER_PACKAGES + MOCK_LOCATION_PACKAGES).filterTo(mutableSetOf()) {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that maps to false.
            runCatching { pm.getPackageInfo(it, 0); true }.getOrDefault(false)
        }
    }

    // ---- hardware profile ----

    private fun hardwareProfile(): HardwareProfile = HardwareProfile(
        sensors = sensorDescriptors(),
        cameras = cameraDescriptors(),
        glesVersion = glesVersion(),
        cpuCores = runCatching { Runtime.getRuntime().availableProcessors() }.getOrNull(),
        totalRamMb = totalRamMb(),
        totalStorageGb = totalStorageGb(),
        kernelVersion = runCatching { System.getProperty("os.version") }.getOrNull().orEmpty(),
    )

    /**
     * One "name|vendor" entry per sensor. If there is no SensorManager or the call fails, the
     * result is an empty list.
     */
    private fun sensorDescriptors(): List<String> = runCatching {
        (context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)
            ?.getSensorList(Sensor.TYPE_ALL)
            ?.map { "${it.name}|${it.vendor}" }
            .orEmpty()
    }.getOrDefault(emptyList())

    private fun cameraDescriptors(): List<String> = runCatching {
        // Each camera becomes "facing|orientation", with "?" for a missing key. For example,
        // LENS_FACING 0 with SENSOR_ORIENTATION 270 gives "0|270". One failing camera empties the
        // whole list.
        val cm = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return@runCatching emptyList()
        cm.cameraIdList.map { id ->
            val c = cm.getCameraCharacteristics(id)
            "${c.get(CameraCharacteristics.LENS_FACING)?.toString() ?: "?"}|${c.get(CameraCharacteristics.SENSOR_ORIENTATION)?.toString() ?: "?"}"
        }
    }.getOrDefault(emptyList())

    /**
     * An absent ActivityManager or configuration gives an empty string, not null.
     */
    private fun glesVersion(): String = runCatching {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
            ?.deviceConfigurationInfo?.glEsVersion
    }.getOrNull().orEmpty()

    private fun totalRamMb(): Long? = runCatching {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.let {
            // totalMem is in bytes and the integer division truncates: 8,589,934,592 bytes gives
            // 8192 MB.
            val mi = ActivityManager.MemoryInfo(); it.getMemoryInfo(mi); mi.totalMem / (1024 * 1024)
        }
    }.getOrNull()

    private fun totalStorageGb(): Long? = runCatching {
        // Measures the data partition, not external storage.
        val s = StatFs(Environment.getDataDirectory().absolutePath)
        // Whole GiB, truncated: 31,255,000,000 bytes gives 29.
        s.blockCountLong * s.blockSizeLong / (1024L * 1024 * 1024)
    }.getOrNull()

    /**
     * Queries the sensor list again instead of reusing the hardware profile's descriptors. It is
     * null when no SensorManager is available.
     */
    private fun sensorCount(): Int? = runCatching {
        (context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)
            ?.getSensorList(Sensor.TYPE_ALL)?.size
    }.getOrNull()

    /**
     * A null PackageManager gives null (unknown), not false.
     */
    private fun hasTelephony(): Boolean? = runCatching {
        context.packageManager?.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
    }.getOrNull()

    /** Contents of /proc/self/maps, capped at 512 KiB; empty when unreadable. */
    private fun procSelfMaps(): String = runCatching {
        val f = File("/proc/self/maps")
        // runCatching is inline, so this return exits procSelfMaps directly with an empty string.
        if (!f.canRead()) return ""
        // Reads at most 524,288 bytes, so any mappings past that point are not seen by the hook
        // detector.
        f.inputStream().use { String(it.readNBytes(512 * 1024), Charsets.UTF_8) }
    }.getOrDefault("")

    /** Hook-framework classes that can be loaded by name. */
    private fun loadableHookClasses(): Set<String> =
        HOOK_CLASSES.filterTo(mutableSetOf()) { runCatching { Class.forName(it); true }.getOrDefault(false) }

    /** Whether Frida's default local port accepts a connection. */
    private fun fridaPortOpen(): Boolean = runCatching {
        // A 120 ms connect timeout. A refused or timed-out connection throws, which maps to false,
        // and use closes the socket in every case.
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", FRIDA_DEFAULT_PORT), 120); true }
    }.getOrDefault(false)

    // ---- config probes (each degrades to null on failure) ----

    /** True when the installer is not one of the known stores; null when it can't be determined. */
    private fun isSideloaded(): Boolean? = runCatching {
        // This non-local return makes the whole result null (undetermined).
        val pm = context.packageManager ?: return null
        @Suppress("DEPRECATION")
        val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            // getInstallSourceInfo is used on API 30+, and the deprecated call is used below that.
            pm.getInstallSourceInfo(context.packageName).installingPackageName
        else pm.getInstallerPackageName(context.packageName)
        // A null installer is not in the set, so it counts as sideloaded.
        installer !in setOf(
            "com.android.vending",                 // Google Play
            "com.google.android.feedback",
            "com.amazon.venezia",                  // Amazon Appstore
            "com.huawei.appmarket",                // Huawei AppGallery
            "com.sec.android.app.samsungapps",     // Samsung Galaxy Store
        )
    }.getOrNull()

    /** ADB (USB or wireless) enabled. */
    private fun isAdbEnabled(): Boolean? = runCatching {
        // A missing setting defaults to 0, which reads as disabled.
        val usb = Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
        // Read by its raw key name, with the same 0 default.
        val wifi = Settings.Global.getInt(context.contentResolver, "adb_wifi_enabled", 0) == 1
        usb || wifi
    }.getOrNull()

    /** Legacy mock-location secure setting; only read below API 23. */
    private fun isMockLocationEnabled(): Boolean? = runCatching {
        // Null on API 23+ makes collect() fall back to the mock-location detector's found flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return@runCatching null
        @Suppress("DEPRECATION")
        Settings.Secure.getInt(context.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION, 0) == 1
    }.getOrNull()

    /** Whether the active network uses VPN transport. */
    private fun isVpnActive(): Boolean? = runCatching {
        // No ConnectivityManager means unknown (null), while no active network or no capabilities
        // below means no VPN (false).
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return@runCatching null
        val net = cm.activeNetwork ?: return@runCatching false
        val caps = cm.getNetworkCapabilities(net) ?: return@runCatching false
        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }.getOrNull()

    // ---- identity attributes and anchors (each degrades to null on failure) ----

    /** Hex SHA-256 of the first signing certificate; null when unavailable. */
    private fun certSha256(): String? = runCatching {
        val pm = context.packageManager ?: return@runCatching null
        // On API 28+ the signer list comes from signingInfo: apkContentsSigners when there are
        // several signers, otherwise signingCertificateHistory.
        val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
                ?: return@runCatching null
            (if (info.hasMultipleSigners()) info.apkContentsSigners else info.signingCertificateHistory)
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        }
        // Only the first certificate is hashed. Each byte is formatted as two lowercase hex
        // digits, giving 64 characters, and an empty or null array gives null.
        sigs?.firstOrNull()?.let {
            MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
                .joinToString("") { b -> "%02x".format(b) }
        }
    }.getOrNull()

    /** FLAG_DEBUGGABLE set on this app's ApplicationInfo. */
    private fun isDebuggable(): Boolean? = runCatching {
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }.getOrNull()

    /** First install time of this package. */
    private fun firstInstallMs(): Long? = runCatching {
        // The value is milliseconds since the epoch. A null PackageManager gives null.
        context.packageManager?.getPackageInfo(context.packageName, 0)?.firstInstallTime
    }.getOrNull()

    /** Device boot count; API 24+. */
    private fun bootCount(): Int? = runCatching {
        // getInt without a default throws SettingNotFoundException when the setting is missing,
        // and runCatching turns that into null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT)
        else null
    }.getOrNull()

    /** Automatic network time turned off; null when the setting is missing. */
    private fun isAutoTimeOff(): Boolean? = runCatching {
        // No default is given, so a missing AUTO_TIME throws and gives null. A stored 0 means
        // automatic time is off.
        Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME) == 0
    }.getOrNull()
}
