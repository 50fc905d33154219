package io.taldeza.android

import android.provider.Settings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The app's part, on Robolectric's stand-in device; out of the default test run. Asserts nothing:
 * mvn -q test -Dtest=Example [-Dtaldeza.key=pk_demo] [-Dtaldeza.baseUrl=http://127.0.0.1:8787] [-Dtaldeza.androidId=...]
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test fun collect() {
        val application = RuntimeEnvironment.getApplication()
        // Robolectric's device has no ANDROID_ID; a real one does.
        Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID,
            System.getProperty("taldeza.androidId", "5d1f2a9c3b7e4680"))
        val config = Taldeza.Config(
            publishableKey = System.getProperty("taldeza.key", "pk_demo"),
            baseUrl = System.getProperty("taldeza.baseUrl", "http://127.0.0.1:8787"),
        )
        val done = CountDownLatch(1)
        Taldeza.collect(application, config) { report -> println(report); done.countDown() }
        done.await(30, TimeUnit.SECONDS)
    }
}
