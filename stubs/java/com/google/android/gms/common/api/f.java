// Stands in for the Play services API (host side): the API client; runs each method object against the connected client,
// or hands it the failure result (status 17) when there is none.
package com.google.android.gms.common.api;

public class f {
    public final a_2.b_2 a;

    public f(a_2.b_2 client) {
        a = client;
    }

    public <T extends c> T a(T call) {
        call.d(a);
        return call;
    }

    public <T extends c> T b(T call) {
        return a(call);
    }
}
