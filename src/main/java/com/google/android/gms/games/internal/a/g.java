/*
 * Implements games g with two abstract bases for queued operations that differ only in the result
 * they build from a Status. It also has two direct methods that do not queue anything.
 * a(apiClient) supplies the fixed value 7 to a(apiClient, int), which hands the value to c on the
 * object that games c_2.a returns for the client.
 */
package com.google.android.gms.games.internal.a;

import com.google.android.gms.common.api.Status;

public final class g implements com.google.android.gms.games.g {
    /**
     * Base whose result is a g.a_2 that carries only the Status it was given; g$4 extends it.
     */
    abstract static class a_2 extends com.google.android.gms.games.c_2.a_2 {
        a_2() {
        }

        public com.google.android.gms.games.g.a_2 a(final Status status) {
            return new com.google.android.gms.games.g.a_2() {
                @Override
                public Status a() {
                    return status;
                }
            };
        }

        @Override
        public com.google.android.gms.common.api.i b(Status status) {
            return a(status);
        }
    }

    /**
     * Base whose result type is Status itself, so a(Status) returns its argument unchanged; g$5
     * extends it.
     */
    abstract static class b_2 extends com.google.android.gms.games.c_2.a_2 {
        b_2() {
        }

        public Status a(Status status) {
            return status;
        }

        @Override
        public com.google.android.gms.common.api.i b(Status status) {
            return a(status);
        }
    }

    @Override
    public void a(final com.google.android.gms.common.api.f apiClient) {
        // Uses the fixed value 7 as gravity; callers that need another value use the two-argument
        // overload below.
        a(apiClient, 7);
    }

    @Override
    public void a(final com.google.android.gms.common.api.f apiClient, final int gravity) {
        com.google.android.gms.games.c_2.a(apiClient).c(gravity);
    }
}
