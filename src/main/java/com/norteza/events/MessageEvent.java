/*
 * Immutable event carrying a single integer message code fixed at construction.
 */
package com.norteza.events;

public class MessageEvent {
    private final int messageCode;

    public MessageEvent(int messageCode) {
        this.messageCode = messageCode;
    }

    public int getMessageCode() {
        return messageCode;
    }
}
