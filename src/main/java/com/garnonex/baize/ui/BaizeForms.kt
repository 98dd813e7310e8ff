package com.garnonex.baize.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.garnonex.baize.ui.theme.BaizeUi
import com.garnonex.baize.ui.theme.CloudBorder
import com.garnonex.baize.ui.theme.DeepBlue
import com.garnonex.baize.ui.theme.Ink
import com.garnonex.baize.ui.theme.Muted
import com.garnonex.baize.ui.theme.SoftBlue

/**
 * Outlined text field on a white ground. With showLabel false the label is not drawn, so the
 * placeholder is the only hint; an empty placeholder or a null supportingText draws nothing.
 */
@Composable
fun BaizeField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    supportingText: String? = null,
    isError: Boolean = false,
    singleLine: Boolean = true,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
    showLabel: Boolean = true,
    placeholderColor: Color = Muted,
    textColor: Color = Ink,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        readOnly = readOnly,
        label = if (showLabel) {
            { Text(label, fontSize = BaizeUi.supporting) }
        } else {
            null
        },
        placeholder = if (placeholder.isNotEmpty()) {
            { Text(placeholder, color = placeholderColor, fontSize = BaizeUi.body) }
        } else {
            null
        },
        trailingIcon = trailingIcon,
        supportingText = supportingText?.let { { Text(it, fontSize = BaizeUi.supporting) } },
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textColor,
            unfocusedTextColor = textColor,
            focusedContainerColor = baizePanelColor,
            unfocusedContainerColor = baizePanelColor,
            disabledContainerColor = baizePanelColor,
            focusedBorderColor = DeepBlue,
            unfocusedBorderColor = CloudBorder,
            focusedLabelColor = DeepBlue,
            unfocusedLabelColor = Muted,
        ),
    )
}

/**
 * BaizeField in its every-argument form. With allowEmpty false an edit that would empty the
 * field is dropped; a blank supportingText and a null visualTransformation or textColor count as
 * none.
 */
@Composable
fun OutlinedBaizeTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    supportingText: String = "",
    isError: Boolean = false,
    maxLines: Int = 1,
    minLines: Int = 1,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    singleLine: Boolean = true,
    allowEmpty: Boolean = true,
    textColor: Color? = null,
) {
    BaizeField(
        value = value,
        onValueChange = { if (allowEmpty || it.isNotEmpty()) onValueChange(it) },
        label = label,
        modifier = modifier,
        placeholder = placeholder,
        supportingText = supportingText.ifBlank { null },
        isError = isError,
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        enabled = enabled,
        readOnly = readOnly,
        keyboardOptions = keyboardOptions,
        visualTransformation = visualTransformation ?: VisualTransformation.None,
        trailingIcon = trailingIcon,
        textColor = textColor ?: Ink,
    )
}

/**
 * Whether a password field shows its text. Keyed on the value, so the state is kept per value:
 * any edit hides the text again.
 */
@Composable
fun rememberPasswordVisibility(value: String): MutableState<Boolean> =
    remember(value) { mutableStateOf(false) }

/**
 * Eye button that shows or hides a password field's text.
 */
@Composable
fun PasswordVisibilityButton(
    visible: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    IconButton(onClick = onToggle, modifier = modifier) {
        Icon(
            if (visible) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
            contentDescription = if (visible) "隐藏密码" else "显示密码",
            tint = Muted,
        )
    }
}

/**
 * BaizeField for a password: hidden text, a password keyboard and the eye button.
 */
@Composable
fun BaizePasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    var visible by rememberPasswordVisibility(value)
    BaizeField(
        value = value,
        onValueChange = onValueChange,
        label = label,
        modifier = modifier,
        enabled = enabled,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = { PasswordVisibilityButton(visible, onToggle = { visible = !visible }) },
    )
}

/**
 * One choice of a list: soft blue with a blue border when selected. The optional content follows
 * the text.
 */
@Composable
fun BaizeChoiceChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: (@Composable () -> Unit)? = null,
) {
    val shape = RoundedCornerShape(16.dp)
    Surface(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick),
        shape = shape,
        color = if (selected) SoftBlue else baizePanelColor,
        border = BorderStroke(if (selected) 1.5.dp else 1.dp, if (selected) DeepBlue else CloudBorder),
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text,
                Modifier.weight(1f),
                color = if (!enabled) Muted else if (selected) DeepBlue else Ink,
                fontSize = BaizeUi.rowTitle,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            )
            content?.invoke()
        }
    }
}
