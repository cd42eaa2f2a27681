// Stand-in for Play services' GoogleApiClient (a device service): connect() succeeds at once, calling each
// ConnectionCallbacks.onConnected(null) on the main looper; disconnect() drops what was registered through
// the client (its location updates), as the real client does.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /**
         * Failure listeners are stored but never called, because connect in this stub always
         * succeeds.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * Builds even when no Api was added, whereas Play services' build() rejects a builder with
         * no addApi call.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> alDesconectar = new ArrayList<>();
    private boolean conectado;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = new ArrayList<>(builder.callbacks);
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        if (conectado)
            return;
        // isConnected is true from here, before onConnected runs, whereas the real client reports
        // false until the connection completes.
        conectado = true;
        handler.post(() -> {
            if (!conectado)
                return;
            for (ConnectionCallbacks callback : new ArrayList<>(callbacks))
                callback.onConnected(null);
        });
    }

    public void disconnect() {
        conectado = false;
        List<Runnable> acciones = new ArrayList<>(alDesconectar);
        alDesconectar.clear();
        for (Runnable accion : acciones)
            accion.run();
    }

    public boolean isConnected() {
        return conectado;
    }

    /** Stand-in only: work to undo when the client disconnects (used by FusedLocationProviderApi). */
    public void alDesconectar(Runnable accion) {
        alDesconectar.add(accion);
    }
}
