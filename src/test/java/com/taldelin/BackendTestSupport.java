package com.taldelin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taldelin.cache.ListingManager;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.core.http.task.TaskDescriptor;
import com.taldelin.core.service.HttpTaskService;
import com.taldelin.server.BackendServer;
import com.taldelin.support.content.ClientSettings;
import com.taldelin.utils.PrefsUtils;

import java.util.function.BooleanSupplier;

/** Test helpers: the backend stand-in started and the app pointed at it; tasks run through the app's TaskService. */
public class BackendTestSupport {

    /** Starts a fresh backend stand-in and sets the app's server (config_server) to it. */
    public static String startBackend() {
        // The returned URL is also what tests build request paths on.
        String url = BackendServer.start();
        PrefsUtils.putStrings(HBOApplication.getInstance(), new String[] {"config_server"}, new String[] {url});
        return url;
    }

    /** Saves a user profile given as JSON of its wire names (e.g. {"tkey":"TK1001"}). */
    public static void setProfile(String json) {
        ClientSettings profile = new ClientSettings();
        profile.parse(json);
        ListingManager.getInstance().setUserProfile(profile);
    }

    /** Runs the task through HttpTaskService and waits until its listeners have heard it. */
    public static TaskDescriptor run(HttpTask task) {
        // One-element array so the listener lambda can store the result; a captured local must be
        // effectively final.
        final TaskDescriptor[] heard = new TaskDescriptor[1];
        // Listeners hear every task the service runs, so only this task counts.
        com.taldelin.core.http.task.TaskListener listener = t -> { if (t == task) heard[0] = t; };
        // Registered before execute so a callback delivered during execute is not missed.
        HttpTaskService.getInstance().registerListener(listener);
        HttpTaskService.getInstance().execute(task);
        waitFor(() -> heard[0] != null);
        // Not reached if waitFor times out, so the listener then stays registered.
        HttpTaskService.getInstance().unregisterListener(listener);
        return heard[0];
    }

    /** Runs the main looper until the condition holds (fails after 30 s). */
    public static void waitFor(BooleanSupplier condition) {
        // Wall-clock deadline: 30000 ms from now.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Callbacks posted to the main looper only run when it is idled here; the sleep gives
            // worker threads time.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Rethrown unchecked because the method declares no exceptions.
                throw new IllegalStateException(e);
            }
        }
    }
}
