/*
 * Stand-in for the Play licensing client's LicenseChecker (com.google.android.vending.licensing),
 * which no registry serves. It stands for a licence server that always refuses: "not licensed".
 */
package com.google.android.vending.licensing;

import android.content.Context;

import licensing.LicenseCallback;
import licensing.ServerManagedPolicy;

public class LicenseChecker {
    /** The "not licensed" reason of the Play licensing client. */
    public static final int NOT_LICENSED = 0x0231;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCallback callback) {
        callback.onLicenseRejected(NOT_LICENSED);
    }

    public void onDestroy() {
    }
}
