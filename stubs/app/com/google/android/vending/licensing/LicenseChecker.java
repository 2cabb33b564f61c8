/*
 * Stand-in for the Play licensing client's LicenseChecker (com.google.android.vending.licensing),
 * which no registry serves. It stands for a licence server that always refuses: every check is rejected
 * with reason 4010, the refusal that the app's own handler acts on (it counts the tries, then restricts).
 */
package com.google.android.vending.licensing;

import android.content.Context;

import licensing.LicenseCallback;
import licensing.ServerManagedPolicy;

public class LicenseChecker {
    /** The refusal reason that CoverActivityBase's licence handler treats as "not licensed". */
    public static final int NOT_LICENSED = 4010;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCallback callback) {
        callback.onLicenseRejected(NOT_LICENSED);
    }

    public void onDestroy() {
    }
}
