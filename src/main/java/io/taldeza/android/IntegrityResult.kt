/*
 * Outcome of an integrity request: a token, or a reason it was unavailable.
 */
package io.taldeza.android

public sealed class IntegrityResult {
    public data class Token(val token: String) : IntegrityResult()
    public data class Unavailable(val reason: String) : IntegrityResult()
}
