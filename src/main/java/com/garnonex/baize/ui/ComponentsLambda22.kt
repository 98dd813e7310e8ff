/*
 * Stores the full argument set of OutlinedBaizeTextField at construction and replays it on each
 * invocation, so a configured text field can be handed around as a plain composable callback.
 */
package com.garnonex.baize.ui

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.VisualTransformation

internal class ComponentsLambda22(
    private val value: String,
    private val onValueChange: (String) -> Unit,
    private val label: String,
    private val modifier: Modifier,
    private val placeholder: String,
    private val supportingText: String,
    private val isError: Boolean,
    private val maxLines: Int,
    private val minLines: Int,
    private val enabled: Boolean,
    private val readOnly: Boolean,
    private val keyboardOptions: KeyboardOptions,
    private val visualTransformation: VisualTransformation?,
    private val trailingIcon: @Composable (() -> Unit)?,
    private val singleLine: Boolean,
    private val allowEmpty: Boolean,
    private val textColor: Color?,
) {
    /**
     * Arguments are passed by position, so their order must track OutlinedBaizeTextField's
     * parameters. Several neighbours share a type (placeholder and supportingText, maxLines and
     * minLines, enabled and readOnly), and a mismatch would exchange them without a compile error.
     */
    @Composable
    operator fun invoke() {
        OutlinedBaizeTextField(
        value,
        onValueChange,
        label,
        modifier,
        placeholder,
        supportingText,
        isError,
        maxLines,
        minLines,
        enabled,
        readOnly,
        keyboardOptions,
        visualTransformation,
        trailingIcon,
        singleLine,
        allowEmpty,
        textColor)
    }
}
