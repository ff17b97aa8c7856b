package com.syvonix.example

import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig

/**
 * The example host app: it initialises the SDK with its key, secret and applet store server, and
 * opens an applet by its id.
 */
class ExampleHostApp : Application() {

    /**
     * Initialised in onCreate so the client is ready before any activity or test calls openApplet.
     */
    override fun onCreate() {
        super.onCreate()
        val config = FinAppConfig.Builder()
            .setSdkKey(SDK_KEY)
            .setSdkSecret(SDK_SECRET)
            .setApiUrl(API_SERVER)
            .build()
        FinAppClient.init(this, config)
    }

    fun openApplet(context: Context, appId: String) {
        // With no manager the safe call does nothing, and no applet opens.
        FinAppClient.finAppManager?.startApp(context, appId)
    }

    companion object {
        // The key and secret the store issued to this app; the api server is the store on this machine.
        const val SDK_KEY = "example-sdk-key"
        const val SDK_SECRET = "example-sdk-secret"
        const val API_SERVER = "http://127.0.0.1:18080"
    }
}
