/*
 * Drives each Games wrapper through an f built on an in-memory c_2 client, then checks both the
 * state the client recorded and the result objects that come back. JUnit makes a fresh instance
 * for each test method, so games, api and offline are rebuilt every time. Unlocked ids, step
 * counts, listeners, rooms and pending requests therefore never carry over between tests. The
 * offline f wraps null, and the last test expects the calls made through it to return failure
 * results with status 17 rather than throw.
 */
package com.google.android.gms.games.internal.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.f;
import com.google.android.gms.games.internal.c_2;
import com.google.android.gms.games.request.GameRequest;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamesApiTest {
    /**
     * Built with the id player-1, which players.a and players.b are expected to hand back.
     */
    private final c_2 games = new c_2("player-1");
    private final f api = new f(games);
    /**
     * Wrapping null gives an f with no client; only the failure test uses it.
     */
    private final f offline = new f(null);

    @Test
    public void achievementsReachTheClientAndReturnTheirResults() {
        a_2 achievements = new a_2();
        achievements.a(api, "reveal-me");
        achievements.c(api, "unlock-me");
        // Both step calls act on the same id, and the stored count is expected to be 5, the sum of
        // 2 and 3.
        achievements.a(api, "steps", 2);
        achievements.b(api, "steps", 3);
        // Setting 5 and then 4 is expected to leave 5, so the lower later value does not replace
        // the stored one.
        achievements.c(api, "set", 5);
        achievements.d(api, "set", 4);
        // a() on the pending result gives the unlock outcome, whose status code 0 and echoed id
        // are checked.
        com.google.android.gms.games.a.d_2.b_2 unlocked = achievements.d(api, "now").a();
        assertEquals(0, unlocked.a().a);
        assertEquals("now", unlocked.b());
        // List.copyOf turns the client's revealed collection into a list, so the comparison with
        // the one-item list checks both order and content.
        assertEquals(Arrays.asList("reveal-me"), List.copyOf(games.revealed));
        assertTrue(games.unlocked.containsAll(Arrays.asList("unlock-me", "now")));
        assertEquals(5, (int) games.steps.get("steps"));
        assertEquals(5, (int) games.steps.get("set"));
        assertEquals(0, achievements.a(api, true).a().a().a);
        assertNotNull(achievements.a(api).getAction());
    }

    @Test
    public void leaderboardsPlayersGameInvitationsAndPopups() {
        e_2 leaderboards = new e_2();
        leaderboards.a(api, "board", 10L);
        // Submitting 7 after 10 is expected to leave 10 stored for the board, so a lower later
        // score does not replace a higher one.
        assertEquals(0, leaderboards.b(api, "board", 7L).a().a().a);
        assertEquals(10L, (long) games.scores.get("board"));
        assertEquals(0, leaderboards.a(api, "board", 1, 0, 25).a().a().a);
        // The returned Intent carries the board id under the extra key leaderboardId.
        assertEquals("board", leaderboards.a(api, "board").getStringExtra("leaderboardId"));

        h players = new h();
        assertEquals("player-1", players.a(api));
        assertEquals("player-1", players.b(api).a);
        assertEquals(0, players.b(api, 10).a().a().a);

        c_2 game = games;
        // The a(api) result must be the very object c_2.k() returns, not an equal copy.
        assertSame(game.k(), new com.google.android.gms.games.internal.a.c_2().a(api));
        assertEquals(0, new com.google.android.gms.games.internal.a.c_2().b(api).a().a().a);

        d_2 invitations = new d_2();
        // Registering one listener and then calling b(api) is expected to leave the client's
        // listener collection empty again.
        invitations.a(api, new com.google.android.gms.games.multiplayer.e_2() {});
        assertEquals(1, games.listeners.size());
        invitations.b(api);
        assertTrue(games.listeners.isEmpty());
        assertEquals(0, invitations.c(api).a().a().a);

        new g().a(api);
        // g.a(api) is expected to set the client's popupGravity to 7.
        assertEquals(7, games.popupGravity);
    }

    @Test
    public void roomsAreCreatedMessagedAndLeft() {
        i rooms = new i();
        rooms.a(api, new com.google.android.gms.games.multiplayer.realtime.h(), "account");
        // The two sends return 1 and then 2, so each send to room-1 gets the next number.
        assertEquals(1, rooms.a(api, new byte[] {1}, "room-1", Arrays.asList("p2", "p3")));
        assertEquals(2, rooms.a(api, new byte[] {2}, "room-1"));
        assertEquals("p2", rooms.a(api, "room-1", "p2").b);
        rooms.b(api, "room-1");
        assertTrue(games.rooms.isEmpty());
    }

    @Test
    public void requestsAreSentReadFromTheInboxAndAccepted() {
        j requests = new j();
        requests.a(api, 1, new byte[] {9}, 5, null, "gift");
        // b(api) loads the inbox, and a(...) unpacks it into a list of GameRequest objects, here
        // holding only the one just sent.
        List<GameRequest> inbox = requests.a(requests.b(api));
        assertEquals(1, inbox.size());
        String id = inbox.get(0).a;
        com.google.android.gms.games.request.g.d_2 accepted = requests.a(api, id).a();
        assertEquals(0, accepted.a(id));
        assertTrue(games.requests.isEmpty());
        // Updating the same id again, after accepting removed it, is expected to give 1 instead of
        // 0.
        assertEquals(1, requests.b(api, id).a().a(id));
        // Two sends, one accept and a third send leave 2 − 1 + 1 = 2 pending requests.
        requests.a(api, 1, new byte[] {8}, 5, null, "gift");
        requests.a(api, 1, new byte[] {7}, 5, null, "gift");
        requests.a(api, requests.a(requests.b(api)).get(0).a).a();   // accept the first of the two
        requests.a(api, 1, new byte[] {6}, 5, null, "gift");
        assertEquals(2, games.requests.size());              // ids are not reused: both pending remain
        // A null Intent and an empty Bundle both unpack to an empty list instead of failing.
        assertTrue(requests.a((Intent) null).isEmpty());
        assertTrue(requests.a(new Bundle()).isEmpty());
    }

    @Test
    public void withoutAConnectedClientCallsGetTheirFailureResults() {
        // Through the client-less f, the result carries status 17 and still echoes the requested
        // id.
        com.google.android.gms.games.a.d_2.b_2 unlock = new a_2().b(offline, "id").a();
        assertEquals(17, unlock.a().a);
        assertEquals("id", unlock.b());
        assertNotNull(new a_2().a(offline, false).a().b());
        com.google.android.gms.games.b.m.c_2 scores = new e_2().a(offline, "board", 0, 0, 10).a();
        // The failed score load gives null from b() but a non-null e().
        assertNull(scores.b());
        assertNotNull(scores.e());
        assertNotNull(new h().a(offline, 5).a().b());
        com.google.android.gms.games.request.g.d_2 update = new j().b(offline, "r").a();
        assertEquals(17, update.a().a);
        assertNull(update.b());
        // Looking up an id in the failed update must throw IllegalArgumentException rather than
        // return a code.
        try {
            update.a("r");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
