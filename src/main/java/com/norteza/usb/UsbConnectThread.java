package com.norteza.usb;

import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Owns input and output streams over one accessory file descriptor and reads from it on its own
 * thread.
 */
public class UsbConnectThread {

	static final String TAG					= "USBAccessoryThread";

	// connection buffer max size (in bytes)
	private static final int MAX_BUF_SIZE = 16384;
	private ParcelFileDescriptor mParcelFileDescriptor;
	private InternalThread mInternalThread;
	private FileInputStream mInputStream;
	private FileOutputStream mOutputStream;

	private Listener mListener;
	private boolean isHandshakeSent = false;
	private boolean isStartPingSent = false;

	/**
	 * @param parcelFileDescriptor
	 * @param listener
	 */
	public UsbConnectThread(ParcelFileDescriptor parcelFileDescriptor,
			Listener listener) {
		mParcelFileDescriptor = parcelFileDescriptor;
		// Both streams wrap the same descriptor, so closing either affects the other.
		mOutputStream = new FileOutputStream(
				parcelFileDescriptor.getFileDescriptor());
		mInputStream = new FileInputStream(
				parcelFileDescriptor.getFileDescriptor());
		mListener = listener;

		// start the thread
		mInternalThread = new InternalThread();
		// The reader starts before the constructor returns, so the listener can be called
		// immediately.
		mInternalThread.start();
	}

	/**
	 * Main thread class implementation
	 */
	private class InternalThread extends Thread {

		private static final int STOP_THREAD = 1;
		private static final int INITIATE_READING = 2;

		private Handler mHandler;

		@Override
		public void run() {
			Looper.prepare();
			try {
				byte[] buf = new byte[MAX_BUF_SIZE];

				int bread = 0;
				// This read blocks. Each chunk of up to 16384 bytes becomes its own String in the
				// default charset, so chunk boundaries follow read sizes, not message boundaries.
				while ((bread = mInputStream.read(buf)) != -1) {
					mListener.onAccessoryRead(new String(buf, 0, bread));
				}
			} catch (IOException ex) {
				terminate();
			}
			// Reached on end of stream or IOException. The streams and the descriptor are closed and
			// references dropped, so a finished thread is never reused.
			closeStreams();
			mListener.onAccessoryShutdown();
			mHandler = null;
			mListener = null;
			mInternalThread = null;

		}

		void terminate() {
			if (mHandler != null) {
				mHandler.sendEmptyMessage(STOP_THREAD);
			}
		}

		private void closeStreams() {
			if (null != mInputStream) {
				closeStream(mInputStream);
				mInputStream = null;
			}
			if (null != mOutputStream) {
				closeStream(mOutputStream);
				mOutputStream = null;
			}
			if (null != mParcelFileDescriptor) {
				closeStream(mParcelFileDescriptor);
				mParcelFileDescriptor = null;
			}
		}

		private void closeStream(Closeable closable) {
			try {
				closable.close();
			} catch (IOException e) {
				// Ignore.
			}
		}
	}

	/**
	 * Callbacks for the accessory operation
	 */
	public interface Listener {
		/**
		 * Called when data is read from the accessory
		 * 
		 * @param data
		 *            data read from the accessory
		 */
		public void onAccessoryRead(String data);

		/**
		 * Called when the accessory is shut down
		 */
		public void onAccessoryShutdown();
	}

	public void sendHandshakeMessage() {
		
	}

	public void sendStartPingMessage() {
		
	}

	public void sendRegularPingMessage() {
		
	}
}
