package com.obmelia.drmagent.v2.internal.ocsic;

import com.obmelia.drmagent.v2.AcquireLicenseRequest;
import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMRights;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.playlist.HlsPlaylist2;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerProperties;
import com.obmelia.drmagent.v2.internal.nativeplayer.URLMapper;

import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * <p>
 * The manager responsible for registered key extension information, updating key extension information and providing requested
 * key information.
 * </p>
 */
public final class KeyExtensionManager {

    /**
     * Registered key extension information, keyed by content UUID.
     */
    private static Map<UUID, RegisteredKeyExtensionInformation> registrations = new HashMap<>();
    private static String TAG = KeyExtensionManager.class.getSimpleName();
    /**
     * Custom data to attach to license challenges.
     */
    private static String customData;

    /**
     * Null leaves license requests without custom data. The value applies to every later
     * acquisition made by this class, for all registered content.
     */
    public static void setCustomData(String customData) {
        DRMUtilities.logDebug(TAG, "Setting customData=" + customData);
        KeyExtensionManager.customData = customData;
    }

    /**
     * Registers key extension information for a given content ID.
     *
     * @param contentId     the content ID.
     * @param urls          the playlist URLs the information was taken from.
     * @param keyExtensions the key extension information.
     */
    public static void register(UUID contentId, List<String> urls, List<KeyExtensionInformation> keyExtensions) {
        // Any earlier registration for the same content ID is replaced. The infos are copied into
        // a new queue, so later changes to the caller's list are not seen here.
        registrations.put(contentId, new RegisteredKeyExtensionInformation(contentId, urls, keyExtensions));
    }

    /**
     * Unregisters key extension information for a given content ID.
     *
     * @param uuid the content ID.
     */
    public static void unregister(UUID uuid) {
        DRMUtilities.logDebug(TAG, "Closing all key extension information for UUID: " + uuid);
        // Removing an ID that was never registered does nothing.
        registrations.remove(uuid);
    }

    /**
     * Updates the key extension information for a given content ID. If no key extension information has been registered for
     * the content ID, it will return with no actions, silently.
     *
     * @param contentId     the content ID.
     * @param keyExtensions the key extension information.
     * @return {@code false} if any error occurred while performing the update which would cause erroneous key resolution
     * later on, or {@code true} otherwise.
     */
    public static boolean update(UUID contentId, List<KeyExtensionInformation> keyExtensions) {
        // Stays true when nothing is registered for the ID. Only an exception turns it false.
        boolean updated = true;
        try {
            RegisteredKeyExtensionInformation entry = registrations.get(contentId);
            if (entry != null) {
                DRMUtilities.logDebug(TAG, "Found key extension information found for " + contentId + ", will update");
                // The whole set is replaced, not merged. Segments known only from the previous
                // playlist stop resolving.
                entry.replaceInfos(keyExtensions);
                verifyEntries(keyExtensions);
            }
            else {
                DRMUtilities.logDebug(TAG, "No key extension information found for: " + contentId);
            }
        }
        catch (Exception e) {
            updated = false;
            DRMUtilities.logErrorWithCause(TAG, "Error occurred while processing update: " + e.getMessage(), e);
        }
        return updated;
    }

    private static void verifyEntries(List<KeyExtensionInformation> keyExtensions) {
        try {
            for (KeyExtensionInformation keyExtension : keyExtensions) {
                // Intentionally left blank!
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs a verification on whether or not a license should be acquired in case the key extension information requires
     * it.
     * <p/>
     * This method will automatically start proper license acquisitions if needed depending on the given key extension
     * information argument. If however the key extension information indicates that licenses are not required, then this method
     * will return as soon as possible.
     * <p/>
     * This method actually calls {@link DRMAgent#acquireLicense(AcquireLicenseRequest)} behalf of the client. In order to load
     * or report on issued licenses, the client will use the conventional DRM Agent APIs.
     *
     * @param info the key extension information.
     * @return {@code true} if a license was acquired, {@code false} otherwise.
     */
    private static boolean acquireLicenseIfNeeded(KeyExtensionInformation info) {
        boolean licenseAcquired = false;
        DRMUtilities.logDebug(TAG, "Validating key extension licensing information: " + info.keyId);
        // A PlayReady HLS content object is built from the entry's DRM header. It is used only to
        // check rights and to acquire a license.
        DRMContentImpl drmContent = (DRMContentImpl) DRMAgent.DRMAgentFactory.getInstance()
                .getDRMContent(info.drmHeader, DRMContentFormat.HTTP_LIVE_STREAMING, DRMScheme.PLAYREADY);
        drmContent.disableKeyExtension();
        // The content URI is the playlist URL the key entry was parsed from.
        drmContent.setContentUri(URI.create(info.url));
        DRMRights rights = drmContent.getDRMRights();
        // Any rights state other than VALID needs a new license.
        boolean requireLicense = rights.getDRMRightsType() != DRMRights.DRMRightsType.VALID;
        if (!requireLicense) {
            DRMUtilities.logDebug(TAG, "License is valid, will evaluate if it contains an expiration date");
            Date endTime = rights.getEndDate();
            if (endTime != null) {
                DRMUtilities.logDebug(TAG, "License is expires on " + endTime);
                // This is negative once the end date has passed, so it is always below the
                // threshold and forces renewal. Example: end in 30000 ms with a threshold of 60000
                // ms forces a new license.
                long licenseExpiresIn = endTime.getTime() - System.currentTimeMillis();
                // The property must hold an Integer, because the cast unboxes it.
                int renewalThreshold = NativePlayerProperties
                        .getProperty(NativePlayerProperties.HlsProperties.HlsExtensionProperties.forceLicenseRenewalThreshold);
                if (licenseExpiresIn < renewalThreshold) {
                    DRMUtilities.logDebug(TAG,
                            "License is valid but expires in less than %d milliseconds (actually %d ms), will force new license",
                            renewalThreshold, licenseExpiresIn);
                    requireLicense = true;
                }
            }
        }
        if (requireLicense) {
            DRMUtilities.logDebug(TAG,
                    "Key extension information " + info.keyId + " requires a new license, retrieving");
            try {
                AcquireLicenseRequest acquireLicenseRequest = new AcquireLicenseRequest(drmContent);
                // The request is synchronous, so the license is in place before the key
                // information is handed back.
                acquireLicenseRequest.setUseAsync(false);
                if (customData != null) {
                    DRMUtilities.logDebug(TAG, "Custom Data set, will use during license acquisition.");
                    acquireLicenseRequest.setCustomData(customData);
                }
                DRMAgent.DRMAgentFactory.getInstance().acquireLicense(acquireLicenseRequest);
                // These flags are set only when acquisition did not throw. On failure the error is
                // logged and false is returned.
                licenseAcquired = true;
                DRMUtilities.logDebug(TAG, "License for key extension information " + info.keyId + " retrieved");
                info.licensed = true;
            }
            catch (DRMAgentException e) {
                DRMUtilities.logErrorWithCause(TAG, "Error while acquiring license: " + e.getMessage(), e);
            }
        }
        else {
            DRMUtilities.logDebug(TAG, "Valid rights exists for: " + info.keyId);
        }

        return licenseAcquired;
    }

    /**
     * Attempts to provide key information for a given resource.
     * <p/>
     * The given URL will be compared against all known media segments. In case none is found, {@code null} will be returned.
     * <p/>
     * The resource itself pointed to by the given URL will not be downloaded as part of this call.
     *
     * @param resourceUrl the URL to the resource to provide the key for.
     * @return the key information if available, {@code null} otherwise.
     */
    public static KeyInformation getKeyInformation(String resourceUrl) {
        KeyInformation keyInformation = null;
        // With nothing registered, no URL can match, so null is returned without any lookup.
        if (registrations.isEmpty()) {
            DRMUtilities.logDebug(TAG, "No key extension information registered, will simply return");
        }
        else {
            DRMUtilities.logDebug(TAG, "Retrieving key information for: " + resourceUrl);
            String targetUrl = null;
            // Segments are keyed by their playlist URLs, so a rewritten local URL is mapped back
            // before the lookup.
            URLMapper.MappedEntry mappedUrl = URLMapper.getEntry(resourceUrl);
            if (mappedUrl != null) {
                DRMUtilities.logDebug(TAG, "Found mapped URL for " + resourceUrl + ", rewriting");
                targetUrl = mappedUrl.url;
            }
            else {
                targetUrl = resourceUrl;
            }
            try {
                // The first registration holding the URL answers. HashMap order is not defined, so
                // if two registrations share a URL, either may win.
                for (RegisteredKeyExtensionInformation registeredKeyExtensionInformation : registrations.values()) {
                    for (KeyExtensionInformation info : registeredKeyExtensionInformation.infos) {
                        DRMUtilities.logDebug(TAG, "Examining: " + info.describe());
                        if (info.mediaSegments.containsKey(targetUrl)) {
                            DRMUtilities.logDebug(TAG, "Found match for: " + targetUrl);
                            DRMUtilities.logDebug(TAG, "Key extension information: " + info.keyId);
                            boolean licenseAquired = false;
                            // Only AES-128-CTR entries trigger licensing and IV derivation. Other
                            // methods return just the encryption method.
                            if (info.isAes128Ctr()) {
                                // Key information is still returned when acquisition fails.
                                licenseAquired = acquireLicenseIfNeeded(info);
                                DRMUtilities.logDebug(TAG, "License acquired: " + (licenseAquired ? "yes" : "no"));
                            }
                            KeyExtensionInformation.MediaSegmentEntry segmentEntry = info.mediaSegments.get(targetUrl);
                            keyInformation = new KeyInformation();
                            keyInformation.encryptionMethod = info.encryptionMethod;
                            if (info.isAes128Ctr()) {
                                byte[] baseIv = info.baseIv;
                                int mediaSequenceNumber = segmentEntry.index;
                                byte[] bytes = new byte[8];
                                System.arraycopy(baseIv, 0, bytes, 0, 8);
                                // Only the first 8 bytes of the base IV form the counter; the rest
                                // are ignored.
                                long baseCounter = DRMUtilities.readLong(bytes);

                                // The segment's counter is the base counter advanced by the segment index.
                                long targetCounter = baseCounter + mediaSequenceNumber;

                                // Little-endian bytes reversed give the counter in big-endian
                                // order.
                                bytes = DRMUtilities.toLittleEndianBytes(targetCounter, 8);
                                DRMUtilities.reverseBytes(bytes);

                                // Copy only the first 8 bytes.
                                keyInformation.iv = new byte[24];
                                System.arraycopy(bytes, 0, keyInformation.iv, 0, 8);
                                keyInformation.drmHeader = EnvelopeFileHeaderBuilder
                                        .buildHeader(info.drmHeader, keyInformation.iv);
                            }
                            // The first match is returned at once, so later entries holding the
                            // same URL are never consulted.
                            return keyInformation;
                        }
                    }
                }
            }
            catch (Exception e) {
                DRMUtilities.logErrorWithCause(TAG, "Error while providing key information for: " + resourceUrl, e);
            }
            // Reached both when no segment matched and after an exception while building the key
            // information.
            DRMUtilities.logError(TAG, "No match found while providing key information for: " + resourceUrl);
            keyInformation = null;
        }
        return keyInformation;
    }

    /**
     * Parses a playlist and updates the key extension information registered for the given content.
     * <p/>
     * Note that this method accepts the playlist content as a string.
     *
     * @param keyId       the UUID string of the registered content.
     * @param sourceUrl   the source URL.
     * @param commonUrl   the playlist path, relative to the source URL.
     * @param rawPlaylist the playlist contents.
     */
    public static void registerPlaylist(String keyId, String sourceUrl, String commonUrl, String rawPlaylist) {
        try {
            String resolvedUrl = new URL(sourceUrl).toURI().resolve(".").toString();
            String resolvedCommonUrl = commonUrl.startsWith("./") ? commonUrl.substring(2) : commonUrl;
            URI playlistUri = URI.create(resolvedUrl + resolvedCommonUrl);
            HlsPlaylist2 playlist = new HlsPlaylist2(playlistUri.toURL(), rawPlaylist);
            KeyExtensionsParserCallback callback = new KeyExtensionsParserCallback();
            playlist.parse(callback);
            if (callback.hasEntries()) {
                // keyId must be a UUID string, or the parse throws and is logged below. This only
                // updates an existing registration; it never creates one.
                KeyExtensionManager.update(UUID.fromString(keyId), callback.getEntries());
            }
        }
        catch (Exception e) {
            DRMUtilities.logErrorWithCause(TAG, "Error processing playlist: " + e.getMessage(), e);
        }
    }

    /**
     * Holds the playlist URLs and current key extension infos registered for one content ID.
     */
    public final static class RegisteredKeyExtensionInformation {
        UUID uuid;
        List<String> urls;
        Queue<KeyExtensionInformation> infos;

        public RegisteredKeyExtensionInformation(UUID uuid, List<String> urls, List<KeyExtensionInformation> infos) {
            this.uuid = uuid;
            this.urls = urls;
            this.infos = new LinkedList<>(infos);
        }

        public final void replaceInfos(List<KeyExtensionInformation> keyExtensionInformation) {
            this.infos.clear();
            this.infos.addAll(keyExtensionInformation);
        }

        @Override
        public final String toString() {
            return "RegisteredKeyExtensionInformation{" +
                    "_keyExtensionInformation=" + infos +
                    ", _uuid=" + uuid +
                    ", _urls=" + urls +
                    "}";
        }

    }

    /**
     * Result of a key lookup. Equality compares array contents, not array identity.
     */
    public static class KeyInformation {
        public String encryptionMethod;
        public byte[] drmHeader;
        public byte[] iv;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof KeyInformation)) return false;

            KeyInformation that = (KeyInformation) o;

            if (!Arrays.equals(drmHeader, that.drmHeader)) return false;
            if (encryptionMethod != null ? !encryptionMethod.equals(that.encryptionMethod) : that.encryptionMethod != null)
                return false;
            if (!Arrays.equals(iv, that.iv)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = iv != null ? Arrays.hashCode(iv) : 0;
            result = 31 * result + (drmHeader != null ? Arrays.hashCode(drmHeader) : 0);
            result = 31 * result + (encryptionMethod != null ? encryptionMethod.hashCode() : 0);
            return result;
        }
    }
}
