/*
 * Lays out the authentication screen inside a size-constrained box. It switches on the shared mode
 * state between a decorative Home page and one form that serves login, registration and password
 * reset. Every piece of screen state is a MutableState owned by the caller, so this code only
 * reads and writes it. Navigation happens by assigning mode, and network work goes to the onLogin,
 * onRegister, onVerifySmsCode, onResetPassword and onSendSmsCode callbacks. The Home page measures
 * its hero and action blocks at runtime and feeds those heights back into the page height and
 * cloud placement, so the first frame uses fixed estimates and later frames use measured sizes.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.AppState
import com.garnonex.baize.R
import com.garnonex.baize.ui.ShanhaiBrandMark
import com.garnonex.baize.ui.theme.BaizeFonts
import com.garnonex.baize.ui.theme.BaizeUi
import com.garnonex.baize.ui.theme.DeepBlue
import com.garnonex.baize.ui.theme.Ink
import com.garnonex.baize.ui.theme.Muted

@Composable
internal fun BoxWithConstraintsScope.AuthScreenBoxContent(
    mode: MutableState<AuthMode>,
    acceptedLegalTerms: MutableState<Boolean>,
    pendingMode: MutableState<AuthMode?>,
    showsLegalConsentPrompt: MutableState<Boolean>,
    legalDocument: MutableState<LegalDocument?>,
    state: AppState,
    canSubmit: Boolean,
    onVerifySmsCode: (String, String, String) -> Unit,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String, String, String) -> Unit,
    onResetPassword: (String, String, String, String, (Boolean) -> Unit) -> Unit,
    loginMethod: MutableState<LoginMethod>,
    phone: MutableState<String>,
    verificationCode: MutableState<String>,
    onSendSmsCode: (String, String, (Int?) -> Unit) -> Unit,
    retrySeconds: MutableIntState,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
) {
    // Height handed down by the enclosing BoxWithConstraints. On Home the page is never shorter
    // than this, so the action block reaches at least the bottom of the screen.
    val viewportHeight = maxHeight
    if (mode.value == AuthMode.Home) {
        val density = LocalDensity.current
        // Navigation bar height in dp. The Home branch draws edge to edge without
        // navigationBarsPadding, so this value is used as the minimum bottom padding of the action
        // block.
        val bottomInset = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
        // These are estimates for the first frame only. onSizeChanged on the hero and action
        // columns overwrites them with measured heights, which triggers recomposition and
        // recomputes every value that depends on them.
        var heroHeight by remember { mutableStateOf(313.dp) }
        var actionHeight by remember { mutableStateOf(203.dp) }
        // Minimum page height: the 146dp top padding, the hero, the action block and 64dp of gap.
        // With the initial estimates this is 146 + 313 + 203 + 64 = 726dp.
        val shortLayout = 146.dp + heroHeight + actionHeight + 64.dp
        // Takes the taller of the viewport and the content. An 800dp viewport gives 800dp; a 640dp
        // viewport gives 726dp, and the page then scrolls by 86dp.
        val scrollHeight = maxOf(viewportHeight, shortLayout)
        // At 390dp wide, the background cloud is 429dp, which is 10% wider than the screen, so
        // 19.5dp hangs past each side and is clipped. The hero cloud is 468dp square, and
        // cloudHeight keeps a 3:2 ratio to cloudWidth.
        val cloudWidth = maxWidth * 1.10f
        val heroCloudSize = maxWidth * 1.20f
        // Scale relative to a 390dp-wide screen, used for the cloud offsets and the strip height.
        // At 360dp it is about 0.923.
        val compactScale = maxWidth / 390.dp
        val cloudHeight = cloudWidth / 1.5f
        // The background cloud sits 425dp (scaled) above the bottom of the scroll area. It is
        // never placed higher than the point where its top 31.25% overlaps the area 16dp below the
        // hero text. At 390dp wide, cloudHeight is 286dp, so that floor is 146dp + heroHeight + 16dp -
        // 89.4dp.
        val backgroundCloudTop = maxOf(
            scrollHeight - 425.dp * compactScale,
            146.dp + heroHeight + 16.dp - cloudHeight * 0.3125f,
        )
        // verticalScroll measures its child with unbounded height. The inner box therefore gets
        // the explicit height scrollHeight, so that BottomCenter alignment and the cloud offsets
        // are measured against the full page.
        Box(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // clipToBounds trims the over-wide clouds and the ring so they stay inside the page.
            Box(modifier = Modifier.fillMaxWidth().height(scrollHeight).clipToBounds()) {
                // Decorative ring that fades out towards its bottom edge.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = 55.dp)
                        .size(370.dp)
                        .graphicsLayer {
                            // Offscreen compositing renders the ring into its own layer. Because
                            // of this, the DstIn mask scales only the ring's alpha instead of
                            // erasing whatever lies beneath it.
                            compositingStrategy = CompositingStrategy.Offscreen
                        }
                        .drawWithContent {
                            // Modifier order matters here. border comes after this
                            // drawWithContent, so drawContent paints the ring first and the
                            // gradient then masks it. The ring is fully opaque down to 42% of its
                            // 370dp height, at 56% alpha at 76%, and gone at the bottom edge.
                            drawContent()
                            drawRect(
                                brush = Brush.verticalGradient(
                                    0f to Color.White,
                                    0.42f to Color.White,
                                    0.76f to Color.White.copy(alpha = 0.56f),
                                    1f to Color.Transparent,
                                ),
                                blendMode = BlendMode.DstIn,
                            )
                        }
                        .border(
                            width = 54.dp,
                            color = Color(0xFFD7EDE8).copy(alpha = 0.55f),
                            shape = CircleShape,
                        ),
                )
                // Cloud strip masked to fade out at its sides and top/bottom edges.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .offset(y = 280.dp * compactScale)
                        .height(180.dp * compactScale)
                        .graphicsLayer {
                            // Same offscreen layer as the ring, so both masks act only on the
                            // cloud image.
                            compositingStrategy = CompositingStrategy.Offscreen
                        }
                        .drawWithContent {
                            // With DstIn, each drawRect keeps the layer's pixels scaled by the
                            // gradient's alpha. The two masks therefore multiply: a pixel's final
                            // alpha is the horizontal factor times the vertical factor.
                            drawContent()
                            drawRect(
                                brush = Brush.horizontalGradient(
                                    0f to Color.White,
                                    0.25f to Color.Transparent,
                                    0.75f to Color.Transparent,
                                    1f to Color.White,
                                ),
                                blendMode = BlendMode.DstIn,
                            )
                            // Vertical factor: zero at the top edge, full at 10% of the strip
                            // (18dp at scale 1), then falling linearly to zero at the bottom edge.
                            drawRect(
                                brush = Brush.verticalGradient(
                                    0f to Color.Transparent,
                                    0.10f to Color.White,
                                    1f to Color.Transparent,
                                ),
                                blendMode = BlendMode.DstIn,
                            )
                        }
                        .clipToBounds(),
                ) {
                    // requiredSize lets this cloud ignore the strip's constraints and grow to 120%
                    // of the screen width. It is pulled up by 154dp (scaled), so only a band of it
                    // falls inside the 180dp strip, and the strip's clipToBounds cuts off the
                    // rest.
                    Image(
                        painter = painterResource(R.drawable.cloud_home),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .offset(y = -154.dp * compactScale)
                            .requiredSize(heroCloudSize),
                        contentScale = ContentScale.Fit,
                    )
                }
                // Fainter cloud drawn at 55% alpha. Its y position comes from backgroundCloudTop,
                // so it moves with both the measured hero height and the page height.
                Image(
                    painter = painterResource(R.drawable.cloud_welcome),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = backgroundCloudTop)
                        .requiredWidth(cloudWidth)
                        .height(cloudHeight)
                        .graphicsLayer { alpha = 0.55f },
                    contentScale = ContentScale.FillWidth,
                )
                // This 146dp top padding is the same constant used in shortLayout and
                // backgroundCloudTop. Changing it here without changing those would misplace the
                // cloud and undersize the page.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 146.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The measured height excludes the parent column's 146dp padding, which
                    // matches how shortLayout adds that padding separately.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .onSizeChanged { heroHeight = with(density) { it.height.toDp() } },
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // FillBounds stretches the drawable to exactly 204x208dp, and the corners
                        // are clipped to a 42dp radius.
                        Image(
                            painter = painterResource(R.drawable.brand_companions),
                            contentDescription = "山海幼灵",
                            modifier = Modifier.size(204.dp, 208.dp).clip(RoundedCornerShape(42.dp)),
                            contentScale = ContentScale.FillBounds,
                        )
                        Spacer(Modifier.height(21.dp))
                        Text(
                            text = "山海幼灵",
                            color = Ink,
                            fontSize = 38.sp,
                            fontFamily = BaizeFonts.display,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 48.sp,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = "从一句你好，开始彼此认识。",
                            modifier = Modifier.padding(horizontal = 20.dp),
                            color = Muted,
                            fontSize = 19.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 28.sp,
                        )
                    }
                }
                // onSizeChanged sits before both padding modifiers, so actionHeight includes the
                // bottom padding: the full space the block takes at the page bottom. That bottom
                // padding is at least 24dp and grows to the navigation bar height; for example, a
                // 48dp bar gives 48dp.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .then(
                            Modifier
                                .fillMaxWidth()
                                .onSizeChanged { actionHeight = with(density) { it.height.toDp() } },
                        )
                        .padding(horizontal = 29.dp)
                        .then(Modifier.padding(bottom = maxOf(24.dp, bottomInset))),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The mode switches only if the terms were already accepted. Otherwise the
                    // requested mode is stored in pendingMode and the consent prompt is raised,
                    // leaving mode on Home.
                    AuthChoiceCard("登录", selected = true) {
                        if (acceptedLegalTerms.value) {
                            mode.value = AuthMode.Login
                        } else {
                            pendingMode.value = AuthMode.Login
                            showsLegalConsentPrompt.value = true
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // Same gate as the Login card, with Register as the target. Only the Login
                    // card is drawn selected.
                    AuthChoiceCard("注册") {
                        if (acceptedLegalTerms.value) {
                            mode.value = AuthMode.Register
                        } else {
                            pendingMode.value = AuthMode.Register
                            showsLegalConsentPrompt.value = true
                        }
                    }
                    Spacer(Modifier.height(9.dp))
                    // The toggle flips acceptance both ways, so unchecking it gates both cards
                    // again. The two links only assign legalDocument.
                    LegalConsentRow(
                        accepted = acceptedLegalTerms.value,
                        onToggle = { acceptedLegalTerms.value = !acceptedLegalTerms.value },
                        onOpenAgreement = { legalDocument.value = LegalDocument.UserAgreement },
                        onOpenPrivacy = { legalDocument.value = LegalDocument.PrivacyPolicy },
                    )
                }
            }
        }
    } else {
        // This branch is not edge to edge. Status and navigation bar padding are applied before
        // verticalScroll, so the scroll area sits between the system bars. The content padding
        // comes after verticalScroll, so it scrolls along with the fields.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .navigationBarsPadding()
                .clipToBounds()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = BaizeUi.screenHorizontal)
                .padding(top = 8.dp, bottom = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Back returns to Home. The field values held in the caller's state are left as they
            // are.
            TextButton(onClick = { mode.value = AuthMode.Home }, modifier = Modifier.align(Alignment.Start)) { Text("返回") }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ShanhaiBrandMark(64.dp)
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // This branch runs only when mode is not Home, so the Home arm here exists
                    // only to make the when exhaustive. Reset shows the forgot-password title.
                    Text(
                        when (mode.value) { AuthMode.Login -> "登录"; AuthMode.Register -> "注册新账号"; AuthMode.Home, AuthMode.Reset -> "忘记密码" },
                        color = Ink,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text("山海幼灵", color = Muted, fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(24.dp))
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The Sms/Password segment appears only in Login. Register and Reset ignore
                // loginMethod when choosing which fields to show.
                if (mode.value == AuthMode.Login) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(DeepBlue.copy(alpha = 0.07f), RoundedCornerShape(14.dp))
                            .padding(4.dp),
                    ) {
                        AuthSegment("验证码登录", loginMethod.value == LoginMethod.Sms, Modifier.weight(1f)) { loginMethod.value = LoginMethod.Sms }
                        AuthSegment("密码登录", loginMethod.value == LoginMethod.Password, Modifier.weight(1f)) { loginMethod.value = LoginMethod.Password }
                    }
                }
                // Input is reduced to digits and cut to 11 characters, so pasting "138-0013 80001"
                // stores "13800138000".
                AuthField(phone.value, { value -> phone.value = value.filter(Char::isDigit).take(11) }, "手机号", "请输入手机号", Icons.Rounded.Smartphone, options = KeyboardOptions(keyboardType = KeyboardType.Phone))
                // Fields per mode: Login with Sms shows phone and code; Login with Password shows
                // phone and password; Register and Reset show phone, code, password and
                // confirmation.
                if (mode.value != AuthMode.Login || loginMethod.value == LoginMethod.Sms) {
                    // The code keeps at most 6 digits. The trailing slot calls SmsCodeSendButton
                    // with the send callback, app state, retry counter, mode and phone, then
                    // invokes the lambda it returns.
                    AuthField(
                        verificationCode.value,
                        { value -> verificationCode.value = value.filter(Char::isDigit).take(6) },
                        "验证码",
                        "请输入 6 位验证码",
                        Icons.Rounded.Lock,
                        options = KeyboardOptions(keyboardType = KeyboardType.Number),
                        trailingIcon = { SmsCodeSendButton(onSendSmsCode, state, retrySeconds, mode, phone).invoke() },
                    )
                }
                // The label changes to the new-password text in Reset. The 6-character minimum in
                // the placeholder is not checked here; submission is gated only by canSubmit from
                // the caller.
                if (mode.value != AuthMode.Login || loginMethod.value == LoginMethod.Password) {
                    AuthField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        label = if (mode.value == AuthMode.Reset) "新密码" else "密码",
                        placeholder = "至少 6 位",
                        icon = Icons.Rounded.Lock,
                        isPassword = true,
                    )
                }
                if (mode.value == AuthMode.Register || mode.value == AuthMode.Reset) {
                    AuthField(confirmPassword.value, { confirmPassword.value = it }, "确认密码", "请再次输入密码", Icons.Rounded.Lock, isPassword = true)
                }
                // Both messages come from AppState and appear only when non-null, so an error and
                // an auth message can show together.
                state.error?.let { message -> Text(message, color = MaterialTheme.colorScheme.error, fontSize = BaizeUi.supporting) }
                state.authMessage?.let { message -> Text(message, color = DeepBlue, fontSize = BaizeUi.supporting, fontWeight = FontWeight.Medium) }
                // The forgot-password link appears only on the password login tab. It switches to
                // Reset without clearing any field.
                if (mode.value == AuthMode.Login && loginMethod.value == LoginMethod.Password) {
                    TextButton(onClick = { mode.value = AuthMode.Reset }, modifier = Modifier.align(Alignment.End)) { Text("忘记密码") }
                }
                // As in the title, the Home arm only satisfies exhaustiveness.
                val submitText = when (mode.value) { AuthMode.Login -> "登录"; AuthMode.Register -> "注册"; AuthMode.Reset -> "重置密码"; AuthMode.Home -> "继续" }
                // The click handler reads mode and loginMethod when the click happens, not at
                // composition, so it follows their latest values.
                AuthGradientButton(submitText, canSubmit, state.loading) {
                    when (mode.value) {
                        AuthMode.Login -> {
                            // SMS login passes an empty string as the third argument, while
                            // password login sends only the phone and password.
                            if (loginMethod.value == LoginMethod.Sms) onVerifySmsCode(phone.value, verificationCode.value, "") else onLogin(phone.value, password.value)
                        }
                        AuthMode.Register -> onRegister(phone.value, verificationCode.value, password.value, confirmPassword.value, "")
                        // On success the screen moves to password Login and clears the code and
                        // confirmation, while phone and password are kept. The login form
                        // therefore opens filled with the number and the new password. On failure
                        // nothing changes.
                        AuthMode.Reset -> onResetPassword(phone.value, verificationCode.value, password.value, confirmPassword.value) { success ->
                            if (success) {
                                mode.value = AuthMode.Login
                                loginMethod.value = LoginMethod.Password
                                verificationCode.value = ""
                                confirmPassword.value = ""
                            }
                        }
                        // Present for exhaustiveness; no submission is made.
                        AuthMode.Home -> Unit
                    }
                }
            }
        }
    }
}
