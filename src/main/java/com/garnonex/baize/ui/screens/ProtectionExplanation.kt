/*
 * Holds fixed Chinese explanation text for two protection topics, real-name verification and minor
 * mode, and shows one of them as a detail page. Each enum entry carries a page title, a short tag
 * and an ordered list of heading and body pairs. ProtectionExplanationScreen walks that list in
 * order inside DetailPage and passes back navigation to the caller's onBack. A new topic needs
 * only a new entry.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted

/**
 * The tag only builds the section test tag; for Identity, each section becomes
 * "identity-explanation-section".
 */
internal enum class ProtectionExplanation(
    val title: String,
    val tag: String,
    val sections: List<Pair<String, String>>,
) {
    Identity(
        title = "实名认证说明",
        tag = "identity",
        sections = listOf(
            "认证谁" to "请填写实际使用者的姓名和身份证号码。为孩子认证时，请填写孩子本人的信息，不要使用家长证件。",
            "信息如何处理" to "经你同意，姓名与身份证号码将提交阿里云，用于信息一致性核验与年龄判断。白泽不保存完整姓名和证件号码，只保留认证结果、年龄段、认证时间等必要记录。姓名和证件信息一致性核验不等同于本人活体核验。",
            "认证后的使用" to "完成实名认证后即可进入陪伴主页。14–17周岁会自动开启未成年人模式并限制新购买；未满14周岁需监护核验，当前版本暂未支持，请通过帮助与售后寻求协助。",
            "更正信息" to "已认证后可在设置中更正实名信息；更正失败保留原实名结果。未成年人更正为成年人需要复核，待复核期间保留当前认证结果和未成年人模式限制。认证结果页不展示完整姓名和证件号码。",
        ),
    ),
    MinorMode(
        title = "未成年人模式说明",
        tag = "minor-mode",
        sections = listOf(
            "开启后的变化" to "开启后限制会员、灵力等新购买，聊天、记忆和日记照常使用。恢复购买与已支付订单的权益同步不受影响。",
            "保护密码" to "手动开启时需设置4位数字密码；关闭时输入该密码。开启和关闭均需联网。忘记密码时请通过帮助与售后寻求协助。",
            "实名认证保护" to "14–17周岁的实名认证结果会自动开启保护，不能使用密码关闭。若实际使用者信息有误，可前往实名认证申请更正；更正待复核期间，限制保持。",
        ),
    )
}

/** The explanation page: its title, then each heading with its text, in order. */
@Composable
internal fun ProtectionExplanationScreen(item: ProtectionExplanation, onBack: () -> Unit) {
    DetailPage(item.title, onBack) {
        // Every section on one page shares the same test tag, so tests must count or index
        // sections.
        item.sections.forEach { (heading, body) ->
            Column(Modifier.testTag("${item.tag}-explanation-section"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(heading, color = secondaryInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(body, color = secondaryMuted, fontSize = 15.sp, lineHeight = 22.sp)
            }
        }
    }
}
