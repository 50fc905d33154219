/*
 * Robolectric tests drive Taldeza.collect as an app would, against the in-process Receiver on a
 * free loopback port. Each test checks both the Report handed to the callback and the JSON body
 * the receiver accepted. Tests shape the device through Settings, Robolectric shadows or installed
 * packages, then call collect, which blocks on the callback and takes at most one queued body. The
 * receiver and its RECEIVED queue are static and outlive each test, so setUp empties the queue and
 * resets ANDROID_ID before every test.
 */
package io.taldeza.android

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import receiver.Receiver
import java.net.InetAddress
import java.net.ServerSocket
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The server starts once, lazily, on the first baseUrl read; port 0 lets the system pick a free
 * port, and the server is never stopped.
 */
private val server by lazy { Receiver.start(0) }

/** The GSF provider's answer to a query for android_id. */
class Gservices : ContentProvider() {
    override fun onCreate() = true
    /**
     * Any query gets one row whose name is the first selection argument and whose value is
     * 1234567890123; a query without selection arguments throws here.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?) =
        MatrixCursor(arrayOf("name", "value")).apply { addRow(arrayOf(args!![0], "1234567890123")) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, args: Array<String>?) = 0
}

/** One test per job in JOBS.md, through Taldeza.collect as an app calls it. */
@RunWith(RobolectricTestRunner::class)
class TaldezaTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so reading it is what starts the server.
     */
    private val baseUrl get() = "http://127.0.0.1:${server.address.port}"
    /**
     * It stays null when collect posted nothing, which the no-delivery tests assert.
     */
    private var body: JSONObject? = null

    @Before fun setUp() {
        Receiver.RECEIVED.clear()
        // The value is padded with spaces and in upper case, and job 2 expects the hash of the
        // trimmed lowercase value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, " A1B2C3D4E5F60718 ")
    }

    private fun collect(config: Taldeza.Config = Taldeza.Config("pk_test", baseUrl)): Taldeza.Report {
        val reports = LinkedBlockingQueue<Pair<Taldeza.Report, String>>()
        Taldeza.collect(app, config) { reports.add(it to Thread.currentThread().name) }
        // The !! fails the test if no report arrives within 30 seconds; the thread name shows that
        // the callback runs on the collector's own thread.
        val (report, thread) = reports.poll(30, TimeUnit.SECONDS)!!
        assertEquals("taldeza-collector", thread)
        // poll does not wait, so the beacon must already be queued when the callback runs; an
        // empty queue sets body to null.
        body = Receiver.RECEIVED.poll()?.let(::JSONObject)
        return report
    }

    private fun installed(vararg packages: String) = packages.forEach {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it })
    }

    private fun device() = body!!.getJSONObject("device")
    private fun evidence() = body!!.getJSONArray("evidence").let { a -> List(a.length()) { a.getString(it) } }

    @Test fun `job 1 collect delivers one fingerprint beacon`() {
        val report = collect()
        assertTrue(report.delivered)
        assertEquals(200, report.httpStatus)
        val keys = listOf("pk", "device_id", "media_drm_id", "gsf_id", "hardware_profile", "platform", "package",
            "cert_sha256", "sdk_version", "integrity_token", "integrity_nonce_ts", "device", "attributes", "evidence")
        // JSONObject keeps insertion order here, so this pins the exact key order as well as the
        // key set.
        assertEquals(keys, body!!.keys().asSequence().toList())
        assertEquals("pk_test", body!!.getString("pk"))
        assertEquals(app.packageName, body!!.getString("package"))
        // The queue is empty after the poll, so exactly one beacon was posted.
        assertTrue(Receiver.RECEIVED.isEmpty())
    }

    @Test fun `job 2 device ids are per publisher and need an anchor`() {
        Robolectric.setupContentProvider(Gservices::class.java, "com.google.android.gsf.gservices")
        val report = collect()
        assertEquals(sha256Hex("a1b2c3d4e5f60718pk_test"), report.deviceId)
        assertEquals(report.deviceId, body!!.getString("device_id"))
        // The GSF value is hashed as lowercase hex: 1234567890123 becomes 11f71fb04cb, and then
        // the key is appended.
        assertEquals(sha256Hex(java.lang.Long.toHexString(1234567890123) + "pk_test"), body!!.getString("gsf_id"))
        val other = collect(Taldeza.Config("pk_other", baseUrl))
        // The same SSAID under another key gives another id, so ids don't link across publishers.
        assertEquals(sha256Hex("a1b2c3d4e5f60718pk_other"), other.deviceId)
    }

    @Test fun `job 2 a bogus SSAID alone gives no_device_id and posts nothing`() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, BROKEN_SSAID)
        val report = collect()
        assertEquals("no_device_id", report.error)
        assertFalse(report.delivered)
        assertNull(body)
    }

    @Test fun `job 3 hardware profile id`() {
        val report = collect()
        // The id is 64 lowercase hex digits, the length of a SHA-256 hex digest.
        assertTrue(report.hardwareProfile!!.matches(Regex("[0-9a-f]{64}")))
        assertEquals(report.hardwareProfile, body!!.getString("hardware_profile"))
    }

    @Test fun `job 4 emulator builds are flagged, one weak tell is not`() {
        collect()
        // Robolectric's default device reports no sensors, which is one weak tell and must not
        // flag an emulator on its own.
        assertTrue("emulator/weak/sensors:0" in evidence())
        assertFalse(device().getBoolean("is_emulator"))
        ShadowBuild.setHardware("ranchu")
        ShadowBuild.setProduct("sdk_gphone64_x86_64")
        val report = collect()
        assertTrue(report.signals.isEmulator!!)
        assertTrue(device().getBoolean("is_emulator"))
        // The product tell names the matched prefix sdk_gphone, not the full product
        // sdk_gphone64_x86_64.
        assertTrue(evidence().containsAll(listOf("emulator/strong/hardware:ranchu", "emulator/strong/product:sdk_gphone")))
    }

    @Test fun `job 5 root manager and test-keys are root, a cloner is not`() {
        installed("com.lbe.parallel")
        // A cloner package alone is not root evidence, so no root/ tell may appear.
        assertFalse(collect().signals.isRooted!!)
        assertTrue(evidence().none { it.startsWith("root/") })
        installed("com.topjohnwu.magisk")
        // test-keys is found anywhere in the comma-separated tags.
        ShadowBuild.setTags("release-keys,test-keys")
        assertTrue(collect().signals.isRooted!!)
        assertTrue(device().getBoolean("is_rooted"))
        assertTrue(evidence().containsAll(listOf("root/package:com.topjohnwu.magisk", "root/tags:test-keys")))
        // /system/bin/sh is not a known path and is dropped; the tells keep the iteration order of
        // the given set.
        assertEquals(listOf("path:/system/xbin/su", "path:/data/adb/magisk"),
            detectRoot(existingPaths = setOf("/system/xbin/su", "/data/adb/magisk", "/system/bin/sh")).tells)
    }

    @Test fun `job 6 a cloner app or a virtual data dir is cloning`() {
        // The data dir is plain at first, so the cloner package is the only clone tell.
        app.applicationInfo.dataDir = "/data/data/${app.packageName}"
        installed("com.lbe.parallel")
        assertTrue(collect().signals.isCloned!!)
        assertEquals(listOf("clone/cloner_installed:com.lbe.parallel"), evidence().filter { it.startsWith("clone/") })
        shadowOf(app.packageManager).deletePackage("com.lbe.parallel")
        // With the cloner removed, a data dir under another package with a virtual segment flags
        // cloning on its own.
        app.applicationInfo.dataDir = "/data/data/com.lbe.parallel/virtual/${app.packageName}"
        assertTrue(collect().signals.isCloned!!)
        assertTrue(device().getBoolean("is_cloned"))
        assertTrue("clone/data_dir_marker:virtual" in evidence())
    }

    @Test fun `job 7 hooking tells`() {
        // The socket listens only while collect runs, because use closes it before the assertions.
        ServerSocket(FRIDA_DEFAULT_PORT, 1, InetAddress.getLoopbackAddress()).use { collect() }
        assertTrue(device().getBoolean("is_hooked"))
        assertTrue("hook/port:27042" in evidence())
        val maps = "7f00-7f10 r-xp 00000000 fd:00 1 /data/local/tmp/re.frida.server/frida-agent-64.so\n/system/framework/XposedBridge.jar"
        // One maps line yields both frida and frida-agent, the jar name is matched in lower case,
        // and /data/local/tmp and java.lang.String give no tell.
        assertEquals(listOf("maps:frida", "maps:frida-agent", "maps:xposedbridge", "path:/data/adb/lspd", "class:de.robv.android.xposed.XposedBridge"),
            detectHooking(maps, setOf("/data/adb/lspd", "/data/local/tmp"), setOf("de.robv.android.xposed.XposedBridge", "java.lang.String")).tells)
    }

    @Test fun `job 8 a fake GPS app is mock location`() {
        assertFalse(collect().signals.isMockLocation!!)
        assertFalse(device().getBoolean("is_mock_location"))
        installed("com.lexa.fakegps")
        assertTrue(collect().signals.isMockLocation!!)
        assertTrue(device().getBoolean("is_mock_location"))
        assertTrue("mock_location/app:com.lexa.fakegps" in evidence())
    }

    @Test fun `job 9 config signals and attributes follow the device`() {
        collect()
        // With AUTO_TIME unset, the key is left out rather than written as false.
        assertFalse(device().has("is_auto_time_off"))
        val cr = app.contentResolver
        Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, 1)
        Settings.Global.putInt(cr, Settings.Global.AUTO_TIME, 0)
        Settings.Global.putInt(cr, Settings.Global.BOOT_COUNT, 7)
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // With com.example.files as installer, the app is expected to count as sideloaded.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.example.files", "com.example.files")
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val vpn = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, vpn)
        ShadowBuild.setModel("Pixel 8")
        ShadowBuild.setManufacturer("Google")
        collect()
        for (flag in listOf("is_adb_enabled", "is_auto_time_off", "is_vpn_active", "is_debuggable", "is_sideloaded"))
            assertTrue(flag, device().getBoolean(flag))
        val attributes = body!!.getJSONObject("attributes")
        assertEquals(Build.VERSION.RELEASE, attributes.getString("os_version"))
        assertEquals("Pixel 8", attributes.getString("model"))
        assertEquals("Google", attributes.getString("manufacturer"))
        assertEquals(TimeZone.getDefault().id, attributes.getString("timezone"))
        assertEquals(7, attributes.getInt("boot_count"))
        // Exact equality holds only because Robolectric's SystemClock does not advance while the
        // test runs.
        assertEquals(SystemClock.elapsedRealtime(), attributes.getLong("uptime_ms"))
        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).firstInstallTime, attributes.getLong("first_install_ms"))
        assertTrue(attributes.getLong("device_time_ms") <= System.currentTimeMillis())
    }

    @Test fun `job 10 the integrity token is bound to the beacon`() {
        assertTrue(collect().attested)
        val nonce = Integrity.nonceFor(body!!.getString("device_id"), body!!.getLong("integrity_nonce_ts"), "pk_test")
        // IntegrityManager builds the token as "standin.", the project number, "." and the nonce;
        // the number is null because this config sets none.
        assertEquals("standin.null.$nonce", body!!.getString("integrity_token"))
        assertFalse(collect(Taldeza.Config("pk_test", baseUrl, requestIntegrity = false)).attested)
        // Without the request, neither the token nor its nonce timestamp may hold a value.
        assertTrue(body!!.isNull("integrity_token") && body!!.isNull("integrity_nonce_ts"))
    }

    @Test fun `job 11 cleartext to a remote host is refused, a 4xx is reported`() {
        val refused = collect(Taldeza.Config("pk_test", "http://collector.invalid"))
        // A non-loopback http URL is refused before any request, so the status stays 0 and nothing
        // reaches the receiver.
        assertEquals(Triple(false, 0, "cleartext_refused"), Triple(refused.delivered, refused.httpStatus, refused.error))
        assertNull(body)
        val rejected = collect(Taldeza.Config("", baseUrl))
        // An empty pk makes the receiver answer 400, and its response body comes back as the
        // error.
        assertEquals(Triple(false, 400, "{\"error\":\"bad_fingerprint\"}"), Triple(rejected.delivered, rejected.httpStatus, rejected.error))
    }
}
