/*
 * Redeems a submitted code through the view model and writes the outcome into caller-held Compose
 * states: on success the input is emptied and a notice is set, on failure redeemError gets the
 * message.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.MembershipRequestScope
import java.util.concurrent.CancellationException

suspend fun redeemMembershipCode(
    viewModel: BaizeViewModel,
    submitted: String,
    requestingUserId: String,
    requestScope: MembershipRequestScope,
    loadError: MutableState<String?>,
    code: MutableState<String>,
    notice: MutableState<String?>,
    redeemError: MutableState<String?>,
    redeeming: MutableState<Boolean>,
) {
    try {
        val response = viewModel.redeemMembership(
            submitted,
            requestingUserId,
            requestScope,
        )
        // A successful redeem also clears any earlier membership load error.
        loadError.value = null
        code.value = ""
        // When alreadyRedeemed is true, the notice says the benefit was not added twice.
        notice.value = if (response.alreadyRedeemed) {
            "此兑换码已由你兑换，权益未重复增加。"
        } else {
            "兑换成功，会员权益已更新。"
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        redeemError.value = exception.message ?: "兑换失败，请重试"
    } finally {
        // Only cleared here, so the caller must set redeeming to true before the call.
        redeeming.value = false
    }
}
