/*
 * Applies an unbind result only while the current user id and membership scope still equal
 * accountId and requestScope. Otherwise it returns and leaves unbinding unchanged. Success calls
 * onBack, and failure stores the state's error or a fallback message.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.MembershipRequestScope

internal suspend fun unbindCompletion(
    viewModel: BaizeViewModel,
    accountId: String,
    requestScope: MembershipRequestScope,
    success: Boolean,
    onBack: () -> Unit,
    unbinding: MutableState<Boolean>,
    unbindError: MutableState<String?>,
) {
    val state = viewModel.state.value
    if (state.user?.id != accountId ||
        viewModel.api.captureMembershipScope() != requestScope
    ) return

    unbinding.value = false
    if (success) {
        onBack()
    } else {
        unbindError.value = viewModel.state.value.error ?: "解绑失败，请重试"
    }
}
