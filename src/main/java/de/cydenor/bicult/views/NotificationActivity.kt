/*
 * Activity that finishes during its own creation, so it shows no screen.
 */
package de.cydenor.bicult.views

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class NotificationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
