package io.taldeza.android

import android.content.Context
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest

/**
 * Asks the Play Integrity client for a token. Reached only through [Integrity.request], once the
 * client library has been found on the class path.
 */
internal object PlayIntegrityProvider {

    fun request(context: Context, nonce: String, cloudProjectNumber: Long?, onResult: (IntegrityResult) -> Unit) {
        val builder = IntegrityTokenRequest.builder().setNonce(nonce)
        if (cloudProjectNumber != null) builder.setCloudProjectNumber(cloudProjectNumber)
        IntegrityManagerFactory.create(context)
            .requestIntegrityToken(builder.build())
            .addOnSuccessListener { response -> onResult(IntegrityResult.Token(response.token())) }
            .addOnFailureListener { e -> onResult(IntegrityResult.Unavailable(e.javaClass.simpleName)) }
    }
}
