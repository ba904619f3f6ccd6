package se.norsazo.player.ui.theme

import androidx.compose.material.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Text styles of the player overlay on phones: body1 is the small bold label of the live
 * indicator and of the scrub position.
 */
val typographyMobile: Typography = Typography(
    body1 = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 16.sp),
)
