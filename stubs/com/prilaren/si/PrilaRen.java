// Stand-in for the PrilaRen cloud storage library's entry point: with no server, there is no key to
// check and no browser sign-in to complete (login succeeds at once).
package com.prilaren.si;

import android.content.Intent;

public final class PrilaRen {
    public static void setAppKey(String key) {
    }

    public static void setAuthenticationResponse(Intent response) {
    }
}
