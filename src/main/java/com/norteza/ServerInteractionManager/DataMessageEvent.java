package com.norteza.ServerInteractionManager;

/**
 * EventBus event: a video (data) packet read from the USB connection (length bytes of data).
 */
public class DataMessageEvent {
    private final int length;
    private final byte[] data;

    public DataMessageEvent(int length, byte[] data) {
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
