/*
 * Plays one FeatureEntry in the NexPlayer engine and drives the screen's controls from its
 * callbacks. onCreate wires the buttons, registers the HDMI receiver, activates DRM for protected
 * features and opens the stream. When the open command completes, the seek range is set and play
 * starts; onStateChanged updates the labels and PlaybackStats, and onTime moves the seek bar and
 * clock. stopPlayback, reached from the stop button, end of content and onDestroy, posts a marker
 * only when the engine's stop succeeds. Captions arrive through onTextRenderRender and are styled
 * from CaptionSettings each time they are shown.
 */
package com.taldelin.videoplayer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetix.cache.MediaStats;
import com.galmetix.cache.Tracker;
import com.lanlaza.nexplayerengine.AbstractNexPlayerActivity;
import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.lanlaza.nexplayerengine.NexClosedCaption;
import com.lanlaza.nexplayerengine.NexID3TagInformation;
import com.lanlaza.nexplayerengine.NexPlayer;
import com.lanlaza.nexplayerengine.NexUtils;
import com.taldelin.R;
import com.taldelin.core.service.HttpTaskService;
import com.taldelin.support.AppConfig;
import com.taldelin.support.content.FeatureEntry;
import com.taldelin.support.receivers.HdmiReceiver;
import com.taldelin.task.PlaybackMarkersTask;
import com.taldelin.videoplayer.captioncontrols.CaptionSettings;
import com.taldelin.videoplayer.captioncontrols.CaptionSettingsView;

import java.nio.charset.StandardCharsets;

/**
 * Plays a feature: opens its stream (and captions) in the player engine, starts it, shows the time
 * and state, and offers pause/resume, seeking, stop and the caption popup. While it plays, media
 * stats tick and the HDMI watcher pauses on HDMI or screen off; the finish_video broadcast closes
 * it whether it plays or not; a stop posts the playback marker.
 */
public class PlayerActivity extends AbstractNexPlayerActivity
        implements HdmiReceiver.HdmiListener, CaptionSettingsView.CaptionActionListener {

    /**
     * Same key as ProductInfoCardActivity.EXTRA_FEATURE; intentFor builds the matching Intent.
     */
    public static final String EXTRA_FEATURE = "com.taldelin.data.featureInfo";

    public static Intent intentFor(Context context, FeatureEntry feature) {
        return new Intent(context, PlayerActivity.class).putExtra(EXTRA_FEATURE, feature);
    }

    /** Media stats of the feature: ticks while playing. */
    static class PlaybackStats extends MediaStats {
        /**
         * Sets the inherited MediaStats fields; the event is named after the feature title.
         */
        PlaybackStats(Tracker tracker, String eventName) {
            this.tracker = tracker;
            this.eventName = eventName;
        }

        /**
         * state mirrors playing as 1 or 0 and start or stop follows. onStateChanged calls this on
         * every transition, and onDestroy forces it off.
         */
        void setPlaying(boolean playing) {
            state = playing ? 1 : 0;
            if (playing) start(); else stop();
        }
    }

    /**
     * One Tracker per player screen, shared with PlaybackStats.
     */
    final Tracker tracker = new Tracker();
    NexPlayer player;
    private FeatureEntry feature;
    private PlaybackStats stats;
    private HdmiReceiver hdmiReceiver;
    private View captionPopup;
    /**
     * Starts empty, so showCaption hides the caption view until the first caption arrives.
     */
    private String captionText = "";

    private ViewGroup root;
    private TextView timeText, stateText, captionView;
    private Button playPause;
    private SeekBar seekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        root = (ViewGroup) findViewById(R.id.player_root);
        timeText = (TextView) findViewById(R.id.player_time);
        stateText = (TextView) findViewById(R.id.player_state);
        captionView = (TextView) findViewById(R.id.player_caption);
        playPause = (Button) findViewById(R.id.player_play_pause);
        seekBar = (SeekBar) findViewById(R.id.player_seek);

        feature = (FeatureEntry) getIntent().getSerializableExtra(EXTRA_FEATURE);
        ((TextView) findViewById(R.id.player_title)).setText(feature.title);
        stats = new PlaybackStats(tracker, feature.title);

        // Toggles by engine state: playing pauses, paused resumes, and any other state, such as
        // stopped, restarts from the beginning.
        playPause.setOnClickListener(v -> {
            if (player.getState() == NexPlayer.NEXPLAYER_STATE_PLAY) player.pause();
            else if (player.getState() == NexPlayer.NEXPLAYER_STATE_PAUSE) player.resume();
            else startPlayback();
        });
        findViewById(R.id.player_stop).setOnClickListener(v -> stopPlayback());
        findViewById(R.id.player_cc).setOnClickListener(v -> showCaptionPopup());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {}
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {
                // Seeks only when the drag ends; progress is in milliseconds because the bar's max
                // is the media duration and onTime sets it from msec.
                player.seek(bar.getProgress());
            }
        });

        player = new NexPlayer();
        // The activity receives the engine's callbacks below.
        player.addEventReceiver(this);
        hdmiReceiver = new HdmiReceiver();
        hdmiReceiver.setListener(this);
        // The HDMI actions come from the system and device makers' components, so it is exported.
        if (Build.VERSION.SDK_INT >= 26) registerReceiver(hdmiReceiver, hdmiReceiver.filter, RECEIVER_EXPORTED);
        else registerReceiver(hdmiReceiver, hdmiReceiver.filter);
        // The receiver is registered before this early return, so onDestroy's unregister always
        // has a match; on failure the stream is not opened and the error text stays shown.
        if (feature.isProtected && !activateDrm()) return;
        // runtime is in seconds and goes to the engine in milliseconds, for example 1800 becomes
        // 1800000; play begins in onAsyncCmdComplete once the open completes.
        player.open(resolve(feature.streamUrl), resolve(feature.closedCaptionUrl), feature.runtime * 1000);
    }

    /** A protected feature needs the DRM agent, activated with the app's activation data (none ships); shows its refusal. */
    private boolean activateDrm() {
        try {
            DRMAgent.DRMAgentFactory.getInstance(this, new byte[0]);
            return true;
        } catch (DRMAgentException e) {
            // The agent's message follows the error label.
            stateText.setText(getString(R.string.player_error) + " " + e.getMessage());
            return false;
        }
    }

    /** A path is taken as relative to the app's server. */
    private static String resolve(String url) {
        // Null stays null, URLs with a scheme pass through, and anything else gets the server name
        // prepended, for example "/v/a.m3u8" becomes the server name followed by "/v/a.m3u8".
        return url == null || url.contains("://") ? url : AppConfig.getInstance().getServerName() + url;
    }

    @Override
    protected void onDestroy() {
        // The marker is posted and stats stopped before the engine is closed and released, and the
        // receiver from onCreate is removed before super.
        stopPlayback();
        stats.setPlaying(false);
        player.close();
        player.release();
        unregisterReceiver(hdmiReceiver);
        super.onDestroy();
    }

    /** Plays from the start. */
    private void startPlayback() {
        // Position 0 means every start, including restarts from the play button, begins at the
        // beginning.
        player.start(0);
    }

    /** Stops playing, if it plays or pauses, and posts where it stopped. */
    private void stopPlayback() {
        // The position is read before calling stop, so the marker gets where playback was; a
        // non-zero result from stop sends no marker.
        int position = player.getCurrentPosition();
        if (player.stop() != 0) return;
        postMarker(position);
    }

    /** Tells the backend where the feature stopped, in seconds of its runtime. */
    private void postMarker(int positionMs) {
        PlaybackMarkersTask task = new PlaybackMarkersTask();
        task.setCutId(feature.cutId);
        // Milliseconds are truncated to whole seconds, for example 95999 ms posts 95.
        task.setPosition(positionMs / 1000);
        task.setRuntime(feature.runtime);
        HttpTaskService.getInstance().execute(task);
    }

    @Override
    public void onAsyncCmdComplete(NexPlayer nexPlayer, int command, int result, int param1, int param2) {
        // Any failed command shows the error label; only a successful open, local or streaming,
        // goes on to play.
        if (result != 0) {
            stateText.setText(R.string.player_error);
        } else if (command == NexPlayer.NEXPLAYER_ASYNC_CMD_OPEN_LOCAL || command == NexPlayer.NEXPLAYER_ASYNC_CMD_OPEN_STREAMING) {
            NexUtils.logNexContentInformation(nexPlayer.getContentInfo());
            // The seek range becomes the media duration in milliseconds, matching the values
            // onTime sets.
            seekBar.setMax(nexPlayer.getContentInfo().mMediaDuration);
            startPlayback();
        }
    }

    @Override
    public void onStateChanged(NexPlayer nexPlayer, int oldState, int newState) {
        // newState indexes the player_states array, which needs an entry for each engine state
        // value.
        stateText.setText(getResources().getStringArray(R.array.player_states)[newState]);
        playPause.setText(newState == NexPlayer.NEXPLAYER_STATE_PLAY ? R.string.player_pause : R.string.player_play);
        // Stats tick only in the play state; pause, stop and every other state stop them.
        stats.setPlaying(newState == NexPlayer.NEXPLAYER_STATE_PLAY);
    }

    @Override
    public void onTime(NexPlayer nexPlayer, int msec) {
        seekBar.setProgress(msec);
        // Shows elapsed and total time, both through format.
        timeText.setText(getString(R.string.player_time, format(msec), format(nexPlayer.getContentInfo().mMediaDuration)));
    }

    private static String format(int msec) {
        // Minutes are not capped at 60, for example 3725000 ms gives 62:05.
        int seconds = msec / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void onEndOfContent(NexPlayer nexPlayer) {
        // End of content posts the final position as a marker, as the stop button does.
        stopPlayback();
    }

    @Override
    public void onError(NexPlayer nexPlayer, NexPlayer.NexErrorCode errorCode) {
        stateText.setText(R.string.player_error);
    }

    @Override
    public void onVideoRenderCreate(NexPlayer nexPlayer, int width, int height, Object param) {
    }

    @Override
    public void onTimedMetaRenderRender(NexPlayer nexPlayer, NexID3TagInformation tag) {
    }

    @Override
    public void onTextRenderRender(NexPlayer nexPlayer, int result, NexClosedCaption caption) {
        // Caption bytes are decoded as UTF-8 and kept, so turning captions on in the popup can
        // redraw the current caption.
        captionText = new String(caption.getTextData(), StandardCharsets.UTF_8);
        showCaption();
    }

    /** Shows the current caption, if captions are on, in the style CaptionSettings holds. */
    private void showCaption() {
        // Hidden when captions are off or no text has arrived yet.
        boolean shown = CaptionSettings.isCaptionsEnabled() && captionText.length() > 0;
        captionView.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (!shown) return;
        SpannableString text = new SpannableString(captionText);
        // The span colours only behind the text, while setBackgroundColor below colours the whole
        // caption window; each uses its own opacity.
        text.setSpan(new BackgroundColorSpan(withAlpha(CaptionSettings.getBackgroundColor(), CaptionSettings.getBackgroundOpacity())),
                0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        captionView.setText(text);
        captionView.setTextColor(withAlpha(CaptionSettings.getFontColor(), CaptionSettings.getFontOpacity()));
        captionView.setBackgroundColor(withAlpha(CaptionSettings.getCaptionWindowColor(), CaptionSettings.getCaptionWindowOpacity()));
        // An unknown family label gives a null face, and setTypeface(null) uses the default
        // typeface.
        CaptionSettings.FontFace face = CaptionSettings.FontFace.fromLabel(CaptionSettings.getFontFamily());
        captionView.setTypeface(face == null ? null : face.getTypeface());
        CaptionSettings.FontSize size = CaptionSettings.FontSize.fromLabel(CaptionSettings.getFontSize());
        // An unknown size label falls back to SIZE_100.
        captionView.setTextSize((size == null ? CaptionSettings.FontSize.SIZE_100 : size).getTextSize());
        // Edge styles are checked in this order and the first one set wins. Raised and depressed
        // offset a dark grey shadow in opposite directions, uniform draws a centred black blur,
        // shadow offsets it down and right, and none clears it.
        if (CaptionSettings.isFontRaised()) captionView.setShadowLayer(1, -2, -2, Color.DKGRAY);
        else if (CaptionSettings.isFontDepressed()) captionView.setShadowLayer(1, 2, 2, Color.DKGRAY);
        else if (CaptionSettings.isFontUniform()) captionView.setShadowLayer(3, 0, 0, Color.BLACK);
        else if (CaptionSettings.isFontShadow()) captionView.setShadowLayer(4, 4, 4, Color.BLACK);
        else captionView.setShadowLayer(0, 0, 0, 0);
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the colour's top byte with alpha, which is meant to be 0 to 255; for example
        // colour 0x00FF0000 with alpha 128 gives 0x80FF0000.
        return (color & 0xFFFFFF) | (alpha << 24);
    }

    private void showCaptionPopup() {
        // The popup starts from the current enabled flag and is added over the player; onAction
        // removes it.
        CaptionSettingsView popup = new CaptionSettingsView(this, CaptionSettings.isCaptionsEnabled());
        popup.setListener(this);
        captionPopup = popup.getView();
        root.addView(captionPopup);
    }

    @Override
    public void onAction(CaptionSettingsView.CaptionAction action) {
        // CLOSE only dismisses. ON enables captions, any other action disables them, and the
        // current caption is redrawn at once.
        if (action != CaptionSettingsView.CaptionAction.CLOSE) {
            CaptionSettings.setCaptionsEnabled(action == CaptionSettingsView.CaptionAction.ON);
            showCaption();
        }
        root.removeView(captionPopup);
        // Cleared so the next popup gets a fresh view.
        captionPopup = null;
    }

    @Override
    public void onHdmiConnected() {
        pauseWith(R.string.player_hdmi_paused);
    }

    @Override
    public void onScreenOff() {
        pauseWith(R.string.player_screen_off_paused);
    }

    private void pauseWith(int message) {
        // The toast shows only when pause reports success with 0.
        if (player.pause() == 0) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onVideoFinished() {
        // finish leads to onDestroy, which runs the same stop and release as leaving the screen.
        finish();
    }
}
