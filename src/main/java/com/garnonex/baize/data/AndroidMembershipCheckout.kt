/*
 * Runs an Android membership checkout as a resumable flow: it binds work to the signed-in account,
 * persists each purchase attempt under an account key before creating the order, then hands
 * payment off and polls the order until it settles. Public entry points go through guarded, which
 * takes a lock, toggles loading and maps errors into the shared state flow. recoverLocked resumes
 * a saved attempt and re-reads pending orders, while accept merges each order response into state
 * and clears the saved attempt once the order settles. Every network step is followed by an
 * account check, so a sign-out or switch mid-call stops the work with a cancellation.
 */
package com.garnonex.baize.data

import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * pollDelays are the waits, in milliseconds, between order reads after payment handoff; a zero
 * wait is prepended in poll.
 */
internal class AndroidMembershipCheckout(
    private val gateway: AndroidOrderGateway,
    private val persistence: CheckoutPersistence,
    private val packageName: String,
    private val userId: () -> String?,
    private val requestScope: () -> MembershipRequestScope,
    private val membership: () -> Membership?,
    private val acceptMembership: suspend (String, MembershipRequestScope, Membership) -> Unit,
    private val invalidateSession: () -> Unit,
    private val pollDelays: List<Long> = listOf(1_000, 2_000, 4_000, 8_000),
) {
    private data class Account(val id: String, val scope: MembershipRequestScope, val generation: Long) {
        val key: String get() = "${scope.baseUrl.length}:${scope.baseUrl}${id.length}:$id"
    }

    /**
     * Held for the whole of each guarded action; because guarded uses tryLock, a call made while
     * another is running is dropped rather than queued.
     */
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(AndroidCheckoutState())
    /**
     * The account the current state belongs to; replaced by capture when the user or scope
     * changes, and cleared by clearAccount.
     */
    private var bound: Account? = null
    /**
     * Bumped on every account change or clear, so an Account captured earlier no longer matches
     * and current returns false for it.
     */
    private var generation = 0L
    val state: StateFlow<AndroidCheckoutState> = mutable.asStateFlow()

    /**
     * Bumping the generation makes any in-flight guarded action fail its next account check
     * instead of writing into the fresh state.
     */
    fun clearAccount() {
        generation++
        bound = null
        mutable.value = AndroidCheckoutState()
    }

    /**
     * Rebinds and resets state when the live user or request scope differs from the bound account;
     * a signed-out user aborts with a cancellation.
     */
    private fun capture(): Account {
        val id = userId() ?: throw CancellationException("账号已退出")
        val scope = requestScope()
        val current = bound
        if (current == null || current.id != id || current.scope != scope) {
            generation++
            bound = Account(id, scope, generation)
            mutable.value = AndroidCheckoutState()
        }
        return requireNotNull(bound)
    }

    /**
     * Account is a data class, so the first comparison also checks the generation; the live user
     * and scope are re-read so a change not yet captured still counts.
     */
    private fun current(account: Account) =
        bound == account && generation == account.generation &&
            userId() == account.id && requestScope() == account.scope

    private fun checkAccount(account: Account) {
        if (!current(account)) throw CancellationException("账号已切换")
    }

    /**
     * The account is captured before taking the lock, so even a dropped call can reset state when
     * the account has changed.
     */
    private suspend fun guarded(action: suspend (Account) -> Unit) {
        val account = capture()
        if (!mutex.tryLock()) return
        mutable.value = mutable.value.copy(loading = true, error = null)
        try {
            action(account)
            // A final check keeps a result that arrived after an account switch from being treated
            // as success.
            checkAccount(account)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Errors from a stale account are swallowed so they never show against the new
            // account's state.
            if (current(account)) {
                if (error.invalidatesSession()) invalidateSession()
                else mutable.value = mutable.value.copy(error = when {
                    error is CheckoutProblem -> error.message
                    error is ApiException && error.code?.startsWith("minor_mode_") == true -> error.minorModeErrorMessage()
                    else -> error.membershipErrorMessage()
                })
            }
        } finally {
            // Loading is only cleared for the same account, because a switch already replaced the
            // state with a fresh one; the lock is always released.
            if (current(account)) mutable.value = mutable.value.copy(loading = false)
            mutex.unlock()
        }
    }

    suspend fun recover() = guarded { account -> recoverLocked(account) }

    /**
     * True when an attempt was saved but its order id was never learned, meaning creation may or
     * may not have happened on the server.
     */
    private fun unknownCreation(account: Account) =
        persistence.load(account.key)?.let { it.orderId == null } == true

    private suspend fun readOrder(account: Account, id: String): BillingOrderResponse {
        val response = gateway.order(id, true, account.scope)
        checkAccount(account)
        // Rejects a response whose order id differs from the requested one.
        if (response.order.orderId != id) throw CheckoutProblem("订单信息不一致，请同步核对。")
        return response
    }

    /**
     * Returns null only when the catalog changed and recovery was run instead; every other failure
     * is rethrown.
     */
    private suspend fun createDraft(account: Account, attempt: CheckoutAttempt): BillingOrderResponse? {
        try {
            return gateway.create(attempt, account.scope)
        } catch (error: ApiException) {
            checkAccount(account)
            // A minor-mode block on a still-unconfirmed attempt means no order was created, so the
            // saved attempt is discarded before rethrowing.
            if (error.statusCode == 403 && error.code == "minor_mode_purchase_blocked" &&
                attempt.orderId == null && persistence.load(account.key) == attempt
            ) {
                persistence.clear(account.key)
                // Re-reading after clear detects a store that failed to delete; state is left
                // unchanged in that case.
                if (persistence.load(account.key) != null) {
                    throw CheckoutProblem("订单恢复信息暂时无法更新，请稍后重试。")
                }
                mutable.value = mutable.value.copy(
                    unresolvedAttempt = false,
                    checkoutOrderId = null,
                    notice = null,
                )
                throw error
            }
            // Only a catalog change on the same unconfirmed attempt is handled here; anything
            // else, or an attempt that was replaced meanwhile, propagates.
            if (error.statusCode != 409 || error.code != "catalog_changed" ||
                attempt.orderId != null || persistence.load(account.key) != attempt
            ) throw error
            persistence.clear(account.key)
            if (persistence.load(account.key) != null) {
                throw CheckoutProblem("订单恢复信息暂时无法更新，请稍后重试。")
            }
            mutable.value = mutable.value.copy(
                unresolvedAttempt = false,
                checkoutOrderId = null,
                notice = null,
                recovered = false,
            )
            // Recovery refreshes the catalog and pending orders before the price-change error is
            // shown, so the user picks again from current prices.
            recoverLocked(account)
            mutable.value = mutable.value.copy(error = "套餐信息已更新，请查看价格后重新选择。")
            return null
        }
    }

    private suspend fun recoverLocked(account: Account) {
        mutable.value = mutable.value.copy(recovered = false)
        val catalog = gateway.catalog(account.scope)
        checkAccount(account)
        mutable.value = mutable.value.copy(catalog = catalog)
        val attempt = persistence.load(account.key)
        // Shortcut: with another provider, no saved attempt and no open orders, there is nothing
        // to reconcile.
        if (catalog.provider != "android_direct" && attempt == null &&
            mutable.value.orders.all { it.terminal && !it.needsReview }
        ) {
            mutable.value = mutable.value.copy(recovered = true)
            return
        }
        // Only the first failure is kept and rethrown at the end, so one bad order does not stop
        // the others from being read; cancellation and session-ending errors still abort at once.
        var failure: Exception? = null
        val handled = mutableSetOf<String>()
        if (attempt != null) {
            mutable.value = mutable.value.copy(
                unresolvedAttempt = attempt.orderId == null,
                checkoutOrderId = attempt.orderId,
            )
            attempt.orderId?.let { handled += it }
            try {
                // An unconfirmed attempt is retried through createDraft with the same saved
                // attempt; a null result means recovery already ran inside it, so this call stops.
                val response = if (attempt.orderId == null) {
                    createDraft(account, attempt) ?: return
                } else {
                    readOrder(account, attempt.orderId)
                }
                checkAccount(account)
                val orderId = response.order.orderId?.takeIf { it.isNotBlank() }
                    ?: throw CheckoutProblem("订单仍在核对，请稍后重试。")
                if (response.order.provider != attempt.provider || response.order.planId != attempt.planId) {
                    throw CheckoutProblem("订单信息不一致，请同步核对。")
                }
                if (attempt.orderId == null) {
                    // The saved attempt must be unchanged before its order id is written, so a
                    // newer attempt is not overwritten.
                    if (persistence.load(account.key) != attempt) {
                        throw CheckoutProblem("订单恢复信息已更新，请重新核对。")
                    }
                    persistence.save(account.key, attempt.copy(orderId = orderId))
                    mutable.value = mutable.value.copy(checkoutOrderId = orderId)
                }
                accept(account, response)
                handled += orderId
            } catch (error: Exception) {
                // The account check runs first so that an account switch surfaces as cancellation
                // rather than as a stored failure.
                checkAccount(account)
                if (error is CancellationException || error.invalidatesSession()) throw error
                failure = failure ?: error
            }
        }

        val pending = mutableListOf<BillingOrder>()
        var cursor: String? = null
        val visitedCursors = mutableSetOf<String>()
        try {
            // Pages through pending orders; a repeated cursor stops the loop, and a sixth distinct
            // cursor throws, so at most six pages are read.
            do {
                val page = gateway.pending(cursor, account.scope)
                checkAccount(account)
                pending += page.items.orEmpty()
                cursor = page.nextCursor?.takeIf { it.isNotBlank() }
                if (cursor != null && !visitedCursors.add(cursor)) {
                    throw CheckoutProblem("订单仍在核对，请稍后重试。")
                }
                if (visitedCursors.size > 5) throw CheckoutProblem("订单较多，请稍后同步或联系客服。")
            } while (cursor != null)
        } catch (error: Exception) {
            checkAccount(account)
            if (error is CancellationException || error.invalidatesSession()) throw error
            failure = failure ?: error
        }
        // Candidates are orders already known and not settled plus the pending ones, deduplicated
        // by id.
        val candidates = (mutable.value.orders.filterNot { it.terminal && !it.needsReview } + pending)
            .distinctBy { it.orderId }
        for (order in candidates) {
            try {
                val id = order.orderId?.takeIf { it.isNotBlank() }
                    ?: throw CheckoutProblem("订单仍在核对，请稍后重试。")
                // Skips orders already read above, including the saved attempt's order.
                if (!handled.add(id)) continue
                accept(account, readOrder(account, id))
            } catch (error: Exception) {
                checkAccount(account)
                if (error is CancellationException || error.invalidatesSession()) throw error
                failure = failure ?: error
            }
        }
        // recovered is true only if every step succeeded; unresolvedAttempt reflects what
        // persistence holds now.
        mutable.value = mutable.value.copy(
            recovered = failure == null,
            unresolvedAttempt = unknownCreation(account),
        )
        failure?.let { throw it }
    }

    suspend fun purchase(
        planId: String,
        provider: String,
        expectedQuote: CheckoutQuote? = mutable.value.catalog?.validPlans?.find { it.planId == planId }?.let {
            CheckoutQuote(mutable.value.catalog?.catalogRevision, it)
        },
        handoff: suspend (BillingPaymentRequest) -> PaymentHandoff,
    ) {
        if (mutable.value.loading) return
        // A saved attempt with no known order runs recovery instead of starting a second purchase.
        if (mutable.value.unresolvedAttempt) { guarded { recoverLocked(it) }; return }
        if (mutable.value.blocking) return
        if (membership()?.blocksAndroidRepurchase == true) return
        guarded { account ->
            if (unknownCreation(account)) { recoverLocked(account); return@guarded }
            val minorMode = requirePurchasePermission(account)
            val catalog = gateway.catalog(account.scope)
            checkAccount(account)
            mutable.value = mutable.value.copy(catalog = catalog)
            if (!catalog.canPurchase(packageName)) throw CheckoutProblem("购买服务暂未开放，请稍后再试。")
            val plan = catalog.validPlans.find { it.planId == planId } ?: throw CheckoutProblem("套餐已更新，请重新选择。")
            val quoted = expectedQuote
            // The fresh catalog must match the quoted revision and every priced field of the plan,
            // otherwise the user must review the new price.
            if (quoted == null || quoted.catalogRevision != catalog.catalogRevision ||
                quoted.plan.planId != plan.planId || quoted.plan.amountMinor != plan.amountMinor ||
                quoted.plan.currency != plan.currency || quoted.plan.durationMonths != plan.durationMonths ||
                quoted.plan.productType != plan.productType
            ) throw CheckoutProblem("套餐信息已更新，请查看价格后重新选择。")
            val selected = catalog.availableProviders(packageName).find { it.provider == provider }
                ?: throw CheckoutProblem("此支付方式暂不可用。")
            if (membership()?.blocksAndroidRepurchase == true) throw CheckoutProblem("当前会员仍有效，无需重复购买。")
            // The attempt id is a random UUID, and requireNotNull throws if the catalog has no
            // revision.
            val attempt = CheckoutAttempt(UUID.randomUUID().toString(), provider, planId, requireNotNull(catalog.catalogRevision))
            // Saved before creation, so if the process dies mid-request, recovery later retries
            // with this same attempt.
            persistence.save(account.key, attempt)
            mutable.value = mutable.value.copy(unresolvedAttempt = true, checkoutOrderId = null, notice = "正在创建订单")
            val response = createDraft(account, attempt) ?: return@guarded
            checkAccount(account)
            if (response.order.provider != provider || response.order.planId != planId ||
                response.order.amountMinor != plan.amountMinor || response.order.currency != plan.currency ||
                response.order.durationMonths != plan.durationMonths
            ) throw CheckoutProblem("订单信息不一致，请同步核对。")
            val orderId = response.order.orderId?.takeIf { it.isNotBlank() }
                ?: throw CheckoutProblem("订单仍在核对，请稍后重试。")
            // Persisting the order id marks the attempt as created; from here recovery re-reads
            // the order instead of creating it again.
            persistence.save(account.key, attempt.copy(orderId = orderId))
            mutable.value = mutable.value.copy(checkoutOrderId = orderId)
            accept(account, response)
            // Only a pending order needs payment; any other state has already been merged by
            // accept.
            if (response.order.state != "pending") return@guarded
            val paymentRequest = response.order.paymentRequest
                ?: throw CheckoutProblem("订单已保存，支付暂时无法发起，请同步核对。")
            if (!paymentRequest.validFor(selected)) throw CheckoutProblem("支付参数不可用，请同步核对订单。")
            checkAccount(account)
            // The minor-mode revision must still equal the one seen before the order was created,
            // or payment is not handed off.
            requirePurchasePermission(account, minorMode.revision)
            mutable.value = mutable.value.copy(notice = "请在支付应用中完成付款，返回后自动核对订单。")
            val result = handoff(paymentRequest)
            checkAccount(account)
            // Whatever the handoff outcome, the order is polled, since payment may have gone
            // through anyway.
            mutable.value = mutable.value.copy(notice = when (result) {
                PaymentHandoff.Cancelled -> "已退出支付页面，正在核对订单；请勿重复付款。"
                PaymentHandoff.Unavailable -> "未能打开支付应用，订单已保存，请同步核对。"
                else -> "正在核对支付结果，请勿重复付款。"
            })
            poll(account, orderId)
        }
    }

    /**
     * Any failure other than cancellation or session loss becomes a CheckoutProblem with a
     * minor-mode message.
     */
    private suspend fun requirePurchasePermission(
        account: Account,
        expectedRevision: Long? = null,
    ): MinorMode {
        val mode = try {
            gateway.minorMode(account.scope)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            checkAccount(account)
            if (error.invalidatesSession()) throw error
            throw CheckoutProblem(error.minorModeErrorMessage())
        }
        checkAccount(account)
        if (!mode.permitsNewPurchase) {
            throw CheckoutProblem("未成年人模式已开启，暂不可购买。已有订单仍可查询或申请售后。")
        }
        if (expectedRevision != null && mode.revision != expectedRevision) {
            throw CheckoutProblem("模式状态已更新，请重新确认后再购买。")
        }
        return mode
    }

    /**
     * With the default delays the order is read at 0, 1, 3, 7 and 15 seconds, at most five reads,
     * stopping early once it is terminal.
     */
    private suspend fun poll(account: Account, orderId: String) {
        val delays = (listOf(0L) + pollDelays).iterator()
        val firstDelay = delays.next()
        if (firstDelay > 0) delay(firstDelay)
        checkAccount(account)
        accept(account, readOrder(account, orderId))
        while (mutable.value.orders.firstOrNull { it.orderId == orderId }?.terminal != true && delays.hasNext()) {
            val delayMillis = delays.next()
            if (delayMillis > 0) delay(delayMillis)
            checkAccount(account)
            accept(account, readOrder(account, orderId))
        }
        // Still not terminal after the last read: the order stays saved and a notice asks the user
        // to check it later.
        if (mutable.value.orders.firstOrNull { it.orderId == orderId }?.terminal != true) {
            mutable.value = mutable.value.copy(
                notice = "支付结果仍待确认。订单已保存，可核对订单；新购买需另行确认。",
            )
        }
    }

    /**
     * Merges one order response into state, forwards any membership snapshot, and decides whether
     * the order is settled enough to drop its saved attempt.
     */
    private suspend fun accept(account: Account, response: BillingOrderResponse) {
        checkAccount(account)
        val accepted = response.order
        val orderId = accepted.orderId?.takeIf { it.isNotBlank() } ?: throw CheckoutProblem("订单仍在核对，请稍后重试。")
        // The account is re-checked after the membership callback, since it suspends.
        response.membership?.let {
            acceptMembership(account.id, account.scope, it)
            checkAccount(account)
        }
        // Replaces the order by id, keeps every open or review-needed order, and keeps only the
        // last ten settled ones; e.g. twelve settled plus two open leave fourteen, of which the
        // two oldest settled are dropped.
        val orders = (mutable.value.orders.filterNot { it.orderId == orderId } + accepted.safeCopy())
            .let { all -> all.filterNot { it.terminal && !it.needsReview } + all.filter { it.terminal && !it.needsReview }.takeLast(10) }
        mutable.value = mutable.value.copy(orders = orders)
        // Unparseable timestamps count as missing.
        fun String.parseInstant(): Instant? = runCatching { OffsetDateTime.parse(this).toInstant() }.getOrNull()
        val snapshot = response.membership
        val accessUntil = accepted.accessUntil?.parseInstant()
        val paidAt = accepted.paidAt?.parseInstant()
        // True only when the access end is known and not after now; a missing or unparseable end
        // gives false.
        val accessEnded = accessUntil?.isAfter(Instant.now()) == false
        // The snapshot must be at least the order's entitlement version and not in a pending or
        // degraded sync state.
        val entitlementSynced = snapshot != null && snapshot.version != null && accepted.entitlementVersion != null &&
            snapshot.version >= accepted.entitlementVersion &&
            snapshot.sync?.state !in setOf("pending", "degraded")
        // A consumption-exempt membership settles the order when a matching one-time source covers its access period.
        val consumptionExemptForOrder = accessUntil != null && snapshot?.consumptionExempt == true &&
            snapshot.effectiveAccessUntil?.parseInstant()?.let { !it.isBefore(accessUntil) } == true &&
            snapshot.sources.orEmpty().any { source ->
                source.provider == accepted.provider &&
                    source.planId == accepted.planId &&
                    source.productType == "one_time_membership" &&
                    source.state in setOf("active", "grace_period", "scheduled") &&
                    source.accessUntil?.parseInstant()?.let { !it.isBefore(accessUntil) } == true
            }
        // Settled means paid, synced on both sides, with a paid time, an access end after it, and
        // either access already over or covered by an exempt membership.
        val fullySettled = accepted.state == "paid" && accepted.entitlementSynced == true && entitlementSynced &&
            paidAt != null && accessUntil?.isAfter(paidAt) == true && (accessEnded || consumptionExemptForOrder)
        val attempt = persistence.load(account.key)
        // The saved attempt is cleared only for its own order, and only when settled, closed or
        // refunded.
        if (attempt?.orderId == orderId && (fullySettled || accepted.state in setOf("closed", "refunded")))
            persistence.clear(account.key)
        val isCheckoutOrder = mutable.value.checkoutOrderId == orderId
        mutable.value = mutable.value.copy(
            unresolvedAttempt = unknownCreation(account),
            orders = orders.map { if (it.orderId == orderId && accepted.state == "paid" && !fullySettled) it.copy(state = "verifying") else it },
            notice = if (!isCheckoutOrder) mutable.value.notice else when {
            fullySettled && accessEnded -> "此订单会员期限已结束，当前权益已同步。"
            fullySettled -> "付款已确认，会员权益已同步。"
            accepted.state == "paid" -> "付款已确认，会员权益仍在同步，请勿重复购买。"
            accepted.state == "refunded" -> "此订单已退款，其他有效会员权益保留。"
            accepted.state == "closed" -> "此订单已关闭，未开通新的会员权益。"
            accepted.needsReview -> "订单需要进一步核对，请联系客服；请勿重复付款。"
            else -> mutable.value.notice ?: "订单仍待确认，请勿重复付款。"
        })
    }
}
