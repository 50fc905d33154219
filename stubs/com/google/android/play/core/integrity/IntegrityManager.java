// Stand-in for the Play Integrity client (not served here); it does no attestation.
package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;
import java.util.regex.Pattern;

public class IntegrityManager {
    /** URL-safe base64, no padding, no wrapping, 16 to 500 characters. */
    private static final Pattern NONCE = Pattern.compile("[A-Za-z0-9_-]{16,500}");

    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        String nonce = request.nonce();
        if (nonce == null || !NONCE.matcher(nonce).matches()) {
            return new Task<>(null, new IllegalArgumentException("nonce is not URL-safe base64 of 16 to 500 characters"));
        }
        return new Task<>(new IntegrityTokenResponse("standin." + request.cloudProjectNumber() + "." + nonce), null);
    }
}
