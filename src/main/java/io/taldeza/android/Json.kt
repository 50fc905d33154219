package io.taldeza.android

import org.json.JSONObject

/** JSON text for the beacon, written by Android's own org.json. */
internal object Json {

    /**
     * One object with its keys in the order given. Null values are written as null, not dropped;
     * maps and lists become nested objects and arrays.
     */
    fun obj(pairs: List<Pair<String, Any?>>): String = JSONObject(linkedMapOf(*pairs.toTypedArray())).toString()
}
