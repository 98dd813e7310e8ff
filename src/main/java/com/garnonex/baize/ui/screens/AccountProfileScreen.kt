/*
 * Lets the signed-in user edit a display name and avatar, where the avatar is either a colour
 * style or a photo stored as a base64 data URL. The screen seeds its local fields from cached
 * state, then replaces them with a fresh profile from the view model. A picked photo is read and
 * encoded off the main thread. Saving sends name, style and avatar together, and the result or
 * error shows as one message line.
 */
package com.garnonex.baize.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.AccountProfile
import com.garnonex.baize.ui.BaizeField
import com.garnonex.baize.ui.BaizePrimaryAction
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The default avatar colours by avatar_style, in the order the swatches show. */
internal val profileColors: Map<String, Color> = linkedMapOf(
    "blue" to Color(0xFF437DFF),
    "sage" to Color(0xFF7FA88F),
    "sand" to Color(0xFFD4B483),
    "rose" to Color(0xFFD98C9A),
)

/**
 * Display labels for the same style keys as profileColors, used where a style is named rather than
 * shown as a colour.
 */
internal val profileStyleNames: Map<String, String> = mapOf(
    "blue" to "蓝色",
    "sage" to "青绿",
    "sand" to "沙色",
    "rose" to "玫瑰",
)

/** The custom photo when one is set and decodes, else the style colour with the name's first character. */
@Composable
internal fun AccountAvatar(profile: AccountProfile, modifier: Modifier) {
    // Decoding is remembered per data URL, so recomposition does not decode the image again until
    // the URL changes.
    val photo = remember(profile.avatarDataUrl) {
        // For data:image/png;base64,<payload> only the payload is decoded. A URL without "base64,"
        // gives an empty string, which takeIf turns into null. A bad payload makes the decode
        // throw, and runCatching turns that into null. Bytes BitmapFactory cannot read give null
        // too, so each of these cases falls back to the letter avatar.
        profile.avatarDataUrl?.substringAfter("base64,", "")?.takeIf { it.isNotEmpty() }?.let { data ->
            runCatching { Base64.decode(data, Base64.DEFAULT) }.getOrNull()
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
        }
    }
    // An unknown or missing style key falls back to the blue colour; for example "teal" paints
    // blue. The photo, when present, is cropped into the same circle.
    Box(
        modifier.clip(CircleShape).background(profileColors[profile.avatarStyle] ?: profileColors.getValue("blue")),
        contentAlignment = Alignment.Center,
    ) {
        if (photo != null) {
            Image(photo, profile.displayName, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // Shows the first character of the name; an empty name shows no text on the colour.
            Text(profile.displayName.take(1), color = Color.White, fontSize = 20.sp)
        }
    }
}

@Composable
internal fun AccountPhotoLabel(processingPhoto: MutableState<Boolean>) {
    // The label switches while a picked photo is being read, so the user sees that the pick is
    // still in progress.
    Text(if (processingPhoto.value) "正在读取照片…" else "从相册选择头像", color = secondaryDeepBlue)
}

/** Edits the display name (1–20 characters) and the avatar: a default style or a photo. */
@Composable
fun AccountProfileScreen(viewModel: BaizeViewModel, onBack: () -> Unit) {
    // Collected view model state supplies the account id and the cached values used to seed the
    // fields.
    val state by viewModel.state.collectAsState()
    val accountId = state.user?.id
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The fields are remembered per account id, so a different signed-in user gets freshly seeded
    // fields. Each field takes the profile value, else the user value, else an empty name, no
    // avatar or the "blue" style.
    val name = remember(accountId) { mutableStateOf(state.accountProfile?.displayName ?: state.user?.displayName.orEmpty()) }
    val avatar = remember(accountId) { mutableStateOf(state.accountProfile?.avatarDataUrl ?: state.user?.avatarDataUrl) }
    val style = remember(accountId) { mutableStateOf(state.accountProfile?.avatarStyle ?: state.user?.avatarStyle ?: "blue") }
    val processingPhoto = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // Runs once per account id and overwrites the seeded fields with the loaded profile.
    // Cancellation is rethrown so leaving the screen ends the load quietly. Other failures only
    // set the message and keep the seeded values.
    LaunchedEffect(accountId) {
        try {
            val profile = viewModel.loadAccountProfile()
            name.value = profile.displayName
            avatar.value = profile.avatarDataUrl
            style.value = profile.avatarStyle
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message.value = e.userMessage()
        }
    }
    // The picked photo becomes a data URL sent as avatar_data_url.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // While this is true the save button is disabled, so a save cannot send the old avatar
        // mid-read.
        processingPhoto.value = true
        scope.launch {
            // Reading runs on the IO dispatcher. Any failure inside runCatching, including a null
            // input stream hitting the !!, yields null instead of crashing.
            val dataUrl = withContext(Dispatchers.IO) {
                runCatching {
                    // An unknown MIME type is labelled image/jpeg. NO_WRAP keeps the base64 on one
                    // line inside the data URL.
                    val type = context.contentResolver.getType(uri) ?: "image/jpeg"
                    val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                    "data:$type;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
                }.getOrNull()
            }
            // The flag is cleared before the result is applied, whether the read worked or not. A
            // failed read keeps the previous avatar and only shows an error.
            processingPhoto.value = false
            if (dataUrl != null) avatar.value = dataUrl else message.value = "无法读取这张照片"
        }
    }
    DetailPage("个人资料", onBack) {
        GlassPanel(Modifier.fillMaxWidth()) {
            // The call builds the avatar and style section, and the trailing () invokes what it
            // returns, so that content is composed here.
            AccountProfileContent(photoPicker, busy.value, name, avatar, style, processingPhoto)()
            // Typing clears any earlier saved or error message. The field is locked while a save
            // runs.
            BaizeField(name.value, { name.value = it; message.value = null }, "显示昵称", Modifier.fillMaxWidth().testTag("profile-name"), enabled = !busy.value)
            message.value?.let { Text(it, Modifier.testTag("profile-message"), color = secondaryDeepBlue, fontSize = 13.sp) }
            // The button is enabled only when no save is running and no photo is being read.
            BaizePrimaryAction("保存", busy.value, !busy.value && !processingPhoto.value, Modifier.testTag("profile-save")) {
                // The scope is taken at tap time, before the coroutine starts, and is passed with
                // the save so the request uses the value from the moment of the tap.
                val requestScope = viewModel.api.captureMembershipScope()
                busy.value = true
                scope.launch {
                    // The message becomes the saved confirmation on success or the error's user
                    // message on failure. Cancellation is rethrown, and busy is reset in every
                    // case through finally.
                    message.value = try {
                        viewModel.saveAccountProfile(name.value, style.value, avatar.value, accountId, requestScope)
                        "已保存"
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        e.userMessage()
                    } finally {
                        busy.value = false
                    }
                }
            }
        }
    }
}
