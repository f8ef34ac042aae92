package cz.jalmevel.sort_hub.ui.keyboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformTextInputSession
import kotlinx.coroutines.awaitCancellation

/**
 * Provides fresh [ImeControl] state to nested screens.
 */
val LocalImeControl = staticCompositionLocalOf { ImeControl() }

/**
 * Gates Compose input-method activation for [content].
 *
 * While the control is disabled, the interceptor suspends with
 * `awaitCancellation()` instead of starting the input method. Calling
 * [ImeControl.show] recreates the interceptor so a new session can start.
 */
@Composable
fun TerminalImeGate(
    control: ImeControl,
    content: @Composable () -> Unit,
) {
    val enabled = control.isEnabled
    val generation = control.generation

    // Keyed on generation as well as enabled, so show() while already enabled still creates a new
    // interceptor instance.
    val interceptor = remember(enabled, generation) {
        object : PlatformTextInputInterceptor {
            override suspend fun interceptStartInputMethod(
                request: PlatformTextInputMethodRequest,
                session: PlatformTextInputSession,
            ): Nothing {
                // enabled is the value captured when this interceptor was created; it is not read
                // again later.
                if (enabled) {
                    session.startInputMethod(request)
                } else {
                    // The return type is Nothing, so this branch must suspend until the session is
                    // cancelled. It never returns normally.
                    awaitCancellation()
                }
            }
        }
    }

    InterceptPlatformTextInput(
        interceptor = interceptor,
        content = content,
    )
}
