package ru.dorlatec.app

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity

// Запуск: автоматическая проверка обновлений при старте, ручная — из меню.
class MainActivity : AppCompatActivity() {
    private lateinit var updater: Updater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updater = Updater(this)
        // Automatic check; the menu passes manual = true.
        updater.check()
    }

    // Вернулись из настроек разрешений — Updater ставит отложенный APK.
    override fun onResume() {
        super.onResume()
        // Also runs once right after onCreate.
        updater.resume()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add("Проверить обновления")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The menu holds only this entry, so any item means a manual check.
        updater.check(manual = true)
        return true
    }
}
