/*
 * Draws a small rounded toggle button for a gallery row that shows its selected and focused
 * states. Focus is tracked locally so the button can draw an outline and brighten its icon, and
 * each time it gains focus it increments NavMenu.focusTick.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

private val RowPillShape = RoundedCornerShape(8.dp)
/**
 * Height is the same for every pill; only the width changes.
 */
private val RowPillHeight = 38.dp

@Composable
private fun MiniToggle(
    icon: ImageVector,
    selected: Boolean,
    desc: String,
    onClick: () -> Unit
) {
    // Set only by onFocusChanged below; it drives both the border and the icon tint.
    var focused by remember { mutableStateOf(false) }
    // Devices that report a touchscreen get 44dp width, others 40dp.
    val size = if (LocalContext.current.packageManager.hasSystemFeature("android.hardware.touchscreen"))
        44.dp else 40.dp
    Box(
        modifier = Modifier
            .size(width = size, height = RowPillHeight)
            .clip(RowPillShape)
            .background(if (selected) accent.copy(alpha = 0.4f) else bgCard.copy(alpha = 0.6f))
            .then(if (focused) Modifier.border(2.dp, accent, RowPillShape) else Modifier)
            .onFocusChanged {
                focused = it.isFocused
                // Runs only when focus is gained, not when it is lost.
                if (it.isFocused) NavMenu.focusTick++ // bump the shared focus counter
            }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The icon is bright if the button is either selected or focused.
        Icon(
            icon, contentDescription = desc,
            modifier = Modifier.size(20.dp),
            tint = if (selected || focused) textPrimary else textSecondary
        )
    }
}
