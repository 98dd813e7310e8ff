/*
 * Builds an identity-verification form in Compose, with a name field, an ID-number field, a
 * consent toggle beside explanation links, a submit action and, in correction mode, a cancel
 * action. IdentityForm takes the screen's values and callbacks and wraps each pair in a StateRef
 * used as a MutableState. The form content then reads and writes those holders only through small
 * accessor functions. While the page state reports loading, the fields, toggle and cancel action
 * are disabled. Submitting copies the entered values, clears the form and launches
 * IdentitySubmitTask in the caller's coroutine scope.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.data.IdentityController
import com.garnonex.baize.data.IdentityPageState
import com.garnonex.baize.data.validIdentityInput
import com.garnonex.baize.ui.BaizeIcon
import com.garnonex.baize.ui.SemanticIconId
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryInk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lays out the form inside the caller's Column. Each input reads its value from a state holder and
 * writes edits back to the same holder, so the screen that owns the values re-renders the form.
 */
@Composable
private fun ColumnScope.IdentityFormContent(
    nameState: MutableState<String>,
    idState: MutableState<String>,
    consentState: MutableState<Boolean>,
    correctionState: MutableState<Boolean>,
    work: CoroutineScope,
    controller: IdentityController,
    pageState: State<IdentityPageState>,
    openExplanation: () -> Unit,
) {
    // The heading appears only while the correction flag is set. The cancel action at the bottom
    // checks the same flag.
    if (correctionVisible(correctionState)) {
        Text(
            text = "更正实名信息",
            color = secondaryInk,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
    // The name field takes any text. Only validIdentityInput, at submit time, judges whether the
    // name is acceptable.
    ProtectionField(
        value = nameValue(nameState),
        onValueChange = { setNameValue(nameState, it) },
        label = "实际使用者姓名",
        placeholder = "请输入姓名",
        enabled = !identityPageState(pageState).loading,
        modifier = Modifier.testTag("identity-name"),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
    )
    // The filter accepts or rejects the whole new value. If the value is longer than 18 characters
    // or contains anything other than digits and X or x, the edit is dropped and the field keeps
    // its previous text. A 19-character paste is not cut to 18; it is ignored.
    ProtectionField(
        value = idValue(idState),
        onValueChange = { value ->
            if (value.length <= 18 && value.all { it in '0'..'9' || it == 'X' || it == 'x' }) {
                // Uppercasing means a lowercase x is stored as 'X'. An accepted 18-character entry
                // ending in x is saved ending in X.
                setIdValue(idState, value.uppercase())
            }
        },
        label = "身份证号码",
        placeholder = "18位身份证号码（末位可为 X）",
        enabled = !identityPageState(pageState).loading,
        modifier = Modifier.testTag("identity-id-number"),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Done,
        ),
        visualTransformation = VisualTransformation.None,
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The flag is read once here and drives both the toggle's value and the filled circle, so
        // the two always match within one composition.
        val consented = consentChecked(consentState)
        val consentEnabled = !identityPageState(pageState).loading
        // The outer 48dp box is the touch target and holds the checkbox semantics. The 24dp circle
        // inside it is only the visible mark.
        Box(
            modifier = Modifier
                .size(48.dp)
                .testTag("identity-consent")
                .toggleable(
                    value = consented,
                    enabled = consentEnabled,
                    role = Role.Checkbox,
                    onValueChange = { setConsentChecked(consentState, it) },
                )
                .semantics(mergeDescendants = false) {
                    // Without this description, screen readers would announce the checkbox with no
                    // label, since the circle has no text.
                    contentDescription = "我已阅读并同意实名认证说明"
                },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .background(
                        color = if (consented) secondaryDeepBlue else Color.Transparent,
                        shape = CircleShape,
                    )
                    .border(1.5.dp, secondaryDeepBlue, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The check icon is drawn only when consent is set, over the filled background.
                if (consented) BaizeIcon(SemanticIconId.Complete, color = Color.White, size = 16.dp)
            }
        }
        // weight(1f) gives the links all the width left after the 48dp toggle. FlowRow wraps them
        // onto more lines when they do not fit.
        FlowRow(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalArrangement = Arrangement.Center,
        ) { ExplanationLinks(openExplanation) }
    }
    // The action is enabled only when consent is checked and validIdentityInput accepts both
    // current values. While loading, the title changes and the loading flag is passed through.
    ProtectionAction(
        title = if (identityPageState(pageState).loading) "正在核验…" else "提交核验",
        loading = identityPageState(pageState).loading,
        enabled = consentChecked(consentState) && validIdentityInput(
            nameValue(nameState),
            idValue(idState),
        ),
        modifier = Modifier.testTag("identity-submit"),
        onClick = {
            // Capture the entered values, clear the form, then submit the captured values.
            val name = nameValue(nameState)
            val id = idValue(idState)
            val consent = consentChecked(consentState)
            val correction = correctionVisible(correctionState)
            setNameValue(nameState, "")
            setIdValue(idState, "")
            setConsentChecked(consentState, false)
            work.launch { submitIdentity(controller, name, id, consent, correction) }
        },
    )
    // In correction mode this action leaves correction mode and empties the fields and consent, so
    // the form starts blank. Nothing is submitted.
    if (correctionVisible(correctionState)) {
        ProtectionTextAction(
            title = "取消更正",
            modifier = Modifier.testTag("identity-cancel-correction"),
            enabled = !identityPageState(pageState).loading,
            color = secondaryInk,
        ) {
            // The correction flag is cleared first. The field resets that follow go through the
            // same setters that user edits use.
            setCorrectionVisible(correctionState, false)
            setNameValue(nameState, "")
            setIdValue(idState, "")
            setConsentChecked(consentState, false)
        }
    }
}

/**
 * Emits the lead-in text and three link texts directly into the caller's FlowRow, so they wrap as
 * separate items. Every link calls the same openExplanation callback.
 */
@Composable
private fun ExplanationLinks(openExplanation: () -> Unit) {
    Text(text = "我已阅读并同意", color = secondaryInk, fontSize = 12.sp, lineHeight = 18.sp)
    // Each test tag is chosen by matching the title string. Any title other than the first two
    // gets the privacy tag, so renaming a title without updating the match changes its tag.
    listOf("《实名认证说明》", "《未成年人使用提示》", "《隐私政策》").forEach { title ->
        Text(
            text = title,
            color = secondaryDeepBlue,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            modifier = Modifier
                .sbClick("${title}链接", closeDefault = false, onClick = openExplanation)
                .testTag(
                    when (title) {
                        "《实名认证说明》" -> "identity-manual-link"
                        "《未成年人使用提示》" -> "identity-minor-link"
                        else -> "identity-privacy-link"
                    },
                )
                .semantics(mergeDescendants = false) {
                    // These semantics set the Button role and the description again on top of what
                    // sbClick already set.
                    role = Role.Button
                    contentDescription = "${title}链接"
                },
        )
    }
}

/**
 * The identity form as IdentityScreen shows it: the screen's values and setters become the state
 * holders the form content reads and writes.
 */
@Composable
internal fun ColumnScope.IdentityForm(
    realName: String,
    onRealNameChange: (String) -> Unit,
    idNumber: String,
    onIdNumberChange: (String) -> Unit,
    agreed: Boolean,
    onAgreedChange: (Boolean) -> Unit,
    correcting: Boolean,
    onCorrectingChange: (Boolean) -> Unit,
    state: IdentityPageState,
    coroutineScope: CoroutineScope,
    controller: IdentityController,
    onOpenExplanation: () -> Unit,
) {
    // rememberUpdatedState keeps the pageState holder stable across recompositions while its value
    // tracks the latest state. Each StateRef receives a getter lambda, so reads see the current
    // parameter value.
    IdentityFormContent(
        nameState = StateRef({ realName }, onRealNameChange),
        idState = StateRef({ idNumber }, onIdNumberChange),
        consentState = StateRef({ agreed }, onAgreedChange),
        correctionState = StateRef({ correcting }, onCorrectingChange),
        work = coroutineScope,
        controller = controller,
        pageState = rememberUpdatedState(state),
        openExplanation = onOpenExplanation,
    )
}

/**
 * The accessors all read or write the holder's value and add no logic. Every read and write in the
 * form goes through them.
 */
private fun correctionVisible(state: MutableState<Boolean>): Boolean = state.value
private fun setCorrectionVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun nameValue(state: MutableState<String>): String = state.value
private fun setNameValue(state: MutableState<String>, value: String) { state.value = value }
private fun idValue(state: MutableState<String>): String = state.value
private fun setIdValue(state: MutableState<String>, value: String) { state.value = value }
private fun consentChecked(state: MutableState<Boolean>): Boolean = state.value
private fun setConsentChecked(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun identityPageState(state: State<IdentityPageState>): IdentityPageState = state.value

/**
 * Runs one submission with the copied values and returns whatever execute returns.
 */
private suspend fun submitIdentity(
    controller: IdentityController,
    name: String,
    id: String,
    consent: Boolean,
    correction: Boolean,
) = IdentitySubmitTask(controller, name, id, consent, correction).execute()

/**
 * Click with an accessibility label for the action. closeDefault is false at the only call, where
 * the link sets its own role and description afterwards.
 */
private fun Modifier.sbClick(label: String, closeDefault: Boolean, onClick: () -> Unit): Modifier =
    clickable(onClickLabel = label, role = if (closeDefault) null else Role.Button, onClick = onClick)
