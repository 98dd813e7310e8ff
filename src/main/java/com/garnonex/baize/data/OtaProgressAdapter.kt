/*
 * Turns OTA progress JSON into OtaProgress. It accepts JSON null, a bare number read as the
 * percent, or an object with percent and byte-count fields. Any other shape gives an all-null
 * result. Byte counts pass through exactLong, which keeps only whole numbers that fit in a Long.
 */
package com.garnonex.baize.data

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.math.BigInteger

class OtaProgressAdapter : JsonDeserializer<OtaProgress> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): OtaProgress {
        if (json.isJsonNull) return OtaProgress()
        // A bare number such as 42.5 becomes percent 42.5, with every byte field null.
        if (json.isJsonPrimitive && json.asJsonPrimitive.isNumber) {
            val percent = runCatching { json.asDouble }.getOrNull()
            return OtaProgress(percent = percent)
        }
        if (!json.isJsonObject) return OtaProgress()
        val obj = json.asJsonObject
        // A non-numeric percent, such as a string, becomes null instead of failing the whole
        // parse.
        val percent = obj.get("percent")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.let { runCatching { it.asDouble }.getOrNull() }
        return OtaProgress(
            percent = percent,
            downloadedBytes = exactLong(obj.get("downloaded_bytes")),
            totalBytes = exactLong(obj.get("total_bytes")),
            speedBytesPerSecond = exactLong(obj.get("speed_bytes_per_second")),
        )
    }

    private fun exactLong(value: JsonElement?): Long? =
        if (value == null || !value.isJsonPrimitive || !value.asJsonPrimitive.isNumber) {
            null
        } else {
            // toBigIntegerExact throws on a fractional value such as 10.5, which then maps to
            // null; 10.0 becomes 10.
            runCatching { value.asBigDecimal.toBigIntegerExact() }
                .getOrNull()
                ?.takeIf { it >= BigInteger.valueOf(Long.MIN_VALUE) &&
                    it <= BigInteger.valueOf(Long.MAX_VALUE) }
                ?.toLong()
        }
}
