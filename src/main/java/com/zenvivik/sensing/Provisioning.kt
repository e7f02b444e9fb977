/*
 * Builds, with no side effects, three ways to install the package as device owner: a list of adb
 * command strings, a .properties text for an NFC provisioning record, and a JSON object for a QR
 * code. component and a11yComponent produce the ComponentName strings that adbCommands and the NFC
 * and QR builders embed. Values in the NFC text pass through escape, while the QR builder hands
 * raw values to JSONObject, which does its own quoting. base64Url is a standalone encoder for
 * URL-safe base64 without padding.
 */
package com.zenvivik.sensing

import org.json.JSONException
import org.json.JSONObject

/** Constructores puros del camino de instalación: los comandos adb, la config NFC y el payload QR. */
object Provisioning {

    /**
     * component turns a package x into x/ followed by this name, and that same string reaches the
     * adb, NFC and QR outputs.
     */
    const val ADMIN_RECEIVER = "com.zenvivik.sensing.EdenDeviceAdminReceiver"
    /**
     * Used only through a11yComponent, which feeds the enabled_accessibility_services command.
     */
    const val A11Y_SERVICE = "com.zenvivik.sensing.EdenAccessibilityService"

    /** "<pkg>/<receiver>" — el ComponentName del device admin. */
    fun component(pkg: String): String = "$pkg/$ADMIN_RECEIVER"

    /** "<pkg>/<service>" — el ComponentName del servicio de accesibilidad. */
    fun a11yComponent(pkg: String): String = "$pkg/$A11Y_SERVICE"

    /** Base64 URL-safe (RFC 4648) sin padding. */
    fun base64Url(data: ByteArray): String {
        // Index i in this alphabet is the character for the 6-bit value i.
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_" // 64 símbolos URL-safe
        val out = StringBuilder()
        var i = 0
        // Each pass packs three bytes into a 24-bit n and emits four 6-bit groups; the and 0xff
        // masks keep signed Kotlin bytes from sign-extending into the upper bits.
        while (i + 2 < data.size) {
            val n = ((data[i].toInt() and 0xff) shl 16) or
                    ((data[i + 1].toInt() and 0xff) shl 8) or
                    (data[i + 2].toInt() and 0xff)
            out.append(alphabet[(n shr 18) and 63]).append(alphabet[(n shr 12) and 63])
                .append(alphabet[(n shr 6) and 63]).append(alphabet[n and 63])
            i += 3
        }
        // Leftover bytes get no '=' padding: one byte emits 2 characters and two bytes emit 3, so
        // 5 input bytes give 4 + 3 = 7 characters and an empty array gives an empty string.
        when (data.size - i) {
            1 -> {
                val n = (data[i].toInt() and 0xff) shl 16
                out.append(alphabet[(n shr 18) and 63]).append(alphabet[(n shr 12) and 63])
            }
            2 -> {
                val n = ((data[i].toInt() and 0xff) shl 16) or ((data[i + 1].toInt() and 0xff) shl 8)
                out.append(alphabet[(n shr 18) and 63]).append(alphabet[(n shr 12) and 63]).append(alphabet[(n shr 6) and 63])
            }
        }
        return out.toString()
    }

    /**
     * Comandos adb paso a paso, cada uno autosuficiente. El primero instala el APK con -r (y -t en
     * builds de debug); el resto usa `adb shell`. `pkg` es el applicationId efectivo del APK.
     */
    fun adbCommands(pkg: String, debugBuild: Boolean): List<String> {
        // The trailing space keeps the flag apart from the file name; release builds get an empty
        // string, which leaves a single space after -r.
        val flags = if (debugBuild) "-t " else ""
        // The install comes first because every later command names pkg, which has to be installed
        // before dpm, pm, appops or deviceidle can act on it.
        return listOf(
            "adb install -r ${flags}eden-keeper.apk",
            "adb shell dpm set-device-owner ${component(pkg)}",
            "adb shell pm grant $pkg android.permission.WRITE_SECURE_SETTINGS",
            "adb shell settings put secure enabled_accessibility_services ${a11yComponent(pkg)}",
            "adb shell settings put secure accessibility_enabled 1",
            "adb shell appops set $pkg SYSTEM_ALERT_WINDOW allow",
            "adb shell dumpsys deviceidle whitelist +$pkg",
        )
    }

    /** SSID + password (opcional) + tipo de seguridad para el paso de red del aprovisionamiento. */
    data class Wifi(val ssid: String, val password: String?, val security: String)

    /** Valor .properties escapado (java.util.Properties): ':' '=' y '\' se escapan con '\'. */
    private fun escape(v: String): String =
        v.replace("\\", "\\\\").replace(":", "\\:").replace("=", "\\=")

    /**
     * El bundle NFC: claves EXTRA_* del ManagedProvisioning en formato `.properties` (uno por
     * línea). Es el payload del registro NFC tipo application/com.android.managedprovisioning.
     */
    fun nfcProperties(pkg: String, apkUrl: String, checksumB64: String, wifi: Wifi?): String {
        /**
         * Keys go in a fixed order, admin fields first, and LEAVE_ALL_SYSTEM_APPS_ENABLED is the
         * literal text true. escape doubles backslashes before it escapes ':' and '=', so its own
         * added backslashes are not doubled again: a:b=c becomes a\:b\=c.
         */
        val lines = mutableListOf(
            "$EXTRA_COMPONENT=${escape(component(pkg))}",
            "$EXTRA_DOWNLOAD=${escape(apkUrl)}",
            "$EXTRA_CHECKSUM=${escape(checksumB64)}",
            "$EXTRA_LEAVE_SYSTEM_APPS=true",
        )
        if (wifi != null) {
            lines += "$EXTRA_WIFI_SSID=${escape(wifi.ssid)}"
            lines += "$EXTRA_WIFI_SECURITY=${escape(wifi.security)}"
            // A null or empty password leaves the key out entirely; qrPayload applies the same
            // rule.
            if (!wifi.password.isNullOrEmpty()) {
                lines += "$EXTRA_WIFI_PASSWORD=${escape(wifi.password)}"
            }
        }
        /**
         * Every line, the last one included, ends in a newline.
         */
        return lines.joinToString("\n") + "\n"
    }

    /**
     * Payload QR de aprovisionamiento. Objeto JSON plano de EXTRA_* → valor. Wi-Fi opcional.
     * `adminExtras` va como bundle plano de strings en EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE.
     * Vacío = se omite.
     */
    @Throws(JSONException::class)
    fun qrPayload(pkg: String, apkUrl: String, checksumB64: String, wifi: Wifi?, adminExtras: Map<String, String>): JSONObject {
        // JSONObject.put returns the same object, so the chain fills payload. The two flags go in as
        // JSON booleans, not strings, and SKIP_ENCRYPTION is written here but not in the NFC text.
        val payload = JSONObject()
            .put(EXTRA_COMPONENT, component(pkg))
            .put(EXTRA_DOWNLOAD, apkUrl)
            .put(EXTRA_CHECKSUM, checksumB64)
            .put(EXTRA_LEAVE_SYSTEM_APPS, true)
            .put(EXTRA_SKIP_ENCRYPTION, false)
        if (wifi != null) {
            payload.put(EXTRA_WIFI_SSID, wifi.ssid)
                .put(EXTRA_WIFI_SECURITY, wifi.security)
            if (!wifi.password.isNullOrEmpty()) payload.put(EXTRA_WIFI_PASSWORD, wifi.password)
        }
        // An empty map adds no key at all rather than an empty object; otherwise each entry
        // becomes a string field of a nested object.
        if (adminExtras.isNotEmpty()) {
            val bundle = JSONObject()
            for ((k, v) in adminExtras) bundle.put(k, v)
            payload.put(EXTRA_ADMIN_EXTRAS, bundle)
        }
        return payload
    }

    /** MIME del registro NFC de aprovisionamiento. */
    const val NFC_MIME = "application/com.android.managedprovisioning"

    /** Claves EXTRA_* del aprovisionamiento. */
    const val EXTRA_COMPONENT = "android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME"
    const val EXTRA_DOWNLOAD = "android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION"
    const val EXTRA_CHECKSUM = "android.app.extra.PROVISIONING_DEVICE_ADMIN_SIGNATURE_CHECKSUM"
    const val EXTRA_LEAVE_SYSTEM_APPS = "android.app.extra.PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED"
    const val EXTRA_SKIP_ENCRYPTION = "android.app.extra.PROVISIONING_SKIP_ENCRYPTION"
    const val EXTRA_ADMIN_EXTRAS = "android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE"
    const val EXTRA_WIFI_SSID = "android.app.extra.PROVISIONING_WIFI_SSID"
    const val EXTRA_WIFI_SECURITY = "android.app.extra.PROVISIONING_WIFI_SECURITY_TYPE"
    const val EXTRA_WIFI_PASSWORD = "android.app.extra.PROVISIONING_WIFI_PASSWORD"
}
