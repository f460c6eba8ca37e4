/*
 * Owns the single audio connection: it gets a TCP socket either by accepting on a local server
 * socket (the USB path) or by connecting to the configured server, then hands the socket's input
 * stream to a new PlayingEngine. createUsbSocket must run before connectToPort is given the USB
 * port, because that branch accepts on the server socket it opens. connectToPort and stopProcesses
 * share the data socket, the static server socket and the current engine, and stopProcesses tears
 * all of them down.
 */
package com.norteza.Audio;

import com.norteza.util.Logger;
import com.norteza.util.SettingsManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class AudioChannel {
	PlayingEngine mPlayingEngine;
	private static ServerSocket USBDataSocket;
	private static int USB_DATA_TIMEOUT = 20000;
	private static int USB_DATA_SOUND_PORT = 53424;
	private static AudioChannel instance;
	private Socket dataSocket = null;
	private String className = "AudioChannel";
	
	public static AudioChannel getInstance() {
		if( instance == null ) {
			instance = new AudioChannel();
		}
		return instance;
	}
	
	public void createUsbSocket() throws IOException {
		Logger.d(" creating via USB");
		if( USBDataSocket != null && !USBDataSocket.isClosed() ) USBDataSocket.close();
		USBDataSocket = new ServerSocket(USB_DATA_SOUND_PORT);
		// accept on this socket throws SocketTimeoutException if no client arrives within 20000
		// ms, and connectToPort turns that into a false result.
		USBDataSocket.setSoTimeout(USB_DATA_TIMEOUT);
	}

	public boolean connectToPort( int dataPortNumber ) {

		boolean retValue = true;
		if(dataSocket != null            ) {
			// the USB server socket may already be the fresh one for this connect: keep it open
			ServerSocket usbSocket = USBDataSocket;
			USBDataSocket = null;
			 stopProcesses();
			USBDataSocket = usbSocket;
		}
		try {
			Logger.d("AudioChannel: Inside connectToPort " + dataPortNumber);
			InputStream inputDataStream;
			boolean lowLatency = false;
			// Only the USB port takes this branch, and only it sets lowLatency, which shrinks the
			// player's AudioTrack buffer and its backlog limit.
			if( dataPortNumber == USB_DATA_SOUND_PORT ) {
				if( USBDataSocket == null ) {
					throw new IllegalStateException("Audio USB socket is null");
				}
				dataSocket = USBDataSocket.accept();
				lowLatency = true;
			} else {
				InetSocketAddress socAddress = new InetSocketAddress(SettingsManager.getServerIp(), dataPortNumber);        	
				if ( dataSocket != null  && dataSocket.isConnected() ) {
					try {
						dataSocket.close();
					} catch( Exception e ) {
						Logger.e( "Unable to close data socket" );
					}
				}
				dataSocket = new Socket();
				// Throws SocketTimeoutException if the connect does not finish within 5000 ms.
				dataSocket.connect(socAddress, 5000);
			}
			dataSocket.setTcpNoDelay(true);
			inputDataStream = dataSocket.getInputStream();     
			// Interrupts the threads of any previous engine before the new engine starts its own,
			// so the new threads are not hit.
			PlayingEngine.stopEngine();
			mPlayingEngine = new PlayingEngine(inputDataStream, lowLatency );
			mPlayingEngine.startPlay();
		} catch (UnknownHostException e) {
			Logger.e("AudioChannel: Exception in connectToPort " + e.toString());
			retValue = false;
			stopProcesses();
		}
		catch (SocketTimeoutException e) {
			Logger.e("AudioChannel: Exception in connectToPort " + e.toString());
			retValue = false;
			stopProcesses();
		}            
		catch (IOException e) {
			Logger.e("AudioChannel: Exception in connectToPort " + e.toString());
			retValue = false;
			stopProcesses();
		}	            
		return retValue;
	}    
	
	public void stopProcesses() {
		try {
			PlayingEngine.stopEngine();
			if(dataSocket != null) {
				if(dataSocket.isConnected()) {
					dataSocket.shutdownInput();
					dataSocket.shutdownOutput();
				}
				dataSocket.close();
				dataSocket = null;
			}
			// Because the USB server socket is closed here, a later USB connect needs
			// createUsbSocket again.
			if( USBDataSocket != null ) {
				USBDataSocket.close();
				USBDataSocket = null; 
			}			
		}
		catch (IOException e) {
			Logger.e(className+": Exception in stopProcess " + e.toString());
		}
		catch (NullPointerException e) {
			Logger.e(className+": Exception in stopProcess " + e.toString());
		}
		catch (Exception e) {
			Logger.e(className+": Exception in stopProcess " + e.toString());
		}
	}
}
