/*
 * Works out which membership record a user keeps and turns a membership's billing sources into
 * display text. effectiveSources is the shared filter: it keeps only unexpired sources in an
 * active or grace state, and only when the membership is consumption-exempt. The status,
 * source-description, presentation and repurchase checks all build on that filter.
 * retainingNewerMembership compares version numbers so that an older membership does not replace a
 * newer one already held for the same user.
 */
package com.garnonex.baize.data

import java.time.Instant
import java.time.OffsetDateTime

/**
 * Returns false when current or its version is null. For example, candidate 3 against current 5
 * gives true, a null candidate against 5 gives true, and 5 against 5 gives false.
 */
internal fun Membership.isOlderThan(current: Membership?): Boolean {
    val currentVersion = current?.version ?: return false
    val candidateVersion = version
    return candidateVersion == null || candidateVersion < currentVersion
}

internal fun BaizeUser.retainingNewerMembership(current: BaizeUser?): BaizeUser {
    // Returns this unchanged when current is null or belongs to another user id.
    if (id != current?.id) return this
    val currentMembership = current.membership
    // When the held membership has no version, the incoming user is kept as is.
    val currentVersion = currentMembership?.version ?: return this
    // When true, the incoming user is returned unchanged. Otherwise the held membership is copied
    // in, and its consumptionExempt is written onto spiritPower and energy so that those flags
    // match it.
    val keepCurrentMembership = membership != null && !membership.isOlderThan(currentMembership)
    return if (keepCurrentMembership) return this else copy(
        spiritPower = spiritPower?.copy(consumptionExempt = currentMembership.consumptionExempt),
        energy = energy?.copy(consumptionExempt = currentMembership.consumptionExempt),
        membership = currentMembership,
    )
}

/**
 * A null or unknown provider falls back to the generic last label.
 */
internal fun membershipProviderName(provider: String?): String = when (provider) {
    "apple_app_store" -> "App Store"
    "wechat_pay" -> "微信支付"
    "alipay" -> "支付宝"
    "legacy_grant" -> "历史会员权益"
    "unconfigured_cn_store" -> "安卓购买渠道"
    else -> "原购买渠道"
}

/**
 * A source counts only while its accessUntil lies strictly after now. An accessUntil that fails to
 * parse is caught by runCatching and drops the source.
 */
internal fun Membership.effectiveSources(now: Instant = Instant.now()): List<MembershipSource> {
    if (!consumptionExempt) return emptyList()
    return (sources ?: emptyList()).filter { source ->
        source.state in setOf("active", "grace_period") &&
            runCatching { OffsetDateTime.parse(source.accessUntil).toInstant().isAfter(now) }.getOrDefault(false)
    }
}

private fun Membership.currentAutoRenewingSources(): List<MembershipSource> =
    effectiveSources().filter { source ->
        source.provider == "apple_app_store" && source.productType == "auto_renewable_subscription"
    }

/**
 * Matches either of two Apple plan ids sold as non-renewing, or any legacy grant whose plan id
 * begins with "hardware.".
 */
private fun MembershipSource.isHardwareGift(): Boolean =
    (provider == "apple_app_store" && planId in setOf("hardware_gift_3months", "hardware.3months") && productType == "non_renewing_subscription") ||
        (provider == "legacy_grant" && planId?.startsWith("hardware.") == true)

/**
 * True only when at least one effective source exists and every one of them is a hardware gift.
 */
internal val Membership.hasOnlyNonRenewingEntitlement: Boolean
    get() = effectiveSources().let { sources -> sources.isNotEmpty() && sources.all(MembershipSource::isHardwareGift) }

/**
 * Repurchase stays open only when every effective source is a one-time Alipay or WeChat Pay
 * purchase. An exempt membership with no effective sources blocks it.
 */
internal val Membership.blocksAndroidRepurchase: Boolean
    get() {
        if (!consumptionExempt) return false
        val sources = effectiveSources()
        if (sources.isEmpty()) return true
        return sources.all { source -> source.provider in setOf("alipay", "wechat_pay") && source.productType == "one_time_membership" }.not()
    }

internal fun Membership.currentSourcePresentations(): List<MembershipSourcePresentation> =
    effectiveSources().map { source ->
        when {
            // Branch order matters: an Apple hardware gift is matched here before the
            // auto-renewable check below.
            source.provider == "apple_app_store" && source.isHardwareGift() -> MembershipSourcePresentation(
                "获得方式：硬件赠送",
                "通过 Apple 官方兑换获得，已同步到当前账号，安卓也可用，无需再次购买。",
            )
            source.provider == "apple_app_store" && source.productType == "auto_renewable_subscription" -> MembershipSourcePresentation(
                "获得方式：Apple订阅",
                "请在原 Apple 账号管理续订或取消，退款由原购买渠道处理。",
            )
            source.provider == "alipay" && source.productType == "one_time_membership" -> MembershipSourcePresentation(
                "获得方式：支付宝购买",
                "一次性付款，到期不会自动扣费。",
            )
            source.provider == "wechat_pay" && source.productType == "one_time_membership" -> MembershipSourcePresentation(
                "获得方式：微信支付购买",
                "一次性付款，到期不会自动扣费。",
            )
            source.provider == "legacy_grant" && source.isHardwareGift() -> MembershipSourcePresentation(
                "获得方式：硬件码兑换",
                "期限以兑换记录为准，不会自动续费。",
            )
            else -> MembershipSourcePresentation(
                "已同步会员权益",
                "已确认的会员属于当前账号，期限以权益记录为准。",
            )
        }
    }.distinct().ifEmpty {
        // When distinct leaves nothing, an exempt membership still shows one generic entry.
        if (consumptionExempt) listOf(
            MembershipSourcePresentation(
                "已同步会员权益",
                "已确认的会员属于当前账号，期限以权益记录为准。",
            ),
        ) else emptyList()
    }

/**
 * Needs at least one effective Apple auto-renewing source, and every such source must have
 * autoRenew == false. A null autoRenew counts as not cancelled.
 */
private val Membership.renewalIsCancelled: Boolean
    get() = currentAutoRenewingSources().let { sources -> sources.isNotEmpty() && sources.all { it.autoRenew == false } }

/**
 * The branches after the bare consumptionExempt check are reached only for non-exempt memberships,
 * because the hardware-gift check yields no sources unless the membership is exempt.
 */
internal val Membership.statusLabel: String
    get() = when {
        consumptionExempt && state == "grace_period" -> "宽限期 · 仍有效"
        hasOnlyNonRenewingEntitlement -> "硬件赠送"
        consumptionExempt && renewalIsCancelled -> "有效 · 不再续订"
        consumptionExempt -> "已开通"
        state == "revoked" -> "权益已撤销"
        state == "billing_retry" -> "续费待处理"
        status == "expired" || state == "expired" -> "已到期"
        else -> "未开通"
    }

/**
 * Follows statusLabel branch for branch, so the two should be changed together.
 */
internal val Membership.statusMessage: String
    get() = when {
        consumptionExempt && state == "grace_period" -> "当前宽限期内会员仍有效，请在原购买渠道检查付款状态。"
        hasOnlyNonRenewingEntitlement -> "硬件赠送会员已生效，赠送期限以权益记录为准，到期不会自动扣费。"
        consumptionExempt && renewalIsCancelled -> "已关闭自动续订，会员仍可使用至到期时间。"
        consumptionExempt -> "有效期内，对话不消耗灵力。"
        state == "revoked" -> "此次购买的权益已撤销，当前按原有灵力规则使用。"
        state == "billing_retry" -> "续费尚未完成，当前按原有灵力规则使用。请在原购买渠道处理。"
        status == "expired" || state == "expired" -> "会员已到期，按原灵力规则进行对话。"
        else -> "暂未开通会员。"
    }

/**
 * Provider names are deduplicated, so two Alipay sources plus one Apple source give two names.
 * Returns null when no effective source remains.
 */
internal val Membership.sourceDescription: String?
    get() = effectiveSources().map { membershipProviderName(it.provider) }.distinct().takeIf { it.isNotEmpty() }?.joinToString("、")

/**
 * Unknown or null history states map to the generic last label.
 */
internal fun membershipHistoryState(state: String?): String = when (state) {
    "purchased", "active", "renewed" -> "权益有效"
    "grace_period" -> "宽限期"
    "expired" -> "已到期"
    "revoked", "refunded" -> "已退款或撤销"
    "billing_retry" -> "续费待处理"
    else -> "权益记录"
}
