/*
 * Unit tests call the detection and id functions directly with hand-built profiles, paths and
 * keys, and pin exact tell strings and the cases that must give null. The last test instead loads
 * Integrity through its own class loader, one in which the Play Integrity client classes cannot be
 * found.
 */
package io.taldeza.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.lang.reflect.Proxy
import java.net.URLClassLoader

/** The rules and branches that the jobs rest on. */
class RulesTest {

    @Test fun `emulator tiers`() {
        // A board of "unknown" is one weak tell: it must flag an emulator together with
        // sensorCount 2, but not alone or with hasTelephony false.
        val weak = BuildProfile(board = "unknown")
        assertFalse(detectEmulator(weak).isEmulator)
        assertTrue(detectEmulator(weak, sensorCount = 2).isEmulator)
        assertFalse(detectEmulator(weak, hasTelephony = false).isEmulator)
        val translated = detectEmulator(BuildProfile(hardware = "qcom", abis = listOf("x86_64", "arm64-v8a")))
        assertEquals(listOf("abi:x86_on_arm_soc"), translated.strong)
        val fp = "google/redfin/redfin:14/UQ1A/1:user/release-keys"
        assertEquals(listOf("fingerprint:brand+device_mismatch"),
            detectEmulator(BuildProfile(fingerprint = fp, brand = "samsung", manufacturer = "samsung", device = "a52")).weak)
        // With manufacturer Google, the samsung brand no longer counts against the google
        // fingerprint, so only the device mismatch is reported.
        assertEquals(listOf("fingerprint:device_mismatch"),
            detectEmulator(BuildProfile(fingerprint = fp, brand = "samsung", manufacturer = "Google", device = "a52")).weak)
        assertEquals(listOf("strong/sensor_vendor:goldfish"),
            detectEmulator(BuildProfile(), hardwareTells = hardwareEmulatorTells(HardwareProfile(sensors = listOf("Accel|Goldfish", "Gyro|goldfish")))).tiered)
    }

    @Test fun `cloning data dir rules and user id`() {
        assertEquals(CloneEvidence(), detectCloning("/data/data/com.app", "com.app", 10123))
        // The uid 1010123 falls in user 10's block of Android's 100000 uids per user, which
        // matches the /data/user/10 path, so no tell is raised and only the user id is kept.
        assertEquals(CloneEvidence(androidUserId = 10), detectCloning("/data/user/10/com.app", "com.app", 1010123))
        assertEquals(listOf("data_dir:unexpected"), detectCloning("/data/data/com.app/", "com.app", 10123).tells)
        assertEquals(listOf("data_dir:unexpected", "data_dir_marker:parallel", "hosted_by:com.lbe.parallel",
            "hosted_by:com.lbe.parallel.intl"), detectCloning("/data/data/com.lbe.parallel.intl/parallel/com.app", "com.app", 10123).tells)
    }

    @Test fun `device id rejections`() {
        for (bogus in listOf("  ", "0000", "9774D56D682E549C")) assertNull(bogus, deriveDeviceId(bogus, "pk"))
        // Unlike deriveDeviceId, hashAnchor still hashes BROKEN_SSAID: the digest covers the
        // lowercase hex with the key appended and no separator.
        assertEquals(sha256Hex("9774d56d682e549cpk"), hashAnchor(BROKEN_SSAID, "pk"))
        assertNull(hashAnchor("000", "pk"))
    }

    @Test fun `hardware profile needs three components`() {
        assertNull(hardwareProfileId(HardwareProfile(sensors = listOf("a|b"), cpuCores = 8), "pk"))
        val profile = HardwareProfile(cpuCores = 8, totalRamMb = 3900, totalStorageGb = 0)
        // RAM of 3900 and 4095 MB must give the same id, so small RAM differences may not change
        // it.
        assertEquals(hardwareProfileId(profile, "pk"), hardwareProfileId(profile.copy(totalRamMb = 4095), "pk"))
        // The key is hashed in, and unequal ids also rule out both being null.
        assertFalse(hardwareProfileId(profile, "pk") == hardwareProfileId(profile, "pk2"))
    }

    @Test fun `job 10 without the client the request answers library_absent`() {
        val urls = System.getProperty("java.class.path").split(File.pathSeparator).map { File(it).toURI().toURL() }
        // With the platform loader as parent, this loader defines the app, Kotlin and Android
        // classes itself, so every Play client class they reach is refused.
        val loader = object : URLClassLoader(urls.toTypedArray(), ClassLoader.getPlatformClassLoader()) {
            override fun findClass(name: String): Class<*> =
                if (name.startsWith("com.google.android.play.")) throw ClassNotFoundException(name) else super.findClass(name)
        }
        val context = loader.loadClass("android.content.Context")
        val function = loader.loadClass("kotlin.jvm.functions.Function1")
        var result: Any? = null
        val onResult = Proxy.newProxyInstance(loader, arrayOf(function)) { _, _, args -> result = args[0]; null }
        val integrity = loader.loadClass("io.taldeza.android.Integrity")
        // This calls Integrity.INSTANCE.request with a ContextWrapper around null, nonce "n" and
        // no project number. The assertion right after it needs onResult to have run before
        // request returns.
        integrity.getMethod("request", context, String::class.java, java.lang.Long::class.java, function).invoke(
            integrity.getField("INSTANCE").get(null),
            loader.loadClass("android.content.ContextWrapper").getConstructor(context).newInstance(null), "n", null, onResult)
        // The comparison is by text because the result's class belongs to the other loader and
        // would never equal a test-side IntegrityResult.
        assertEquals("Unavailable(reason=library_absent)", result.toString())
    }
}
