/*
 * Keeps one login-fetch State alive across activity recreation through the AndroidX
 * SavedStateRegistry. register must be called before the owner's onCreate so that the observer can
 * read the bundle saved under BUNDLE_KEY and pass it to restoreState. It also registers this
 * holder as the provider, so saveState writes the current state back under that key. clearState
 * drops the state back to an empty one.
 */
package se.norsazo.share.login.fetcher.contract

import android.os.Build
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner

internal class ShareLoginStateHolder : SavedStateRegistry.SavedStateProvider {
    companion object {
        const val BUNDLE_KEY = "se.norsazo.share.login.savedInstanceState"
        const val STATE_KEY = "se.norsazo.share.login.savedInstanceState.state"
    }

    /**
     * Only restoreState and clearState replace this instance, and saveState writes whichever
     * instance is current at save time.
     */
    var state: State = State()

    fun register(
        lifecycle: Lifecycle,
        registry: SavedStateRegistry,
    ) {
        lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onCreate(owner: LifecycleOwner) {
                    // The owner is cast instead of using the registry argument; if it is not a
                    // SavedStateRegistryOwner, savedState is null and the current state is kept.
                    val savedState =
                        (owner as? SavedStateRegistryOwner)
                            ?.savedStateRegistry
                            ?.consumeRestoredStateForKey(BUNDLE_KEY)
                    restoreState(savedState)
                }
            },
        )
        // Registering the same key twice on one registry throws, so register should run once per
        // registry.
        registry.registerSavedStateProvider(BUNDLE_KEY, this)
    }

    @Suppress("DEPRECATION") // pre-TIRAMISU getParcelable overload
    fun restoreState(savedState: Bundle?) {
        // A null bundle means nothing was saved, so the existing state is kept rather than reset.
        if (savedState == null) return
        // A bundle without STATE_KEY yields null here, which falls back to a fresh empty State.
        state =
            savedState
                .run {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        getParcelable(STATE_KEY, State::class.java)
                    } else {
                        getParcelable<State>(STATE_KEY)
                    }
                }
                ?: State()
    }

    /**
     * Called by the registry when it saves, and the result is stored under BUNDLE_KEY.
     */
    override fun saveState(): Bundle = Bundle().apply { putParcelable(STATE_KEY, state) }

    fun clearState() {
        state = State()
    }
}
