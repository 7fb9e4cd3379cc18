/*
 * Builds D-pad-friendly Compose controls for a TV screen: chips and buttons that grow and get an
 * outline when focused, a text field that only takes input after it has been activated, and a
 * small status text. The text field builds one Modifier chain for focus requesters, arrow
 * navigation, OK activation, Enter handling and focus tracking. It puts that chain on either a
 * hand-styled BasicTextField or a Material TextField. Two remembered states drive it: actif
 * decides whether edits are accepted, and focused drives colors and hint visibility. Losing focus
 * clears actif, so each edit session starts again with OK or a tap.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Chip/étiquette navigable par D-pad, avec focus. */
@Composable
fun TvChip(label: String, selected: Boolean = false, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Focus is tracked locally and is separate from selection: a selected but unfocused chip gets
    // the accent background with no border and no 6% enlargement.
    var focused by remember { mutableStateOf(false) }
    val fr = remember { FocusRequester() }
    // Modifier order matters here: the outer 4dp padding sits outside the background, so chips are
    // spaced apart. Clickable comes before the inner 16x8 padding, so the whole pill takes the
    // click but the outer margin does not.
    Text(
        text = label,
        color = if (selected) Color.White else textPrimary,
        fontSize = 15.sp,
        maxLines = 1,
        modifier = modifier
            .padding(4.dp)
            .scale(if (focused) 1.06f else 1f)
            .background(if (selected) accent else bgCard, RoundedCornerShape(20.dp))
            .then(if (focused) Modifier.border(2.dp, accent, RoundedCornerShape(20.dp)) else Modifier)
            .focusRequester(fr)
            .onFocusChanged {
                focused = it.isFocused
                // Only focus gain increments the shared NavMenu.focusTick counter; losing focus
                // leaves it unchanged.
                if (it.isFocused) NavMenu.focusTick++
            }
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/**
 * Always passes selected = false, so a button never uses the selected colors.
 */
@Composable
fun TvButton(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) =
    TvChip(label, false, modifier, onClick)

@Composable
private fun HintText(text: String, visible: Boolean) {
    // When not visible nothing is emitted, so the hint takes up no space.
    if (visible) Text(text, color = textHint, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
}

/** Champ texte navigable au D-pad : la saisie n'est acceptée qu'une fois le champ activé
 *  (OK ou tap) ; la perte de focus le remet inactif.
 *  onSubmit : appelé sur la touche Entrée ou l'action clavier « Rechercher / Valider »,
 *  après fermeture du clavier. */
@Composable
fun TvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    focusRequester: FocusRequester? = null,
    onSubmit: (() -> Unit)? = null,
    customStyle: Boolean = false,
    backgroundAlpha: Float = 1.0f,
) {
    // actif = true seulement quand l'édition est activée.
    val actif = remember { mutableStateOf(false) }
    // Kept apart from actif because a field can be focused yet still read-only until OK or a tap
    // activates it.
    val focused = remember { mutableStateOf(false) }
    val keyboard = LocalSoftwareKeyboardController.current
    // Always attached, even when the caller gives its own requester, so the tap overlay can move
    // focus to this field without needing the caller's requester.
    val innerFr = remember { FocusRequester() }
    val scope   = rememberCoroutineScope()
    // Built once and shared by both style branches, so focus, key and activation behavior match
    // whatever customStyle is set to; the caller's modifier comes first in the chain.
    val fieldModifier = modifier
        .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
        .focusRequester(innerFr)
        .tvArrowNav()
        // Ne réagir qu'après activation par OK, pas au moindre focus D-pad.
        .tvActivateOnOk(actif)
        // Touche Entrée : ferme le clavier et appelle onSubmit.
        .onPreviewKeyEvent {
            // Only KeyDown is handled, so one press submits once. Returning true consumes Enter in
            // the preview pass, before the text field sees it. With onSubmit null, Enter passes
            // through untouched.
            if (it.type == KeyEventType.KeyDown && it.key == Key.Enter && onSubmit != null) {
                keyboard?.hide(); onSubmit(); true
            } else false
        }
        .onFocusChanged {
            focused.value = it.isFocused
            // Leaving the field ends editing; coming back with the D-pad needs a new activation
            // before typing is accepted.
            if (!it.isFocused) actif.value = false  // perte de focus → édition close
        }
    // The IME action is always Search. When isPassword is true, the Password keyboard type
    // replaces the keyboardType argument.
    val keyboardOptions = KeyboardOptions(
        keyboardType = if (isPassword) KeyboardType.Password else keyboardType,
        imeAction = ImeAction.Search
    )
    // Done and Search both hide the keyboard and then submit; when onSubmit is null they only hide
    // the keyboard.
    val keyboardActions = KeyboardActions(
        onDone   = { keyboard?.hide(); onSubmit?.invoke() },
        onSearch = { keyboard?.hide(); onSubmit?.invoke() }
    )
    val visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None
    Box {
        // customStyle picks a hand-built field with its own underline and clear button; otherwise
        // a Material TextField gets a color set that mirrors the same palette.
        if (customStyle) {
            val shape = RoundedCornerShape(8.dp)
            val bgColor = if (focused.value) bgCard else bgCard.copy(alpha = 0.6f)
            // Final background alpha is bgCard alpha times 0.6 when unfocused, times
            // backgroundAlpha; for an opaque bgCard, unfocused, with backgroundAlpha 0.5, that is
            // 1.0 × 0.6 × 0.5 = 0.3.
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(bgColor.copy(alpha = bgColor.alpha * backgroundAlpha), shape)
            ) {
                val textColor = if (focused.value) textPrimary else textSecondary
                // readOnly stops editing while inactive, and the onValueChange guard also drops
                // any change that still arrives before activation.
                BasicTextField(
                    value = value,
                    onValueChange = { if (actif.value) onValueChange(it) },
                    modifier = fieldModifier.padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 9.dp),
                    readOnly = !actif.value,
                    textStyle = TextStyle(color = textColor, fontSize = 15.sp),
                    keyboardOptions = keyboardOptions,
                    keyboardActions = keyboardActions,
                    singleLine = true,
                    visualTransformation = visualTransformation,
                    cursorBrush = SolidColor(accent),
                    decorationBox = { innerTextField ->
                        Box(contentAlignment = Alignment.CenterStart, propagateMinConstraints = true) {
                            // The hint shows only when the value is empty and the field is
                            // unfocused, so it disappears as soon as the field gains focus, even
                            // before typing.
                            HintText(placeholder, value.isEmpty() && !focused.value)
                            innerTextField()
                        }
                    },
                )
                // Ligne de soulignement de focus
                Box(
                    Modifier.align(Alignment.BottomCenter)
                        .fillMaxWidth().height(2.dp)
                        .background(if (focused.value) accent else Color(0xFF3A3A3C))
                )
                // Auto-clear (✕) actif uniquement en mode édition
                if (actif.value && value.isNotEmpty()) {
                    // Exists only while actif is true and there is text. Its tap calls
                    // onValueChange("") directly, without the actif guard, which cannot matter
                    // because the button is gone when inactive.
                    Text(
                        "\u2715",
                        color = textHint, fontSize = 18.sp,
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = 10.dp)
                            .pointerInput(Unit) { detectTapGestures { onValueChange("") } }
                    )
                }
            }
        } else {
            Box {
                // Unlike the custom branch, the label here shows whenever the field is unfocused,
                // even when it already holds text.
                TextField(
                    value = value,
                    onValueChange = { if (actif.value) onValueChange(it) },
                    modifier = fieldModifier,
                    readOnly = !actif.value,
                    singleLine = true,
                    label = { HintText(placeholder, !focused.value) },
                    visualTransformation = visualTransformation,
                    keyboardOptions = keyboardOptions,
                    keyboardActions = keyboardActions,
                    colors = TextFieldDefaults.colors(
                        focusedTextColor        = textPrimary,
                        unfocusedTextColor      = textSecondary,
                        focusedContainerColor   = bgCard,
                        unfocusedContainerColor = bgCard.copy(alpha = 0.6f),
                        cursorColor             = accent,
                        focusedIndicatorColor   = accent,
                        unfocusedIndicatorColor = Color(0xFF3A3A3C),
                        focusedLabelColor       = accent,
                        unfocusedLabelColor     = textHint,
                    ),
                )
            }
        }
        // Tap tactile → édition + clavier natif.
        if (!actif.value) {
            // Declared last in the Box, so it sits above the field over the same area and takes
            // taps while inactive. Once actif becomes true it is removed, and taps reach the text
            // field itself.
            Box(
                Modifier
                    .matchParentSize()
                    .pointerInput(Unit) { detectTapGestures {
                        actif.value = true
                        // Focus goes through innerFr so the field itself gains focus. Gaining
                        // focus does not reset actif, because only focus loss clears it.
                        scope.launch { innerFr.requestFocus(); keyboard?.show() }
                    } }
            )
        }
    }
}

/**
 * A single status text with 4dp vertical padding, in textSecondary unless a color is passed.
 */
@Composable
fun StatusLine(text: String, color: Color = textSecondary) =
    Text(text, color = color, fontSize = 13.sp, modifier = Modifier.padding(vertical = 4.dp))
