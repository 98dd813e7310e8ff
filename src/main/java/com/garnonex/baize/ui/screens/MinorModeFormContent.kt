/*
 * Renders the PIN form that turns the minor mode on or off, with every read and write of the pin
 * and confirmation holders going through small accessor functions. When the mode is enabled, only
 * the pin field is shown and submitting calls controller.disable with it. Otherwise a confirmation
 * field appears and submitting calls controller.enable with both values. Submit is enabled only
 * when the entered values pass validMinorModePin. Both fields are blanked on submit before the
 * request is launched in the given scope, and the fields are disabled while the page state reports
 * loading.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.garnonex.baize.data.MinorMode
import com.garnonex.baize.data.MinorModeController
import com.garnonex.baize.data.MinorModePageState
import com.garnonex.baize.data.validMinorModePin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.MinorModeFormContent(
    pin: MutableState<String>,
    mode: MinorMode,
    confirmation: MutableState<String>,
    work: CoroutineScope,
    controller: MinorModeController,
    state: State<MinorModePageState>
) {
    // Reading the holder's value during composition makes this composable recompose whenever the
    // pin changes.
    val pinValue = readPin(pin)
    // Only accept up to four digits; anything else leaves the field unchanged.
    val onPinChange = remember(pin) {
        { input: String ->
            if (input.length <= 4 && input.all { digit -> digit in '0'..'9' }) {
                writePin(pin, input)
            }
        }
    }
    // The label and IME action both depend on mode.enabled: with a single field the keyboard
    // offers Done, while in setup mode it offers Next because the confirmation field follows.
    ProtectionField(
        value = pinValue, onValueChange = onPinChange, label = if (mode.enabled) {
            "输入密码"
        } else {
            "设置密码"
        }, placeholder = "4位数字密码", enabled = !pageState(state).loading, modifier = Modifier.testTag(
            "minor-mode-pin"
        ), keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword, imeAction = if (mode.enabled) {
                ImeAction.Done
            } else {
                ImeAction.Next
            }
        ), visualTransformation = PasswordVisualTransformation()
    )

    // The confirmation field exists only in setup mode, so in disable mode the confirmation holder
    // is never read by a field.
    if (!mode.enabled) {
        val confirmValue = readConfirmation(confirmation)
        // This uses the same four-digit filter as the pin, so typing "12a" or a fifth digit is
        // rejected and the previous value stays.
        val onConfirmChange = remember(confirmation) {
            { input: String ->
                if (input.length <= 4 && input.all { digit -> digit in '0'..'9' }) {
                    writeConfirmation(confirmation, input)
                }
            }
        }
        ProtectionField(
            value = confirmValue,
            onValueChange = onConfirmChange,
            label = "确认密码",
            placeholder = "4位数字密码",
            enabled = !pageState(state).loading,
            modifier = Modifier.testTag("minor-mode-confirmation"),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Done
            ),
            visualTransformation = PasswordVisualTransformation()
        )
    }

    // The entered values are captured and the fields cleared before the request is sent.
    val onSubmit: () -> Unit = remember(pin, confirmation, work, mode, controller) {
        {
            // The coroutine works from these local copies, because the writes just below blank the
            // holders before it runs.
            val pendingPin = readPin(pin)
            val pendingConfirmation = readConfirmation(confirmation)
            writePin(pin, "")
            writeConfirmation(confirmation, "")
            work.launch {
                // The mode is captured when the lambda is built, and mode is a remember key, so a
                // change of mode produces a new lambda.
                if (mode.enabled) {
                    controller.disable(pendingPin)
                } else {
                    controller.enable(pendingPin, pendingConfirmation)
                }
            }
        }
    }
    // In disable mode only the pin is checked; in setup mode the confirmation must also pass
    // validMinorModePin.
    val canSubmit = validMinorModePin(readPin(pin)) && (mode.enabled || validMinorModePin(
        readConfirmation(confirmation)
    ))
    // While loading, the title shows progress text; otherwise the text depends on the mode, and
    // the disable action is shown muted.
    ProtectionAction(
        title = if (pageState(state).loading) {
            "正在更新…"
        } else if (mode.enabled) {
            "关闭未成年人模式"
        } else {
            "开启未成年人模式"
        },
        loading = pageState(state).loading,
        enabled = canSubmit,
        modifier = Modifier.testTag("minor-mode-submit"),
        muted = mode.enabled,
        onClick = onSubmit
    )
}

/**
 * These thin accessors are shared with the refresh content and the disposable, so every access to
 * the holders goes through the same functions.
 */
internal fun readConfirmation(confirmation: MutableState<String>): String {
    return confirmation.value
}

internal fun writeConfirmation(confirmation: MutableState<String>, value: String) {
    confirmation.value = value
}

internal fun readPin(pin: MutableState<String>): String {
    return pin.value
}

internal fun writePin(pin: MutableState<String>, value: String) {
    pin.value = value
}

/**
 * Calling this during composition subscribes the caller to page-state changes, which is how the
 * loading flag updates the UI.
 */
internal fun pageState(state: State<MinorModePageState>): MinorModePageState {
    return state.value
}
