/*
 * Shows a modal dialog that either posts a tweet or follows a given Twitter account, signing in
 * with OAuth inside an embedded WebView when no access token is known. show builds the layout once
 * and opens the dialog. showDialog then either reuses a saved token and goes straight to
 * initShareView, or fetches a request token and loads the authorization page. The WebView client
 * catches the callback redirect and passes it to handleOAuthRedirect, which trades the verifier
 * for an access token, stores it and calls initShareView. A null account name selects tweeting and
 * a non-null one selects following; the client, token and dialog are static, so all instances
 * share them.
 */
package com.taldelin.tablet.views;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.support.content.VideoMetadata;
import com.taldelin.utils.PrefsUtils;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import twitter4j.Relationship;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

/**
 * Handles the tweeting process.
 */
public class TwitterShareDialog {

    private static final String TAG = "TwitterShare";

    /**
     * Created fresh by startRequestToken; handleOAuthRedirect must use this same consumer, because
     * it still holds the request token that the access-token exchange needs.
     */
    private DefaultOAuthConsumer oauthConsumer;
    private OAuthProvider oauthProvider;

    /**
     * Written on a background thread by startRequestToken and read by onPostExecute, which treats
     * null as failure; the WebView client also reloads it to bring the sign-in page back.
     */
    private String authUrl = null;

    // view representing the send tweet UI
    private RelativeLayout      rootView;
    /**
     * Removed from rootView once a token exists, and added back by showDialog when a later show
     * has to sign in again.
     */
    private WebView             webView;
    private ProgressBar         progressBar;            // generic progress bar
    private ProgressBar         followProgressBar;      // bar indicating Twitter follow
    private ImageView           followIcon;             // icon indicating user following status
    private Button              closeButton;

    /**
     * Replaced on every show call, so dialogs, toasts and preference reads use the latest caller's
     * context.
     */
    private Context             context;

    /**
     * Built lazily by initShareView from twitterAccessToken and set to null by clearSavedToken, so
     * the next build picks up a new token.
     */
    public static Twitter              twitter;
    /**
     * A non-null value counts as signed in. It is set from preferences by restoreSavedToken or by
     * the OAuth exchange in handleOAuthRedirect.
     */
    public static AccessToken          twitterAccessToken;
    /**
     * Null selects the tweet flow in initShareView; any other value is the account to check and
     * follow.
     */
    private String                     userName;               // the twitter username
    /**
     * Static so that the back-key handler and dismissDialog can reach it; dismissDialog sets it
     * back to null.
     */
    public static AlertDialog          dialog;                 // dialog window used to display the Twitter views

    /**
     * Creates the share and follow UI binding to it.
     *
     * @param context
     * @param twitterId
     * @param followImageView
     * @param followProgressBar
     */
    public void show(Context context, String twitterId, ImageView followImageView, ProgressBar followProgressBar) {
        // followUser calls setVisibility on this bar with no null check, so callers of the follow
        // flow go through this overload.
        this.followProgressBar = followProgressBar;
        show(context, twitterId, followImageView);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void show(Context context, String twitterId, ImageView followImageView) {
		this.context = context;
		// The layout and its listeners are built only once per instance. Later calls reuse
		// rootView and only detach it from the previous dialog's container, because a view can
		// have only one parent.
		if(rootView==null) {
	        // creating layout for the view
			rootView = (RelativeLayout)LayoutInflater.from(this.context).inflate(R.layout.twitter_webview,null);

            // click listener to avoid closing the whole dialog
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // noop
                }
            });

            ((EditText)rootView.findViewById(R.id.tweetText)).addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void beforeTextChanged(CharSequence s, int start, int before, int count) {}
                // Shows the characters left out of 140. For example, 100 typed characters display
                // "40", and 150 display "-10".
                @Override
                public void afterTextChanged(Editable s) {
                    ((TextView)rootView.findViewById(R.id.infoText)).setText(""+(140-s.length()));
                }
            });
        	
        	// adding listener for the Twitter dialog close button
        	closeButton = (Button)rootView.findViewById(R.id.close);
        	closeButton.setOnClickListener(new View.OnClickListener() {
		        
                @Override
		        public void onClick(View v) {
                    dismissDialog();
		        }
		    });
        	
        	progressBar = (ProgressBar)rootView.findViewById(R.id.twitterProgressBar);

            // creating the web client
            webView = (WebView) rootView.findViewById(R.id.webView);
            // This client watches page loads for the OAuth callback and denial URLs.
            webView.setWebViewClient(new TwitterWebViewClient());

            // enabling JS
            webView.getSettings().setJavaScriptEnabled(true);
            // Keeps the WebView from storing form input or passwords typed on the sign-in page.
            webView.getSettings().setSaveFormData(false);
            webView.getSettings().setSavePassword(false);
            
            // requesting focus and callback for focus change
            webView.requestFocus(View.FOCUS_DOWN);
    		// Requests focus on each tap so the sign-in fields can take keyboard input. Returning
    		// false lets the WebView still handle the touch itself.
    		webView.setOnTouchListener(new View.OnTouchListener() {
    			@Override
    			public boolean onTouch(View v, MotionEvent event) {
    		        switch (event.getAction()) {
    		            case MotionEvent.ACTION_DOWN:
    		            case MotionEvent.ACTION_UP:
    	                    if (!v.hasFocus()) {
    	                        v.requestFocus();
    	                    }
    		            break;
    		        }
    		        return false;
    			}
		    });
        } else {
            // layout exists, detach it from its previous parent
	        ViewGroup vg = (ViewGroup)(rootView.getParent());
            // The parent is the previous dialog's content container; leaving it attached would
            // make setView fail on the next dialog.
            if (vg!=null) {
                vg.removeView(rootView);
            }
	    }
        // Set on every call, so the same instance can switch between tweeting and following.
        this.userName = twitterId;
		this.followIcon = followImageView;
		
		showDialog();
    }
    
    /**
     * Shows the dialog window.
     */
    private void showDialog() {
        AlertDialog.Builder googleButtons = new AlertDialog.Builder(context);
        googleButtons.setView(rootView);
        // The dialog is not cancelable, so the back key reaches the key listener below instead of
        // closing the dialog outright.
        googleButtons.setCancelable(false);
        googleButtons.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	            // A back press first steps back through WebView history. With no history it closes
	            // the dialog, or, if the dialog is already gone, clears the stale static
	            // reference. Back key-downs are always consumed; every other key is passed on.
	            boolean handled = false;
	            if (event.getAction() == KeyEvent.ACTION_DOWN) {
	                if (keyCode == KeyEvent.KEYCODE_BACK) {
	                    if (webView != null && webView.canGoBack()) {
	                        webView.goBack();
	                    } else {
	                    	if(TwitterShareDialog.dialog!=null && TwitterShareDialog.dialog.isShowing()) {
	                    		dismissDialog();
	                    	} else {
	                            TwitterShareDialog.dialog = null;
	                    	}
	                    }
	                    handled = true;
	                }
	            }
	            return handled;
			}
		});
        
        // Stored in the static field before show so that dismissDialog and the key listener can
        // find it.
        dialog = googleButtons.create();
        dialog.show();

        // init content - start optimized loading
        if(restoreSavedToken()) {
            // just remove the web view and load the share view
            rootView.removeView(webView);
            // With a saved token, the tweet or follow step starts at once, with no sign-in pages
            // loaded.
            initShareView(context);
        } else {
            // clearing the screen and starting from the point 0
            if(webView!=null) {
                // A previous token-based show or handleOAuthRedirect may have taken the WebView
                // out of the layout, so it is put back before the auth page loads.
                if(webView.getParent()==null) {
                    rootView.addView(webView);
                }
                // Blanks any page left over from an earlier sign-in attempt.
                webView.clearView();
            }
            startRequestToken();
        }
    }

    /**
     * Makes a new consumer and provider on each call, so any earlier request token is dropped. The
     * three endpoint URLs come from the app configuration.
     */
    private void startRequestToken() {
        // base important consumer setup
        oauthConsumer = new DefaultOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY","YOUR_TWITTER_CONSUMER_SECRET");
        // create Twitter auth provider
        oauthProvider = new DefaultOAuthProvider(
                com.taldelin.support.AppConfig.getInstance().getSetting(R.string.link_twitter_request_token),
                com.taldelin.support.AppConfig.getInstance().getSetting(R.string.link_twitter_access_token),
                com.taldelin.support.AppConfig.getInstance().getSetting(R.string.link_twitter_authorize));

        //  request the auth URL to display in WebView
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Signs the request-token call and returns the authorization URL that carries
                    // the new request token. The second argument is the callback URL that the
                    // WebView client later matches. Every OAuth exception is swallowed and leaves
                    // authUrl as it was.
                    authUrl = oauthProvider.retrieveRequestToken(oauthConsumer,"https://www.google.com/");
                } catch (OAuthMessageSignerException e) {
                } catch (OAuthNotAuthorizedException e) {
                } catch (OAuthExpectationFailedException e) {
                } catch (OAuthCommunicationException e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // A null URL means the request token was never obtained, so the user sees an error
                // and the dialog closes.
                if(authUrl==null) {
                    Toast.makeText(context, context.getString(R.string.error_communicating_with_server),Toast.LENGTH_SHORT).show();
                    dismissDialog();
                } else {
                    webView.loadUrl(authUrl);
                }
            }
        }.execute();
    }

    /**
     * Constructs the UI for the tweet - displays tweet entry field and send button.
     */
    @SuppressFBWarnings("DM_GC")
    private void initShareView(Context context) {
        // prep for big bitmaps...
        System.gc();

        // The Twitter client is static and is built only when absent. It is cleared on a 401 and
        // on sign-out so that the next one picks up a new token.
        if(TwitterShareDialog.twitter == null) {
            // Points twitter4j at the REST base URL from the app configuration, then sets the
            // consumer pair and the current access token on the shared client.
            TwitterShareDialog.twitter = new TwitterFactory(new twitter4j.conf.ConfigurationBuilder().setRestBaseURL(com.taldelin.support.AppConfig.getInstance().getSetting(R.string.link_twitter_rest)).build()).getInstance();
            TwitterShareDialog.twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
            TwitterShareDialog.twitter.setOAuthAccessToken(TwitterShareDialog.twitterAccessToken);
        }
        // A null account name shows the tweet form; otherwise the dialog closes and the follow
        // flow runs.
        if(this.userName == null) {
            // TWEET logic
        	rootView.findViewById(R.id.twitterShareLayout).setVisibility(View.VISIBLE);
            fillTweetText();
            
            // post button event
            rootView.findViewById(R.id.postButton).setOnClickListener(new View.OnClickListener() {
			
			    @Override
			    public void onClick(View v) {
                    // The background task returns a status code: 1 posted, 2 empty text, 3 a 401
                    // error, 4 a 403 error, 0 any other Twitter error.
                    new AsyncTask<Void,Void,Integer>() {

                        @Override
                        protected void onPreExecute() {
                            if(progressBar!=null) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        protected Integer doInBackground(Void... params) {
                            // check if there is some content
                            String tweetContent = ((EditText)rootView.findViewById(R.id.tweetText)).getText().toString();
                            try {
                                // Empty text returns 2 without any network call.
                                if(tweetContent!=null && !tweetContent.equals("")) {
                                    // disable post button
                                    rootView.findViewById(R.id.postButton).setClickable(false);
                                    // POST TWEET
                                    twitter.updateStatus(tweetContent);
                                    // The post button stays unclickable until onPostExecute turns
                                    // it back on.
                                    return 1;
                                } else {
                                    // empty post error
                                    return 2;
                                }
                            } catch (TwitterException e) {
                                // this is some other error
                                String errCode = e.getMessage();
                                // The status is taken from the start of the exception message. For
                                // example, a message that begins "401" maps to 3, one that begins
                                // "403" maps to 4, and anything else maps to 0.
                                if(errCode.startsWith("401")) {
                                    // authentication error
                                    progressBar.setVisibility(View.VISIBLE);
                                    return 3;
                                } else if(errCode.startsWith("403")) {
                                    // duplicated post error
                                    return 4;
                                } else {
                                    return 0;
                                }
                            }
                        }

                        @Override
                        protected void onPostExecute(Integer errCode) {
                            // Runs on the main thread, so the button and the toasts can be touched
                            // here.
                            super.onPostExecute(errCode);
                            // enable post button again
                            if(rootView!=null) {
                                rootView.findViewById(R.id.postButton).setClickable(true);
                            }
                            try {
                                // process the error code
                                switch (errCode) {
                                    case 1: {
                                        Toast.makeText(context,HBOApplication.getInstance().getString(R.string.twitter_post_successful),Toast.LENGTH_SHORT).show();
                                        break;
                                    }
                                    case 2: {
                                        Toast.makeText(context,HBOApplication.getInstance().getString(R.string.twitter_empty_post_error),Toast.LENGTH_SHORT).show();
                                        break;
                                    }
                                    // Besides showing a message, this clears the stored pair and
                                    // the static client, so the next show starts sign-in from the
                                    // request token again.
                                    case 3: {
                                        // authentication error
                                        Toast.makeText(context,HBOApplication.getInstance().getString(R.string.twitter_authentication_error),Toast.LENGTH_SHORT).show();
                                        // cleaning the tokens, forcing the re-login
                                        clearSavedToken();
                                        break;
                                    }
                                    case 4: {
                                        // duplicate post error
                                        Toast.makeText(context,HBOApplication.getInstance().getString(R.string.twitter_duplicate_post_error),Toast.LENGTH_SHORT).show();
                                        break;
                                    }
                                    // Covers code 0 and any other value.
                                    default: {
                                        // other error
                                        Toast.makeText(context,HBOApplication.getInstance().getString(R.string.twitter_other_error),Toast.LENGTH_SHORT).show();
                                        break;
                                    }
                                }
                                // whatever the result is - we remove the dialog from the screen
                                dismissDialog();
                            } catch (OutOfMemoryError e) {}
                        }
                    }.execute(null,null,null);
			    }
		    });
            // when all initializations are done - clear the progress bar
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            // FOLLOW logic
            dismissDialog();
            // The dialog closes first; progress for the follow flow appears on the caller's
            // followProgressBar instead.
            followUser();
        }
    }

    /**
     * Sets the default text as a tweet.
     */
    private void fillTweetText() {
    	// Prefills an editable message; the text watcher then updates the character counter from
    	// it.
    	String tweetText = buildTweetText();
        EditText editTweet = (EditText)rootView.findViewById(R.id.tweetText);
        editTweet.setText(tweetText);
	}

    /**
     * Receives OAuth redirected callback and extracts auth info.
     *
     * @param callbackUrl the callback
     * @param context
     */
    public void handleOAuthRedirect(String callbackUrl, final Context context) {
        // Only URLs that start with the callback prefix are handled; any other URL is ignored.
        if(callbackUrl!=null) {
            final Uri uri = Uri.parse(callbackUrl);
            if(uri!=null && uri.toString().startsWith("https://www.google.com/")) {
                // calling to the background thread to process the redirect
				new AsyncTask<Void,Void,Void>() {

                    // Written on the background thread and read in onPostExecute to tell whether
                    // the token exchange worked.
                    private boolean exchanged = false;

                    @Override
                    protected Void doInBackground(Void... params) {
                        // getting the oauth verifier from the URL
                        final String oauthVerifier = uri.getQueryParameter("oauth_verifier");
                        try {
                            // requesting to get the access tokens
                            oauthProvider.retrieveAccessToken(oauthConsumer, oauthVerifier);
                            // After retrieveAccessToken, the consumer holds the access token and
                            // secret in place of the request token. They are wrapped for twitter4j
                            // and saved to preferences.
                            twitterAccessToken = new AccessToken(oauthConsumer.getToken(), oauthConsumer.getTokenSecret());
                            // save to local storage
                            saveToken(oauthConsumer.getToken(), oauthConsumer.getTokenSecret());
                            exchanged = true;
                        } catch (Exception e) {
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
		                    // remove web view
		                    rootView.removeView(webView);
                            // The WebView is taken out and stopped whether or not the exchange
                            // worked.
                            webView.stopLoading();
		                    webView.clearView();
                        // On failure the user sees an error and the dialog closes; on success the
                        // share or follow step runs.
                        if(!exchanged) {
                            Toast.makeText(context, context.getString(R.string.error_communicating_with_server),Toast.LENGTH_SHORT).show();
                            dismissDialog();
                            return;
                        }
                        // call to create twitter share UI
                        initShareView(context);
                    }
                }.execute();
            }
        }
    }

    /**
     * Fills the template from the listing settings. For example, "Watching $PROGRAM_NAME $HASHTAG"
     * with program name Foo and a null hashtag gives "Watching 'Foo' ". Any exception, such as
     * missing share settings, returns null.
     */
    private static String buildTweetText() {
    	String result = null;
    	VideoMetadata vm = com.taldelin.cache.ListingManager.getInstance().getSettings();
    	try {
    		// Wraps the program name in single quotes before it replaces the placeholder.
    		String messageTemplate = vm.twitterShare.messageTemplate.replace("$PROGRAM_NAME", "\'"+vm.programName+"\'");
	    	if (vm.twitterShare.hashtag == null)
	    	{
		    	messageTemplate = messageTemplate.replace("$HASHTAG", "");
	    	} else {
	    		messageTemplate = messageTemplate.replace("$HASHTAG", vm.twitterShare.hashtag);
	    	}
	    	result = messageTemplate;
		} catch (Exception e) {
		}
    	return result;
    }
    
    /**
     * Request to follow the user (this is fast case because no need to open the UI for tweeting)
     */
    private void followUser() {
        // Chains two tasks. The first checks whether the account is already followed; the second
        // sends the follow request only when it is not.
        new AsyncTask<Void,Void,Boolean>() {

            @Override
            protected void onPreExecute() {
                // Shown on the main thread before the relationship lookup starts.
                followProgressBar.setVisibility(View.VISIBLE);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // True means "not yet followed". A TwitterException also gives false, so it takes
                // the same branch as an account that is already followed.
                try {
                    // true if the user is not followed yet
                    return !isFollowingCurrentUser();
                } catch (TwitterException e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(result!=null && result) {
                    new AsyncTask<Void,Void,Void>() {

                        private User user = null;

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // Follows the account by screen name; a failure leaves user null.
                                user = twitter.createFriendship(userName);
                            } catch (TwitterException e) {
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void unused) {
                            // user created (new friendship)
                            if(user!=null && user.getCreatedAt()!=null) {
                                // The icon changes only when the returned user has a creation
                                // date; in every case the bar is hidden and the dialog closed.
                                followIcon.setImageResource(R.drawable.twitter_following);
                            }
                            // hide bar
                            followProgressBar.setVisibility(View.GONE);
                            // closing the dialog
                            dismissDialog();
                        }
                    }.execute();
                } else {
                    // user is already followed - showing the following icon
                    followIcon.setImageResource(R.drawable.twitter_following);
                    // hide bar
                    followProgressBar.setVisibility(View.GONE);
                    // closing the dialog
                    dismissDialog();
                }
            }
        }.execute();
    }
    
    /**
     * Makes two network calls: it looks up the target by the userName field, then reads the
     * relationship from the signed-in account's id to that target. It must run off the main thread
     * with twitter and twitterAccessToken set.
     */
    public boolean isFollowingCurrentUser() throws TwitterException {
    	// The id of the signed-in account, taken from the access token.
    	long currentUserId = twitterAccessToken.getUserId();
    	User user = twitter.showUser(userName);
    	long userId = user.getId();
    	
    	Relationship relationship = twitter.showFriendship(currentUserId, userId);
    	return relationship.isSourceFollowingTarget();
    }

    /**
     * Same lookup as isFollowingCurrentUser, but for the account name passed in.
     */
    public boolean isFollowing(String userName) throws TwitterException {
        long currentUserId = twitterAccessToken.getUserId();
        User user = twitter.showUser(userName);
        long userId = user.getId();

        Relationship relationship = twitter.showFriendship(currentUserId, userId);
        return relationship.isSourceFollowingTarget();
    }

    /**
     * Writes the pair under the two keys that restoreSavedToken reads.
     */
    private void saveToken(String token, String secret) {
        PrefsUtils.putStrings(context,
                new String[]{"TWITTER_TOKEN","TWITTER_TOKEN_SECRET"},
                new String[]{token, secret});
    }

    /**
     * An in-memory token takes priority. Otherwise both stored strings must be non-empty, so the
     * empty strings written by clearSavedToken count as signed out.
     */
    private boolean restoreSavedToken() {
        if(TwitterShareDialog.twitterAccessToken==null) {
            // try to get it from storage
            String token = PrefsUtils.getString(context, "TWITTER_TOKEN");
            String secret = PrefsUtils.getString(context,"TWITTER_TOKEN_SECRET");
            if(token.length()>0 && secret.length()>0) {
                twitterAccessToken = new AccessToken(token, secret);
            }
        }
        // The return value decides whether showDialog skips the sign-in pages.
        return TwitterShareDialog.twitterAccessToken != null;
    }

    /**
     * Logs out by clearing the stored pair, the in-memory token and the static twitter client.
     */
    public static void clearSavedToken() {
        // Writes empty strings rather than removing the keys, which matches the length checks in
        // restoreSavedToken.
        PrefsUtils.putStrings(HBOApplication.getInstance(),
                new String[]{"TWITTER_TOKEN","TWITTER_TOKEN_SECRET"},
                new String[]{"", ""});
        TwitterShareDialog.twitterAccessToken = null;
        // Nulling the client makes initShareView rebuild it with the next token.
        TwitterShareDialog.twitter = null;
    }

    /**
     * Called to hide the dialog window.
     */
    private void dismissDialog() {
        // The null check makes repeated calls harmless. Setting the field to null lets the
        // back-key handler and later calls see that the dialog is gone.
        if (dialog != null) {
        	dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Client to handle the events from Twitter auth WebView.
     */
    private class TwitterWebViewClient extends WebViewClient {

        /**
         * A callback URL with oauth_token starts the token exchange, and a denied callback closes
         * the dialog. A jump to the mobile Twitter page is stopped and the auth URL reloaded, so
         * the sign-in page stays in view.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (url != null) {
                if (url.contains("https://www.google.com/?oauth_token")) {
                    // this is the redirect URL
                    handleOAuthRedirect(url, context);
                } else if(url.startsWith("https://www.google.com/?denied=")) {
                    // auth error - closing the dialog
                    dismissDialog();
                } else if(url.contains("https://mobile.twitter.com/#!")) {
                    // stopping load after redirect and reloading the auth URL
                    view.stopLoading();
                    view.loadUrl(authUrl);
                }
            }
            // shows when the page starts loading
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the bar that onPageStarted showed for this load.
            super.onPageFinished(view, url);
            // hiding the progress bar
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Makes the same callback and denial checks as onPageStarted for navigations the page
         * starts, then returns the default result so loading goes on.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            if (url != null) {
                if (url.contains("https://www.google.com/?oauth_token")) {
                    // this is the redirect URL
                    handleOAuthRedirect(url, context);
                } else if(url.startsWith("https://www.google.com/?denied=")) {
                    // auth error - closing the dialog
                    dismissDialog();
                }
            }
            // The callback check in this method does not stop the navigation; onPageStarted still
            // sees the URL when it loads.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
