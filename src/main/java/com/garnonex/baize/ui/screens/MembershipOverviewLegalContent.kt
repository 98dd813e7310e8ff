/*
 * Shows the membership terms as a column of titled paragraphs, then two buttons for the user
 * agreement and the privacy policy. Neither button navigates; each only writes a LegalDocument
 * into the caller's shared state, and whoever reads that state decides what to show.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.baize.ui.secondaryInk

@Composable
internal fun MembershipOverviewLegalContent(
    legal: MutableState<LegalDocument?>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each pair is a section title and its body, drawn top to bottom in list order: membership
        // benefits, one-time purchase and renewal, account sync, refunds, earlier memberships and
        // hardware gift codes.
        listOf(
            "山海幼灵会员" to "会员有效期内，同一山海幼灵账号内的幼灵对话不消耗灵力，余额为 0 也可对话。到期后恢复原有灵力规则，已有内容与实际余额保留。",
            "购买与续期" to "安卓购买为一次性付款，到期手动续购，不会自动扣费。最终商品、金额与支付渠道在付款前展示。支付应用返回后，以服务端核对结果为准；结果未确认时请同步订单，不要重复付款。",
            "同步与账号" to "同步账号权益会读取当前山海幼灵账号已确认的会员，不会重复收费，也不会自动转移其他账号的购买。另一台手机登录同一个山海幼灵账号即可同步已验证的权益。",
            "退款与同步" to "退款由原购买渠道处理。申请退款不等于已获批准；确认退款或撤销后，相应权益会更新，其他仍有效的权益保留。若已付款但尚未开通，请同步权益或订单，无需再次付款。",
            "历史权益" to "已有历史会员按原有效期保留，与新购买权益重叠的时间不会自动顺延。",
            "硬件赠送会员" to "若当前账号已开放硬件赠送会员兑换，可使用随硬件提供的会员码。时长以码内权益为准，到期不自动续费。请先确认当前山海幼灵账号；无法确认时请联系支持。",
        ).forEach { (title, body) ->
            Text(
                title,
                color = secondaryInk,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The body uses a smaller size than the title and a fixed 22sp line height, because
            // these paragraphs wrap over several lines.
            Text(
                body,
                color = secondaryInk,
                fontSize = 15.sp,
                lineHeight = 22.sp,
            )
        }
        TextButton(onClick = { legal.value = LegalDocument.UserAgreement }) {
            Text("山海幼灵用户协议")
        }
        TextButton(onClick = { legal.value = LegalDocument.PrivacyPolicy }) {
            Text("山海幼灵隐私政策")
        }
    }
}
