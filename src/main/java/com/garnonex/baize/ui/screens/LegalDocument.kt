package com.garnonex.baize.ui.screens

/**
 * The two documents the consent prompts and the membership and account pages open; title heads
 * the reading sheet and content is its body text.
 */
enum class LegalDocument(
    val title: String,
    val content: String,
) {
    UserAgreement(
        title = "山海幼灵用户协议",
        content = "欢迎使用山海幼灵。使用前请阅读本协议。\n\n" +
            "一、账号：你使用手机号注册和登录，请妥善保管验证码与密码，账号下的操作视为你本人所为。\n\n" +
            "二、设备：幼灵设备需绑定到你的账号后使用；已绑定其他账号的设备需由原账号解绑。\n\n" +
            "三、实名认证与未成年人保护：按规定需完成实名认证后进入陪伴主页；未成年人模式会限制新购买。\n\n" +
            "四、会员与购买：会员为一次性付款，到期不会自动续费；付款后请返回应用查看权益，请勿重复付款。\n\n" +
            "五、帮助：遇到问题可通过“帮助与售后”提交工单。",
    ),
    PrivacyPolicy(
        title = "山海幼灵隐私政策",
        content = "我们重视你的个人信息保护。\n\n" +
            "一、我们收集的信息：手机号等账号信息，设备绑定与联网信息，你与幼灵的对话、记忆和日记内容。\n\n" +
            "二、实名认证：经你同意，姓名与身份证号码提交第三方服务用于一致性核验与年龄判断；我们不保存完整姓名和证件号码，只保留认证结果等必要记录。\n\n" +
            "三、使用目的：提供陪伴、设备管理、会员权益与售后服务。\n\n" +
            "四、你的权利：你可以在“隐私与数据”中导出你的数据，也可以通过“帮助与售后”联系我们更正或删除信息。",
    ),
}
