/*
 * Starts Koin once per process, supplying the application context and loading the data and
 * presentation modules that injected dependencies resolve from.
 */
package cz.jalmevel.sort_hub

import android.app.Application
import cz.jalmevel.sort_hub.di.dataModule
import cz.jalmevel.sort_hub.di.presentationModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class SortHubApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any activity starts, so Koin is already running when an
        // activity first reads an inject() property.
        startKoin {
            androidContext(this@SortHubApplication)
            modules(dataModule, presentationModule)
        }
    }
}
