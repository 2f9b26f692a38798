package com.mivolia.hotworkpad

import android.app.Application
import com.mivolia.hotworkpad.data.AppContainer

/**
 * Application that owns the app-scoped [AppContainer].
 */
class HotWorkPadApp : Application() {
    /**
     * Assigned once in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // Pre-load all permits on startup
        container.permits.loadAll()
    }
}
