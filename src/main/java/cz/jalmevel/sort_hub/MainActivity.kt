package cz.jalmevel.sort_hub

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import cz.jalmevel.sort_hub.navigation.SortHubNavHost
import cz.jalmevel.sort_hub.scanner.ScanIntentDeliveryPolicy
import cz.jalmevel.sort_hub.scanner.ScanPayloadProcessor
import cz.jalmevel.sort_hub.scanner.ScannerContract
import cz.jalmevel.sort_hub.scanner.ScannerInput
import cz.jalmevel.sort_hub.scanner.OverlayPermissionPolicy
import cz.jalmevel.sort_hub.ui.components.dialogInset
import cz.jalmevel.sort_hub.ui.components.sortHubDialogProperties
import cz.jalmevel.sort_hub.ui.keyboard.ImeControl
import cz.jalmevel.sort_hub.ui.keyboard.LocalImeControl
import cz.jalmevel.sort_hub.ui.keyboard.TerminalImeGate
import cz.jalmevel.sort_hub.ui.theme.SortHubTheme
import org.koin.android.ext.android.inject

class MainActivity : ComponentActivity() {

    private val scannerInput: ScannerInput by inject()

    private var scanReceiverRegistered = false

    private val scanResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            ScanPayloadProcessor.rawValue(intent.action, intent::getStringExtra)
                ?.let(scannerInput::submit)
        }
    }

    /**
     * Live state of the "Display over other apps" special permission. Read from
     * [Settings.canDrawOverlays] and re-read in [onResume], so granting it from
     * Settings updates the UI without a restart and hides the setup dialog.
     */
    private var canDrawOverlays by mutableStateOf(false)
        private set

    /**
     * Submits the initial intent's data (as decided by [ScanIntentDeliveryPolicy])
     * to the scanner input and sets up the UI.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val initial = ScanIntentDeliveryPolicy.initialValue(
            rawValue = intent?.dataString,
            isActivityRecreated = savedInstanceState != null,
        )
        initial?.let(scannerInput::submit)
        // Seed the persisted-grant check so a returning user never sees the
        // dialog flash on cold start when overlay was already authorized.
        canDrawOverlays = Settings.canDrawOverlays(this)

        setContent {
            SortHubTheme {
                // A single remembered [ImeControl] is provided to the whole
                // content and handed to the IME gate.
                val imeControl = remember { ImeControl() }
                CompositionLocalProvider(LocalImeControl provides imeControl) {
                    TerminalImeGate(control = imeControl) { SortHubNavHost() }
                }

                // Setup dialog without a dismiss action: shown until the overlay
                // permission is granted.
                if (OverlayPermissionPolicy.shouldShowSetup(canDrawOverlays)) {
                    AlertDialog(
                        onDismissRequest = {},
                        title = { Text(stringResource(R.string.overlay_permission_title)) },
                        text = { Text(stringResource(R.string.overlay_permission_body)) },
                        modifier = Modifier.dialogInset(),
                        properties = sortHubDialogProperties,
                        confirmButton = {
                            TextButton(onClick = ::openOverlayPermissionSettings) {
                                Text(stringResource(R.string.overlay_permission_action))
                            }
                        },
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-check on return from the Settings screen: hide the dialog once the
        // user grants the permission.
        canDrawOverlays = Settings.canDrawOverlays(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)

        intent.dataString?.let(scannerInput::submit)
    }

    override fun onStart() {
        super.onStart()

        ContextCompat.registerReceiver(
            this,
            scanResultReceiver,
            IntentFilter(ScannerContract.INFO_WEDGE_RESULT_ACTION),
            ContextCompat.RECEIVER_EXPORTED,
        )
        scanReceiverRegistered = true
    }

    override fun onStop() {
        if (scanReceiverRegistered) {
            unregisterReceiver(scanResultReceiver)
            scanReceiverRegistered = false
        }
        super.onStop()
    }

    /**
     * Deep-link to this app's "Display over other apps" settings screen. The
     * `package:` URI on [Settings.ACTION_MANAGE_OVERLAY_PERMISSION] targets the
     * per-app toggle. If that activity cannot be started, the generic Settings
     * root is opened instead.
     */
    private fun openOverlayPermissionSettings() {
        val deepLink = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName"),
        )
        runCatching {
            startActivity(deepLink)
        }.onFailure {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }
}
