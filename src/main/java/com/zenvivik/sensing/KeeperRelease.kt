/*
 * Turns a JSON release entry into a validated record, checks whether a downloaded APK matches it
 * as an upgrade, and builds its download URL. parse enforces the version, hash and size formats
 * that accepts and url rely on.
 */
package com.zenvivik.sensing

import java.util.regex.Pattern

import org.json.JSONException
import org.json.JSONObject

data class KeeperRelease(
    val version: String,
    val code: Long,
    val bytes: Long,
    val hash: String,
) {
    /**
     * True only when the release is newer than currentCode and the APK's code, version, package
     * name and certificate all match exactly.
     */
    fun accepts(
        currentCode: Long,
        packageName: String,
        apkCode: Long,
        apkVersion: String,
        cert: String,
    ): Boolean = code > currentCode &&
        apkCode == code &&
        apkVersion == version &&
        packageName == "com.zenvivik.keeper" &&
        cert == CERT

    /**
     * Uses the first 16 hex characters of hash as a path segment.
     */
    val url: String
        get() = "$PRIMARY/keeper/$version/${hash.take(16)}/Eden-Keeper-$version-Android.apk"

    companion object {
        const val PRIMARY = "https://downloads.app.example"
        const val CHANNEL = "$PRIMARY/keeper/android/stable.json"
        const val SECONDARY = "https://keeper-updates.mirror.example"
        const val CERT = "54cedb2b50a270591df7866bf5e10f42797b153d445181a2f0b0a1e7979cc4ed"
        private val versionPattern =
            Pattern.compile("[1-9][0-9]{0,2}\\.(0|[1-9][0-9]{0,2})\\.(0|[1-9][0-9]{0,2})")

        @Throws(JSONException::class)
        fun parse(json: JSONObject): KeeperRelease {
            val version = json.getString("version")
            // Each part has at most three digits, so "12.3.45" packs to 12003045 without overlap.
            require(versionPattern.matcher(version).matches())
            val (major, minor, patch) = version.split('.').map(String::toLong)
            val hash = json.getString("sha256")
            val bytes = json.getLong("bytes")
            require(Pattern.compile("[a-f0-9]{64}").matcher(hash).matches())
            // These require checks throw IllegalArgumentException, not JSONException.
            require(bytes in 1..250_000_000)
            // Version code packs major.minor.patch as major * 10^6 + minor * 10^3 + patch
            return KeeperRelease(version, major * 1_000_000 + minor * 1_000 + patch, bytes, hash)
        }
    }
}
