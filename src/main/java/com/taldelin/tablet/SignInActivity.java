/*
 * Signs in to the chosen TV provider: the button sends an AffiliateSignInTask with the typed user
 * name and password, and onTaskFinished shows the outcome. A failed task shows its error, a login
 * status other than SUCCESS shows the provider's message, and success hands the details to Session
 * and confirms with the user's email.
 */
package com.taldelin.tablet;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.core.http.task.TaskDescriptor;
import com.taldelin.core.http.task.TaskListener;
import com.taldelin.core.service.HttpTaskService;
import com.taldelin.login.Session;
import com.taldelin.support.content.LoginDetails;
import com.taldelin.task.AffiliateSignInTask;

/**
 * Sign-in with the TV provider chosen in the provider list (its affiliate code in the Intent
 * extra EXTRA_AFFILIATE_CODE). A sign-in the provider refuses shows its message.
 */
public class SignInActivity extends Activity implements TaskListener
{
	public static final String EXTRA_AFFILIATE_CODE = "com.taldelin.data.affiliateCode";

	private String affiliateCode;
	private TextView message;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in);
		// Used as given in both the title and the task; it is null when the activity starts
		// without the extra.
		affiliateCode = getIntent().getStringExtra(EXTRA_AFFILIATE_CODE);
		message = (TextView) findViewById(R.id.sign_in_message);
		((TextView) findViewById(R.id.sign_in_title)).setText(getString(R.string.sign_in_title, affiliateCode));
		final EditText user = (EditText) findViewById(R.id.sign_in_user);
		final EditText password = (EditText) findViewById(R.id.sign_in_password);
		findViewById(R.id.sign_in_button).setOnClickListener(v -> {
			// The progress text stays until a sign-in task result replaces it.
			message.setText(R.string.sign_in_progress);
			HttpTaskService.getInstance().execute(
					new AffiliateSignInTask(affiliateCode, user.getText().toString(), password.getText().toString()));
		});
		HttpTaskService.getInstance().registerListener(this);
	}

	@Override
	protected void onDestroy()
	{
		HttpTaskService.getInstance().unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public void onTaskFinished(TaskDescriptor task)
	{
		// Other tasks on the shared service are ignored.
		if (task.getTaskId() != AffiliateSignInTask.TASK_ID)
		{
			return;
		}
		// Cast before the success check, but only read in the two branches reached after a
		// successful task.
		LoginDetails details = (LoginDetails) task.getResult();
		if (!task.isSuccessful())
		{
			message.setText(task.getError());
		}
		else if (!"SUCCESS".equalsIgnoreCase(details.loginStatus))
		{
			// The status comparison ignores case, so "success" also counts as signed in.
			message.setText(details.affiliateErrorMessage);
		}
		else
		{
			// Session receives the details before the confirmation is shown.
			Session.signedIn(details);
			message.setText(getString(R.string.sign_in_done, details.emailAddress));
		}
	}
}
