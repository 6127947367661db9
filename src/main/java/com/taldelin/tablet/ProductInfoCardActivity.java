/*
 * Shows the info card for the FeatureEntry passed in the Intent and offers play, a language
 * switch, share and follow. onCreate copies the feature's fields into a VideoMetadata, which
 * supplies the display name and the language labels. The play button passes the feature on to
 * PlayerActivity. Share and follow both go through shareDialog, which first copies this card's
 * program into ListingManager's settings.
 */
package com.taldelin.tablet;

import android.app.Activity;
import android.os.Bundle;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.cache.ListingManager;
import com.taldelin.support.content.FeatureEntry;
import com.taldelin.support.content.VideoMetadata;
import com.taldelin.tablet.views.TwitterShareDialog;
import com.taldelin.videoplayer.PlayerActivity;

/**
 * The info card of a feature (the "com.taldelin.data.featureInfo" extra): its title, season and
 * episode, display name and language; the actions row starts playing.
 */
public class ProductInfoCardActivity extends Activity {

    /**
     * Same key as PlayerActivity.EXTRA_FEATURE; onCreate reads the feature's fields at once, so
     * the extra must hold a FeatureEntry.
     */
    public static final String EXTRA_FEATURE = "com.taldelin.data.featureInfo";

    FeatureEntry feature;
    VideoMetadata metadata;
    private Button language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_card);
        feature = (FeatureEntry) getIntent().getSerializableExtra(EXTRA_FEATURE);
        metadata = new VideoMetadata();
        // Title and display name both start as the feature's title.
        metadata.title = metadata.displayName = feature.title;
        metadata.seriesName = feature.programName;
        metadata.seasonName = feature.season;
        metadata.episodeNumber = feature.episodeNumber;
        metadata.imageUrl = feature.imageUrl;
        metadata.programName = feature.programName;
        metadata.twitterShare = feature.twitterShare;

        ((TextView) findViewById(R.id.card_title)).setText(feature.title);
        ((TextView) findViewById(R.id.card_season)).setText(feature.season == null ? ""
                : feature.season + " " + getString(R.string.episode_short) + " " + feature.episodeNumber);
        ((TextView) findViewById(R.id.card_display_name)).setText(metadata.getDisplayName());
        language = (Button) findViewById(R.id.card_language);
        // This first toggleLanguage call sets the label before any click.
        language.setText(metadata.toggleLanguage());
        language.setOnClickListener(v -> {
            // The button names the other language: switch to it, then name the one left.
            metadata.setLanguage(language.getText().toString());
            language.setText(metadata.toggleLanguage());
        });
        findViewById(R.id.card_play).setOnClickListener(v -> startActivity(PlayerActivity.intentFor(this, feature)));
        // The twitter row is hidden when the feature carries no share data.
        findViewById(R.id.card_twitter).setVisibility(feature.twitterShare == null ? View.GONE : View.VISIBLE);
        ImageView follow = (ImageView) findViewById(R.id.card_follow);
        findViewById(R.id.card_share).setOnClickListener(v -> shareDialog().show(this, null, follow));
        // Follow passes the last path segment of the share URL, for example "show" for a URL
        // ending in /show, together with the progress bar shown while it works.
        follow.setOnClickListener(v -> shareDialog().show(this, Uri.parse(feature.twitterShare.twitterUrl).getLastPathSegment(),
                follow, (ProgressBar) findViewById(R.id.card_follow_progress)));
    }

    /** Share and follow: the dialog builds its text from the listing's settings, so they get this card's program at each click. */
    private TwitterShareDialog shareDialog() {
        // These writes change ListingManager's shared settings, which keep this program after the
        // card closes.
        ListingManager.getInstance().getSettings().programName = feature.programName;
        ListingManager.getInstance().getSettings().twitterShare = feature.twitterShare;
        return new TwitterShareDialog();
    }
}
