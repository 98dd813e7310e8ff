/*
 * Renders the button that requests an SMS verification code and shows the retry countdown. It
 * reads the phone number, auth mode and countdown through mutable holders owned by the calling
 * form, so the countdown it sets is visible there. While a send is in progress it shows a spinner;
 * otherwise it shows the seconds left or the send label.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnonex.baize.AppState
import com.garnonex.baize.ui.theme.BaizeUi
import com.garnonex.baize.ui.theme.deepBlue

/**
 * Nothing here decrements retrySeconds. The button stays disabled until something else brings the
 * countdown back to zero.
 */
internal class SmsCodeSendButton(
    private val onSendSmsCode: (String, String, (Int?) -> Unit) -> Unit,
    private val state: AppState,
    private val retrySeconds: MutableIntState,
    private val mode: MutableState<AuthMode>,
    private val phone: MutableState<String>,
) {
    /**
     * Register mode sends the purpose "register" and Reset mode sends "reset_password". Every
     * other mode sends "login".
     */
    @Composable fun invoke() {
        // Keyed only on onSendSmsCode. The lambda reads phone and mode at click time, so it stays
        // current without being rebuilt.
        val onClick = remember(onSendSmsCode) { {
        // The countdown is set to 60 before the request, so the button is disabled at once. A
        // non-null seconds value from the callback replaces it, and null keeps 60.
        retrySeconds.intValue = 60; val purpose = when (mode.value) { AuthMode.Register -> "register"; AuthMode.Reset -> "reset_password"; else -> "login" }; onSendSmsCode(phone.value, purpose) { seconds -> if (seconds != null) retrySeconds.intValue = seconds } }
        }
        // Enabled only for an 11-character phone number with the countdown at zero and no send in
        // progress.
        TextButton(onClick = onClick, enabled = phone.value.length == 11 && retrySeconds.intValue == 0 && !state.sendingSmsCode) {
            // The spinner takes priority over the countdown. With retrySeconds at 42 and no send
            // running, the label reads "42s".
            if (state.sendingSmsCode) CircularProgressIndicator(Modifier.size(18.dp), color = deepBlue, strokeWidth = 2.dp) else Text(if (retrySeconds.intValue > 0) "${retrySeconds.intValue}s" else "获取验证码", color = deepBlue, fontSize = BaizeUi.supporting, fontWeight = FontWeight.SemiBold)
        }
    }
}
