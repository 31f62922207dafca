/*
 * Application entry point that builds one Graph per process in onCreate, then starts widgets and
 * registers the low-importance VPN notification channel. Other components reach the graph through
 * the companion's graph(context).
 */
package com.bratevel.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.bratevel.app.data.KeystoreBox
import com.bratevel.app.ui.UiStrings
import com.bratevel.app.widget.RumiWidgets

/** Единый экземпляр графа зависимостей на процесс. */
class RumiApp : Application() {

    lateinit var graph: Graph
        private set

    override fun onCreate() {
        super.onCreate()
        UiStrings.initialize(this)
        // UiStrings is initialized first and the graph is assigned before RumiWidgets.start.
        // Reading the lateinit graph before this assignment throws
        // UninitializedPropertyAccessException.
        graph = Graph(this, KeystoreBox())
        RumiWidgets.start(this)
        val manager = getSystemService(NotificationManager::class.java)
        // Runs on every process start; creating a channel whose ID already exists does not
        // duplicate it.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_VPN,
                UiStrings.text("Состояние VPN"),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = UiStrings.text("Показывает, что VPN RUMI работает, и позволяет отключить его")
                setShowBadge(false)
            },
        )
    }

    companion object {
        const val CHANNEL_VPN = "vpn"

        /**
         * Goes through applicationContext, so any Context from this app works; the cast assumes
         * the manifest uses RumiApp.
         */
        fun graph(context: Context): Graph = (context.applicationContext as RumiApp).graph
    }
}
