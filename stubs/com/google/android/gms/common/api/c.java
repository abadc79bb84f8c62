// Stand-in for Google Play services' API client under its obfuscated name (as FitSyncService calls it):
// sign-in is plain, connecting succeeds at once and calls the connection callbacks.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class c {
    private final List<b> callbacks;
    private boolean connected;

    c(List<b> callbacks) {
        this.callbacks = callbacks;
    }

    /** Connects and calls a(Bundle) on each callback; nothing when already connected. */
    public void b() {
        if (connected) return;
        connected = true;
        for (b cb : callbacks) cb.a((Bundle) null);
    }

    /** Disconnects. */
    public void c() {
        connected = false;
    }

    /** Builder: a(api), a(scope), a(callbacks), a(failure listener), b() builds. */
    public static class a {
        private final List<b> callbacks = new ArrayList<>();

        public a(Context context) {
        }

        public a a(Object api) {
            return this;
        }

        public a a(Scope scope) {
            return this;
        }

        public a a(b cb) {
            callbacks.add(cb);
            return this;
        }

        /** Connecting never fails here, so the listener is not kept. */
        public a a(c_2 listener) {
            return this;
        }

        public c b() {
            return new c(callbacks);
        }
    }

    /** Connection callbacks: a(int) suspended, a(Bundle) connected. */
    public interface b {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void a(int cause);

        void a(Bundle connectionHint);
    }

    /** Connection-failed listener. */
    public interface c_2 {
        void a(ConnectionResult result);
    }
}
