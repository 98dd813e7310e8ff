/*
 * A Gson deserializer that accepts only a numeric primitive holding an exact whole number from 0
 * to 100, returning null for anything else instead of failing.
 */
package com.garnonex.baize.data

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class BatteryPercentageAdapter : JsonDeserializer<Int?> {
  override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): Int? {
    if (!json.isJsonPrimitive || !json.asJsonPrimitive.isNumber) {
      return null
    }
    // intValueExact throws for 42.5 or for values beyond Int range, and runCatching turns that
    // into null; 150 converts but fails the range check.
    return runCatching {
      json.asBigDecimal.intValueExact()
    }.getOrNull()?.takeIf { it in 0..100 }
  }
}
