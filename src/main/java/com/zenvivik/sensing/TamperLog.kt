/*
 * Records tamper events in Eden.store as a JSON array, newest last, keeping the latest 50.
 */
package com.zenvivik.sensing

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object TamperLog {
    const val KEY = "tamper_log"

    /** [recovered] says whether Eden could undo the tampering. */
    @Synchronized
    fun add(c: Context, kind: String, detail: String, recovered: Boolean) {
        val prefs = Eden.store(c)
        val old = runCatching { JSONArray(prefs.getString(KEY, "[]")) }.getOrDefault(JSONArray())
        val log = JSONArray()
        for (i in maxOf(0, old.length() - 49) until old.length()) log.put(old.get(i))
        log.put(JSONObject().put("at", Eden.now()).put("kind", kind).put("detail", detail).put("recovered", recovered))
        prefs.edit().putString(KEY, log.toString()).apply()
    }
}
