// Stand-in for the Baize app's backend, which can't be had here: the membership and billing endpoints
// (membership, refresh and its sync, purchase history, the Android catalog, orders, redeem codes),
// answered from MembershipLedger. No payment provider is reachable, so nothing here pays: an order
// stays pending until it expires (then closed), and the ledger knows no redeem code. Only a test's
// own call (MembershipLedger.markPaid, redeemCodes) may pay an order or add a code.
package com.garnonex.baize.backend

import java.time.Duration
import java.time.Instant
import okhttp3.mockwebserver.MockResponse

/** The app's package: the payment providers are registered for it. */
private const val APP_PACKAGE = "com.garnonex.baize"
private const val WECHAT_APP_ID = "wx-baize-standin"
private const val PAGE_SIZE = 20
private val ORDER_LIFETIME: Duration = Duration.ofMinutes(30)

/** Plan id to (display name, amount in fen, months). */
private val PLANS = linkedMapOf(
    "monthly" to Triple("月度会员", 1800L, 1),
    "quarterly" to Triple("季度会员", 4800L, 3),
    "yearly" to Triple("年度会员", 16800L, 12),
)
private val PROVIDERS = linkedMapOf("alipay" to "支付宝", "wechat_pay" to "微信支付")

class BillingOrderRecord(
    val id: String,
    val idempotencyKey: String,
    val provider: String,
    val planId: String,
    val createdAt: Instant,
) {
    var state = "pending"
    var paidAt: Instant? = null
    var accessUntil: Instant? = null
    var entitlementVersion: Long? = null
    val expiresAt: Instant get() = createdAt.plus(ORDER_LIFETIME)
}

class RedemptionRecord(val id: String, val months: Int, val code: String, val redeemedAt: Instant, val previousExpiresAt: Instant?, val resultingExpiresAt: Instant)

/** One granted period: a paid order or a redeemed code. */
class MembershipGrant(val provider: String, val planId: String, val productType: String, val accessUntil: Instant)

class AccountMembership {
    var version = 0L
    var startedAt: Instant? = null
    var accessUntil: Instant? = null
    val grants = mutableListOf<MembershipGrant>()
    val orders = mutableListOf<BillingOrderRecord>()
    val redemptions = mutableListOf<RedemptionRecord>()

    /** Sync id to its status. */
    val syncs = mutableMapOf<String, String>()

    /** Adds months after the current period (or from now) and returns the new end. */
    fun extend(months: Int, now: Instant, grant: (Instant) -> MembershipGrant): Instant {
        val start = accessUntil?.takeIf { it.isAfter(now) } ?: now.also { startedAt = it }
        val until = start.atZone(SHANGHAI).plusMonths(months.toLong()).toInstant()
        accessUntil = until
        version++
        grants += grant(until)
        return until
    }
}

/** Membership and billing state per account id; held by BackendState.membership. */
class MembershipLedger(private val state: BackendState) {
    val accounts = mutableMapOf<String, AccountMembership>()
    var catalogRevision = "catalog-1"

    /** Redeem codes the ledger knows, with their months. Empty: only a test may add one. */
    val redeemCodes = mutableMapOf<String, Int>()

    fun of(account: Account): AccountMembership = accounts.getOrPut(account.id) { AccountMembership() }

    fun order(orderId: String): Pair<AccountMembership, BillingOrderRecord>? =
        accounts.values.firstNotNullOfOrNull { record -> record.orders.firstOrNull { it.id == orderId }?.let { record to it } }

    /** Test hook standing for the payment provider's confirmation: pays a pending order and grants its months. */
    fun markPaid(orderId: String, now: Instant = Instant.now()) = synchronized(state) {
        val (record, order) = requireNotNull(order(orderId)) { "no order $orderId" }
        check(order.state == "pending") { "order $orderId is ${order.state}" }
        order.state = "paid"
        order.paidAt = now
        order.accessUntil = record.extend(PLANS.getValue(order.planId).third, now) {
            MembershipGrant(order.provider, order.planId, "one_time_membership", it)
        }
        order.entitlementVersion = record.version
    }
}

fun membershipRoutes(state: BackendState, log: (String) -> Unit): List<BackendRoute> {
    val ledger = state.membership

    fun page(call: BackendCall, size: Int): Int =
        call.query["cursor"]?.let { it.toIntOrNull()?.takeIf { offset -> offset in 0..size } ?: throw BackendError(400, "分页参数无效", "invalid_cursor") } ?: 0

    fun <T> paged(call: BackendCall, items: List<T>, map: (T) -> Any?): MockResponse {
        val offset = page(call, items.size)
        val end = minOf(offset + PAGE_SIZE, items.size)
        return jsonResponse(linkedMapOf("items" to items.subList(offset, end).map(map), "next_cursor" to end.takeIf { it < items.size }?.toString()))
    }

    /** A pending order past its payment deadline is closed. */
    fun settle(order: BillingOrderRecord, now: Instant) {
        if (order.state == "pending" && !now.isBefore(order.expiresAt)) order.state = "closed"
    }

    fun billing(account: Account): Map<String, Any?> = linkedMapOf(
        "provider" to "android_direct",
        "can_purchase" to !state.protection(account).minorModeEnabled,
        "can_restore" to false,
        "can_manage_here" to false,
        "unavailable_reason" to if (state.protection(account).minorModeEnabled) "未成年人模式已开启，暂不可购买。" else null,
        "legacy_redeem_available" to true,
    )

    // The request is not one a payment app would accept: WeChat Pay expects sign to be computed
    // over the other fields with the merchant's key, and an Alipay app order string carries a
    // signature of its own. Here sign and nonce_str are random digits, and order_string holds only
    // the order id, the amount in yuan (1800 fen gives 18.00) and the plan id, with no signature.
    fun paymentRequest(order: BillingOrderRecord): Map<String, Any?> {
        val amount = PLANS.getValue(order.planId).second
        val alipay = order.provider == "alipay"
        return linkedMapOf(
            "provider" to order.provider,
            "environment" to if (alipay) "sandbox" else "production",
            "order_string" to if (alipay) "out_trade_no=${order.id}&total_amount=${amount / 100}.${"%02d".format(amount % 100)}&subject=${order.planId}" else null,
            "app_id" to if (alipay) null else WECHAT_APP_ID,
            "partner_id" to if (alipay) null else "standin-partner",
            "prepay_id" to if (alipay) null else "prepay-${order.id}",
            "package_value" to if (alipay) null else "Sign=WXPay",
            "nonce_str" to if (alipay) null else state.randomDigits(16),
            "timestamp" to if (alipay) null else order.createdAt.epochSecond.toString(),
            "sign" to if (alipay) null else state.randomDigits(32),
        )
    }

    fun orderJson(order: BillingOrderRecord, withPayment: Boolean): Map<String, Any?> {
        val (name, amount, months) = PLANS.getValue(order.planId)
        return linkedMapOf(
            "order_id" to order.id,
            "provider" to order.provider,
            "plan_id" to order.planId,
            "product_name" to name,
            "state" to order.state,
            "amount_minor" to amount,
            "currency" to "CNY",
            "duration_months" to months,
            "created_at" to timestamp(order.createdAt),
            "expires_at" to timestamp(order.expiresAt),
            "paid_at" to order.paidAt?.let(::timestamp),
            "access_until" to order.accessUntil?.let(::timestamp),
            "refunded_at" to null,
            "payment_request" to if (withPayment && order.state == "pending") paymentRequest(order) else null,
            "entitlement_synced" to (order.state == "paid"),
            "entitlement_version" to order.entitlementVersion,
        )
    }

    fun orderResponse(account: Account, order: BillingOrderRecord, withPayment: Boolean = false): MockResponse =
        jsonResponse(linkedMapOf("order" to orderJson(order, withPayment), "membership" to membershipJson(state, account)))

    fun membershipResponse(account: Account, alreadyRedeemed: Boolean = false, syncId: String? = null): MockResponse =
        jsonResponse(
            linkedMapOf(
                "membership" to membershipJson(state, account),
                "already_redeemed" to alreadyRedeemed,
                "billing" to billing(account),
                "server_time" to timestamp(Instant.now()),
                "sync_id" to syncId,
                "status" to (syncId?.let { ledger.of(account).syncs[it] } ?: "completed"),
            ),
        )

    fun ownOrder(call: BackendCall): BillingOrderRecord =
        ledger.of(call.account).orders.firstOrNull { it.id == call.pathParams[0] }?.also { settle(it, Instant.now()) }
            ?: throw BackendError(404, "订单不存在", "order_not_found")

    return listOf(
        BackendRoute("GET", "/api/app/membership", signedIn = true) { call -> membershipResponse(call.account) },
        BackendRoute("POST", "/api/app/membership/refresh", signedIn = true) { call ->
            // Nothing outside this ledger holds entitlements, so a sync completes at once.
            val syncId = state.newId("sync")
            ledger.of(call.account).syncs[syncId] = "completed"
            membershipResponse(call.account, syncId = syncId)
        },
        BackendRoute("GET", "/api/app/billing/syncs/{id}", signedIn = true) { call ->
            val status = ledger.of(call.account).syncs[call.pathParams[0]] ?: throw BackendError(404, "同步记录不存在", "sync_not_found")
            jsonResponse(linkedMapOf("status" to status, "membership" to membershipJson(state, call.account)))
        },
        BackendRoute("GET", "/api/app/billing/history", signedIn = true) { call ->
            val paid = ledger.of(call.account).orders.filter { it.state == "paid" }.sortedByDescending { it.paidAt }
            paged(call, paid) { order ->
                linkedMapOf(
                    "id" to order.id,
                    "provider" to order.provider,
                    "product_name" to PLANS.getValue(order.planId).first,
                    "plan_id" to order.planId,
                    "state" to "purchased",
                    "purchased_at" to order.paidAt?.let(::timestamp),
                    "expires_at" to order.accessUntil?.let(::timestamp),
                    "refunded_at" to null,
                    "transaction_id_suffix" to order.id.takeLast(4),
                )
            }
        },
        BackendRoute("GET", "/api/app/billing/catalog", signedIn = true) { _ ->
            jsonResponse(
                linkedMapOf(
                    "provider" to "android_direct",
                    "enabled" to true,
                    "catalog_revision" to ledger.catalogRevision,
                    "plans" to PLANS.map { (id, plan) ->
                        linkedMapOf(
                            "plan_id" to id, "display_name" to plan.first, "amount_minor" to plan.second, "currency" to "CNY",
                            "duration_months" to plan.third, "product_type" to "one_time_membership",
                        )
                    },
                    "providers" to PROVIDERS.map { (id, name) ->
                        linkedMapOf(
                            "provider" to id, "display_name" to name, "enabled" to true, "unavailable_reason" to null,
                            "app_id" to if (id == "wechat_pay") WECHAT_APP_ID else null, "android_package_name" to APP_PACKAGE,
                        )
                    },
                ),
            )
        },
        BackendRoute("POST", "/api/app/billing/orders", signedIn = true) { call ->
            val key = call.request.getHeader("Idempotency-Key")?.takeIf(String::isNotBlank)
                ?: throw BackendError(400, "请求缺少幂等键", "idempotency_key_required")
            val record = ledger.of(call.account)
            record.orders.firstOrNull { it.idempotencyKey == key }?.let { return@BackendRoute orderResponse(call.account, it, withPayment = true) }
            if (state.protection(call.account).minorModeEnabled) throw BackendError(403, "未成年人模式已开启，暂不可购买。", "minor_mode_purchase_blocked")
            if (call.requireString("catalog_revision") != ledger.catalogRevision) throw BackendError(409, "套餐信息已更新，请查看价格后重新选择。", "catalog_changed")
            val planId = call.requireString("plan_id").takeIf { it in PLANS } ?: throw BackendError(400, "套餐不存在", "plan_invalid")
            val provider = call.requireString("provider").takeIf { it in PROVIDERS } ?: throw BackendError(400, "此支付方式暂不可用。", "provider_invalid")
            val order = BillingOrderRecord(state.newId("order"), key, provider, planId, Instant.now())
            record.orders += order
            log("order ${order.id} for ${call.account.id}: $planId via $provider, pending")
            orderResponse(call.account, order, withPayment = true)
        },
        BackendRoute("GET", "/api/app/billing/orders", signedIn = true) { call ->
            if (call.query["state"] != "pending") throw BackendError(400, "仅支持查询待支付订单", "invalid_request")
            val now = Instant.now()
            val pending = ledger.of(call.account).orders.onEach { settle(it, now) }.filter { it.state == "pending" }
            paged(call, pending) { orderJson(it, withPayment = false) }
        },
        BackendRoute("GET", "/api/app/billing/orders/{id}", signedIn = true) { call -> orderResponse(call.account, ownOrder(call)) },
        // The provider can't be asked here, so a refresh reads the ledger's own state again.
        BackendRoute("POST", "/api/app/billing/orders/{id}/refresh", signedIn = true) { call -> orderResponse(call.account, ownOrder(call)) },
        BackendRoute("POST", "/api/app/membership/redeem", signedIn = true) { call ->
            val code = call.requireString("code").trim().uppercase()
            val now = Instant.now()
            val record = ledger.of(call.account)
            if (record.redemptions.any { it.code == code }) return@BackendRoute membershipResponse(call.account, alreadyRedeemed = true)
            if (ledger.accounts.values.any { other -> other.redemptions.any { it.code == code } }) {
                throw BackendError(409, "此兑换码已被其他账号使用", "redeem_code_used")
            }
            val months = ledger.redeemCodes[code] ?: throw BackendError(400, "兑换码无效，请核对后重试", "redeem_code_invalid")
            val previous = record.accessUntil?.takeIf { it.isAfter(now) }
            val until = record.extend(months, now) { MembershipGrant("legacy_grant", "hardware.${months}months", "non_renewing_subscription", it) }
            record.redemptions += RedemptionRecord(state.newId("redeem"), months, code, now, previous, until)
            membershipResponse(call.account)
        },
        BackendRoute("GET", "/api/app/membership/redemptions", signedIn = true) { call ->
            jsonResponse(
                mapOf(
                    "items" to ledger.of(call.account).redemptions.sortedByDescending { it.redeemedAt }.map {
                        linkedMapOf(
                            "id" to it.id, "months" to it.months, "redeemed_at" to timestamp(it.redeemedAt),
                            "previous_expires_at" to it.previousExpiresAt?.let(::timestamp),
                            "resulting_expires_at" to timestamp(it.resultingExpiresAt), "code_suffix" to it.code.takeLast(4),
                        )
                    },
                ),
            )
        },
    )
}

/** The account's membership as the app reads it (in /me and every membership answer). */
fun membershipJson(state: BackendState, account: Account, now: Instant = Instant.now()): Map<String, Any?> {
    val record = state.membership.of(account)
    val until = record.accessUntil
    val active = until?.isAfter(now) == true
    val status = when {
        active -> "active"
        until != null -> "expired"
        else -> "none"
    }
    return linkedMapOf(
        "status" to status,
        "is_active" to active,
        "started_at" to record.startedAt?.let(::timestamp),
        "expires_at" to until?.let(::timestamp),
        "spirit_power_exempt" to active,
        "access_until" to until?.let(::timestamp),
        "last_expired_at" to until?.takeIf { !active }?.let(::timestamp),
        "state" to status,
        "version" to record.version,
        "entitlements" to if (active) listOf("spirit_power_exempt") else emptyList(),
        "sources" to record.grants.map { grant ->
            linkedMapOf(
                "provider" to grant.provider,
                "plan_id" to grant.planId,
                "product_type" to grant.productType,
                "state" to if (grant.accessUntil.isAfter(now)) "active" else "expired",
                "access_until" to timestamp(grant.accessUntil),
                "auto_renew" to false,
            )
        },
        "sync" to linkedMapOf("state" to "synced", "checked_at" to timestamp(now)),
    )
}
