/*
 * Implements realtime b_2 as a thin pass-through in which every method fetches the object that
 * games c_2.a returns for apiClient and forwards its arguments. It reshapes arguments only where
 * the target's parameters differ: one recipient is wrapped in a one-element array, and a recipient
 * list is copied into an array. The two roomId-only methods append a fixed 0. Nothing is queued
 * here, and values come back at once as int, Intent or c_2.
 */
package com.google.android.gms.games.internal.a;

import android.content.Intent;

import com.google.android.gms.games.multiplayer.realtime.Room;

import java.util.List;

public final class i implements com.google.android.gms.games.multiplayer.realtime.b_2 {
    /**
     * Forwards the listener and single recipient id unchanged; unlike the overloads below, no
     * array is built.
     */
    @Override
    public int a(com.google.android.gms.common.api.f apiClient,
            com.google.android.gms.games.multiplayer.realtime.b_2.a_2 listener, byte[] messageData, String roomId,
            String recipientParticipantId) {
        return com.google.android.gms.games.c_2.a(apiClient).a(listener, messageData, roomId, recipientParticipantId);
    }

    /**
     * Goes to the two-argument a on the target, a different method from the array-taking one that
     * the recipient overloads use.
     */
    @Override
    public int a(com.google.android.gms.common.api.f apiClient, byte[] messageData, String roomId) {
        return com.google.android.gms.games.c_2.a(apiClient).a(messageData, roomId);
    }

    /**
     * Wraps the one recipient id in a one-element array, so it reaches the same target method as
     * the list overload.
     */
    @Override
    public int a(com.google.android.gms.common.api.f apiClient, byte[] messageData, String roomId,
            String recipientParticipantId) {
        return com.google.android.gms.games.c_2.a(apiClient).a(messageData, roomId, new String[]{recipientParticipantId});
    }

    /**
     * Copies the list into an array sized to the list; a null list throws NullPointerException
     * before anything is forwarded.
     */
    @Override
    public int a(com.google.android.gms.common.api.f apiClient, byte[] messageData, String roomId,
            List<String> recipientParticipantIds) {
        return com.google.android.gms.games.c_2.a(apiClient).a(messageData, roomId,
                recipientParticipantIds.toArray(new String[recipientParticipantIds.size()]));
    }

    /**
     * Fixes the third argument to true; the four-argument overload below lets the caller choose
     * it.
     */
    @Override
    public Intent a(com.google.android.gms.common.api.f apiClient, int minParticipantsCount, int maxParticipantsCount) {
        return com.google.android.gms.games.c_2.a(apiClient).b(minParticipantsCount, maxParticipantsCount, true);
    }

    @Override
    public Intent a(com.google.android.gms.common.api.f apiClient, int minAutoMatchPlayers, int maxAutoMatchPlayers,
            boolean exclusiveBitMask) {
        return com.google.android.gms.games.c_2.a(apiClient).b(minAutoMatchPlayers, maxAutoMatchPlayers, exclusiveBitMask);
    }

    /**
     * Forwards the Room and minParticipantsToStart unchanged to a and returns its Intent.
     */
    @Override
    public Intent a(com.google.android.gms.common.api.f apiClient, Room room, int minParticipantsToStart) {
        return com.google.android.gms.games.c_2.a(apiClient).a(room, minParticipantsToStart);
    }

    @Override
    public com.google.android.gms.games.multiplayer.realtime.c_2 a(com.google.android.gms.common.api.f apiClient,
            String roomId, String recipientParticipantId) {
        return com.google.android.gms.games.c_2.a(apiClient).a(roomId, recipientParticipantId);
    }

    /**
     * Hands the listener to the target's a; the b overload below passes a listener of the same
     * type to the target's b.
     */
    @Override
    public void a(com.google.android.gms.common.api.f apiClient,
            com.google.android.gms.games.multiplayer.realtime.e_2 roomUpdateListener) {
        com.google.android.gms.games.c_2.a(apiClient).a(roomUpdateListener);
    }

    @Override
    public void a(com.google.android.gms.common.api.f apiClient, com.google.android.gms.games.multiplayer.realtime.h config,
            String currentAccountName) {
        com.google.android.gms.games.c_2.a(apiClient).a(config, currentAccountName);
    }

    /**
     * Passes roomId with a fixed 0 to the target's b; the names cross over, since this a calls b
     * and the b below calls a.
     */
    @Override
    public void a(com.google.android.gms.common.api.f apiClient, String roomId) {
        com.google.android.gms.games.c_2.a(apiClient).b(roomId, 0);
    }

    @Override
    public void b(com.google.android.gms.common.api.f apiClient, com.google.android.gms.games.multiplayer.realtime.e_2 l) {
        com.google.android.gms.games.c_2.a(apiClient).b(l);
    }

    /**
     * Passes roomId with a fixed 0 to the target's a.
     */
    @Override
    public void b(com.google.android.gms.common.api.f apiClient, String roomId) {
        com.google.android.gms.games.c_2.a(apiClient).a(roomId, 0);
    }
}
