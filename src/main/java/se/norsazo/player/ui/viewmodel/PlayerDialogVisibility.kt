package se.norsazo.player.ui.viewmodel

/**
 * Data class to hold player dialog visibility states
 */
data class PlayerDialogVisibility(
    val isAccessibilityDialogVisible: Boolean,
    val isSettingsDialogVisible: Boolean
)
