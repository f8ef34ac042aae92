/*
 * Opens MainActivity with the scanned deep link as its data, but only when the screen is
 * interactive and the device unlocked. Other actions, invalid links, and missing system services
 * end the broadcast without action.
 */
package cz.jalmevel.sort_hub.scanner

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import cz.jalmevel.sort_hub.MainActivity

class ScanResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val powerManager = context.getSystemService(PowerManager::class.java)
        val keyguardManager = context.getSystemService(KeyguardManager::class.java)
        val isPresented = powerManager?.isInteractive == true && keyguardManager?.isDeviceLocked == false
        val deepLink = ScanLaunchPolicy.deepLinkToLaunch(
            rawValue = ScanPayloadProcessor.rawValue(intent.action, intent::getStringExtra),
            isDeviceUnlocked = isPresented,
        ) ?: return

        context.startActivity(
            Intent(context, MainActivity::class.java).apply {
                data = Uri.parse(deepLink)
                // NEW_TASK is required to start an activity from a receiver context, and
                // SINGLE_TOP with CLEAR_TOP lets an existing MainActivity in the task receive the
                // link.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            },
        )
    }
}
