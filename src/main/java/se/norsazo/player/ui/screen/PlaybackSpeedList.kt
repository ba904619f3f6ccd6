/*
 * Shows a list of playback speeds and marks the one the player is using now. PlaybackSpeedList
 * gets the player from LocalMediaPlayer, watches its settings as Compose state, and draws one
 * PlaybackSpeedListItem for each entry in ModalScreen.PlaybackSpeed.playbackSpeedConstants. A tap
 * sends that row's speed back to the player, and the check mark moves once the new settings come
 * through that state.
 */
@file:OptIn(ExperimentalMaterialApi::class)

package se.norsazo.player.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.ListItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import se.norsazo.player.common.MediaPlayer

@Composable
fun PlaybackSpeedList() {
    val mediaPlayer = LocalMediaPlayer.current
    // collectAsState makes this list recompose each time settingsState emits, so the checked row
    // follows the current speed.
    val settings by mediaPlayer.settingsState.collectAsState()

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Rows are matched with exact Float equality, so if the stored speed equals no entry, no
        // row is checked.
        ModalScreen.PlaybackSpeed.playbackSpeedConstants.forEach {
            // Only the playback speed is changed; all other player settings keep their defaults.
            PlaybackSpeedListItem(it, it.speed == settings.playbackSpeed) { speed ->
                mediaPlayer.setPlayerSettings(playbackSpeed = speed)
            }
        }
    }
}

@Composable
fun PlaybackSpeedListItem(
    item: ModalScreen.PlaybackSpeed.PlaybackSpeedItem,
    selected: Boolean,
    onClick: (Float) -> Unit
) {
    // The whole row is clickable and passes only item.speed, so the caller decides what to do with
    // it.
    ListItem(
        modifier = Modifier.clickable { onClick(item.speed) },
        trailing = {
            if (selected) {
                // The check icon is drawn only for the selected row; the trailing slot stays empty
                // on every other row.
                Icon(
                    painter = painterResource(id = se.norsazo.player.ui.R.drawable.ic_check),
                    contentDescription = "Vald",
                    modifier = Modifier.size(24.dp),
                    tint = colorResource(id = se.norsazo.player.ui.R.color.primary_green)
                )
            }
        }
    ) {
        // The row's label is the item's toString().
        Text(item.toString())
    }
}
