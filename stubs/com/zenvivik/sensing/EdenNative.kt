/*
 * Stand-in for the native category lookup and its domain database (eden-domains.edb), which can't
 * be had here. It reads a plain text file of the same name in the app's files directory, one
 * "category domain" pair per line, and blocks a host when it or a parent domain is listed under a
 * chosen category.
 */
package com.zenvivik.sensing

import android.content.Context
import java.io.File
import org.json.JSONArray

object EdenNative {
    @Volatile
    private var blocked: Set<String> = emptySet()

    /** 1 when [host] or a parent domain is in a chosen category, else 0. */
    fun categoryBlocked(host: String): Int {
        var h = host.lowercase().trimEnd('.')
        while (true) {
            if (h in blocked) return 1
            val dot = h.indexOf('.')
            if (dot < 0) return 0
            h = h.substring(dot + 1)
        }
    }

    /** Loads the domains of the categories in [json]; the number of categories found, 0 without a database. */
    fun setCategories(ctx: Context, json: String): Int {
        val file = File(ctx.filesDir, "eden-domains.edb")
        if (!file.isFile) return 0
        val wanted = JSONArray(json).let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
        val rows = file.readLines().mapNotNull { line ->
            line.trim().split(Regex("\\s+")).takeIf { it.size == 2 && it[0] in wanted }
        }
        blocked = rows.map { it[1].lowercase() }.toSet()
        return rows.map { it[0] }.toSet().size
    }
}
