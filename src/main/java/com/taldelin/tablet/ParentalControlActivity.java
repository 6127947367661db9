/*
 * Lets the signed-in user manage parental controls through four backend tasks. Each button builds
 * a task and passes it to run, which shows a sending message and hands the task to the shared
 * HttpTaskService. The activity listens on that service from onCreate to onDestroy, and
 * onTaskFinished replaces the message with the result of the tasks it knows. The ratings button
 * first writes both spinner choices into the profile held by ListingManager and only then sends
 * the enable task with true; the plain enable button leaves the profile as it is.
 */
package com.taldelin.tablet;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.cache.ListingManager;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.core.http.task.TaskDescriptor;
import com.taldelin.core.http.task.TaskListener;
import com.taldelin.core.service.HttpTaskService;
import com.taldelin.support.content.ClientSettings;
import com.taldelin.support.keys.ApiKeys;
import com.taldelin.task.ChangePinTask;
import com.taldelin.task.EnableParentalTask;
import com.taldelin.task.ForgotPinTask;
import com.taldelin.task.GeneratePinTask;

import java.util.Arrays;
import java.util.Map;

/**
 * Parental controls of the signed-in user: enable them (with or without the ratings chosen here,
 * which are put into the profile), generate a new PIN, change the PIN, or have it sent ("forgot
 * PIN"). Each shows the backend's answer, or its refusal.
 */
public class ParentalControlActivity extends Activity implements TaskListener {

    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parental);
        message = (TextView) findViewById(R.id.parental_message);
        final EditText oldPin = (EditText) findViewById(R.id.parental_old_pin);
        final EditText newPin = (EditText) findViewById(R.id.parental_new_pin);
        findViewById(R.id.parental_enable).setOnClickListener(v -> run(new EnableParentalTask(false)));
        ClientSettings current = ListingManager.getInstance().getUserProfile();
        // Both spinners start at the profile's current movie and TV ratings, looked up in their
        // resource arrays by rating.
        final Spinner movie = rating(R.id.parental_movie_rating, R.array.parental_movie_ratings, current.getMasterTheaRating());
        final Spinner tv = rating(R.id.parental_tv_rating, R.array.parental_tv_ratings, current.getMasterTvRating());
        findViewById(R.id.parental_enable_ratings).setOnClickListener(v -> {
            // The profile is read again at click time rather than reusing current, so the ratings
            // are set on whatever ListingManager holds then, and it is stored back before the task
            // is sent.
            ClientSettings profile = ListingManager.getInstance().getUserProfile();
            profile.setRatings(movie.getSelectedItem().toString(), tv.getSelectedItem().toString());
            ListingManager.getInstance().setUserProfile(profile);
            run(new EnableParentalTask(true));
        });
        findViewById(R.id.parental_generate_pin).setOnClickListener(v -> run(new GeneratePinTask()));
        findViewById(R.id.parental_change_pin).setOnClickListener(
                v -> run(new ChangePinTask(oldPin.getText().toString(), newPin.getText().toString())));
        findViewById(R.id.parental_forgot_pin).setOnClickListener(v -> run(new ForgotPinTask()));
        // Pairs with unregisterListener in onDestroy; tasks that finish while the screen is open
        // reach onTaskFinished.
        HttpTaskService.getInstance().registerListener(this);
    }

    @Override
    protected void onDestroy() {
        HttpTaskService.getInstance().unregisterListener(this);
        super.onDestroy();
    }

    /** The rating choice, showing the profile's rating when it has one. */
    private Spinner rating(int id, int ratings, String value) {
        Spinner spinner = (Spinner) findViewById(id);
        // indexOf gives -1 when the value is absent or null, and Math.max turns that into 0, the
        // first rating; for example with ratings {G, PG, R}, "PG" selects 1 and null selects 0.
        spinner.setSelection(Math.max(0, Arrays.asList(getResources().getStringArray(ratings)).indexOf(value)));
        return spinner;
    }

    /**
     * All four actions go through here, so the message reads as sending until a matching result
     * replaces it.
     */
    private void run(HttpTask task) {
        message.setText(R.string.parental_sending);
        HttpTaskService.getInstance().execute(task);
    }

    @Override
    public void onTaskFinished(TaskDescriptor task) {
        // Task IDs not listed here, from other screens sharing the service, are ignored and leave
        // the message unchanged.
        switch (task.getTaskId()) {
            case EnableParentalTask.TASK_ID:
            case ChangePinTask.TASK_ID:
            case ForgotPinTask.TASK_ID:
                // These three tasks return a map whose MESSAGE entry is the backend's answer; on
                // failure the task's error text is shown instead.
                message.setText(task.isSuccessful() ? ((Map<?, ?>) task.getResult()).get(ApiKeys.MESSAGE).toString() : task.getError());
                break;
            case GeneratePinTask.TASK_ID:
                // For the generated PIN, the task's result itself is formatted into the
                // parental_pin_generated string.
                message.setText(task.isSuccessful() ? getString(R.string.parental_pin_generated, task.getResult()) : task.getError());
                break;
        }
    }
}
