/*
 * Builds the phone sign-in screen, whose form can be in login, register or reset mode. AuthScreen
 * keeps every form value in remembered Compose state: mode, phone, password, confirmation, SMS
 * code, consent, pending mode, resend countdown and the open legal document. It derives whether
 * the form may be submitted from these values. It then passes the values and their setters through
 * AuthScreenContent to AuthScreenImeBox, so the form writes back into AuthScreen's state. A
 * reading sheet and a consent dialog layered over the form share the pendingMode, consent and
 * legalDocument state, so a user can move from the dialog to a document and back. The other
 * composables are building blocks: choice cards, a consent checkbox row with links, segment tabs,
 * a text field with a password toggle, and a primary button.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.AppState
import com.garnonex.baize.ui.BaizeBackground
import com.garnonex.baize.ui.BaizeDialog
import com.garnonex.baize.ui.BaizeIcon
import com.garnonex.baize.ui.BaizeIconSymbol
import com.garnonex.baize.ui.BaizePrimaryAction
import com.garnonex.baize.ui.PasswordVisibilityButton
import com.garnonex.baize.ui.SecondaryCloud
import com.garnonex.baize.ui.SecondaryInk
import com.garnonex.baize.ui.SemanticIconId
import com.garnonex.baize.ui.SharedAppIcon
import com.garnonex.baize.ui.SharedAppIconView
import com.garnonex.baize.ui.rememberPasswordVisibility
import com.garnonex.baize.ui.theme.BaizeUi
import com.garnonex.baize.ui.theme.CloudBorder
import com.garnonex.baize.ui.theme.DeepBlue
import com.garnonex.baize.ui.theme.Ink
import com.garnonex.baize.ui.theme.Muted
import com.garnonex.baize.ui.theme.SoftBlue
import kotlinx.coroutines.delay

/**
 * Owns all form state, so it lasts as long as AuthScreen stays composed, and children change it
 * only through the setters handed down. The six callbacks pass the raw field strings outward
 * without changing them. Any checks beyond the length rules in valid are left to the receivers.
 */
@Composable
fun AuthScreen(
    state: AppState,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String, String, String) -> Unit,
    onSendSmsCode: (String, String, (Int?) -> Unit) -> Unit,
    onVerifySmsCode: (String, String, String) -> Unit,
    onResetPassword: (String, String, String, String, (Boolean) -> Unit) -> Unit
) {
    // Starts on Home, which can never be valid, so nothing can be submitted until a concrete mode
    // is chosen.
    var mode by remember { mutableStateOf(AuthMode.Home) }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var legalConsentAccepted by remember { mutableStateOf(false) }
    // Holds the mode the user tried to enter before accepting the terms. The consent dialog's
    // confirm button switches to it, and every way of closing the dialog clears it.
    var pendingMode by remember { mutableStateOf<AuthMode?>(null) }
    var showsLegalConsentPrompt by remember { mutableStateOf(false) }
    var loginMethod by remember { mutableStateOf(LoginMethod.Sms) }
    // Zero means no countdown is running. Any positive value starts the one-second decrement chain
    // below.
    var retrySeconds by remember { mutableIntStateOf(0) }
    // A non-null document shows the reading sheet. Setting it back to null closes the sheet.
    var legalDocument by remember { mutableStateOf<LegalDocument?>(null) }
    // Only lengths and equality are checked, not character types. For example, phone "13800000000"
    // (11 characters) in SMS login with code "123456" gives true. Switching to password login with
    // "abc12" (5 characters) gives false. In Register or Reset, password "abcdef" with
    // confirmation "abcdeg" fails because the two differ, even though both codes and lengths pass.
    val valid = phone.length == 11 && when (mode) {
        AuthMode.Home -> false
        AuthMode.Login -> if (loginMethod == LoginMethod.Sms) {
            code.length == 6
        } else {
            password.length >= 6
        }
        AuthMode.Register, AuthMode.Reset -> {
            code.length == 6 &&
                password.length >= 6 &&
                password == confirmPassword
        }
    }
    // Counts the SMS resend timer down once per second.
    LaunchedEffect(retrySeconds) {
        // The effect is keyed on retrySeconds, so each decrement changes the key and relaunches
        // the effect for the next second. For example, 60 ticks through 59, 58 and so on to 0,
        // where the check stops the chain. Setting a new value while the delay is pending cancels
        // that run and restarts the count from the new value.
        if (retrySeconds > 0) {
            delay(1000)
            retrySeconds -= 1
        }
    }
    BaizeBackground {
        // pendingMode, showsLegalConsentPrompt, legalDocument and retrySeconds are passed as
        // getter lambdas, so each read returns the current state rather than a copy taken at this
        // composition. Only whether the password is empty is exposed as hasPassword.
        AuthScreenContent(
            mode = mode,
            legalConsentAccepted = legalConsentAccepted,
            pendingMode = { pendingMode },
            setPendingMode = { pendingMode = it },
            showsLegalConsentPrompt = { showsLegalConsentPrompt },
            setShowsLegalConsentPrompt = { showsLegalConsentPrompt = it },
            legalDocument = { legalDocument },
            setLegalDocument = { legalDocument = it },
            state = state,
            valid = valid,
            onSendSmsCode = onSendSmsCode,
            loginMethod = loginMethod,
            setLoginMethod = { loginMethod = it },
            phone = phone,
            setPhone = { phone = it },
            hasPassword = password.isNotEmpty(),
            code = code,
            retrySeconds = { retrySeconds },
            setRetrySeconds = { retrySeconds = it },
            onVerifySmsCode = onVerifySmsCode,
            password = password,
            setPassword = { password = it },
            confirmPassword = confirmPassword,
            setConfirmPassword = { confirmPassword = it },
            setCode = { code = it },
            setMode = { mode = it },
            setLegalConsentAccepted = { legalConsentAccepted = it },
            onLogin = onLogin,
            onRegister = onRegister,
            onResetPassword = onResetPassword
        )
    }
    // Shown only while a document is selected. Its title and content come from the LegalDocument
    // value.
    legalDocument?.let { document ->
        SecondaryReadingSheet(
            title = document.title,
            onDismiss = {
                legalDocument = null
                if (pendingMode != null && !legalConsentAccepted) {
                    // Opening a link from the consent dialog hides the dialog but keeps
                    // pendingMode set. Closing the document therefore brings the dialog back, but
                    // only if consent is still missing.
                    showsLegalConsentPrompt = true
                }
            },
            pageBrush = Brush.verticalGradient(listOf(SecondaryCloud, SecondaryCloud))
        ) {
            // The full document text is rendered as one wrapping block across the sheet width.
            Text(
                document.content,
                color = SecondaryInk,
                fontSize = 17.sp,
                lineHeight = 24.sp,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
    if (showsLegalConsentPrompt) {
        // Confirming records consent, enters the pending mode if there is one, then clears the
        // pending mode and the prompt. Cancelling or dismissing clears both without changing the
        // mode.
        BaizeDialog(
            onDismissRequest = {
                showsLegalConsentPrompt = false
                pendingMode = null
            },
            title = "登录前请同意相关条款",
            confirmText = "同意并继续",
            onConfirm = {
                legalConsentAccepted = true
                pendingMode?.let { mode = it }
                pendingMode = null
                showsLegalConsentPrompt = false
            },
            dismissText = "取消",
            onDismiss = {
                pendingMode = null
                showsLegalConsentPrompt = false
            },
            icon = BaizeIconSymbol.Privacy
        ) {
            Text(
                text = buildAnnotatedString {
                    // Each link hides the prompt and opens its document. pendingMode stays set so
                    // the sheet's dismiss handler can restore the prompt.
                    append("请阅读并同意")
                    withLink(
                        LinkAnnotation.Clickable(
                            tag = "agreement",
                            styles = TextLinkStyles(SpanStyle(color = DeepBlue, fontWeight = FontWeight.SemiBold)),
                            linkInteractionListener = {
                                showsLegalConsentPrompt = false
                                legalDocument = LegalDocument.UserAgreement
                            }
                        )
                    ) {
                        append("《用户协议》")
                    }
                    append("和")
                    withLink(
                        LinkAnnotation.Clickable(
                            tag = "privacy",
                            styles = TextLinkStyles(SpanStyle(color = DeepBlue, fontWeight = FontWeight.SemiBold)),
                            linkInteractionListener = {
                                showsLegalConsentPrompt = false
                                legalDocument = LegalDocument.PrivacyPolicy
                            }
                        )
                    ) {
                        append("《隐私政策》")
                    }
                    append("后继续。")
                },
                color = Ink
            )
        }
    }
}

/**
 * A full-width pill button. When selected it switches to a solid blue gradient with white text, a
 * 2dp taller minimum height (57 vs 55) and a trailing chevron. Otherwise it shows translucent
 * white with a 70% alpha blue border.
 */
@Composable
internal fun AuthChoiceCard(
    text: String,
    selected: Boolean = false,
    onClick: () -> Unit
) {
    val brush = if (selected) {
        Brush.verticalGradient(listOf(Color(0xFF4A85FF), Color(0xFF3E7BFF)))
    } else {
        Brush.verticalGradient(listOf(Color.White.copy(alpha = .55f), Color.White.copy(alpha = .55f)))
    }
    val textColor = if (selected) Color.White else DeepBlue
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (selected) 57.dp else 55.dp)
            .background(brush, CircleShape)
            .border(1.dp, DeepBlue.copy(alpha = if (selected) 1f else .7f), CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = textColor,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 28.sp
        )
        // The chevron is aligned to the end of the same Box, so the label stays centered whether
        // or not the chevron is shown.
        if (selected) {
            SharedAppIconView(
                icon = SharedAppIcon.ChevronRight,
                color = Color.White,
                size = 19.dp,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 22.dp)
            )
        }
    }
}

/**
 * Only the 48dp box toggles consent. Taps on the two links open a document through their callbacks
 * and leave the accepted flag alone.
 */
@Composable
internal fun LegalConsentRow(
    accepted: Boolean,
    onToggle: () -> Unit,
    onOpenAgreement: () -> Unit,
    onOpenPrivacy: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clickable(role = Role.Checkbox, onClick = onToggle),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .background(
                        if (accepted) DeepBlue else Color.White.copy(alpha = .8f),
                        RoundedCornerShape(3.dp)
                    )
                    .border(
                        1.5.dp,
                        if (accepted) DeepBlue else Color(0xFF8B9DBA),
                        RoundedCornerShape(3.dp)
                    )
                    .semantics {
                        // The description names the action a tap will perform, so it flips with
                        // the current state.
                        contentDescription = if (accepted) "取消同意用户协议和隐私政策" else "同意用户协议和隐私政策"
                    },
                contentAlignment = Alignment.Center
            ) {
                if (accepted) {
                    BaizeIcon(SemanticIconId.Selected, color = Color.White, size = 16.dp)
                }
            }
        }
        Text(
            text = buildAnnotatedString {
                append("我已阅读并同意")
                withLink(
                    LinkAnnotation.Clickable(
                        tag = "agreement",
                        styles = TextLinkStyles(SpanStyle(color = DeepBlue, fontWeight = FontWeight.SemiBold)),
                        linkInteractionListener = { onOpenAgreement() }
                    )
                ) {
                    append("《用户协议》")
                }
                append("和")
                withLink(
                    LinkAnnotation.Clickable(
                        tag = "privacy",
                        styles = TextLinkStyles(SpanStyle(color = DeepBlue, fontWeight = FontWeight.SemiBold)),
                        linkInteractionListener = { onOpenPrivacy() }
                    )
                ) {
                    append("《隐私政策》")
                }
            },
            modifier = Modifier
                .offset(x = (-7).dp)
                .weight(1f, fill = false),
            color = Muted,
            fontSize = 12.sp,
            lineHeight = 20.sp,
            softWrap = true
        )
    }
}

/**
 * A tab cell with a 48dp minimum height. Only the selected cell gets a white rounded background,
 * and the caller's modifier supplies its width.
 */
@Composable
internal fun AuthSegment(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick)
            .background(if (selected) Color.White else Color.Transparent, RoundedCornerShape(12.dp))
            .padding(vertical = 9.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = Ink,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * A single-line, full-width text field with a bordered 16dp shape, a circular icon badge and
 * translucent white fill. Focus indicators are hidden by making them transparent.
 */
@Composable
fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    icon: ImageVector,
    options: KeyboardOptions = KeyboardOptions.Default,
    isPassword: Boolean = false,
    trailingIcon: @Composable (() -> Unit)? = null
) {
    // Whatever rememberPasswordVisibility returns, the focus handler below resets visible to false
    // whenever the field loses focus, so a revealed password is masked again when the user moves
    // away.
    var visible by rememberPasswordVisibility(value)
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, CloudBorder, RoundedCornerShape(16.dp))
            .onFocusChanged { focusState -> if (!focusState.hasFocus) visible = false },
        label = {
            Text(
                label,
                color = Muted,
                fontSize = BaizeUi.supporting,
                fontWeight = FontWeight.Medium
            )
        },
        placeholder = {
            Text(
                placeholder,
                color = Muted.copy(alpha = .42f),
                fontSize = BaizeUi.body,
                fontWeight = FontWeight.Medium
            )
        },
        leadingIcon = {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .background(SoftBlue, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(21.dp),
                    tint = DeepBlue
                )
            }
        },
        trailingIcon = if (isPassword) {
            {
                PasswordVisibilityButton(
                    visible = visible,
                    onToggle = { visible = !visible }
                )
            }
        } else {
            trailingIcon
        },
        singleLine = true,
        visualTransformation = if (isPassword && !visible) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = options,
        shape = RoundedCornerShape(16.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.White.copy(alpha = .82f),
            unfocusedContainerColor = Color.White.copy(alpha = .82f),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent
        )
    )
}

/**
 * Forwards all four arguments unchanged to BaizePrimaryAction, so auth forms share the app's
 * primary button.
 */
@Composable
internal fun AuthGradientButton(text: String, enabled: Boolean, loading: Boolean, onClick: () -> Unit) {
    BaizePrimaryAction(
        text = text,
        onClick = onClick,
        enabled = enabled,
        loading = loading
    )
}

/**
 * Hands AuthScreen's values and setters to the form as state holders: each holder reads through its
 * getter and writes through its setter, so the form edits AuthScreen's own state.
 */
@Composable
private fun AuthScreenContent(
    mode: AuthMode,
    legalConsentAccepted: Boolean,
    pendingMode: () -> AuthMode?,
    setPendingMode: (AuthMode?) -> Unit,
    showsLegalConsentPrompt: () -> Boolean,
    setShowsLegalConsentPrompt: (Boolean) -> Unit,
    legalDocument: () -> LegalDocument?,
    setLegalDocument: (LegalDocument?) -> Unit,
    state: AppState,
    valid: Boolean,
    onSendSmsCode: (String, String, (Int?) -> Unit) -> Unit,
    loginMethod: LoginMethod,
    setLoginMethod: (LoginMethod) -> Unit,
    phone: String,
    setPhone: (String) -> Unit,
    hasPassword: Boolean,
    code: String,
    retrySeconds: () -> Int,
    setRetrySeconds: (Int) -> Unit,
    onVerifySmsCode: (String, String, String) -> Unit,
    password: String,
    setPassword: (String) -> Unit,
    confirmPassword: String,
    setConfirmPassword: (String) -> Unit,
    setCode: (String) -> Unit,
    setMode: (AuthMode) -> Unit,
    setLegalConsentAccepted: (Boolean) -> Unit,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String, String, String) -> Unit,
    onResetPassword: (String, String, String, String, (Boolean) -> Unit) -> Unit
) {
    // Values that arrive as plain parameters go through rememberStateRef with their setters. The
    // four that arrive as getter lambdas are wrapped directly in StateRef or IntStateRef.
    // canSubmit receives the valid flag computed in AuthScreen. The result of AuthScreenImeBox is
    // invoked at once to emit the form.
    AuthScreenImeBox(
        mode = rememberStateRef(mode, setMode),
        acceptedLegalTerms = rememberStateRef(legalConsentAccepted, setLegalConsentAccepted),
        pendingMode = StateRef(pendingMode, setPendingMode),
        showsLegalConsentPrompt = StateRef(showsLegalConsentPrompt, setShowsLegalConsentPrompt),
        legalDocument = StateRef(legalDocument, setLegalDocument),
        state = state,
        canSubmit = valid,
        onVerifySmsCode = onVerifySmsCode,
        onLogin = onLogin,
        onRegister = onRegister,
        onResetPassword = onResetPassword,
        loginMethod = rememberStateRef(loginMethod, setLoginMethod),
        phone = rememberStateRef(phone, setPhone),
        verificationCode = rememberStateRef(code, setCode),
        onSendSmsCode = onSendSmsCode,
        retrySeconds = IntStateRef(retrySeconds, setRetrySeconds),
        password = rememberStateRef(password, setPassword),
        confirmPassword = rememberStateRef(confirmPassword, setConfirmPassword),
    ).invoke()
}
