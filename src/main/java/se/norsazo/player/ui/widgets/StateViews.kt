package se.norsazo.player.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import se.norsazo.player.common.MediaPlayer
import se.norsazo.player.common.model.state.PlayerError
import se.norsazo.player.ui.R
import se.norsazo.player.ui.utils.timeString

/**
 * The message of a player error, with a retry button. Errors that should not be displayed draw
 * nothing.
 */
@Composable
fun ToComposable(error: PlayerError, retryAction: () -> Unit) {
    if (!error.shouldDisplayError) return
    val message = when {
        error.isGeoBlocked -> stringResource(R.string.error_geo_blocked)
        error is PlayerError.NetworkError && error.isNoInternetError() -> stringResource(R.string.error_no_internet)
        else -> stringResource(R.string.error_general)
    }
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black).padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = message, color = Color.White, textAlign = TextAlign.Center)
        TextButton(onClick = retryAction) {
            Text(text = stringResource(R.string.retry))
        }
    }
}

/**
 * Over a live item that has not started: its title and the time left until [startTime] (UTC
 * millis), counting down each second. Without a start time only the title shows.
 */
@Composable
fun BoxScope.CountDownView(player: MediaPlayer, startTime: Long?) {
    val playerState by player.playerState.collectAsState()
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(startTime) {
        while (startTime != null && now < startTime) {
            delay(1000 - now % 1000)
            now = System.currentTimeMillis()
        }
    }
    Column(
        modifier = Modifier.align(Alignment.Center).background(Color.Black).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = playerState.currentMediaItem().title, color = Color.White)
        if (startTime != null) {
            Text(
                text = stringResource(R.string.starts_in, timeString(startTime - now)),
                color = Color.White,
            )
        }
    }
}

/** Behind the controls while the video plays on a Chromecast: the title of what is cast. */
@Composable
fun CastBackground(player: MediaPlayer) {
    val playerState by player.playerState.collectAsState()
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = stringResource(R.string.casting), color = Color.Gray)
        Text(text = playerState.currentMediaItem().title, color = Color.White)
    }
}
