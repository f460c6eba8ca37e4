package com.norteza.ServerInteractionManager;

/**
 * EventBus event: a control (telemetry) packet read from the USB connection (length bytes of data).
 */
public class TelemetryMessageEvent {
    private final int length;
    private final byte[] data;

    public TelemetryMessageEvent(int length, byte[] data) {
        this.length = length;
        this.data = data;
    }

    public int getLength() {
        return length;
    }

    public byte[] getData() {
        return data;
    }
}
