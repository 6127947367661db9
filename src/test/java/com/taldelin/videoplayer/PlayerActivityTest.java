/*
 * Drives PlayerActivity under Robolectric against BackendServer. Before each test the
 * config_server preference is set to the value BackendServer.start returns, and the server is
 * stopped after the test. Most tests open the player through play and advance the main looper with
 * idle so that the player's posted updates run. The assertions read the state, time and caption
 * views and the engine's own state. Server markers and tracker events are instead polled on
 * wall-clock time with Thread.sleep, for up to ten seconds.
 */
package com.taldelin.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanlaza.nexplayerengine.NexPlayer;
import com.taldelin.BackendTestSupport;
import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.server.BackendServer;
import com.taldelin.support.content.FeatureEntry;
import com.taldelin.utils.PrefsUtils;
import com.taldelin.videoplayer.captioncontrols.CaptionSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Before
    public void startBackend() {
        // The preference is written before any activity is built, so the player's requests go to
        // this server.
        PrefsUtils.putStrings(HBOApplication.getInstance(), new String[] {"config_server"}, new String[] {BackendServer.start()});
    }

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    private static PlayerActivity play(int runtime, String captionUrl) {
        // f05 is a stream the server serves; missingStreamShowsTheErrorAndDoesNotPlay passes f99
        // instead.
        return play("/streams/f05.m3u8", runtime, captionUrl);
    }

    /** Opens the player and waits for the engine to open the stream. */
    private static PlayerActivity play(String streamUrl, int runtime, String captionUrl) {
        FeatureEntry feature = new FeatureEntry();
        feature.title = "Blue Harbor";
        feature.streamUrl = streamUrl;
        feature.closedCaptionUrl = captionUrl;
        // cutId is the key under which the server records the end marker that
        // theEndStopsAndPostsTheMarker reads.
        feature.cutId = "f05";
        // Runtime is in seconds: 90 shows as 1:30, and 2 ends playback within the test's idle
        // time.
        feature.runtime = runtime;
        Intent intent = PlayerActivity.intentFor(RuntimeEnvironment.getApplication(), feature);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // Blocks until the state view shows any text, meaning the player has reported a first
        // state. The 1100 ms idle then moves playback past one second, which is why the time view
        // reads 0:01.
        BackendTestSupport.waitFor(() -> !text(player, R.id.player_state).isEmpty());
        idle(1100);
        return player;
    }

    private static void idle(long ms) {
        // Advances the main looper by this much virtual time and runs every task due within it;
        // idle(0) runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private static void click(PlayerActivity player, int id) {
        player.findViewById(id).performClick();
        // Lets the work the click posted run before the caller asserts.
        idle(0);
    }

    @Test
    public void playsPausesSeeksAndStops() {
        PlayerActivity player = play(90, null);
        assertEquals("Playing", text(player, R.id.player_state));
        // After the one-second idle in play, the clock reads 0:01 of the 90-second runtime.
        assertEquals("0:01 / 1:30", text(player, R.id.player_time));
        click(player, R.id.player_play_pause);
        assertEquals("Paused", text(player, R.id.player_state));
        SeekBar seek = (SeekBar) player.findViewById(R.id.player_seek);
        // Progress is in milliseconds, so 30000 shows as 0:30. The seek takes effect through the
        // listener's onStopTrackingTouch, called here by hand as a user's release would call it.
        seek.setProgress(30000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle(0);
        assertEquals("0:30 / 1:30", text(player, R.id.player_time));
        click(player, R.id.player_play_pause);
        // Playback resumes at 0:30, and 2.1 seconds of looper time move the clock to 0:32.
        idle(2100);
        assertEquals("0:32 / 1:30", text(player, R.id.player_time));
        click(player, R.id.player_stop);
        assertEquals("Stopped", text(player, R.id.player_state));
        // Stop also puts the engine itself in its stop state, not only the label.
        assertEquals(NexPlayer.NEXPLAYER_STATE_STOP, player.player.getState());
    }

    @Test
    public void missingStreamShowsTheErrorAndDoesNotPlay() {
        // The server has no f99 stream, so the engine never leaves NONE and the state view shows
        // the player_error string.
        PlayerActivity player = play("/streams/f99.m3u8", 90, null);
        assertEquals(player.getString(R.string.player_error), text(player, R.id.player_state));
        assertEquals(NexPlayer.NEXPLAYER_STATE_NONE, player.player.getState());
    }

    @Test
    public void protectedFeatureShowsTheAgentsRefusalAndDoesNotPlay() {
        FeatureEntry feature = new FeatureEntry();
        feature.title = "Dark Meridian";
        feature.streamUrl = "/streams/f08.m3u8";
        feature.isProtected = true;
        // the device's id and where the app's native libraries are installed
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The path is resolved against the test run's working directory.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        // The activity is built without play, so there is no waitFor here; the idle below is all
        // the time the player gets before the check.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                PlayerActivity.intentFor(RuntimeEnvironment.getApplication(), feature)).setup().get();
        idle(1100);
        // The refusal's own message follows the general error text, and pressing play afterwards
        // still leaves the engine in NONE.
        assertEquals("The video could not be played. Error parsing RAD", text(player, R.id.player_state));
        click(player, R.id.player_play_pause);
        assertEquals(NexPlayer.NEXPLAYER_STATE_NONE, player.player.getState());
    }

    @Test
    public void theEndStopsAndPostsTheMarker() throws Exception {
        // With a 2-second runtime, the 1.1 s idled in play plus the 1.5 s here pass the end, so
        // the player stops by itself.
        PlayerActivity player = play(2, null);
        idle(1500);
        assertEquals("Stopped", text(player, R.id.player_state));
        // The marker is not awaited through the looper; the test polls the server every 20 ms for
        // up to ten seconds of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (!BackendServer.markers().containsKey("f05") && System.currentTimeMillis() < end) Thread.sleep(20);
        // The server holds 2 for cut f05, the runtime of this feature.
        assertEquals(Long.valueOf(2), BackendServer.markers().get("f05"));
    }

    @Test
    public void showsCaptionsInTheStoredStyleAndTurnsThemOnAndOff() throws Exception {
        File cues = File.createTempFile("cues", ".vtt");
        // A single cue runs from 0.5 s to 30 s, so it is on screen at the 1.1 s the player has run
        // when play returns.
        Files.writeString(cues.toPath(), "WEBVTT\n\n00:00:00.500 --> 00:00:30.000\nHello there\n");
        CaptionSettings.setCaptionsEnabled(true);
        CaptionSettings.setFontColor(Color.RED);
        // QUARTER's alpha is read back below from the caption background as 64 of 255.
        CaptionSettings.setCaptionWindowOpacity(CaptionSettings.Opacity.QUARTER.getAlpha());
        // The captions are read from the temp file through a file: URL.
        PlayerActivity player = play(90, "file://" + cues.getPath());
        TextView caption = (TextView) player.findViewById(R.id.player_caption);
        assertEquals(View.VISIBLE, caption.getVisibility());
        assertEquals("Hello there", caption.getText().toString());
        assertEquals(Color.RED, caption.getCurrentTextColor());
        assertEquals(64, Color.alpha(((android.graphics.drawable.ColorDrawable) caption.getBackground()).getColor()));

        click(player, R.id.player_cc);
        // Choosing off hides the caption view and stores the choice. It also closes the caption
        // dialog, so its settings view is no longer found.
        click(player, R.id.off);
        assertEquals(View.GONE, caption.getVisibility());
        assertFalse(CaptionSettings.isCaptionsEnabled());
        assertEquals(null, player.findViewById(R.id.closed_caption_settings));
        click(player, R.id.player_cc);
        click(player, R.id.on);
        assertEquals(View.VISIBLE, caption.getVisibility());
        cues.delete();
    }

    @Test
    public void hdmiAndScreenOffPauseAndFinishVideoCloses() {
        PlayerActivity player = play(90, null);
        // An audio plug that names no device is not HDMI: playback goes on
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.HDMI_AUDIO_PLUG").putExtra("state", 1));
        idle(0);
        assertEquals(NexPlayer.NEXPLAYER_STATE_PLAY, player.player.getState());
        // HDMI_PLUG with state 1 pauses playback and shows the player_hdmi_paused toast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.HDMI_PLUG").putExtra("state", 1));
        idle(0);
        assertEquals(NexPlayer.NEXPLAYER_STATE_PAUSE, player.player.getState());
        assertEquals(player.getString(R.string.player_hdmi_paused), ShadowToast.getTextOfLatestToast());
        // Playback resumes here so that the screen-off broadcast has something to pause.
        click(player, R.id.player_play_pause);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertEquals(NexPlayer.NEXPLAYER_STATE_PAUSE, player.player.getState());
        assertEquals(player.getString(R.string.player_screen_off_paused), ShadowToast.getTextOfLatestToast());
        // finish_video closes the player even while it is paused; finishVideoClosesAStoppedPlayer
        // covers the stopped case.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("finish_video"));
        idle(0);
        assertTrue(player.isFinishing());
    }

    @Test
    public void finishVideoClosesAStoppedPlayer() {
        PlayerActivity player = play(90, null);
        click(player, R.id.player_stop);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("finish_video"));
        idle(0);
        assertTrue(player.isFinishing());
    }

    @Test
    public void mediaStatsTickWhilePlayingOnly() throws Exception {
        PlayerActivity player = play(90, null);
        // Polls the tracker every 10 ms, for up to ten seconds of wall-clock time, until the first
        // media event arrives.
        long end = System.currentTimeMillis() + 10000;
        while (player.tracker.getMediaEvents().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue(player.tracker.getMediaEvents().size() > 0);
        // The first event is named after the feature's title.
        assertEquals("Blue Harbor", player.tracker.getMediaEvents().get(0).name());
        click(player, R.id.player_play_pause);
        Thread.sleep(100);
        // The count is taken shortly after the pause and must not change over the next 1.5
        // seconds.
        int paused = player.tracker.getMediaEvents().size();
        Thread.sleep(1500);
        assertEquals(paused, player.tracker.getMediaEvents().size());
    }
}
