package com.taldelin.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taldelin.HBOApplication;
import com.taldelin.cache.ListingManager;
import com.taldelin.core.http.task.TaskDescriptor;
import com.taldelin.core.http.task.TaskListener;
import com.taldelin.core.service.HttpTaskService;
import com.taldelin.support.AppConfig;
import com.taldelin.support.content.ClientSettings;
import com.taldelin.support.content.LoginDetails;
import com.taldelin.task.DeviceRegistrationTask;
import com.taldelin.task.GostKeepAliveTask;
import com.taldelin.task.LoginEventTask;
import com.taldelin.utils.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's session with its backend: the device is registered on the first start, a sign-in
 * saves the user's profile and is reported, and while signed in a keep-alive goes out every
 * KEEP_ALIVE_INTERVAL_MS.
 */
public class Session
{
	public static final String DEVICE_REGISTERED = "DEVICE_REGISTERED";
	/**
	 * 15 min × 60 s × 1000 ms = 900000 ms.
	 */
	public static final long KEEP_ALIVE_INTERVAL_MS = 15 * 60 * 1000;

	private static final Handler handler = new Handler(Looper.getMainLooper());

	private static final TaskListener registration = new TaskListener()
	{
		@Override
		public void onTaskFinished(TaskDescriptor task)
		{
			if (task.getTaskId() == DeviceRegistrationTask.TASK_ID)
			{
				// Unregisters on the first registration result, success or not. The flag stays
				// unsaved on failure, so the next start tries again.
				HttpTaskService.getInstance().unregisterListener(this);
				if (Boolean.TRUE.equals(task.getResult()))
				{
					// Only an active device sets the flag. start treats any non-empty value as
					// registered.
					PrefsUtils.putStrings(HBOApplication.getAppContext(), new String[] {DEVICE_REGISTERED}, new String[] {"true"});
				}
			}
		}
	};

	private static final Runnable keepAlive = new Runnable()
	{
		@Override
		public void run()
		{
			// Signing out stops the loop, because the next run finds no tkey and does not post
			// itself again.
			if (AppConfig.getInstance().isSignedIn())
			{
				HttpTaskService.getInstance().execute(new GostKeepAliveTask());
				handler.postDelayed(this, KEEP_ALIVE_INTERVAL_MS);
			}
		}
	};

	/** At the app's start: registers the device until the backend has it, keeps a saved sign-in alive. */
	public static void start(Context context)
	{
		if (PrefsUtils.getString(context, DEVICE_REGISTERED).length() == 0)
		{
			HttpTaskService.getInstance().registerListener(registration);
			HttpTaskService.getInstance().execute(new DeviceRegistrationTask());
		}
		keepAlive();
	}

	/** A sign-in the provider accepted: saves the profile, reports the login and keeps the session alive. */
	public static void signedIn(LoginDetails details)
	{
		JSONObject profile = new JSONObject();
		try
		{
			// Both keys get the master user's tkey.
			profile.put("tkey", details.masterUserTkey);
			profile.put("masterUserTkey", details.masterUserTkey);
			profile.put("affiliateToken", details.affiliateAccountId);
			profile.put("affiliateCode", details.affiliateCode);
			profile.put("emailAddress", details.emailAddress);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
		ClientSettings settings = new ClientSettings();
		settings.parse(profile.toString());
		// The profile is saved before keepAlive, whose first run checks isSignedIn.
		ListingManager.getInstance().setUserProfile(settings);
		HttpTaskService.getInstance().execute(new LoginEventTask());
		keepAlive();
	}

	private static void keepAlive()
	{
		// Removing first leaves one loop running however often start or signedIn is called. The
		// first keep-alive goes out on the next main-loop turn.
		handler.removeCallbacks(keepAlive);
		handler.post(keepAlive);
	}
}
