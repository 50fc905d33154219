package io.taldeza.android

import java.security.MessageDigest

/** Known-bogus SSAID that is rejected as a device anchor. */
const val BROKEN_SSAID = "9774d56d682e549c"

private val HEX = "0123456789abcdef".toCharArray()

/** `SHA-256(lowercased ssaid + salt)`, or null if the anchor is empty, all-zero or known-bogus. */
fun deriveDeviceId(ssaid: String?, salt: String): String? {
    // Trimming and lowercasing make case or whitespace variants hash alike; null becomes empty and
    // yields null.
    val id = ssaid?.trim()?.lowercase().orEmpty()
    // The all-zero test covers any length, and an empty anchor is rejected before it.
    if (id.isEmpty() || id == BROKEN_SSAID || id.all { it == '0' }) return null
    return sha256Hex(id + salt)
}

/** Same value+salt hash as [deriveDeviceId], without the broken-SSAID check. */
fun hashAnchor(value: String?, salt: String): String? {
    val v = value?.trim()?.lowercase().orEmpty()
    if (v.isEmpty() || v.all { it == '0' }) return null
    return sha256Hex(v + salt)
}

internal fun sha256Hex(input: String): String {
    // UTF-8 is explicit so the hash never depends on the platform default charset.
    return MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8)).toHex()
}

/** Lowercase hex of these bytes, two characters each. */
internal fun ByteArray.toHex(): String {
    val out = StringBuilder(size * 2)
    for (b in this) {
        // Masking turns signed bytes into 0..255, e.g. -1 becomes 255, giving "ff"; a SHA-256 digest
        // gives 64 lowercase hex chars.
        val v = b.toInt() and 0xff
        out.append(HEX[v ushr 4]).append(HEX[v and 0x0f])
    }
    return out.toString()
}
