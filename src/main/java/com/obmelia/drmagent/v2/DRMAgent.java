/*
 * Defines the public contract of the DRM agent, plus a nested factory that owns the single
 * process-wide implementation. The factory keeps one DRMAgentImpl in a static field guarded by a
 * ReentrantLock. getInstance with a context creates it on the first call and returns the same
 * object afterwards, and releaseInstance shuts it down and clears it. PKI installation and a full
 * database purge are allowed only while no instance exists, so they must run before
 * getInstance(context, ...) or after releaseInstance. The device checks and the version lookup
 * take no lock and need no instance.
 */
package com.obmelia.drmagent.v2;

import android.content.Context;

import com.obmelia.drmagent.v2.internal.BuildInfo;
import com.obmelia.drmagent.v2.internal.DRMAgentImpl;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.qos.QOSManager;

import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public interface DRMAgent {
    void setDRMAgentConfiguration(DRMAgentConfiguration configuration);

    DRMAgentConfiguration getDRMAgentConfiguration();

    GenerateJoinDomainChallengeResponse retrieveJoinDomainChallenge(InputStream inputStream, String password) throws DRMAgentException;

    boolean joinDomain(JoinDomainRequest request) throws DRMAgentException;

    RetrieveJoinedDomainsResponse[] retrieveJoinedDomains() throws DRMAgentException;

    DRMContent getDRMContent(URI originalContentURI, DRMContentFormat drmContentFormat) throws DRMAgentException;

    DRMContent getDRMContent(URI originalContentURI, DRMContentFormat drmContentFormat, DRMScheme drmScheme) throws DRMAgentException;

    DRMContent getDRMContent(byte[] bytes, DRMContentFormat drmContentFormat, DRMScheme drmScheme) throws DRMAgentException;

    boolean acquireLicense(AcquireLicenseRequest acquireLicenseRequest) throws DRMAgentException;

    InstallEntitlementResponse installEntitlement(InstallEntitlementRequest request) throws DRMAgentException;

    UUID download(DRMContent drmContent);

    boolean cancelDownload(UUID id);

    int cancelAllPendingDownloads();

    List<DRMCacheInfo> retrieveDRMCacheInfo();

    DRMCacheStatus retrieveDRMCacheStatus();

    DRMCacheState isCached(URI originalContentURI);

    void updateRevocationData(DRMScheme drmScheme);

    void addDRMCallbackListener(DRMCallbackListener drmCallbackListener);

    void removeDRMCallbackListener(DRMCallbackListener drmCallbackListener);

    List<DRMContent> retrieveDownloadingDRMContent();

    boolean clearCachedData(URI originalContentURI);


    void cleanup(DRMPurgeOption drmPurgeOption) throws DRMAgentException;

    void purgeDatabase(DRMPurgeOption drmPurgeOption) throws DRMAgentException;

    UUID getPlayReadyDeviceID();

    boolean isInitialized();

    Map<String, Object> getDRMSecureStore();

    QOSManager getQOSManager() throws DRMAgentException;

    public static final class DRMAgentFactory {
        /**
         * Null means never created or already released; every read and write of this field happens
         * while holding mLock.
         */
        private static DRMAgentImpl mDRMAgent;
        private static Lock mLock = new ReentrantLock();

        /**
         * Goes straight to the native bridge without the lock, so it works before any agent
         * exists.
         */
        public static boolean isSecureDevice(Context context) throws DRMAgentException {
            return DRMAgentNativeBridge.isSecureDevice(context);
        }

        public static boolean isTimeTrusted(Context context) {
            return DRMAgentNativeBridge.isTimeTrusted(context);
        }

        public static boolean isInitialized() {
            // Locking makes the latest create or release done by getInstance or releaseInstance on
            // another thread visible here.
            mLock.lock();
            try {
                return mDRMAgent != null;
            } finally {
                mLock.unlock();
            }
        }

        public static void purgeDatabase(Context context) throws DRMAgentException {
            DRMUtilities.checkNotNull("context", context);
            mLock.lock();
            try {
                // Refuses while an agent exists, so the caller must call releaseInstance first;
                // holding the lock stops getInstance from creating an agent during the reset.
                if (mDRMAgent != null) {
                    throw new DRMAgentException("DRMAgent is already initialized, can not fully purge database", DRMError.DRM_ALREADY_INITIALIZED);
                }

                DRMAgentNativeBridge.databaseStoreReset(context);
            } finally {
                mLock.unlock();
            }
        }

        public static void installPKI(Context context, PKIType pkiType, InputStream inputStream) throws DRMAgentException {
            DRMUtilities.checkNotNull("context", context);
            DRMUtilities.checkNotNull("pkiType", pkiType);
            DRMUtilities.checkNotNull("inputStream", inputStream);

            mLock.lock();

            try {
                // Same rule as purgeDatabase: PKI can only be installed while no agent instance
                // exists.
                if (mDRMAgent != null) {
                    throw new DRMAgentException("DRMAgent is already initialized, can not install PKI", DRMError.DRM_ALREADY_INITIALIZED);
                }

                DRMAgentNativeBridge.installPKI(context, pkiType, inputStream);
            } finally {
                mLock.unlock();
            }
        }

        public static DRMAgent getInstance(Context context, byte[] runtimeActivationData) throws DRMAgentException {
            DRMUtilities.checkNotNull("context", context);
            DRMUtilities.checkNotNull("runtimeActivationData", runtimeActivationData);

            // Delegates with logging off (DRMLogLevel.NONE); these null checks repeat the ones in
            // the three-argument overload.
            return getInstance(context, DRMLogLevel.NONE, runtimeActivationData);
        }

        @SuppressWarnings("unused")
        public static DRMAgent getInstance() {
            mLock.lock();
            try {
                // Never creates an agent and throws when none exists; DRMAgentException extends
                // RuntimeException, so no throws clause is needed.
                if (mDRMAgent == null)
                    throw new DRMAgentException("No DRM agent instance available - have you called DRMAgentFactory.getInstance(context,...) in this process yet?");

                return mDRMAgent;
            } finally {
                mLock.unlock();
            }
        }

        public static DRMAgent getInstance(Context context, DRMLogLevel drmLogLevel, byte[] runtimeActivationData) throws DRMAgentException {
            DRMUtilities.checkNotNull("context", context);
            DRMUtilities.checkNotNull("logLevel", drmLogLevel);
            DRMUtilities.checkNotNull("runtimeActivationData", runtimeActivationData);

            mLock.lock();

            try {
                // Only the first call builds the agent, so later calls reuse it and ignore their
                // runtimeActivationData.
                if (mDRMAgent == null) {
                    mDRMAgent = new DRMAgentImpl(context, runtimeActivationData, drmLogLevel);
                }

                // Runs on every call, so a later call with another DRMLogLevel changes logging
                // even though the agent is reused.
                DRMUtilities.setLogLevel(drmLogLevel);

                return mDRMAgent;
            } finally {
                mLock.unlock();
            }
        }

        public static void releaseInstance() {
            mLock.lock();
            try {
                if (mDRMAgent != null) {
                    // Shuts down before clearing the field while still holding the lock, so a
                    // getInstance blocked on the lock then builds a fresh agent instead of
                    // receiving the one being shut down.
                    mDRMAgent.shutdown();
                    mDRMAgent = null;
                }
            } finally {
                mLock.unlock();
            }
        }

        public static DRMAgentVersionInfo getDRMVersion() throws DRMAgentException {
            // The second value joins the build date and commit hash as "date (hash)".
            return new DRMAgentVersionInfo(BuildInfo.version, BuildInfo.buildDate + " (" + BuildInfo.commitHash + ")");
        }
    }

    void addHDMIBroadcastReceiver(Context context);

    void removeHDMIBroadcastReceiver(Context context);

}
