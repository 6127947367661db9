// Stands in for the Play services API (host side): the games client. Instead of a games service
// it keeps plain state (achievements, scores, requests, rooms, listeners) and hands each queued
// call its result: the result the caller builds from a status (0 = success), or, for request
// updates, the outcome per id. Loads find no stored data, so their buffers are empty.
package com.google.android.gms.games.internal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.api.c;
import com.google.android.gms.games.Game;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.request.GameRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class c_2 implements a_2.b_2 {
    public final Set<String> unlocked = new HashSet<>();
    public final Set<String> revealed = new HashSet<>();
    public final Map<String, Integer> steps = new HashMap<>();
    public final Map<String, Long> scores = new HashMap<>();
    public final Map<String, GameRequest> requests = new LinkedHashMap<>();
    public final Map<String, Room> rooms = new LinkedHashMap<>();
    public final List<byte[]> messages = new ArrayList<>();
    public final List<Object> listeners = new ArrayList<>();
    public int popupGravity;
    private int lastRequest, lastRoom;
    private final Player player;
    private final Game game = new Game();

    public c_2(String playerId) {
        player = new Player(playerId);
    }

    /** Hands the holder the result its call builds from this status; a null holder wants none. */
    private static void ok(c h) {
        if (h != null) {
            h.c(h.b(new Status(0)));
        }
    }

    private static Intent screen(String name) {
        return new Intent("com.google.android.gms.games." + name);
    }

    // Achievements: reveal, unlock, increment and set steps (never lowers them), and the load.
    public void b(c h, String id) { revealed.add(id); ok(h); }
    public void c(c h, String id) { unlocked.add(id); ok(h); }
    public void a(c h, String id, int n) { steps.merge(id, n, Integer::sum); ok(h); }
    public void b(c h, String id, int n) { steps.merge(id, n, Math::max); ok(h); }
    public void c(c h, boolean reload) { ok(h); }
    public Intent m() { return screen("ACHIEVEMENTS"); }

    // Leaderboards: submit keeps the best score per board.
    public void a(c h, String id, long score, String tag) { scores.merge(id, score, Math::max); ok(h); }
    public void a(c h, String id, boolean reload) { ok(h); }
    public void b(c h, boolean reload) { ok(h); }
    public void a(c h, com.google.android.gms.games.b.f buffer, int max, int dir) { ok(h); }
    public void a(c h, String game, String id, int span, int collection) { ok(h); }
    public void a(c h, String id, int span, int collection, int max, boolean reload) { ok(h); }
    public void b(c h, String id, int span, int collection, int max, boolean reload) { ok(h); }
    public Intent l() { return screen("LEADERBOARDS"); }
    public Intent a(String id) { return screen("LEADERBOARD").putExtra("leaderboardId", id); }

    // Players and the current game.
    public void a(c h) { ok(h); }
    public void a(c h, String id) { ok(h); }
    public void a(c h, boolean reload) { ok(h); }
    public void a(c h, int max, boolean first, boolean reload) { ok(h); }
    public void a(c h, String collection, int max, boolean first, boolean reload) { ok(h); }
    /**
     * The id comes from the constructor in this stub, whereas the real client gets the signed-in
     * player from the games service.
     */
    public String i() { return player.a; }
    public Player j() { return player; }
    public Intent s() { return screen("PLAYER_SEARCH"); }
    public Game k() { return game; }

    // Invitations and popups.
    public void a(c h, int order) { ok(h); }
    public Intent o() { return screen("INVITATIONS"); }
    public void a(com.google.android.gms.games.multiplayer.e_2 l) { listeners.add(l); }
    public void p() { listeners.removeIf(l -> l instanceof com.google.android.gms.games.multiplayer.e_2); }
    /**
     * Only recorded in this stub; in the real client the gravity changes where the games popups
     * appear.
     */
    public void c(int gravity) { popupGravity = gravity; }

    // Requests: sending records one, the inbox hands the pending ones over in the "requests" extra,
    // accepting (b) or dismissing (c) takes them off with outcome 0, or 1 for an unknown id.
    public Intent a(int type, byte[] payload, int max, Bitmap icon, String description) {
        GameRequest r = new GameRequest("request-" + (++lastRequest), type, payload);
        requests.put(r.a, r);
        return screen("SEND_REQUEST").putExtra("requestId", r.a);
    }
    public Intent x() { return screen("REQUEST_INBOX").putExtra("requests", new ArrayList<>(requests.values())); }
    public void a(c h, int type, int box, int sort) { ok(h); }
    public void b(c h, String[] ids) { settle(h, ids); }
    public void c(c h, String[] ids) { settle(h, ids); }
    public void a(com.google.android.gms.games.request.f l) { listeners.add(l); }
    public void r() { listeners.removeIf(l -> l instanceof com.google.android.gms.games.request.f); }
    /**
     * These are fixed values in this stub, whereas the real client reads them from the games
     * service.
     */
    public int y() { return 2048; }
    public int z() { return 14; }

    private void settle(c h, String[] ids) {
        final Map<String, Integer> outcomes = new HashMap<>();
        for (String id : ids) {
            outcomes.put(id, requests.remove(id) != null ? 0 : 1);
        }
        if (h != null) {
            h.c(new com.google.android.gms.games.request.g.d_2() {
                @Override public Status a() { return new Status(0); }
                @Override public int a(String id) { return outcomes.get(id); }
                @Override public Set<String> b() { return outcomes.keySet(); }
                @Override public void d() {}
            });
        }
    }

    // Real-time rooms: a config creates a room, leaving or declining drops it, messages are kept
    // and numbered from 1.
    public void a(com.google.android.gms.games.multiplayer.realtime.h config, String account) {
        Room room = new Room("room-" + (++lastRoom));
        rooms.put(room.a, room);
    }
    public void a(String roomId, int unused) { rooms.remove(roomId); }
    public void b(String roomId, int unused) { rooms.remove(roomId); }
    public void a(com.google.android.gms.games.multiplayer.realtime.e_2 l) { listeners.add(l); }
    public void b(com.google.android.gms.games.multiplayer.realtime.e_2 l) { listeners.remove(l); }
    public int a(com.google.android.gms.games.multiplayer.realtime.b_2.a_2 l, byte[] data, String roomId, String to) { return a(data, roomId, new String[]{to}); }
    public int a(byte[] data, String roomId) { return a(data, roomId, new String[0]); }
    public int a(byte[] data, String roomId, String[] to) { messages.add(data); return messages.size(); }
    public Intent b(int min, int max, boolean automatch) { return screen("SELECT_PLAYERS").putExtra("min", min).putExtra("max", max); }
    public Intent a(Room room, int minToStart) { return screen("WAITING_ROOM").putExtra("roomId", room.a); }
    public com.google.android.gms.games.multiplayer.realtime.c_2 a(String roomId, String participantId) {
        return new com.google.android.gms.games.multiplayer.realtime.c_2(roomId, participantId);
    }

    // Further loads and updates: the service has no data for them, so each succeeds empty.
    public void a(c h, String[] ids) { ok(h); }
    public void a(c h, boolean b, Bundle extras) { ok(h); }
    public void a(c h, String s, int n, boolean b) { ok(h); }
    public void a(c h, String s, String t, boolean b) { ok(h); }
    public void a(c h, String s, String t, String[] ids) { ok(h); }
    public void a(c h, int n, int m, boolean b, boolean d) { ok(h); }
    public void a(c h, String s, String t, int n, boolean b, boolean d) { ok(h); }
    public void a(c h, String s, String[] ids, int n, byte[] data, int m) { ok(h); }
    public void a(c h, String s, String t, int n, int m, int k) { ok(h); }
    public void a(c h, String s, int n, boolean b, boolean d, boolean e, boolean f) { ok(h); }
    public void a(c h, String s, String t, int n, int m, int k, boolean b) { ok(h); }
    public void b(c h, String s, boolean b) { ok(h); }
    public void b(c h, int n, boolean b, boolean d) { ok(h); }
    public void b(c h, String s, int n, boolean b, boolean d) { ok(h); }
    public void b(c h, String s, String t, int n, int m, int k, boolean b) { ok(h); }
    public void c(c h) { ok(h); }
    public void c(c h, String s, boolean b) { ok(h); }
    public void c(c h, String s, int n) { ok(h); }
    public void c(c h, int n, boolean b, boolean d) { ok(h); }
    public void c(c h, String s, int n, boolean b, boolean d) { ok(h); }
    public void d(c h) { ok(h); }
    public void d(c h, String s, int n) { ok(h); }
    public void d(c h, int n, boolean b, boolean d) { ok(h); }
    public void d(c h, String s, int n, boolean b, boolean d) { ok(h); }
    public void e(c h) { ok(h); }
    public void e(c h, int n, boolean b, boolean d) { ok(h); }
    public void i(c h, String s) { ok(h); }
    public void j(c h, String s) { ok(h); }
    public void k(c h, String s) { ok(h); }
    public void l(c h, String s) { ok(h); }
    public void m(c h, String s) { ok(h); }
    public void n(c h, String s) { ok(h); }
}
