// Stand-in for the CloudRail cloud storage library's entry point: with no server, there is no key to
// check and no browser sign-in to complete (login succeeds at once).
package com.cloudrail.si;

import android.content.Intent;

public final class CloudRail {
    public static void setAppKey(String key) {
    }

    public static void setAuthenticationResponse(Intent response) {
    }
}
