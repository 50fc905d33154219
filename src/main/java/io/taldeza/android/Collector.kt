package io.taldeza.android

/** Run a block that may throw → null. */
private inline fun <T> safe(block: () -> T): T? = try {
    block()
} catch (e: Throwable) {
    // Every Throwable, Errors included, ends here, so a failure looks the same as a null result.
    null
}
