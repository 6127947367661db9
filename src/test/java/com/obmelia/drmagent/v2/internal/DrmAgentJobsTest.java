/*
 * Runs the agent's content, licence, domain, revocation, subtitle, statistics, secure-store and
 * native-error jobs. They run against a content server and a licence server started before each
 * test and stopped after it. The Context from DrmJobsSupport.prepare is passed to agent creation,
 * the HDMI receiver and the library loader. The base URLs returned by the start() calls are joined
 * with paths in each test. Statics such as RevocationDataRetriever.revocationUrl are set directly
 * and stay set for later tests.
 */
package com.obmelia.drmagent.v2.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMMetaData;
import com.obmelia.drmagent.v2.DRMRights.DRMRightsType;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.InstallEntitlementRequest;
import com.obmelia.drmagent.v2.PlayReadySoapError;
import com.obmelia.drmagent.v2.internal.nativeplayer.dash.Manifest;
import com.obmelia.drmagent.v2.utils.AbstractDRMLicenseAcquisitionHandler;
import com.taldelin.server.DrmContentServer;
import com.taldelin.server.DrmLicenseServer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The agent's jobs against the stand-in servers, from behind its licence checks. */
@RunWith(RobolectricTestRunner.class)
public class DrmAgentJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private String content, licence;

    @Before
    public void setUp() {
        // prepare builds the Context from the temporary folder root.
        context = DrmJobsSupport.prepare(folder.getRoot());
        // start returns the base URL that each test joins paths onto.
        content = DrmContentServer.start();
        licence = DrmLicenseServer.start();
    }

    @After
    public void tearDown() {
        // Both servers are stopped after each test, matching the starts in setUp.
        DrmContentServer.stop();
        DrmLicenseServer.stop();
    }

    @Test
    public void agentCreationIsRefusedWithTheActivationError() {
        try {
            // Three arbitrary bytes are refused, and the exception carries RAD_PARSE_ERROR.
            DRMAgent.DRMAgentFactory.getInstance(context, new byte[] {1, 2, 3});
            fail();
        } catch (DRMAgentException e) {
            assertEquals(DRMError.RAD_PARSE_ERROR, e.getDRMError());
        }
        // The version is still available after creation has failed.
        assertNotNull(DRMAgent.DRMAgentFactory.getDRMVersion().toString());
    }

    @Test
    public void opensEachFormatAndReadsItsLevelsAndTracks() throws Exception {
        DRMContentImpl hls = DrmJobsSupport.open(content + "/hls/master.m3u8", DRMContentFormat.HTTP_LIVE_STREAMING);
        // Quality level 1 of the HLS master is expected at 400000 bits per second.
        assertEquals(400000, hls.getVideoQualityLevels().get(1).mBitRate);
        // The first audio track must be the SINGLE_AUDIO_TRACK constant itself.
        assertEquals(DRMContent.SINGLE_AUDIO_TRACK, hls.getAudioTracks().get(0));

        DRMContentImpl smooth = DrmJobsSupport.open(content + "/smooth/Manifest", DRMContentFormat.SMOOTH_STREAMING);
        assertEquals(360, smooth.getVideoQualityLevels().get(1).mHeight);
        assertEquals("eng", smooth.getAudioTracks().get(0).mLanguage);

        DRMContentImpl dash = DrmJobsSupport.open(content + "/dash/manifest.mpd", DRMContentFormat.MPEG_DASH);
        assertEquals(2, dash.getVideoQualityLevels().size());
        assertEquals("en", dash.getAudioTracks().get(0).mLanguage);

        // The MP4 file is opened with the PIFF format and gives one quality level and one audio
        // track.
        DRMContentImpl mp4 = DrmJobsSupport.open(content + "/mp4/movie.mp4", DRMContentFormat.PIFF);
        assertEquals(1, mp4.getVideoQualityLevels().size());
        assertEquals(1, mp4.getAudioTracks().size());

        // cleartext has no rights to read; protected content reads its rights and metadata from its header
        try {
            hls.getDRMRights();
            fail();
        } catch (DRMAgentException e) {
            assertEquals(DRMError.INVALID_STATE, e.getDRMError());
        }
        // fromHeader builds protected content whose header names this licence URL, which
        // RI_URL_SILENT returns. NO_RIGHTS is expected because no licence is installed.
        DRMContentImpl prot = DrmJobsSupport.fromHeader(licence + "/rightsmanager.asmx");
        assertEquals(DRMRightsType.NO_RIGHTS, prot.getDRMRights().getDRMRightsType());
        assertEquals(licence + "/rightsmanager.asmx", prot.getMetaData(DRMMetaData.RI_URL_SILENT));
    }

    @Test
    public void protectedDashManifestGivesItsKidAndLicenceUrl() throws Exception {
        // The content is built directly from the protection data read from the protected MPD
        // rather than through DrmJobsSupport.open.
        DRMContentImpl dash = new DRMContentImpl(DRMContentFormat.MPEG_DASH, DRMScheme.PLAYREADY,
                Manifest.fetchProtectionData(new URL(content + "/dash/protected.mpd")));
        // Both expected values are the manifest's own key id text and licence URL, not the local
        // licence server's address.
        assertEquals("AAECAwQFBgcICQoLDA0ODw==", dash.getMetaData(DRMMetaData.CONTENT_ID));
        assertEquals("https://licence.taldelin.example/rightsmanager.asmx", dash.getMetaData(DRMMetaData.RI_URL_SILENT));
    }

    @Test
    public void licenceRequestGoesToTheServerWhoseRefusalReachesTheCaller() throws Exception {
        DRMContentImpl prot = DrmJobsSupport.fromHeader(licence + "/rightsmanager.asmx");
        // The generated challenge is expected to contain the AcquireLicense request name.
        String challenge = prot.retrieveChallenge(DRMScheme.PLAYREADY);
        assertTrue(challenge.contains("AcquireLicense"));

        // One-element arrays let the anonymous handler below pass its results out.
        final String[] refusal = new String[1];
        final PlayReadySoapError[] fault = new PlayReadySoapError[1];
        // Every method of this proxy agent returns DRMUtilities.configuration, whatever the
        // handler asks for.
        DRMAgent agent = (DRMAgent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DRMAgent.class},
                (proxy, method, args) -> DRMUtilities.configuration);
        // Both overrides only capture: processResponse parses the response body into the fault,
        // and error keeps the message.
        new AbstractDRMLicenseAcquisitionHandler(agent, DRMScheme.PLAYREADY) {
            @Override protected void processResponse(URL url, HttpResponse response) {
                try {
                    fault[0] = new PlayReadySoapError(EntityUtils.toString(response.getEntity()));
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
            }
            @Override protected void error(String message, Exception cause) {
                refusal[0] = message;
            }
        }.acquireLicense(prot, new URL(prot.getMetaData(DRMMetaData.RI_URL_SILENT)), challenge);
        // The refusal message is the fixed text with the HTTP status 500 appended with no
        // separator.
        assertEquals("Error received from remote server500", refusal[0]);
        // the SOAP fault as the PlayReady handler reads it: a refusal that asks for no domain join
        assertEquals("soap:Server", fault[0].getFaultCode());
        assertEquals("0x8004c600", fault[0].getStatusCode());

        // a licence response is not installed by the engine stand-in, which holds no licences
        try {
            // Eight zero bytes are offered as a licence response, and the install is expected to
            // throw.
            DRMAgentNativeBridge.installLicense(new ByteArrayInputStream(new byte[8]), 8,
                    InstallEntitlementRequest.InstallEntitlementRequestType.PR_LICENSE_RESPONSE, null, null);
            fail();
        } catch (DRMAgentException expected) {
        }
    }

    @Test
    public void joinDomainAndRevocationUpdateAreRefused() throws Exception {
        // A hand-built SOAP fault whose RedirectUrl points at the licence server's /domain path.
        byte[] fault = ("<soap:Fault><detail><Exception><RedirectUrl>" + licence + "/domain</RedirectUrl></Exception></detail></soap:Fault>")
                .getBytes(StandardCharsets.UTF_8);
        com.obmelia.drmagent.v2.GenerateJoinDomainChallengeResponse join =
                DRMAgentNativeBridge.generateJoinDomainChallenge(new ByteArrayInputStream(fault), fault.length, "service", "account");
        // The join-domain response takes the fault's RedirectUrl as the domain controller URL.
        assertEquals(licence + "/domain", join.mDomainControllerURL);
        // No domain has been joined, so the list of domains is empty.
        assertEquals(0, DRMAgentNativeBridge.domainsGetInfo().length);

        // A static field, so this URL stays set for any later test in the same JVM.
        RevocationDataRetriever.revocationUrl = new URL(licence + "/revocation");
        try {
            // The licence server refuses this path, and the fetch fails with IO_HTTP_ERROR.
            RevocationDataRetriever.fetchRevocationData();
            fail();
        } catch (DRMAgentException e) {
            assertEquals(DRMError.IO_HTTP_ERROR, e.getDRMError());
        }
    }

    @Test
    public void subtitlesQosSecureStoreAndHdmiState() throws Exception {
        DRMContentImpl hls = DrmJobsSupport.open(content + "/hls/master.m3u8", DRMContentFormat.HTTP_LIVE_STREAMING);
        // The subtitle file is copied into the temporary folder because setSubtitleFile takes a
        // local path.
        java.io.File srt = folder.newFile("en.srt");
        try (java.io.InputStream in = new URL(content + "/subtitles/en.srt").openStream()) {
            java.nio.file.Files.write(srt.toPath(), in.readAllBytes());
        }
        hls.setSubtitleFile(srt.getPath());
        // At time 1000 the SRT cue Hello. is active.
        assertEquals("Hello.", hls.getSubtitle(1000).getFullText());
        try (java.io.InputStream in = new URL(content + "/subtitles/en.ttml").openStream()) {
            // Raw TTML is added with offset 0, and its cue is found at time 3000.
            hls.addRawSubtitles(DRMContent.FourCC.TTML, "en", in.readAllBytes(), 0);
        }
        assertEquals("Goodbye.", hls.getSubtitle(3000).getFullText());

        // The switch is recorded under the content's session id with 400000 as the new bitrate.
        hls.reportBitrateSwitch(200000, 400000);
        assertEquals(400000, DRMUtilities.qosManager.getPlaybackStatistics(hls.getSessionID()).mBitrateSwitches.get(0).mNewBitrate);

        DRMSecureStoreImpl store = new DRMSecureStoreImpl();
        store.put("token", "abc");
        assertEquals("abc", store.get("token"));
        store.remove("token");
        // After remove, the key reads back as null.
        assertNull(store.get("token"));

        // HDMI and HDCP state from the broadcast reach the engine
        new HdmiStateReceiver().onReceive(context, new android.content.Intent("com.motorola.intent.action.externaldisplaystate")
                .putExtra("hdmi", 1).putExtra("hdcp", 0));
        // setHDCPState(true) is also called directly; this part passes as long as neither call
        // throws.
        DRMAgentNativeBridge.setHDCPState(true);
    }

    @Test
    public void nativeErrorsMapAndAMissingLibraryIsReported() {
        // Native code 0 maps to SUCCESS and -55 to RAD_PARSE_ERROR; an unmapped code such as
        // -99999 throws IllegalArgumentException.
        assertEquals(DRMError.SUCCESS, NativeErrorCode.toDrmError(0));
        assertEquals(DRMError.RAD_PARSE_ERROR, NativeErrorCode.toDrmError(-55));
        try {
            NativeErrorCode.toDrmError(-99999);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A library name that does not exist is reported as NATIVE_LIBRARY_LOAD_ERROR.
            DRMAgentNativeBridge.loadAgentLibrary(context, "libdrmagent_missing_jni.so", true);
            fail();
        } catch (DRMAgentException e) {
            assertEquals(DRMError.NATIVE_LIBRARY_LOAD_ERROR, e.getDRMError());
        }
    }
}
