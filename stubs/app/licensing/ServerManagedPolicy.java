/*
 * Stand-in for the Play licensing client's ServerManagedPolicy, which no registry serves.
 */
package licensing;

import android.content.Context;

public class ServerManagedPolicy {
    public ServerManagedPolicy(Context context, LicenseObfuscator obfuscator) {
    }
}
