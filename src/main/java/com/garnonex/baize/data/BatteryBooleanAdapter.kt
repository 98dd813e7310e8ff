/*
 * A Gson deserializer that returns a Boolean only for a JSON boolean primitive; strings like
 * "true", numbers, objects and arrays all give null instead of throwing.
 */
package com.garnonex.baize.data

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class BatteryBooleanAdapter : JsonDeserializer<Boolean?> {
  override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): Boolean? {
    return if (json.isJsonPrimitive && json.asJsonPrimitive.isBoolean) json.asBoolean else null
  }
}
