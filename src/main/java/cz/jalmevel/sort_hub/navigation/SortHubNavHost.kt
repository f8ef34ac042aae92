/*
 * Builds the app's navigation graph of four typed routes inside a NavHost, with one snackbar host
 * drawn over it at the bottom. Screens never get the NavController; they get callbacks that
 * navigate or post a UiText, which is resolved to a String with the local context before display.
 * Scan is the start route and is removed when moving to summary, so back from summary leaves the
 * graph. Every return to scan goes through navigateToFreshScan, which clears summary and
 * everything above it.
 */
package cz.jalmevel.sort_hub.navigation

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import cz.jalmevel.sort_hub.presentation.UiText
import cz.jalmevel.sort_hub.presentation.about.AboutRoot
import cz.jalmevel.sort_hub.presentation.edit.EditRoot
import cz.jalmevel.sort_hub.presentation.scan.ScanRoot
import cz.jalmevel.sort_hub.presentation.summary.SummaryRoot
import kotlinx.coroutines.launch

@Composable
fun SortHubNavHost(modifier: Modifier = Modifier) {
    val navController = rememberNavController()
    // Kept across recompositions, so queued or visible snackbars are not lost when the host
    // recomposes.
    val snackbarHostState = remember { SnackbarHostState() }
    // showSnackbar suspends until dismissed, so each message gets its own coroutine here; the host
    // state shows them one after another, and they are cancelled when this composable leaves
    // composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Shared snackbar sink: screens pass a UiText, which is resolved with the local context.
    val showSnackbar: (UiText) -> Unit = remember(scope, context) {
        { message ->
            scope.launch { snackbarHostState.showSnackbar(message = message.resolve(context)) }
        }
    }

    // The SnackbarHost is declared after the NavHost, so it draws on top of every screen.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        NavHost(
            navController = navController,
            startDestination = ScanRoute,
            modifier = Modifier.fillMaxSize()
        ) {
            composable<ScanRoute> {
                ScanRoot(
                    onNavigateToSummary = {
                        navController.navigate(SummaryRoute) {
                            // Remove the scan screen from the back stack.
                            popUpTo(ScanRoute::class) { inclusive = true }
                        }
                    },
                    onShowSnackbar = showSnackbar,
                    onNavigateToAbout = { navController.navigate(AboutRoute) { launchSingleTop = true } },
                )
            }
            composable<SummaryRoute> {
                SummaryRoot(
                    onNavigateToScan = { navController.navigateToFreshScan() },
                    onNavigateToEdit = { navController.navigate(EditRoute) },
                    onShowSnackbar = showSnackbar
                )
            }
            composable<EditRoute> {
                EditRoot(
                    onNavigateBack = { navController.popBackStack() },
                    onNavigateToScan = { navController.navigateToFreshScan() },
                    onShowSnackbar = showSnackbar
                )
            }
            // Opened with launchSingleTop, so repeated taps do not stack copies; popBackStack then
            // returns to scan.
            composable<AboutRoute> {
                AboutRoot(onNavigateBack = { navController.popBackStack() })
            }
        }
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

/** Navigates to the scan screen, popping the summary destination and everything above it. */
private fun NavController.navigateToFreshScan() {
    // With a back stack of Summary then Edit, popping up to Summary inclusive removes both,
    // leaving only the new Scan.
    navigate(ScanRoute) {
        popUpTo(SummaryRoute::class) { inclusive = true }
        launchSingleTop = true
    }
}

/** Resolves a [UiText] to a plain String. */
private fun UiText.resolve(context: Context): String = when (this) {
    is UiText.DynamicString -> value
    is UiText.StringResource -> context.getString(id, *args.toTypedArray())
}
