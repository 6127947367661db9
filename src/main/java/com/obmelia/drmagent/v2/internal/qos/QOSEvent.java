/*
 * Carries quality-of-service events into QOSManagerImpl.handleEvent. Each event is tagged with a
 * session UUID, a URI and an EventType that its subclass constructor fixes, so the handler can
 * switch on the type and downcast to the matching subclass.
 */
package com.obmelia.drmagent.v2.internal.qos;

import com.obmelia.drmagent.v2.qos.QOSInfo;

import java.net.URI;
import java.util.UUID;

public class QOSEvent {

	public enum EventType {
		BITRATE_SWITCH,
		DOWNLOAD,
		ERROR
	}

	public QOSEvent(UUID id, URI uri, EventType type) {
		this.uri = uri;
		this.sessionId = id;
		this.type = type;
	}

	public final static class BitrateSwitchEvent extends QOSEvent {

		public BitrateSwitchEvent(UUID id, URI uri, QOSInfo.BitrateSwitch bs) {
			super(id, uri, EventType.BITRATE_SWITCH);
			bitrateSwitch = bs;
		}

		public QOSInfo.BitrateSwitch bitrateSwitch;
	}

	public static final class DownloadEvent extends QOSEvent {

		public DownloadEvent(UUID id, URI uri) {
			super(id, uri, EventType.DOWNLOAD);
		}

		/**
		 * The constructor does not set this field. It has to be assigned before handleEvent runs,
		 * because handleEvent reads its client type and media fragment.
		 */
		public QOSInfo.MediaFragmentDownload download;
	}

	public static final class ErrorEvent extends QOSEvent {

		public ErrorEvent(UUID uuid, URI uri, QOSInfo.Error error) {
			super(uuid, uri, EventType.ERROR);
			this.error = error;
		}

		public QOSInfo.Error error;
	}

	URI uri;
	UUID sessionId;
	EventType type;
}
