package com.garnonex.baize.data

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads a diary row with the plain snake_case Gson and records whether any V2 key was on the
 * wire, even one sent as null, which Gson alone cannot tell from an absent key.
 */
class DiaryWireItemDeserializer : JsonDeserializer<DiaryWireItem> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): DiaryWireItem = diaryWireDelegate.fromJson(json, DiaryWireItem::class.java)
        .copy(v2FieldMarkerPresent = json.containsDiaryV2FieldMarker())
}
