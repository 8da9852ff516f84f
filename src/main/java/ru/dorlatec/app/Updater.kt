/*
 * Checks a remote endpoint for a newer build at most every six hours, asks the user to update,
 * downloads the APK into the cache with a progress dialog and hands it to the system installer
 * through a FileProvider. Control runs check on a worker thread, then ask on the UI thread, then
 * download on another worker, then install; resume completes an install left waiting for
 * permission. All state lives in SharedPreferences plus the in-memory busy flag and pending file.
 */
package ru.dorlatec.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

// Лёгкое самообновление: проверка версии раз в 6ч,
// скачивание APK с прогрессом и системный установщик через FileProvider.
class Updater(private val act: AppCompatActivity) {
    /**
     * Keys used: "checked" holds the last check time, while "later" and "later_at" hold the
     * version code the user postponed and when they did so.
     */
    private val prefs: SharedPreferences =
        act.getSharedPreferences("nuvora_update", Context.MODE_PRIVATE)
    /**
     * APK waiting for the install-from-unknown-sources permission; install sets it and resume
     * consumes it.
     */
    private var pending: File? = null

    /**
     * Reset by the worker thread in finally and read on the caller's thread, so it is volatile to
     * make that reset visible.
     */
    @Volatile
    private var busy = false

    fun check(manual: Boolean = false) {
        if (busy) return
        val now = System.currentTimeMillis()
        // Automatic checks are skipped within 21,600,000 ms (six hours) of the last recorded
        // check; a manual check ignores this throttle.
        if (!manual && now - prefs.getLong("checked", 0L) < 6 * 3600_000L) return
        busy = true
        thread {
            try {
                val c = URL("https://updates.example/api/app/latest").openConnection() as HttpURLConnection
                c.connectTimeout = 8000
                c.readTimeout = 8000
                val info = if (c.responseCode == HttpURLConnection.HTTP_OK)
                    JSONObject(c.inputStream.bufferedReader().use(BufferedReader::readText))
                else null
                c.disconnect()
                // Recorded even on a non-200 reply, but not when the request throws, so a network
                // failure lets the next automatic check retry at once.
                prefs.edit().putLong("checked", now).apply()
                // A missing or non-numeric version_code yields 0, which the first branch below
                // treats as a failed check.
                val code = info?.optInt("version_code") ?: 0
                act.runOnUiThread {
                    when {
                        info == null || code <= 0 ->
                            if (manual) toast("Не удалось проверить обновления")
                        code <= BuildConfig.VERSION_CODE ->
                            if (manual) toast("У вас последняя версия")
                        // An automatic prompt is suppressed only for the postponed code within 24
                        // hours. For example, if 42 was postponed at T, a check at T+10h stays
                        // silent, one at T+25h asks again, and code 43 asks immediately.
                        manual || prefs.getInt("later", 0) != code ||
                            now - prefs.getLong("later_at", 0L) >= 24 * 3600_000L ->
                            ask(code, info.optString("version"), info.optString("url"))
                    }
                }
            } catch (_: Exception) {
                // Automatic checks fail silently; only a manual check reports the error.
                if (manual) act.runOnUiThread { toast("Нет связи с сервером") }
            } finally {
                // Runs on every path, so a failed request never blocks later checks.
                busy = false
            }
        }
    }

    private fun ask(code: Int, version: String, url: String) {
        // The reply arrives after network delay, so the activity may already be closing; showing a
        // dialog then is avoided.
        if (act.isFinishing) return
        AlertDialog.Builder(act)
            .setTitle("Доступно обновление")
            .setMessage(
                "Вышла Nuvora $version с новыми функциями и исправлениями. " +
                    "Обновление займёт минуту — переписка и вход сохранятся."
            )
            .setPositiveButton("Обновить") { _, _ -> download(code, url) }
            .setNegativeButton("Позже") { _, _ ->
                prefs.edit().putInt("later", code).putLong("later_at", System.currentTimeMillis())
                    .apply()
            }
            .show()
    }

    private fun download(code: Int, url: String) {
        val bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal)
        bar.max = 100
        // Stays indeterminate until the first percentage arrives, and for the whole download if
        // the server sends no length.
        bar.isIndeterminate = true
        val text = TextView(act).apply { this.text = "Скачиваем…"; setPadding(0, 0, 0, 16) }
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(64, 32, 64, 8)
            addView(text)
            addView(bar)
        }
        val dialog = AlertDialog.Builder(act)
            .setTitle("Обновление Nuvora")
            .setView(box)
            .setCancelable(false)
            .show()
        thread {
            val dir = File(act.cacheDir, "updates")
            dir.mkdirs()
            // Clears older APKs, so the cache keeps at most this one download.
            dir.listFiles()?.forEach { it.delete() }
            val file = File(dir, "Nuvora-$code.apk")
            try {
                // Редиректы проходим вручную и требуем https, максимум 5 шагов.
                var target = url
                if (!target.startsWith("https://")) throw IllegalStateException("insecure url")
                var hops = 0
                while (true) {
                    val c = URL(target).openConnection() as HttpURLConnection
                    c.instanceFollowRedirects = false
                    c.connectTimeout = 15000
                    c.readTimeout = 30000
                    val rc = c.responseCode
                    // Each 3xx is resolved against the current URL and followed up to five times.
                    // A sixth redirect falls through to the non-200 check and fails as "HTTP 3xx".
                    if (rc in 300..399 && hops < 5) {
                        val loc = c.getHeaderField("Location")
                        target = URL(URL(target), loc).toString()
                        hops++; c.disconnect()
                        if (!target.startsWith("https://")) throw IllegalStateException("insecure redirect")
                        continue
                    }
                    if (rc != HttpURLConnection.HTTP_OK) { c.disconnect(); throw IllegalStateException("HTTP $rc") }
                    val total = c.contentLengthLong
                    var done = 0L
                    var lastPct = -1
                    c.inputStream.use { input ->
                        file.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                if (total > 0) {
                                    // Integer percentage, e.g. 2,560,000 of 10,000,000 bytes gives
                                    // 25. The UI is posted to only when this number changes, so
                                    // there are at most 101 updates.
                                    val pct = (done * 100 / total).toInt()
                                    if (pct != lastPct) {
                                        lastPct = pct
                                        act.runOnUiThread {
                                            bar.isIndeterminate = false
                                            bar.progress = pct
                                            text.text = "Скачиваем… $pct%"
                                        }
                                    }
                                }
                            }
                        }
                    }
                    c.disconnect()
                    // не даём установщику стартовать по обрезанному файлу
                    if (total > 0 && done != total) throw IllegalStateException("incomplete")
                    break
                }
                act.runOnUiThread { dialog.dismiss(); install(file) }
            } catch (_: Exception) {
                file.delete() // не оставляем частичный APK в кэше
                act.runOnUiThread {
                    dialog.dismiss()
                    toast("Не удалось скачать обновление. Попробуйте позже")
                }
            }
        }
    }

    private fun install(file: File) {
        // From API 26 the app needs its own permission to launch an install; older versions skip
        // this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !act.packageManager.canRequestPackageInstalls()) {
            pending = file // после возврата из настроек ставим сами — лишний тап не нужен
            AlertDialog.Builder(act)
                .setTitle("Разрешите установку")
                .setMessage(
                    "Чтобы обновиться, разрешите Nuvora устанавливать приложения: включите " +
                        "переключатель и вернитесь назад."
                )
                .setPositiveButton("Открыть настройки") { _, _ ->
                    try {
                        // The package URI opens this app's own toggle; if no activity handles it,
                        // the toast explains the manual path.
                        act.startActivity(Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${act.packageName}")
                        ))
                    } catch (_: Exception) {
                        toast("Откройте настройки телефона → Приложения → Nuvora → " +
                            "«Установка неизвестных приложений»")
                    }
                }
                .setNegativeButton("Отмена", null)
                .show()
            return
        }
        pending = null
        // The authority must match the FileProvider the app declares for the updates cache
        // directory, or this call throws.
        val uri = FileProvider.getUriForFile(act, "${act.packageName}.updates", file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            act.startActivity(intent)
        } catch (_: Exception) {
            toast("Не удалось открыть установщик")
        }
    }

    // После возврата из настроек разрешений ставим отложенный APK.
    fun resume() {
        val f = pending ?: return
        // If permission is still missing, pending is kept so a later resume can retry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !act.packageManager.canRequestPackageInstalls()) return
        // If the file has vanished, for example because the cache was cleared, the pending install
        // is dropped.
        if (f.exists()) install(f) else pending = null
    }

    /**
     * Must run on the UI thread; worker-thread callers wrap it in runOnUiThread.
     */
    private fun toast(t: String) = Toast.makeText(act, t, Toast.LENGTH_LONG).show()
}
