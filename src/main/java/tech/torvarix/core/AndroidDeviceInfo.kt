package tech.torvarix.core

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

/**
 * Device identity for an Android till: a stable device id, an integrity fingerprint, hostname, OS,
 * and app version.
 *
 * Android does not expose a hardware MAC to third-party apps, so [hello] reports an empty `mac` — the
 * [fingerprint] (a hash built from `ANDROID_ID`) is what identifies the device.
 */
class AndroidDeviceInfo(private val context: Context) {

    /**
     * A lookup that throws or returns null becomes "", so the fingerprint still hashes.
     */
    private fun androidId(): String =
        runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty()

    private fun sha256Short(s: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
        // SHA-256 gives 32 bytes, or 64 hex chars; only the first 16 (8 bytes) are kept. Each byte
        // prints as exactly two lowercase hex digits.
        return d.joinToString("") { "%02x".format(it) }.take(16)
    }

    /** Short SHA-256 of ANDROID_ID, manufacturer, model and package name. */
    fun fingerprint(): String = sha256Short(listOf(androidId(), Build.MANUFACTURER, Build.MODEL, context.packageName).joinToString("|"))

    /**
     * A package lookup that fails or has no versionName reports "" instead of throwing.
     */
    private fun appVersion(): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }.getOrDefault("")

    /** Build the identity map for [deviceId] / [kind]. */
    fun hello(deviceId: String, kind: String): Map<String, String> = mapOf(
        "device_id" to deviceId,
        "fingerprint" to fingerprint(),
        "hostname" to "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
        "os_name" to "Android",
        "os_version" to (Build.VERSION.RELEASE ?: ""),
        "os_arch" to (Build.SUPPORTED_ABIS.firstOrNull() ?: ""),
        "java_version" to "", // no JVM on Android
        "app_version" to appVersion(),
        "mac" to "", // not exposed by Android to third-party apps
        "os_user" to "",
        "kind" to kind,
    )

    /** One-line human summary of this device. */
    fun describe(deviceId: String, kind: String): String {
        // This builds the full identity map, so each call reads ANDROID_ID and hashes it again.
        val h = hello(deviceId, kind)
        return "device ${h["device_id"]} · fingerprint ${h["fingerprint"]} · ${h["hostname"]} · " +
            "${h["os_name"]} ${h["os_version"]} ${h["os_arch"]} · $kind"
    }
}
