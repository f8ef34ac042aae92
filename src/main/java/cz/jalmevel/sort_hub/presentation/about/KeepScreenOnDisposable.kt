package cz.jalmevel.sort_hub.presentation.about

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(private val view: View) :
    DisposableEffectResult {
    /**
     * Runs when the effect leaves composition and always clears the keep-screen-on flag.
     */
    override fun dispose() {
        view.keepScreenOn = false
    }
}
