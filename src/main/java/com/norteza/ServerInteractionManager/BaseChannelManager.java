/*
 * Base for channel managers: subclasses implement connecting and sending, while received data and
 * telemetry pass through this class to one registered listener. It also decodes little-endian
 * integers and turns byte counts and timings into megabits per second.
 */
package com.norteza.ServerInteractionManager;

public abstract class BaseChannelManager {
	/**
	 * Equals 8/1024, giving kilobits of 1024 bits.
	 */
	private  static final double BYTE_TO_KILOBIT = 0.0078125;
	private  static final double KILOBIT_TO_MEGABIT = 0.0009765625;
	protected volatile boolean stopProcess = false;
	protected AcceptSocketDataListener acceptSocketDataListener;
	protected boolean remoteSocketClosedNotified = false;	

	public abstract boolean connectToPort(int value); 

	public abstract void sendDataData(byte[] data);

	public abstract void sendSignalData(byte[] data); 

	public abstract void stopProcesses();

	public abstract boolean connectToServer(String address, int port);

	public void setSocketDataAvailableListener(
			AcceptSocketDataListener socketDataAvailableListener) {
		this.acceptSocketDataListener = socketDataAvailableListener;
	}

        public abstract void sendData(byte bytesForSend[]);

	public abstract void signalVirtualScreenShown(); 

	/**
	 * Forwards straight to the listener, so setSocketDataAvailableListener must run first or this
	 * throws NullPointerException.
	 */
	public void onAcceptSocketTelemetry(int numChunks, byte[] chunkInfo) {
		acceptSocketDataListener.onAcceptSocketTelemetry(numChunks, chunkInfo);
	}
	
	public void onAcceptSocketData(int numChunks, byte[] chunkInfo) {
		acceptSocketDataListener.onAcceptSocketData(numChunks, chunkInfo);
	}
	
	// Reads a little-endian 32-bit integer from the first four bytes
	protected static final int ByteArrayToInt(byte[] b) 
	{
	    // Masking with 0xFF stops sign extension of each byte; the array needs at least four
	    // bytes.
	    return b[0] & 0xFF |
	            (b[1] & 0xFF) << 8 |
	            (b[2] & 0xFF) << 16 |
	            (b[3] & 0xFF) << 24;
	}
	
	public boolean isUsbConnection() {
		return false;
	}
	
	protected double calculateSpeed(int incomingDataLen, long starTime, long endTime) {
		// Equal start and end times make the long division below throw ArithmeticException.
		long takenTime = endTime - starTime;
		// Bytes times 1000, then per millisecond. For example, 1,000,000 bytes in 500 ms
		// gives 2,000,000 bytes/s, which becomes 15625 kbit and about 15.26 Mbit.
		long bytespersecond = incomingDataLen * 1000L / takenTime;
		double kilobits = bytespersecond * BYTE_TO_KILOBIT; 
		double megabits = kilobits * KILOBIT_TO_MEGABIT;
		return megabits;
	}
}
