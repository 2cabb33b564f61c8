/*
 * Stand-in for the Play licensing client's LicenseCheckerCallback, which no registry serves.
 */
package licensing;

public interface LicenseCallback {
    void onLicenseAllowed(int reason);

    void onLicenseError(int errorCode);

    void onLicenseRejected(int reason);
}
