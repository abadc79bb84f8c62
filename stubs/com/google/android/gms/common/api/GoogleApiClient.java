// Stand-in for Google Play services' GoogleApiClient: sign-in is plain, connecting succeeds at once and
// calls the connection callbacks.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {
    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;

    GoogleApiClient(List<ConnectionCallbacks> callbacks) {
        this.callbacks = callbacks;
    }

    /** Connects and calls onConnected on each callback; nothing when already connected. */
    public void b() {
        if (connected) return;
        connected = true;
        for (ConnectionCallbacks cb : callbacks) cb.onConnected(null);
    }

    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        b();
        return new ConnectionResult(0, null);
    }

    public ConnectionResult a(TimeUnit unit) {
        return blockingConnect(0, unit);
    }

    public void c() {
        connected = false;
    }

    public void disconnect() {
        c();
    }

    public boolean d() {
        return connected;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Connecting: never pending, since connect() finishes at once. */
    public boolean e() {
        return false;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks cb) {
            callbacks.add(cb);
            return this;
        }

        /** Connecting never fails here, so the listener is not kept. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks);
        }

        public GoogleApiClient b() {
            return build();
        }
    }
}
