package com.garnonex.baize.payments

import android.content.Context
import com.garnonex.baize.data.CheckoutAttempt
import com.garnonex.baize.data.CheckoutPersistence
import com.google.gson.Gson

/**
 * Keeps each account's unfinished checkout attempt in private SharedPreferences, so an order
 * created before a crash or a lost response can still be recovered on the next start.
 */
class AndroidCheckoutPersistence(context: Context) : CheckoutPersistence {
    private val prefs = context.getSharedPreferences("baize_checkout_attempts", Context.MODE_PRIVATE)
    private val gson = Gson()

    override fun load(accountKey: String): CheckoutAttempt? =
        prefs.getString(accountKey, null)?.let { runCatching { gson.fromJson(it, CheckoutAttempt::class.java) }.getOrNull() }

    override fun save(accountKey: String, attempt: CheckoutAttempt) {
        // commit() rather than apply(): the attempt must be on disk before the order is created.
        prefs.edit().putString(accountKey, gson.toJson(attempt)).commit()
    }

    override fun clear(accountKey: String) {
        prefs.edit().remove(accountKey).commit()
    }
}
