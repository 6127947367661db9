/*
 * Implements request g with four nested bases, each building a differently typed result from a
 * Status. Its methods either queue one of those bases on apiClient or read directly from the
 * object that games c_2.a returns. The list-taking a and b queue through apiClient.b, while the
 * filtered load uses apiClient.a. Single-id overloads wrap the id in a one-element list and call
 * the list form, so both paths share one conversion to an array. The Intent and Bundle overloads
 * read a "requests" list from extras without touching the client.
 */
package com.google.android.gms.games.internal.a;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.request.GameRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class j implements com.google.android.gms.games.request.g {
    /**
     * Base for the id-based operations; its result answers every id lookup by throwing
     * IllegalArgumentException naming the id, and its b() returns null rather than a set.
     */
    abstract static class d_2 extends com.google.android.gms.games.c_2.a_2 {
        d_2() {
        }

        public com.google.android.gms.games.request.g.d_2 a(final Status status) {
            return new com.google.android.gms.games.request.g.d_2() {
                @Override
                public int a(String requestId) {
                    throw new IllegalArgumentException("Unknown request ID " + requestId);
                }

                @Override
                public Status a() {
                    return status;
                }

                @Override
                public Set<String> b() {
                    return null;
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
     * Base whose result carries only the Status; j$4 and j$5 extend it.
     */
    abstract static class c_2 extends com.google.android.gms.games.c_2.a_2 {
        c_2() {
        }

        public com.google.android.gms.games.request.g.c_2 a(final Status status) {
            return new com.google.android.gms.games.request.g.c_2() {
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
     * Base whose result has the Status and an empty d(); j$8 extends it.
     */
    abstract static class a_2 extends com.google.android.gms.games.c_2.a_2 {
        a_2() {
        }

        public com.google.android.gms.games.request.g.a_2 a(final Status status) {
            return new com.google.android.gms.games.request.g.a_2() {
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
     * Base for the filtered load; its result's a(position) returns null for every position.
     */
    abstract static class b_2 extends com.google.android.gms.games.c_2.a_2 {
        b_2() {
        }

        public com.google.android.gms.games.request.g.b_2 a(final Status status) {
            return new com.google.android.gms.games.request.g.b_2() {
                @Override
                public Status a() {
                    return status;
                }

                @Override
                public com.google.android.gms.games.request.a_2 a(int position) {
                    return null;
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
     * Passes all five request-building values unchanged to the target's a and returns its Intent.
     */
    @Override
    public Intent a(com.google.android.gms.common.api.f apiClient, int type, byte[] payload, int maxRequests, Bitmap icon,
            String description) {
        return com.google.android.gms.games.c_2.a(apiClient).a(type, payload, maxRequests, icon, description);
    }

    /**
     * The three ints are final so the anonymous j.b_2 can capture them; they reach client.a in the
     * same order.
     */
    @Override
    public com.google.android.gms.common.api.g<com.google.android.gms.games.request.g.b_2> a(com.google.android.gms.common.api.f apiClient,
            final int type, final int boxOption, final int sortOrder) {
        return apiClient.a(new j.b_2() {
            @Override
            protected void a(com.google.android.gms.games.internal.c_2 client) {
                client.a(this, type, boxOption, sortOrder);
            }
        });
    }

    /**
     * For id "r1" this builds ["r1"] and delegates to the list overload, which turns the list into
     * a one-element array.
     */
    @Override
    public com.google.android.gms.common.api.g<com.google.android.gms.games.request.g.d_2> a(com.google.android.gms.common.api.f apiClient,
            String requestId) {
        ArrayList<String> ids = new ArrayList();
        ids.add(requestId);
        return a(apiClient, ids);
    }

    @Override
    public com.google.android.gms.common.api.g<com.google.android.gms.games.request.g.d_2> a(com.google.android.gms.common.api.f apiClient,
            final List<String> requestIds) {
        // A null list stays null rather than becoming an empty array. A non-null list is copied
        // before queuing, so later changes to the caller's list do not reach the request.
        final String[] ids = requestIds == null ? null : requestIds.toArray(new String[requestIds.size()]);
        // Queued through apiClient.b, whereas the filtered load above goes through apiClient.a.
        return apiClient.b(new j.d_2() {
            @Override
            protected void a(com.google.android.gms.games.internal.c_2 client) {
                client.b(this, ids);
            }
        });
    }

    @Override
    public ArrayList<GameRequest> a(Intent intent) {
        // A null intent yields an empty list rather than null; otherwise its extras go to the
        // Bundle overload.
        return intent == null ? new ArrayList() : a(intent.getExtras());
    }

    @Override
    public ArrayList<GameRequest> a(Bundle extras) {
        ArrayList<GameRequest> emptyList = new ArrayList();
        // Missing extras and a missing "requests" key both yield the empty list.
        if (extras == null || !extras.containsKey("requests")) {
            return emptyList;
        }
        // Expects an ArrayList of GameRequest under "requests"; a value of another type throws
        // ClassCastException here or in the loop.
        ArrayList arrayList = (ArrayList) extras.get("requests");
        // Copies element by element into the new list, so the caller gets a list separate from the
        // one held in the bundle.
        for (int i = 0; i < arrayList.size(); i++) {
            emptyList.add((GameRequest) arrayList.get(i));
        }
        return emptyList;
    }

    /**
     * Calls r() on the target directly; no pending result is created.
     */
    @Override
    public void a(com.google.android.gms.common.api.f apiClient) {
        com.google.android.gms.games.c_2.a(apiClient).r();
    }

    @Override
    public void a(com.google.android.gms.common.api.f apiClient, com.google.android.gms.games.request.f l) {
        com.google.android.gms.games.c_2.a(apiClient).a(l);
    }

    @Override
    public Intent b(com.google.android.gms.common.api.f apiClient) {
        return com.google.android.gms.games.c_2.a(apiClient).x();
    }

    /**
     * Uses the same single-id wrapping as a(apiClient, requestId), feeding the list form of b.
     */
    @Override
    public com.google.android.gms.common.api.g<com.google.android.gms.games.request.g.d_2> b(com.google.android.gms.common.api.f apiClient,
            String requestId) {
        ArrayList<String> ids = new ArrayList();
        ids.add(requestId);
        return b(apiClient, ids);
    }

    @Override
    public com.google.android.gms.common.api.g<com.google.android.gms.games.request.g.d_2> b(com.google.android.gms.common.api.f apiClient,
            final List<String> requestIds) {
        // Same null-preserving conversion as the list overload of a; here the ids go to client.c
        // instead of client.b.
        final String[] ids = requestIds == null ? null : requestIds.toArray(new String[requestIds.size()]);
        return apiClient.b(new j.d_2() {
            @Override
            protected void a(com.google.android.gms.games.internal.c_2 client) {
                client.c(this, ids);
            }
        });
    }

    /**
     * Returns y() from the target immediately, without queuing a request.
     */
    @Override
    public int c(com.google.android.gms.common.api.f apiClient) {
        return com.google.android.gms.games.c_2.a(apiClient).y();
    }

    /**
     * Returns z() from the target immediately, without queuing a request.
     */
    @Override
    public int d(com.google.android.gms.common.api.f apiClient) {
        return com.google.android.gms.games.c_2.a(apiClient).z();
    }
}
