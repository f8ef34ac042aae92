package cz.jalmevel.sort_hub.di

import cz.jalmevel.sort_hub.BuildConfig
import cz.jalmevel.sort_hub.data.KtorAppUpdateDataSource
import cz.jalmevel.sort_hub.data.KtorWasteDataSource
import cz.jalmevel.sort_hub.domain.ActiveWasteSession
import cz.jalmevel.sort_hub.domain.AppUpdateDataSource
import cz.jalmevel.sort_hub.domain.TimeProvider
import cz.jalmevel.sort_hub.domain.WasteRemoteDataSource
import cz.jalmevel.sort_hub.presentation.about.InstallPermission
import cz.jalmevel.sort_hub.scanner.ScannerInput
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import java.time.Instant
import kotlinx.serialization.json.Json
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/** The network, the session, the scanner input and the device services the app runs on. */
val dataModule = module {
    single {
        HttpClient(OkHttp) {
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        }
    }
    single<WasteRemoteDataSource> { KtorWasteDataSource(get()) }
    single<AppUpdateDataSource> {
        KtorAppUpdateDataSource(get(), BuildConfig.UPDATE_MANIFEST_URL, androidContext().cacheDir)
    }
    single { ActiveWasteSession() }
    single { ScannerInput() }
    single<TimeProvider> {
        object : TimeProvider {
            override fun now(): Instant = Instant.now()
        }
    }
    single<InstallPermission> {
        val packageManager = androidContext().packageManager
        object : InstallPermission {
            override fun isGranted() = packageManager.canRequestPackageInstalls()
        }
    }
}
