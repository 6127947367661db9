/*
 * Runs backend tasks end to end: each test runs a task through BackendTestSupport.run, then checks
 * both the returned TaskDescriptor and what BackendServer recorded. setUp starts the server and
 * stores a signed-in affiliate profile before each test, and tearDown stops the server after it.
 */
package com.taldelin.task;

import static com.taldelin.BackendTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.taldelin.BackendTestSupport;
import com.taldelin.core.http.task.TaskDescriptor;
import com.taldelin.core.service.HttpTaskService;
import com.taldelin.login.FaqParser;
import com.taldelin.server.BackendServer;
import com.taldelin.utils.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Backend tasks run through the task service against the backend stand-in (the screens' tests run the others). */
@RunWith(RobolectricTestRunner.class)
public class BackendTasksTest {

    @Before
    public void setUp() {
        BackendTestSupport.startBackend();
        // The tkey and emailAddress come from BackendServer's own constants. With this profile the
        // FAQ has one more section than with an empty profile, as faqForAffiliateAndGuest checks.
        BackendTestSupport.setProfile("{\"tkey\":\"" + BackendServer.TKEY + "\",\"affiliateToken\":\"ACC1\",\"affiliateCode\":\"Acme\","
                + "\"emailAddress\":\"" + BackendServer.USER + "\",\"masterPin\":\"1234\",\"masterTHEARating\":\"PG-13\"}");
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    @Test
    public void deviceRegistrationThenKeepAlive() {
        // Before registration the server refuses a keep-alive with UNKNOWN_DEVICE, so registration
        // must come first for the later keep-alive to succeed.
        TaskDescriptor refused = run(new GostKeepAliveTask());
        assertEquals("UNKNOWN_DEVICE", refused.getErrorCode());

        TaskDescriptor task = run(new DeviceRegistrationTask());
        assertEquals(Boolean.TRUE, task.getResult());
        // The task service keeps the finished registration under its TASK_ID and gives back that
        // same object.
        assertSame(task, HttpTaskService.getInstance().getTask(DeviceRegistrationTask.TASK_ID));
        // The server files the device type under the id AppSettings reports.
        assertEquals("TALDELIN_TABLET", BackendServer.devices().get(AppSettings.getDeviceId()));

        assertTrue(run(new GostKeepAliveTask()).isSuccessful());
        // The count is 1 after one refused and one accepted keep-alive, so the refused call was
        // not counted.
        assertEquals(Integer.valueOf(1), BackendServer.keepAlives().get(AppSettings.getDeviceId()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void faqForAffiliateAndGuest() {
        List<FaqParser.Faq> faqs = (List<FaqParser.Faq>) run(new FaqTask()).getResult();
        // With the affiliate profile the subscriber section comes last.
        assertEquals("ACME subscribers", faqs.get(faqs.size() - 1).section);

        BackendTestSupport.setProfile("{}");
        List<FaqParser.Faq> guest = (List<FaqParser.Faq>) run(new FaqTask()).getResult();
        // The guest list is exactly one section shorter, and its first entry is a general answer.
        assertEquals(faqs.size() - 1, guest.size());
        assertEquals("Choose a title and press Play.", guest.get(0).answer);
    }
}
