// Stand-in for Play services' Api: names a service a GoogleApiClient is built with (nothing more is needed).
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
