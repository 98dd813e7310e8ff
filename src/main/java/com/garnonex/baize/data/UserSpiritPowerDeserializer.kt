/*
 * Builds UserSpiritPower through diaryWireDelegate.fromJson, then strictly rereads current and the
 * limit to set balanceKnown on a copy.
 */
package com.garnonex.baize.data

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class UserSpiritPowerDeserializer : JsonDeserializer<UserSpiritPower> {
    /**
     * Null for a missing, non-numeric or fractional field, or one outside Int range, because
     * intValueExact throws and runCatching catches it.
     */
    private fun readInt(json: JsonElement, name: String): Int? =
        runCatching {
            val value = json.asJsonObject.get(name)
            value
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                ?.asBigDecimal
                ?.intValueExact()
        }.getOrNull()

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): UserSpiritPower {
        val current = readInt(json, "current")
        // A present max wins even when it is 0, so max 0 with daily_limit 100 leaves balanceKnown
        // false.
        val limit = readInt(json, "max") ?: readInt(json, "daily_limit")
        val parsed = diaryWireDelegate.fromJson(json, UserSpiritPower::class.java)
        // The balance only counts as known when "current" lies within a positive limit.
        return parsed.copy(
            balanceKnown = current != null && limit != null && limit > 0 && current in 0..limit,
        )
    }
}
