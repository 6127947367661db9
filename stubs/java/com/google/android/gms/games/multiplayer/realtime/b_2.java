// Stands in for the Play services API (host side): the real-time rooms API.
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;

import com.google.android.gms.common.api.f;

import java.util.List;

public interface b_2 {
    int a(f client, a_2 listener, byte[] data, String roomId, String to);

    int a(f client, byte[] data, String roomId);

    int a(f client, byte[] data, String roomId, String to);

    int a(f client, byte[] data, String roomId, List<String> to);

    Intent a(f client, int min, int max);

    Intent a(f client, int min, int max, boolean allowAutomatch);

    Intent a(f client, Room room, int minToStart);

    c_2 a(f client, String roomId, String participantId);

    void a(f client, e_2 listener);

    void a(f client, h config, String accountName);

    void a(f client, String roomId);

    void b(f client, e_2 listener);

    void b(f client, String roomId);

    /** Told when a reliable message was sent. */
    interface a_2 {
    }
}
