/*
 * Stand-in for the Play licensing client's AESObfuscator, which no registry serves.
 */
package licensing;

public class LicenseObfuscator {
    public LicenseObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
