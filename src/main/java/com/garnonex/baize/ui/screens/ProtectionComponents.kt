/*
 * Shared Compose pieces for the protection screens: a status badge, a white card, a labelled text
 * field, two kinds of button, a notice banner, a chevron link and a divider. Every function is
 * stateless, so the caller holds the field text and the loading and enabled flags and passes a
 * callback for each change or tap. A screen usually nests the fields, buttons, notices and links
 * inside ProtectionGroup, whose column spacing lays them out. Both button styles show the disabled
 * state the same way, by drawing at 0.44 alpha.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.ui.BaizeIcon
import com.garnonex.baize.ui.SemanticIconId
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.secondaryPaper
import com.garnonex.baize.ui.secondaryPrimary
import com.garnonex.baize.ui.secondarySoftBlue

/** Pill-shaped status badge; green when the status is a verified / enabled state. */
@Composable
fun ProtectionStatus(status: String) {
    // The first phrase matches as a prefix, so any status that begins with it turns the badge to
    // the fixed colour. The other two must match exactly, so a trailing space or extra suffix
    // falls back to deep blue.
    val color = if (status.startsWith("已认证") || status == "已开启" || status == "实名保护已开启") {
        Color(0xFF40A18C)
    } else {
        secondaryDeepBlue
    }
    // The tint behind the text follows the chosen colour. A deep-blue badge sits on soft blue at
    // 0.5 alpha, and any other colour sits on itself at 0.12 alpha, so text and background always
    // stay paired.
    Text(
        status,
        color = color,
        fontSize   = 13.sp,
        fontWeight = FontWeight.Medium,
        modifier   = Modifier
            .background(
                color = (if (color == secondaryDeepBlue) secondarySoftBlue else color).copy(alpha = if (color == secondaryDeepBlue) 0.5f else 0.12f),
                shape = CircleShape,
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
    )
}

/** Grouped white card container（RoundedCornerShape(22dp)）。 */
@Composable
fun ProtectionGroup(content: @Composable ColumnScope.() -> Unit) {
    // The background is applied before the padding, so the 18dp inset lies inside the white
    // rounded card. The children are spaced 18dp apart.
    Column(
        verticalArrangement = Arrangement.spacedBy(18.dp),
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(22.dp))
            .padding(18.dp),
    ) { content() }
}

/** Labelled single-line text field on a paper surface, with a placeholder when empty. */
@Composable
fun ProtectionField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // The focus manager is read during composition so the keyboard actions below can use it. Next
    // moves focus down to the following focusable field, and Done clears focus. Each action only
    // fires when the caller's keyboardOptions set the matching IME action.
    val focusManager = LocalFocusManager.current
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(label, fontSize = 15.sp, color = secondaryInk, fontWeight = FontWeight.Medium)
        // The caller's modifier starts the chain, so anything it sets is applied before the full
        // width, the 52dp minimum height and the paper background. The label is reused as the
        // field's content description so accessibility services can read it.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            keyboardOptions = keyboardOptions,
            keyboardActions = KeyboardActions(
                onNext = { focusManager.moveFocus(FocusDirection.Down) },
                onDone = { focusManager.clearFocus() },
            ),
            textStyle = MaterialTheme.typography.bodyLarge.copy(
                color = secondaryInk,
                fontSize = 15.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            cursorBrush = Brush.verticalGradient(listOf(secondaryDeepBlue, secondaryDeepBlue)),
            visualTransformation = visualTransformation,
            singleLine = true,
            modifier = modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .background(secondaryPaper, RoundedCornerShape(12.dp))
                .semantics { contentDescription = label },
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart, modifier = Modifier.padding(14.dp)) {
                    // The placeholder is shown only while the value is empty. It is drawn in the
                    // same Box before the inner text field, so the cursor still appears over it.
                    if (value.isEmpty()) Text(placeholder, color = secondaryMuted.copy(alpha = 0.8f), fontSize = 15.sp)
                    inner()
                }
            },
        )
    }
}

/** Gradient primary action（DeepBlue → Primary）with loading state。 */
@Composable
fun ProtectionAction(
    title: String,
    loading: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    muted: Boolean = false,
    onClick: () -> Unit,
) {
    // A loading button cannot be clicked even when enabled is true, so taps are ignored until the
    // caller clears the loading flag.
    val clickable = enabled && !loading
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .graphicsLayer {
                // With ModulateAlpha the 0.44 alpha is applied to each drawing operation instead
                // of going through an offscreen layer. The gradient and the text fade together
                // whenever the button is disabled or loading.
                alpha = if (clickable) 1f else 0.44f
                compositingStrategy = CompositingStrategy.ModulateAlpha
            }
            .background(
                Brush.horizontalGradient(
                    if (muted) listOf(secondarySoftBlue.copy(alpha = 0.45f), secondarySoftBlue.copy(alpha = 0.45f))
                    else listOf(secondaryDeepBlue, secondaryPrimary)
                ),
                RoundedCornerShape(14.dp),
            )
            .clickable(enabled = clickable, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp),
    ) {
        // While loading, an 18dp spinner and an 8dp gap come before the title. Because the row is
        // centred, the title shifts right by about 26dp instead of being replaced.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White)
            Spacer(Modifier.width(8.dp))
        }
        // The muted style pairs a flat soft-blue fill with deep-blue text, and the normal style
        // puts white text on the deep-blue to primary gradient.
        Text(title, color = if (muted) secondaryDeepBlue else Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Link-style text action（DeepBlue by default）。 */
@Composable
fun ProtectionTextAction(
    title: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = secondaryDeepBlue,
    onClick: () -> Unit,
) {
    // The disabled look comes only from fading the text colour to 0.44 alpha, which matches
    // ProtectionAction's dimmed level. The Box has no fill of its own, so nothing else is faded.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
    ) { Text(title, color = color.copy(alpha = if (enabled) 1f else 0.44f), fontSize = 15.sp) }
}

/** Status / tip banner（soft-blue info tint or warm warning tint）。 */
@Composable
fun ProtectionNotice(title: String, message: String, warning: Boolean = false) {
    // The warning and info styles differ only in their base colour. Both are drawn at 0.22 alpha
    // inside the same 14dp rounded shape.
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier
            .fillMaxWidth()
            .background(
                (if (warning) Color(0xFFE6B952) else secondarySoftBlue).copy(alpha = 0.22f),
                RoundedCornerShape(14.dp),
            )
            .padding(14.dp),
    ) {
        Text(title, fontSize = 15.sp, color = secondaryInk, fontWeight = FontWeight.Medium)
        Text(message, fontSize = 13.sp, color = secondaryMuted, lineHeight = 19.sp)
    }
}

/** Chevron navigation link. */
@Composable
fun ProtectionLink(title: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The click is added before the vertical padding, so the whole row, including the padding,
    // responds to taps. The 48dp minimum height keeps a short title easy to tap.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the title take all the width the chevron does not use, which pins the icon
        // to the trailing edge and wraps long titles before it.
        Text(title, fontSize = 15.sp, color = secondaryDeepBlue, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        BaizeIcon(SemanticIconId.Chevron, color = secondaryDeepBlue, size = 13.dp)
    }
}

/**
 * A hairline 0.5dp soft-blue divider that separates rows inside a ProtectionGroup.
 */
@Composable
fun ProtectionDivider() {
    HorizontalDivider(thickness = 0.5.dp, color = secondarySoftBlue)
}
