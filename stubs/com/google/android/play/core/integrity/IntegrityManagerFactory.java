// Stand-in for the Play Integrity client (not served here); it does no attestation.
// Its manager checks the nonce as the service documents and answers with a token built from
// the request, or fails with an exception.
package com.google.android.play.core.integrity;

import android.content.Context;

public final class IntegrityManagerFactory {
    private IntegrityManagerFactory() {}

    public static IntegrityManager create(Context context) {
        return new IntegrityManager();
    }
}
