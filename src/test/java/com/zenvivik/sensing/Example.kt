/*
 * Runs one end-to-end pass under Robolectric. It initialises Eden on the test application and
 * applies a strict policy with a blocked app, safe search and a DNS block list. It then prints the
 * apply report and the status, the poll and showing state after an enforcer message, a
 * debug-window sync ten minutes ahead and the adb owner command. It asserts nothing; the output is
 * read by eye.
 */
package com.zenvivik.sensing

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The host's side, played once under Robolectric: `mvn -B test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        Eden.init(app)
        val policy = JSONObject()
            .put("version", 1)
            .put("level", "strict")
            .put("apps", JSONObject().put("blocked", org.json.JSONArray().put("com.example.game")))
            .put("browsers", JSONObject().put("safe_search", true))
            .put("dns", JSONObject().put("enabled", true).put("block_domains", org.json.JSONArray().put("ads.example")))
        println("apply: " + EdenProtector.apply(app, policy).toString(2))
        println("status: " + EdenProtector.status(app).toString(2))
        EdenEnforcer.apply(app, JSONObject().put("kind", "message").put("text", "Dinner in ten minutes"))
        println("poll: " + EdenEnforcer.poll() + ", showing: " + EdenEnforcer.showing(app))
        println("debug window: " + DebugWindow.sync(app, Eden.now() + 600_000))
        println("adb: " + EdenProtector.adbOwnerCommand(app))
    }
}
