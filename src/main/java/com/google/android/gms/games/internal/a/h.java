/*
 * Implements games k mostly by wrapping each query in an anonymous h.c_2 that is passed to
 * apiClient.a. When that request later runs, it calls a method on the internal client with the
 * arguments it captured. The three nested bases differ only in the result they build from a
 * Status. Methods a(apiClient), b(apiClient) and c(apiClient) queue nothing; they read straight
 * from the object that games c_2.a returns for the client.
 */
package com.google.android.gms.games.internal.a;

import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.games.Player;

public final class h implements com.google.android.gms.games.k {
    /**
     * Base for the queued loads below; its result pairs the Status with a b() that constructs a
     * new i from DataHolder.b(14) on every call, plus an empty d().
     */
    abstract static class c_2 extends com.google.android.gms.games.c_2.a_2 {
        c_2() {
        }

        public com.google.android.gms.games.k.c_2 a(final Status status) {
            return new com.google.android.gms.games.k.c_2() {
                @Override
                public Status a() {
                    return status;
                }

                @Override
                public com.google.android.gms.games.i b() {
                    return new com.google.android.gms.games.i(DataHolder.b(14));
                }

                @Override
                public void d() {
                }
            };
        }

        @Override
        public com.google.android.gms.common.api.i b(Status status) {
            return a(status);
        }
    }

    /**
     * Base whose k.b_2 result carries only the Status; h$14 is the one shown user.
     */
    abstract static class b_2 extends com.google.android.gms.games.c_2.a_2 {
        b_2() {
        }

        public com.google.android.gms.games.k.b_2 a(final Status status) {
            return new com.google.android.gms.games.k.b_2() {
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
     * Base whose k.a_2 result carries the Status and an empty d(); h$11 and h$13 extend it.
     */
    abstract static class a_2 extends com.google.android.gms.games.c_2.a_2 {
        a_2() {
        }

        public com.google.android.gms.games.k.a_2 a(final Status status) {
            return new com.google.android.gms.games.k.a_2() {
                @Override
                public Status a() {
                    return status;
                }

                @Override
                public void d() {
                }
            };
        }

        @Override
        public com.google.android.gms.common.api.i b(Status status) {
            return a(status);
        }
    }

    /**
     * Sends the booleans true then false after maxResults. The forceReload overload sends false
     * then forceReload, so neither overload ever sends true for both.
     */
    @Override
    public com.google.android.gms.common.api.g<com.google.android.gms.games.k.c_2> a(com.google.android.gms.common.api.f apiClient,
            final int maxResults) {
        return apiClient.a(new h.c_2() {
            @Override
            protected void a(com.google.android.gms.games.internal.c_2 client) {
                client.a(this, maxResults, true, false);
            }
        });
    }

    /**
     * maxResults and forceReload are final so the anonymous request can capture them for the later
     * call to client.a.
     */
    @Override
    public com.google.android.gms.common.api.g<com.google.android.gms.games.k.c_2> a(com.google.android.gms.common.api.f apiClient,
            final int maxResults, final boolean forceReload) {
        return apiClient.a(new h.c_2() {
            @Override
            protected void a(com.google.android.gms.games.internal.c_2 client) {
                client.a(this, maxResults, false, forceReload);
            }
        });
    }

    /**
     * Sends the single playerId to client.a; the pending result comes from whatever apiClient.a
     * returns for this request.
     */
    @Override
    public com.google.android.gms.common.api.g<com.google.android.gms.games.k.c_2> a(com.google.android.gms.common.api.f apiClient,
            final String playerId) {
        return apiClient.a(new h.c_2() {
            @Override
            protected void a(com.google.android.gms.games.internal.c_2 client) {
                client.a(this, playerId);
            }
        });
    }

    /**
     * Passes only forceReload to client.a, with no count.
     */
    @Override
    public com.google.android.gms.common.api.g<com.google.android.gms.games.k.c_2> a(com.google.android.gms.common.api.f apiClient,
            final boolean forceReload) {
        return apiClient.a(new h.c_2() {
            @Override
            protected void a(com.google.android.gms.games.internal.c_2 client) {
                client.a(this, forceReload);
            }
        });
    }

    /**
     * Returns i() at once from the object c_2.a yields, without queuing a request.
     */
    @Override
    public String a(com.google.android.gms.common.api.f apiClient) {
        return com.google.android.gms.games.c_2.a(apiClient).i();
    }

    /**
     * Same flag pattern as a(apiClient, maxResults): true then false, with the fixed key
     * "playedWith" placed before maxResults.
     */
    @Override
    public com.google.android.gms.common.api.g<com.google.android.gms.games.k.c_2> b(com.google.android.gms.common.api.f apiClient,
            final int maxResults) {
        return apiClient.a(new h.c_2() {
            @Override
            protected void a(com.google.android.gms.games.internal.c_2 client) {
                client.a(this, "playedWith", maxResults, true, false);
            }
        });
    }

    /**
     * Same pattern as the forceReload overload of a: false then forceReload, after "playedWith"
     * and maxResults.
     */
    @Override
    public com.google.android.gms.common.api.g<com.google.android.gms.games.k.c_2> b(com.google.android.gms.common.api.f apiClient,
            final int maxResults, final boolean forceReload) {
        return apiClient.a(new h.c_2() {
            @Override
            protected void a(com.google.android.gms.games.internal.c_2 client) {
                client.a(this, "playedWith", maxResults, false, forceReload);
            }
        });
    }

    /**
     * Returns the Player straight from j() on the object c_2.a yields; no pending result is
     * involved.
     */
    @Override
    public Player b(com.google.android.gms.common.api.f apiClient) {
        return com.google.android.gms.games.c_2.a(apiClient).j();
    }

    /**
     * Returns the Intent from s() directly, again without a queued request.
     */
    @Override
    public Intent c(com.google.android.gms.common.api.f apiClient) {
        return com.google.android.gms.games.c_2.a(apiClient).s();
    }
}
