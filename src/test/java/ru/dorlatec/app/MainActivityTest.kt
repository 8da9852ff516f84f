/*
 * Runs MainActivity under Robolectric against a local HTTPS/HTTP server that serves the files of a
 * temporary folder, and checks the update flow's dialogs, toasts and started intents. Each test
 * writes server files with serve or latest, starts the activity, and drives buttons or the menu.
 * It then calls settle so that background work and what it posted to the main looper finish before
 * asserting. Time is simulated by shifting the timestamps stored in the update preferences.
 */
package ru.dorlatec.app

import android.content.Context
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Root folder the server answers from; each test gets a fresh one.
     */
    @get:Rule val folder = TemporaryFolder()
    /**
     * Empty until a test first calls serve; every server is stopped after each test.
     */
    private var servers = listOf<HttpServer>()
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("nuvora_update", Context.MODE_PRIVATE)
    /**
     * Where the tests expect version 21 to be downloaded; the asserts check its contents, or that
     * it is absent after a refused download.
     */
    private val apk get() = File(app.cacheDir, "updates/Nuvora-21.apk")

    @After
    fun stopServer() {
        // A zero delay stops each server at once, so the next test can bind the same ports.
        servers.forEach { it.stop(0) }
        // FileProvider keeps the first test's cache folder for the whole run: each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>)
            .clear()
    }

    // The stand-in serves the folder's files; it starts with the first file a test writes.
    private fun serve(path: String, text: String) {
        // The server reads files on every request, so files written after it starts, or deleted
        // later, take effect immediately.
        if (servers.isEmpty()) servers = UpdateServer.start(folder.root.toPath())
        File(folder.root, path).apply { parentFile.mkdirs() }.writeText(text)
    }

    /**
     * The default url is HTTPS, so only the version_code decides whether an update is offered.
     */
    private fun latest(code: Int, url: String = "https://updates.example/Nuvora.apk") =
        serve("api/app/latest", """{"version_code": $code, "version": "1.0.$code", "url": "$url"}""")

    // Idles the main looper until Updater's threads have ended and what they posted has run.
    private fun settle() {
        // Bounded wait: if background threads never end, the loop gives up after 15 seconds.
        val end = System.currentTimeMillis() + 15_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (Thread.getAllStackTraces().keys.any { it.javaClass.name.startsWith("kotlin.concurrent") } &&
            System.currentTimeMillis() < end)
        // One more idle runs callbacks posted just before the last thread ended.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * setup runs create, start and resume, so the automatic check in onCreate has run and settled
     * when this returns.
     */
    private fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { settle() }

    private fun menu(activity: MainActivity) = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar)!!.menu

    private fun checkFromMenu(activity: MainActivity) {
        ShadowToast.reset()
        // Item 0 is the only menu item and triggers the manual check; the toast reset keeps an
        // earlier toast from satisfying the next assert.
        menu(activity).performIdentifierAction(menu(activity).getItem(0).itemId, 0)
        settle()
    }

    /**
     * The latest dialog may already be dismissed, so a hidden one counts as none.
     */
    private fun shown() = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }
    private fun title(dialog: AlertDialog?) = dialog!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text
    private fun message(dialog: AlertDialog?) = dialog!!.findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun press(button: Int) {
        shown()!!.getButton(button).performClick()
        settle()
    }

    // Time passes: the stored moments of the last check and of "Позже" move back.
    private fun hoursLater(hours: Long) = prefs.edit()
        .putLong("checked", prefs.getLong("checked", 0) - hours * 3600_000)
        .putLong("later_at", prefs.getLong("later_at", 0) - hours * 3600_000).apply()

    private fun assertInstaller(intent: Intent) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // A content URI under the app's updates authority pointing at the cached APK, with read
        // permission granted, as the installer intent needs.
        assertEquals("content://ru.dorlatec.app.updates/updates/Nuvora-21.apk", intent.dataString)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun startsWithActionBarAndChecksFromMenu() {
        // No serve call has been made in this test, so nothing listens and the manual check
        // reports no connection.
        val activity = start().get()
        assertEquals("Nuvora", activity.supportActionBar!!.title)
        assertEquals("Проверить обновления", menu(activity).getItem(0).title)
        checkFromMenu(activity)
        assertEquals("Нет связи с сервером", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun automaticCheckSkipsCurrentVersionAndAsksAtMostEverySixHours() {
        latest(20)
        // Version 20 is not newer, so nothing is offered. The second start runs right away, within
        // the six-hour window, so version 21 is not asked about either.
        start()
        assertNull(shown())
        latest(21)
        start()
        assertNull(shown())
    }

    @Test
    fun automaticCheckOffersNewerVersionAndPostponesItForADay() {
        latest(21)
        start()
        assertEquals("Доступно обновление", title(shown()))
        assertTrue(message(shown()).contains("Nuvora 1.0.21"))
        press(BUTTON_NEGATIVE)
        // Seven hours after "Позже": the check is due again, but the day's postponement of 21
        // still holds. At fourteen hours, 22 is offered even though a day has not passed.
        hoursLater(7)
        start()
        assertNull(shown())
        latest(22)
        hoursLater(7)
        start()
        assertTrue(message(shown()).contains("1.0.22"))
    }

    @Test
    fun manualCheckOffersPostponedVersionAndReportsTheRest() {
        latest(21)
        val activity = start().get()
        press(BUTTON_NEGATIVE)
        // A manual check ignores the postponement. Then it reports "latest version" for 20, and
        // gives the same failure toast for a 404 and for JSON without version_code.
        checkFromMenu(activity)
        assertTrue(message(shown()).contains("1.0.21"))
        shown()!!.dismiss()
        latest(20)
        checkFromMenu(activity)
        assertEquals("У вас последняя версия", ShadowToast.getTextOfLatestToast())
        File(folder.root, "api/app/latest").delete()
        checkFromMenu(activity)
        assertEquals("Не удалось проверить обновления", ShadowToast.getTextOfLatestToast())
        serve("api/app/latest", """{"version": "1.0.21"}""")
        checkFromMenu(activity)
        assertEquals("Не удалось проверить обновления", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadFollowsHttpsRedirectThenInstallerStarts() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        latest(21, "https://updates.example/get/latest.apk")
        // The HTTPS url answers 302 to a relative path; the body of 140,000 characters must arrive
        // whole.
        serve("get/latest.apk.redirect", "/files/Nuvora-1.0.21.apk")
        serve("files/Nuvora-1.0.21.apk", "APK 21 ".repeat(20_000))
        val activity = start().get()
        press(BUTTON_POSITIVE)
        assertEquals("APK 21 ".repeat(20_000), apk.readText())
        assertInstaller(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun downloadRefusesPlainHttpAndKeepsNoFile() {
        serve("Nuvora.apk", "APK 21")
        serve("insecure.apk.redirect", "http://updates.example/Nuvora.apk")
        // First a direct http address, then HTTPS redirecting to http: both must fail and leave no
        // APK.
        for (url in listOf("http://updates.example/Nuvora.apk", "https://updates.example/insecure.apk")) {
            latest(21, url)
            checkFromMenu(start().get())
            press(BUTTON_POSITIVE)
            assertEquals("Не удалось скачать обновление. Попробуйте позже", ShadowToast.getTextOfLatestToast())
            assertFalse(apk.exists())
        }
    }

    @Test
    fun installWaitsForPermissionAndRunsOnReturn() {
        latest(21)
        serve("Nuvora.apk", "APK 21")
        val controller = start()
        // Installs aren't allowed yet, so a permission dialog appears and its positive button
        // opens the per-package settings.
        press(BUTTON_POSITIVE)
        assertEquals("Разрешите установку", title(shown()))
        press(BUTTON_POSITIVE)
        val settings = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:ru.dorlatec.app", settings.dataString)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming reaches onResume, which makes Updater install the download it held
        // back.
        controller.pause().resume()
        assertInstaller(shadowOf(controller.get()).nextStartedActivity)
    }
}
