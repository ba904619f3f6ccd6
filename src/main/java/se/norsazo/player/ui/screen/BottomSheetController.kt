package se.norsazo.player.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Controller that manages which ModalBottomSheet (bottom sheet) is visible.
 */
@ExperimentalMaterialApi
class BottomSheetController(val state: ModalBottomSheetState) {
    /**
     * The current screen being displayed. Set to null if nothing is visible.
     */
    val current = MutableStateFlow<BottomSheetScreen?>(null)

    /**
     * Call this to show [sheetScreen].
     */
    suspend fun show(sheetScreen: BottomSheetScreen) {
        // Set the screen before showing, so the sheet opens with its new content rather than the
        // previous or empty one.
        current.value = sheetScreen
        state.show()
    }

    /**
     * Hide the current sheet, if any.
     */
    suspend fun hide() {
        // This leaves current in place. SheetLayout clears it once the sheet reports not visible,
        // so the content stays shown while the sheet hides.
        state.hide()
    }

    val isVisible: Boolean
        get() = state.isVisible

    /**
     * What the player's "more" button opens: the playback speed sheet.
     */
    var showBottomSheet: (suspend () -> Unit)? = { show(BottomSheetScreen.PlaybackSpeed) }

    @Composable
    fun SheetLayout() {
        val scope = rememberCoroutineScope()
        val current by current.collectAsState()
        // Clear the current screen once the sheet has been hidden
        LaunchedEffect(state.isVisible) {
            if (!state.isVisible) {
                this@BottomSheetController.current.value = null
            }
        }
        // Back is intercepted only while a screen is set, and it then closes the sheet.
        if (current != null) {
            BackHandler {
                scope.launch { hide() }
            }
            current!!.content()
        } else {
            Box(modifier = Modifier.fillMaxSize())
        }
    }
}

/**
 * The playback speed sheet. Built once and shared, so every use gets this same default lambda.
 */
@Composable
fun PlaybackSpeed(
    content: @Composable () -> Unit = {
        PlaybackSpeedList()
    }
) {
    content()
}
