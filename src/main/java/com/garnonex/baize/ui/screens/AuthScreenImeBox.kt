/*
 * Bundles the authentication screen's state holders and event callbacks into one object whose
 * composable invoke places AuthScreenBoxContent inside a keyboard-aware box. The caller builds it
 * once with its MutableState holders and callbacks, and invoke forwards each one unchanged, so the
 * content reads and writes the caller's state directly.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.garnonex.baize.AppState

/**
 * canSubmit and state are plain values fixed at construction, unlike the MutableState holders, so
 * a change to either reaches the content only when a new instance is built and invoked.
 */
internal class AuthScreenImeBox(
    private val mode: MutableState<AuthMode>,
    private val acceptedLegalTerms: MutableState<Boolean>,
    private val pendingMode: MutableState<AuthMode?>,
    private val showsLegalConsentPrompt: MutableState<Boolean>,
    private val legalDocument: MutableState<LegalDocument?>,
    private val state: AppState,
    private val canSubmit: Boolean,
    private val onVerifySmsCode: (String, String, String) -> Unit,
    private val onLogin: (String, String) -> Unit,
    private val onRegister: (String, String, String, String, String) -> Unit,
    private val onResetPassword: (String, String, String, String, (Boolean) -> Unit) -> Unit,
    private val loginMethod: MutableState<LoginMethod>,
    private val phone: MutableState<String>,
    private val verificationCode: MutableState<String>,
    private val onSendSmsCode: (String, String, (Int?) -> Unit) -> Unit,
    private val retrySeconds: MutableIntState,
    private val password: MutableState<String>,
    private val confirmPassword: MutableState<String>,
) {
    /**
     * Wraps AuthScreenBoxContent in a full-size BoxWithConstraints with imePadding, so the content area
     * shrinks while the soft keyboard is open. Every state holder is passed by reference, so edits
     * made inside AuthScreenBoxContent update the caller's state. This class keeps no state of its own.
     */
    @Composable fun invoke() {
        // Arguments go by name, so their order need not match the constructor, but a newly added
        // constructor field must also be passed here or the content never receives it.
        BoxWithConstraints(Modifier.fillMaxSize().imePadding()) { AuthScreenBoxContent(mode = mode, acceptedLegalTerms = acceptedLegalTerms, pendingMode = pendingMode, showsLegalConsentPrompt = showsLegalConsentPrompt, legalDocument = legalDocument, state = state, canSubmit = canSubmit, onVerifySmsCode = onVerifySmsCode, onLogin = onLogin, onRegister = onRegister, onResetPassword = onResetPassword, loginMethod = loginMethod, phone = phone, verificationCode = verificationCode, onSendSmsCode = onSendSmsCode, retrySeconds = retrySeconds, password = password, confirmPassword = confirmPassword) }
    }
}
