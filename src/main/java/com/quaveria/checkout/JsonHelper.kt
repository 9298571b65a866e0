/*
 * Converts PaymentOptions and its nested types into org.json objects through extension functions
 * that call one another down the tree: PaymentOptions reaches Config, Theme and Ark, and Config
 * reaches Display, Block, Preferred, Instrument and Preferences. Each function builds a fresh
 * JSONObject, and lists become JSONArrays.
 */
package com.quaveria.checkout

import org.json.JSONArray
import org.json.JSONObject

fun PaymentOptions.toJson(): JSONObject {
    val json = JSONObject()
    json.put("key", key)
    json.put("amount", amount)
    json.put("currency", currency)
    json.put("order_id", orderId)
    json.put("config", config.toJson())
    // Putting null removes the key in org.json, so an absent theme or ark is left out rather than
    // written as null.
    json.put("theme", theme?.toJson())
    json.put("ark", ark?.toJson())
    // A fixed package identifier, sent whatever the options hold.
    json.put("android_identifier", "com.quaveria.checkout")
    return json
}

fun Config.toJson(): JSONObject {
    val json = JSONObject()
    json.put("display", display.toJson())
    return json
}

fun Display.toJson(): JSONObject {
    val json = JSONObject()
    // Blocks are converted to objects first, then wrapped as a JSONArray in list order.
    json.put("blocks", JSONArray(blocks.map { it.toJson() }))
    json.put("sequence", JSONArray(sequence))
    json.put("preferences", preferences.toJson())
    return json
}

fun Block.toJson(): JSONObject {
    val json = JSONObject()
    json.put("preferred", preferred.toJson())
    return json
}

fun Preferred.toJson(): JSONObject {
    val json = JSONObject()
    json.put("name", name)
    json.put("instruments", JSONArray(instruments.map { it.toJson() }))
    return json
}

fun Instrument.toJson(): JSONObject {
    val json = JSONObject()
    json.put("method", method)
    json.put("flows", JSONArray(flows))
    json.put("apps", JSONArray(apps))
    return json
}

fun Preferences.toJson(): JSONObject {
    val json = JSONObject()
    json.put("show_default_blocks",show_default_blocks)
    return json
}

fun Theme.toJson(): JSONObject {
    val json = JSONObject()
    json.put("color", color.toJson())
    return json
}

fun Color.toJson(): JSONObject {
    val json = JSONObject()
    json.put("text", text)
    json.put("base", base)
    return json
}

fun Ark.toJson(): JSONObject {
    val json = JSONObject()
    json.put("user_id", user_id)
    json.put("org_id", org_id)
    json.put("mode", mode)
    json.put("amount", amount)
    json.put("pay_complete", pay_complete)
    return json
}
