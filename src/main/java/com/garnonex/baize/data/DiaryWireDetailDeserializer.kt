package com.garnonex.baize.data

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads a diary detail with the plain snake_case Gson and records whether any V2 key was on the
 * wire, even one sent as null, which Gson alone cannot tell from an absent key.
 */
class DiaryWireDetailDeserializer : JsonDeserializer<DiaryWireDetail> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): DiaryWireDetail = diaryWireDelegate.fromJson(json, DiaryWireDetail::class.java)
        .copy(v2FieldMarkerPresent = json.containsDiaryV2FieldMarker())
}
