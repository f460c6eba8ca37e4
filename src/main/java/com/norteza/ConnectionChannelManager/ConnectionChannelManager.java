/*
 * Runs the control side of a remote session over a BaseChannelManager. Each outgoing call builds a
 * CMSMMessagePacket from a Request or Send type, a method name and a parameter, and hands it to
 * send, which archives it and writes it with a length prefix. Incoming control messages reach
 * onAcceptSocketTelemetry, straight from the channel or, over USB, through EventBus
 * TelemetryMessageEvents, and are dispatched by method name. Video data goes to the
 * DataChannelManager that connectDataChannel creates.
 */
package com.norteza.ConnectionChannelManager;

import com.norteza.CoreFoundation.CFBaseTypes;
import com.norteza.CoreFoundation.CFNull;
import com.norteza.CoreFoundation.CFNumber;
import com.norteza.CoreFoundation.CFStringBaseT;
import com.norteza.CoreFoundation.CKeyedArchiver;
import com.norteza.CoreFoundation.CMSMMessagePacket;
import com.norteza.CoreFoundation.CNSDate;
import com.norteza.CoreFoundation.CNSDictionary;
import com.norteza.CoreFoundation.MSMKeyboardEventPacket;
import com.norteza.CoreFoundation.MSMTouchEventPacket;
import com.norteza.DataChannelManager.DataChannelManager;
import com.norteza.DataChannelManager.KeyEventSendListener;
import com.norteza.DataChannelManager.TouchEventSendListener;
import com.norteza.GlobalCommunicationStructures.KeyboardEventStructure;
import com.norteza.GlobalCommunicationStructures.MSMTouchEvent;
import com.norteza.ServerInteractionManager.AcceptSocketDataListener;
import com.norteza.ServerInteractionManager.AccessConfirmedListener;
import com.norteza.ServerInteractionManager.BaseChannelManager;
import com.norteza.ServerInteractionManager.ContentServiceAccessibleOnPortListener;
import com.norteza.ServerInteractionManager.PingResponseListener;
import com.norteza.ServerInteractionManager.TelemetryMessageEvent;
import com.norteza.ServerInteractionManager.WindowsManager;
import com.norteza.VirtualScreenDisplay.DataChannelConnectionListener;
import com.norteza.VirtualScreenDisplay.ServerDeniedListner;
import com.norteza.VirtualScreenDisplay.UnexpectedErrorListner;
import com.norteza.util.CursorUtils;
import com.norteza.util.Logger;
import com.norteza.util.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The control channel of one session: sends the client's messages as archived CMSMMessagePackets
 * and hands the server's messages to the listeners.
 */
public class ConnectionChannelManager implements AcceptSocketDataListener, TouchEventSendListener, KeyEventSendListener {

	private static final String className = ConnectionChannelManager.class.getSimpleName();

	/**
	 * Carries the control messages and, once connectToPort succeeds, the video data; the
	 * constructor makes this object its data listener.
	 */
	private final BaseChannelManager channel;
	/**
	 * Filled by the requestAccess reply; the same instance is handed to every DataChannelManager
	 * that connectDataChannel creates.
	 */
	private final ServerInfo serverInfo = new ServerInfo();
	/**
	 * Volatile so a value set by the message handler or by disconnect is seen by other threads
	 * calling isHandshakeDone; true only after a requestAccess reply whose result serverInfo
	 * accepts.
	 */
	private volatile boolean handshakeDone = false;
	/**
	 * 0 until an audioServicePort message arrives; stored even when no content listener is set, so
	 * getAudioPort still works.
	 */
	private volatile int audioPort;
	/**
	 * null until connectDataChannel; until then onAcceptSocketData drops incoming video data.
	 */
	private DataChannelManager dataChannelManager;

	/**
	 * All five listeners are optional: each use checks for null, so an unset listener just means
	 * that event goes unreported.
	 */
	private AccessConfirmedListener accessConfirmedListener;
	private ServerDeniedListner serverDeniedListener;
	private PingResponseListener pingResponseListener;
	private ContentServiceAccessibleOnPortListener contentServiceListener;
	private UnexpectedErrorListner unexpectedErrorListener;

	public ConnectionChannelManager(BaseChannelManager channel) {
		this.channel = channel;
		channel.setSocketDataAvailableListener(this);
		// over USB the control packets arrive as TelemetryMessageEvents
		if (channel.isUsbConnection()) {
			// Only USB channels subscribe; disconnect checks isRegistered before unregistering, so
			// it works for both kinds.
			EventBus.getDefault().register(this);
		}
	}

	public void setAccessConfirmedListener(AccessConfirmedListener listener) { accessConfirmedListener = listener; }
	public void setServerDeniedListener(ServerDeniedListner listener) { serverDeniedListener = listener; }
	public void setPingResponseListener(PingResponseListener listener) { pingResponseListener = listener; }
	public void setContentServiceAccessibleOnPortListener(ContentServiceAccessibleOnPortListener listener) { contentServiceListener = listener; }
	public void setUnexpectedErrorListener(UnexpectedErrorListner listener) { unexpectedErrorListener = listener; }

	public boolean isHandshakeDone() { return handshakeDone; }
	public ServerInfo getServerInfo() { return serverInfo; }
	public BaseChannelManager getChannel() { return channel; }
	public int getAudioPort() { return audioPort; }
	public DataChannelManager getDataChannelManager() { return dataChannelManager; }

	/**
	 * Opens the control channel and asks the server for access. False when it can't be opened.
	 */
	public boolean connectToServer(String host, int port, int width, int height) {
		if (!channel.connectToServer(host, port)) {
			return false;
		}
		CNSDictionary param = new CNSDictionary();
		param.add(new CFStringBaseT("deviceName"), new CFStringBaseT(Utils.getDeviceName()));
		param.add(new CFStringBaseT("deviceId"), new CFStringBaseT(Utils.getImei()));
		param.add(new CFStringBaseT("clientVersion"), new CFStringBaseT(Utils.getApplicationVersion()));
		param.add(new CFStringBaseT("width"), new CFNumber((long) width));
		param.add(new CFStringBaseT("height"), new CFNumber((long) height));
		// A true result only means the request was sent; the answer arrives later in
		// onAcceptSocketTelemetry under the same method name.
		send(CMSMMessagePacket.MSMMessageType.MSMMessageTypeRequest, "requestAccess", param);
		return true;
	}

	public void connectDataChannel(int videoPort, DataChannelConnectionListener listener) {
		// Created before the connect attempt and replacing any earlier one, so it stays set, and
		// gets socket data, even when the port can't be reached.
		dataChannelManager = new DataChannelManager(serverInfo);
		if (channel.connectToPort(videoPort)) {
			listener.OnDataChannelConnected(dataChannelManager);
		} else if (unexpectedErrorListener != null) {
			unexpectedErrorListener.OnUnexpectedError(true, "Can't connect to video port " + videoPort);
		}
	}

	public void disconnect() {
		Logger.d(className + ": disconnect");
		// Sent before the channel is stopped, since the message goes out through that channel.
		send(CMSMMessagePacket.MSMMessageType.MSMMessageTypeSend, "disconnect", CFNull.NULL());
		handshakeDone = false;
		channel.stopProcesses();
		if (dataChannelManager != null) {
			dataChannelManager.stop();
		}
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	public void sendFrameReceived() {
		send(CMSMMessagePacket.MSMMessageType.MSMMessageTypeSend, "frameReceived", CFNull.NULL());
	}

	/**
	 * The reply's result is read back as a CNSDate in the ping branch and passed to the ping
	 * listener.
	 */
	public void sendPing() {
		send(CMSMMessagePacket.MSMMessageType.MSMMessageTypeRequest, "ping", new CNSDate());
	}

	public void sendRequestApplicationsList() {
		send(CMSMMessagePacket.MSMMessageType.MSMMessageTypeRequest, "applicationsList", CFNull.NULL());
	}

	public void sendRequestWindowsList() {
		send(CMSMMessagePacket.MSMMessageType.MSMMessageTypeRequest, "windowsList", CFNull.NULL());
	}

	public void sendStartApplication(String id, String appDir, String cmdLine) {
		CNSDictionary param = new CNSDictionary();
		param.add(new CFStringBaseT("id"), new CFStringBaseT(id));
		param.add(new CFStringBaseT("appDir"), new CFStringBaseT(appDir));
		param.add(new CFStringBaseT("cmdLine"), new CFStringBaseT(cmdLine));
		send(CMSMMessagePacket.MSMMessageType.MSMMessageTypeSend, "startApplication", param);
	}

	public void sendMoveWindowWithId(String id) {
		send(CMSMMessagePacket.MSMMessageType.MSMMessageTypeSend, "moveWindow", new CFStringBaseT(id));
	}

	@Override
	public void sendTouchEventTaskListener(MSMTouchEvent touchEvent) {
		// Touch and key input travel on the control channel as Send messages, for which no reply
		// is handled.
		send(CMSMMessagePacket.MSMMessageType.MSMMessageTypeSend, "touchEvent", new MSMTouchEventPacket(touchEvent));
	}

	@Override
	public void sendKeyEventListener(KeyboardEventStructure kbdEvent) {
		send(CMSMMessagePacket.MSMMessageType.MSMMessageTypeSend, "keyboardEvent", new MSMKeyboardEventPacket(kbdEvent));
	}

	/** Archives the packet and sends it with its 4-byte little-endian length in front. */
	private void send(CMSMMessagePacket.MSMMessageType type, String method, CFBaseTypes param) {
		byte[] archive = CKeyedArchiver.archive(new CMSMMessagePacket(type, new CFStringBaseT(method), param));
		// Example: a 300-byte archive gives a 304-byte buffer starting 2C 01 00 00, the length
		// 0x12C in little-endian order.
		ByteBuffer bb = ByteBuffer.allocate(archive.length + 4).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(archive.length);
		bb.put(archive);
		channel.sendData(bb.array());
	}

	/**
	 * With the default thread mode this runs on the posting thread; the event's length goes in as
	 * numChunks, which only appears in the error log.
	 */
	@Subscribe
	public void onTelemetryMessageEvent(TelemetryMessageEvent event) {
		onAcceptSocketTelemetry(event.getLength(), event.getData());
	}

	@Override
	public void onAcceptSocketData(int numChunks, byte[] chunkInfo) {
		if (dataChannelManager != null) {
			dataChannelManager.OnVideoDataAvailable(numChunks, chunkInfo);
		}
	}

	/** One message from the server: an archived CMSMMessagePacket. */
	@Override
	public void onAcceptSocketTelemetry(int numChunks, byte[] chunkInfo) {
		CMSMMessagePacket packet = new CMSMMessagePacket();
		// The whole array is unarchived; numChunks does not bound it.
		CFBaseTypes root = CKeyedArchiver.unarchive(chunkInfo, 0, chunkInfo.length);
		// Order matters: the kClassType test runs before customClass(), which casts and would
		// throw ClassCastException on any other value.
		if (root == null || root.getType() != CFBaseTypes.CFTypeID.kClassType || !packet.initWithCustomClass(root.customClass())) {
			Logger.e(className + ": unreadable message of " + numChunks + " bytes");
			return;
		}
		String method = packet.getMethodName();
		Logger.d(className + ": received " + method);
		CFBaseTypes param = packet.getParam();
		CFBaseTypes result = packet.getResultObject();
		// Replies to this client's requests and messages the server sends unasked share one
		// dispatch by method name.
		if ("requestAccess".equals(method)) {
			// Access counts as granted only if serverInfo can be read from the result; otherwise
			// handshakeDone stays false and the error listener is told.
			if (serverInfo.initWithObject(result)) {
				handshakeDone = true;
				if (accessConfirmedListener != null) {
					accessConfirmedListener.OnRecivedAccessConfirmed(result);
				}
			} else if (unexpectedErrorListener != null) {
				unexpectedErrorListener.OnUnexpectedError(true, "No server info in the access answer");
			}
		} else if ("accessDenied".equals(method)) {
			if (serverDeniedListener != null) {
				serverDeniedListener.onServerDenied(true);
			}
		} else if ("videoServicePort".equals(method)) {
			if (contentServiceListener != null) {
				// param must be a CFNumber or number() throws; its 64-bit value is cast to int,
				// keeping only the low 32 bits.
				contentServiceListener.OnVideoServiceAccessibleOnPort((int) param.number().getAsInt64());
			}
		} else if ("audioServicePort".equals(method)) {
			audioPort = (int) param.number().getAsInt64();
			if (contentServiceListener != null) {
				contentServiceListener.OnAudioServiceAccessibleOnPort(audioPort);
			}
		} else if ("ping".equals(method)) {
			CNSDate sent = new CNSDate();
			// The listener check comes first, so with no listener the result is never cast;
			// otherwise it must be an archived object or customClass() throws.
			if (pingResponseListener != null && sent.initWithCustomClass(result.customClass())) {
				pingResponseListener.OnRecivedPingResponse(sent.getDate());
			}
		} else if ("applicationsList".equals(method)) {
			WindowsManager.onApplicationsList(result);
		} else if ("windowsList".equals(method)) {
			WindowsManager.onWindowsList(result);
		} else if ("cursorImage".equals(method)) {
			// param must be CFData; its raw bytes go to CursorUtils.
			CursorUtils.createCursor(param.data().getBytes());
		} else {
			// Unknown methods are logged at warning level and otherwise ignored.
			Logger.w(className + ": unhandled message " + method);
		}
	}
}
