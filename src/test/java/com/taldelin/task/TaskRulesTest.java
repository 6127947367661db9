/*
 * Checks how the tasks build URLs and request bodies from the stored server address and user
 * profile, and how the response parsers turn error answers into ResponseException. setUp stores
 * the server preference and a full profile before each test. A test that needs other settings
 * overwrites them itself.
 */
package com.taldelin.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taldelin.BackendTestSupport;
import com.taldelin.HBOApplication;
import com.taldelin.login.PlaybackMarkersParser;
import com.taldelin.login.ResponseException;
import com.taldelin.login.XmlResponseParser;
import com.taldelin.utils.AppSettings;
import com.taldelin.utils.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the tasks rest on: URL building, the XML bodies, a parser's error path. */
@RunWith(RobolectricTestRunner.class)
public class TaskRulesTest {

    private static final String SERVER = "http://localhost:8123";

    @Before
    public void setUp() {
        // Every task URL below is built on this stored server address.
        PrefsUtils.putStrings(HBOApplication.getInstance(), new String[] {"config_server"}, new String[] {SERVER});
        // masterUserTkey is empty, which the login-event test depends on; the ratings carry
        // hyphens that the parental body removes.
        BackendTestSupport.setProfile("{\"tkey\":\"TK1\",\"affiliateToken\":\"AT\",\"masterUserTkey\":\"\",\"masterPin\":\"1234\","
                + "\"masterTHEARating\":\"PG-13\",\"masterTVRating\":\"TV-14\",\"defaultSubAccountTVRating\":\"TV-Y\"}");
    }

    @Test
    public void urlsWithAndWithoutCommonParameters() {
        // Device registration adds udid and serviceCode query parameters; the PIN tasks below add
        // none.
        assertEquals(SERVER + "/device/register?udid=" + AppSettings.getDeviceId() + "&serviceCode=TALDELIN_TABLET",
                new DeviceRegistrationTask().getUrl());
        assertEquals(SERVER + "/user/TK1/pin/forgot", new ForgotPinTask().getUrl());
        assertEquals(SERVER + "/user/TK1/pin/change", new ChangePinTask("1 2", null).getUrl());
        // The body is form-encoded: the space in "1 2" becomes "+", and a null new PIN is sent as
        // empty.
        assertEquals("oldPin=1+2&newPin=", new ChangePinTask("1 2", null).getPostData());
    }

    @Test
    public void parentalBodyWithAndWithoutRatings() {
        String head = "<?xml version='1.0' encoding='UTF-8' ?><userRequest><tkey>TK1</tkey><affiliateToken>AT</affiliateToken>"
                + "<marketingOptIn>false</marketingOptIn><masterPin>1234</masterPin>";
        String tail = "<serviceCode>TALDELIN_TABLET</serviceCode></userRequest>";
        // Without ratings the body holds only the user, opt-in and PIN elements.
        assertEquals(head + tail, new EnableParentalTask(false).getPostData());
        // Ratings lose their hyphens: PG-13 gives PG13, TV-14 gives TV14, and TV-Y gives TVY.
        assertEquals(head + "<masterTHEARating>PG13</masterTHEARating><masterTVRating>TV14</masterTVRating>"
                + "<defaultSubAccountTVRating>TVY</defaultSubAccountTVRating>" + tail, new EnableParentalTask(true).getPostData());
        // With TV_RATING stored as "false", both TV rating elements are left out and only the
        // theatrical rating remains.
        PrefsUtils.putStrings(HBOApplication.getInstance(), new String[] {"TV_RATING"}, new String[] {"false"});
        assertEquals(head + "<masterTHEARating>PG13</masterTHEARating>" + tail, new EnableParentalTask(true).getPostData());
    }

    @Test
    public void loginEventBodySendsEmptyMasterTkeyAsNull() {
        // userTkey repeats tkey, and the empty masterUserTkey comes out as the text null.
        String body = new LoginEventTask().getPostData();
        assertTrue(body, body.startsWith("event=<?xml version='1.0' encoding='UTF-8' ?><LoginEventRequest><affiliateToken>AT</affiliateToken>"
                + "<tkey>TK1</tkey><userTkey>TK1</userTkey><masterUserTkey>null</masterUserTkey><userDeviceId>"));
        BackendTestSupport.setProfile("{\"tkey\":\"TK1\"}");
        // With a profile that holds only tkey, the body is just the event= prefix.
        assertEquals("event=", new LoginEventTask().getPostData());
    }

    @Test
    public void refusalsAndUnreadableAnswers() throws Exception {
        try {
            // An XML error document becomes a ResponseException that carries its code and message.
            new XmlResponseParser().parse("<errors><error><code>INVALID_PIN</code><message>Wrong PIN</message></error></errors>");
            fail();
        } catch (ResponseException e) {
            assertEquals("INVALID_PIN", e.code);
            assertEquals("Wrong PIN", e.getMessage());
        }
        try {
            // The JSON parser maps an error object the same way.
            new PlaybackMarkersParser().parse("{\"error\":{\"code\":\"INVALID_MARKER\",\"message\":\"no cut\"}}");
            fail();
        } catch (ResponseException e) {
            assertEquals("INVALID_MARKER", e.code);
        }
        try {
            // Input that cannot be parsed also ends in a ResponseException, with a non-empty
            // message.
            new XmlResponseParser().parse("not xml");
            fail();
        } catch (ResponseException e) {
            assertFalse(e.getMessage().isEmpty());
        }
    }
}
