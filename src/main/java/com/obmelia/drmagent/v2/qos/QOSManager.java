package com.obmelia.drmagent.v2.qos;

import com.obmelia.drmagent.v2.qos.QOSInfo.NetworkStatistics;
import com.obmelia.drmagent.v2.qos.QOSInfo.PlaybackStatistics;

import java.util.List;
import java.util.UUID;

/**
 * The QOSManager provides an interface to retrieve QoS information about the
 * current playback session.
 */
public interface QOSManager {

    /**
     * Returns the list of {@link UUID} objects for which playback statistics are available.
     *
     * @return The list of {@link UUID} objects.
     */
    public List<UUID> getSessionIdentifiers();

    /**
     * Returns the playback statistics associated with a particular {@link UUID} session identifier.
     *
     * @return An instance of {@link PlaybackStatistics}.
     */
    public PlaybackStatistics getPlaybackStatistics(UUID sessionId);

    /**
     * Returns global network related statistics irrespective of the current session.
     *
     * @return An instance of {@link NetworkStatistics}.
     */
    public NetworkStatistics getNetworkStatistics();

    /**
     * Removes all the data associated with the currently open or previously played back
     * sessions.
     */
    public void clearPlaybackStatistics();

    /**
     * Removes all data associated to the given session identifier.
     *
     * @param sessionId The {@link UUID} identifying the session for which statistics must be
     *                  removed.
     */
    public void clearPlaybackStatistics(UUID sessionId);

    /**
     * Removes all stored network-related statistics.
     */
    public void clearNetworkStatistics();

    /**
     * Indicates whether QoS (Quality of Service) is enabled or not.
     * @return True if QoS is enabled, false otherwise.
     */
    public boolean isQOSEnabled();
}
