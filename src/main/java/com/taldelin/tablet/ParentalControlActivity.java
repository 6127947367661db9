package com.taldelin.tablet;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.core.http.task.TaskDescriptor;
import com.taldelin.core.http.task.TaskListener;
import com.taldelin.core.service.HttpTaskService;
import com.taldelin.support.keys.ApiKeys;
import com.taldelin.task.ChangePinTask;
import com.taldelin.task.EnableParentalTask;
import com.taldelin.task.ForgotPinTask;
import com.taldelin.task.GeneratePinTask;

import java.util.Map;

/**
 * Parental controls of the signed-in user: enable them (with or without the profile's ratings),
 * generate a new PIN, change the PIN, or have it sent ("forgot PIN"). Each shows the backend's
 * answer, or its refusal.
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
        findViewById(R.id.parental_enable_ratings).setOnClickListener(v -> run(new EnableParentalTask(true)));
        findViewById(R.id.parental_generate_pin).setOnClickListener(v -> run(new GeneratePinTask()));
        findViewById(R.id.parental_change_pin).setOnClickListener(
                v -> run(new ChangePinTask(oldPin.getText().toString(), newPin.getText().toString())));
        findViewById(R.id.parental_forgot_pin).setOnClickListener(v -> run(new ForgotPinTask()));
        HttpTaskService.getInstance().registerListener(this);
    }

    @Override
    protected void onDestroy() {
        HttpTaskService.getInstance().unregisterListener(this);
        super.onDestroy();
    }

    private void run(HttpTask task) {
        message.setText(R.string.parental_sending);
        HttpTaskService.getInstance().execute(task);
    }

    @Override
    public void onTaskFinished(TaskDescriptor task) {
        switch (task.getTaskId()) {
            case EnableParentalTask.TASK_ID:
            case ChangePinTask.TASK_ID:
            case ForgotPinTask.TASK_ID:
                message.setText(task.isSuccessful() ? ((Map<?, ?>) task.getResult()).get(ApiKeys.MESSAGE).toString() : task.getError());
                break;
            case GeneratePinTask.TASK_ID:
                message.setText(task.isSuccessful() ? getString(R.string.parental_pin_generated, task.getResult()) : task.getError());
                break;
        }
    }
}
