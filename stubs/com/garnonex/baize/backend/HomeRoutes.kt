// Stand-in for the Baize app's backend, which can't be had here: the home tab's endpoints (spirit power:
// daily check-in, spirit dew items and their use, events). State lives in BackendState.spiritPower. What the
// new-user tasks read of a device (dialogue dates, dialogues, diaries) is in DiaryRoutes.kt.
package com.garnonex.baize.backend

import java.time.Instant
import java.time.LocalDate

/** Hours after midnight (Beijing time) at which a new product day starts. */
const val PRODUCT_DAY_BOUNDARY_HOUR = 4
private const val SPIRIT_DEW_AMOUNT = 20
private const val SPIRIT_DEW_DAYS = 7L

class SpiritDewRecord(val id: String, val accountId: String, val amount: Int, val grantedOn: LocalDate) {
    val expiresOn: LocalDate = grantedOn.plusDays(SPIRIT_DEW_DAYS)
    var usedAt: Instant? = null

    fun json(): Map<String, Any?> = linkedMapOf(
        "id" to id,
        "item_type" to "spirit_dew",
        "name" to "灵露",
        "amount" to amount,
        "expires_on" to expiresOn.toString(),
        "granted_on" to grantedOn.toString(),
    )
}

class SpiritPowerEvent(val id: String, val accountId: String, val type: String, val amount: Int, val itemId: String, val at: Instant)

/** Each account's check-ins, spirit dew and spirit power events. */
class SpiritPowerBook {
    val checkIns = mutableMapOf<String, LocalDate>()
    val items = mutableListOf<SpiritDewRecord>()
    val events = mutableListOf<SpiritPowerEvent>()

    fun productDay(now: Instant = Instant.now()): LocalDate =
        now.atZone(SHANGHAI).minusHours(PRODUCT_DAY_BOUNDARY_HOUR.toLong()).toLocalDate()

    fun checkedInToday(account: Account): Boolean = checkIns[account.id] == productDay()

    /** The account's unused spirit dew that hasn't expired, oldest first. */
    fun usable(account: Account): List<SpiritDewRecord> =
        items.filter { it.accountId == account.id && it.usedAt == null && !it.expiresOn.isBefore(productDay()) }
}

/** The account's spirit power (UserSpiritPower), as /me and the spirit power actions send it. */
fun spiritPowerJson(state: BackendState, account: Account): Map<String, Any?> {
    val dew = state.spiritPower.usable(account)
    return linkedMapOf(
        "current" to account.spiritPower,
        "daily_limit" to BackendState.SPIRIT_POWER_LIMIT,
        "max" to BackendState.SPIRIT_POWER_LIMIT,
        "recovery_per_hour" to 5,
        "conversation_cost" to 2,
        "product_day_boundary_hour" to PRODUCT_DAY_BOUNDARY_HOUR,
        "updated_at" to timestamp(account.spiritPowerUpdatedAt),
        "last_recovered_on" to state.spiritPower.productDay(account.spiritPowerUpdatedAt).toString(),
        "checked_in_today" to state.spiritPower.checkedInToday(account),
        "spirit_dew_count" to dew.size,
        "spirit_dew_amount" to dew.sumOf { it.amount },
        "consumption_exempt" to (membershipJson(state, account)["spirit_power_exempt"] == true),
    )
}

fun homeRoutes(state: BackendState, log: (String) -> Unit): List<BackendRoute> {
    val book = state.spiritPower

    fun action(account: Account, alreadyCheckedIn: Boolean?, item: SpiritDewRecord?, usedItemId: String?) = jsonResponse(
        linkedMapOf(
            "already_checked_in" to alreadyCheckedIn,
            "item" to item?.json(),
            "used_item_id" to usedItemId,
            "spirit_power" to spiritPowerJson(state, account),
        ),
    )

    /** A page of items from the offset in cursor; next_cursor is the offset of the next page. */
    fun <T> page(call: BackendCall, items: List<T>, defaultLimit: Int): Pair<List<T>, String?> {
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: defaultLimit
        val from = call.query["cursor"]?.toIntOrNull()?.coerceIn(0, items.size) ?: 0
        val to = minOf(items.size, from + limit)
        return items.subList(from, to) to to.takeIf { it < items.size }?.toString()
    }

    return listOf(
        BackendRoute("POST", "/api/app/spirit-power/check-in", signedIn = true) { call ->
            val account = call.account
            val today = book.productDay()
            if (book.checkIns[account.id] == today) {
                val granted = book.items.lastOrNull { it.accountId == account.id && it.grantedOn == today }
                return@BackendRoute action(account, true, granted, null)
            }
            book.checkIns[account.id] = today
            val item = SpiritDewRecord(state.newId("dew"), account.id, SPIRIT_DEW_AMOUNT, today).also(book.items::add)
            book.events += SpiritPowerEvent(state.newId("spe"), account.id, "check_in", item.amount, item.id, Instant.now())
            log("spirit power check-in by ${account.id}: ${item.id}")
            action(account, false, item, null)
        },
        BackendRoute("GET", "/api/app/spirit-power/items", signedIn = true) { call ->
            jsonResponse(mapOf("items" to book.usable(call.account).map { it.json() }))
        },
        BackendRoute("POST", "/api/app/spirit-power/items/use", signedIn = true) { call ->
            val account = call.account
            val id = call.requireString("item_id")
            val item = book.usable(account).firstOrNull { it.id == id } ?: throw BackendError(404, "灵露不存在或已使用", "item_not_found")
            if (item.amount > BackendState.SPIRIT_POWER_LIMIT - account.spiritPower) {
                throw BackendError(409, "灵力快满了，暂时不需要使用灵露", "spirit_power_full")
            }
            val now = Instant.now()
            item.usedAt = now
            account.spiritPower += item.amount
            account.spiritPowerUpdatedAt = now
            book.events += SpiritPowerEvent(state.newId("spe"), account.id, "item_used", item.amount, item.id, now)
            action(account, null, item, item.id)
        },
        BackendRoute("GET", "/api/app/spirit-power/events", signedIn = true) { call ->
            val events = book.events.filter { it.accountId == call.account.id }.reversed()
            val (items, next) = page(call, events, 30)
            jsonResponse(
                linkedMapOf(
                    "items" to items.map {
                        linkedMapOf(
                            "id" to it.id, "type" to it.type, "amount" to it.amount, "item_id" to it.itemId, "created_at" to timestamp(it.at),
                            // What the energy list shows: a check-in grants spirit dew, using it raises the balance.
                            "title" to if (it.type == "check_in") "每日签到，获得灵露" else "使用灵露",
                            "delta" to if (it.type == "item_used") it.amount else null,
                        )
                    },
                    "next_cursor" to next,
                ),
            )
        },
    )
}
