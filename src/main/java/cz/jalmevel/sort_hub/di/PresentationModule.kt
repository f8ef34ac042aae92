package cz.jalmevel.sort_hub.di

import androidx.core.content.pm.PackageInfoCompat
import cz.jalmevel.sort_hub.BuildConfig
import cz.jalmevel.sort_hub.presentation.about.AboutViewModel
import cz.jalmevel.sort_hub.presentation.edit.EditViewModel
import cz.jalmevel.sort_hub.presentation.scan.ScanViewModel
import cz.jalmevel.sort_hub.presentation.summary.SummaryViewModel
import java.net.URI
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.dsl.viewModel
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

/** The screens' view models. */
val presentationModule = module {
    viewModelOf(::ScanViewModel)
    viewModelOf(::SummaryViewModel)
    viewModelOf(::EditViewModel)
    viewModel {
        val context = androidContext()
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        AboutViewModel(
            dataSource = get(),
            installedVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo).toInt(),
            installedVersionName = packageInfo.versionName.orEmpty(),
            yard = BuildConfig.YARD,
            serverHost = URI(BuildConfig.BASE_URL).host.orEmpty(),
            installPermission = get(),
            scannerInput = get(),
        )
    }
}
