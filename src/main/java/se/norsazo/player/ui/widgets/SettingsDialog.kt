/*
 * Renders a media player's settings dialog with optional switches for autoplay and a data-rate
 * limit, plus a Close button. SettingsDialog reads the player's settings state and shows a
 * SettingsSelector row for each switch that controllerConfiguration turns on. Selectors do not
 * hold their own value: they report the requested value through callbacks, and the shown value
 * changes only when the player's settings state changes. Both dismissing the dialog and pressing
 * Close call onClose.
 */
package se.norsazo.player.ui.widgets

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import se.norsazo.player.common.MediaPlayer
import se.norsazo.player.ui.R
import se.norsazo.player.ui.screen.ControllerConfiguration

@Composable
fun SettingsDialog(
    player: MediaPlayer,
    onClose: () -> Unit,
    onAutoPlayChanged: (Boolean) -> Unit,
    onLimitBitrate: (Boolean) -> Unit,
    controllerConfiguration: ControllerConfiguration
) {

    // collectAsState makes the dialog recompose whenever the player emits new settings, so the
    // switches follow the player's state.
    val settingsState = player.settingsState.collectAsState().value
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    // In landscape the platform default dialog width applies. In portrait it is turned off, so the
    // fillMaxWidth column can span the screen minus the 8dp surface padding.
    Dialog(
        onDismissRequest = { onClose() },
        properties = DialogProperties(
            usePlatformDefaultWidth = isLandscape
        )
    ) {
        Surface(
            modifier = Modifier.padding(8.dp),
            shape = RoundedCornerShape(8.0.dp)
        ) {
            Column(modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 0.dp,
                    vertical = 8.dp
                )) {

                // The autoplay row appears only when the configuration asks for it. If both flags
                // are false, only the spacer, divider and Close button are shown.
                if(controllerConfiguration.showSettingsAutoPlay) {
                    SettingsSelector(stringResource(R.string.autoplay), settingsState.autoPlay, onAutoPlayChanged)
                }

                if(controllerConfiguration.showSettingsLimitDataRate) {
                    SettingsSelector(stringResource(R.string.limit_datarate), settingsState.forceLowestBitrate, onLimitBitrate)
                }

                Spacer(Modifier.height(16.dp))
                Divider()

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(onClick = { onClose() }) {
                        Text(text = "Close")
                    }
                }
            }
        }
    }
}

@Composable
fun SettingsSelector(
    label: String,
    enabled: Boolean,
    onSwitchClicked: (Boolean) -> Unit
) {

    // Clicking anywhere on the row sends the opposite of the current value; for example, enabled
    // true sends false. Clicking the Switch itself passes the Switch's new value through
    // onCheckedChange.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp)
            .selectable(
                selected = enabled,
                onClick = { onSwitchClicked(!enabled) }
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label)
        // Thumb colors come from the theme: primary when checked, onSurface when unchecked.
        Switch(
            checked = enabled,
            onCheckedChange = onSwitchClicked,
            colors = SwitchDefaults.colors(
                checkedThumbColor = MaterialTheme.colors.primary,
                uncheckedThumbColor = MaterialTheme.colors.onSurface,
            )
        )
    }
}
