/*
 * Opens the control socket in connectToServer and the data socket in connectToPort. Each gets a
 * ListenToSocket reader thread and a SendDataThread writer. The readers split the stream into
 * length-prefixed messages and hand them to onAcceptSocketTelemetry or onAcceptSocketData. About
 * once per second they post the measured throughput as a ConnectionSpeedEvent. Both readers and
 * stopProcesses share the stopProcess flag. The first reader to hit a bad length, a zero length or
 * a read failure posts one error event and sets the flag; the other reader then ends too.
 * stopProcesses stops the writers, interrupts the readers and closes both sockets.
 */
package com.norteza.ServerInteractionManager;

import com.norteza.VirtualScreenDisplay.ConnectionActivity;
import com.norteza.VirtualScreenDisplay.ScreenConstants;
import com.norteza.VirtualScreenDisplay.ThreadEvent;
import com.norteza.events.MessageEvent;
import com.norteza.util.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.greenrobot.eventbus.EventBus;

/**
 * Wi-Fi transport: a control socket and a data socket to the same host. Every message on both is a
 * 4-byte little-endian length followed by that many bytes, as on the USB channel.
 */
public class TCPChannelManager extends BaseChannelManager
{
    private static final String className = TCPChannelManager.class.getSimpleName();
    /**
     * In milliseconds; a host that does not answer within 10 seconds makes openSocket throw
     * IOException.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private String serverAddress;
    private Socket controlSocket;
    private Socket dataSocket;
    private SendDataThread mSendControlThread = null;
    private SendDataThread mSendDataThread = null;
    private ListenToSocket controlListener;
    private ListenToSocket dataListener;

    public boolean connectToServer(String in_serverIpAddress, int portNumber)
    {
        boolean bRet = true;
        try
        {
            Logger.d(className + ": Inside ConnectToServer. Connect type Wi-Fi " + in_serverIpAddress + ":" + portNumber);
            serverAddress = in_serverIpAddress;
            controlSocket = openSocket(portNumber);
            // The control reader is flagged as not data, so its messages go to
            // onAcceptSocketTelemetry and it never waits for the virtual screen.
            controlListener = new ListenToSocket(controlSocket.getInputStream(), false);
            controlListener.setName("ConnectionChannelThread");
            controlListener.start();
            mSendControlThread = new SendDataThread(controlSocket.getOutputStream(), "ConnectionChannelThread");
        }
        catch (IOException ex)
        {
            Logger.e(className + ": Can't connect to server", ex);
            // On failure the list screen's spinner is dismissed, if that screen's handler exists,
            // and false is returned; fields set before the failure keep their values.
            if (ConnectionActivity.listScreenHandler != null)
                ConnectionActivity.listScreenHandler.sendEmptyMessage(ScreenConstants.DISMISS_SPINNER_PROGRESS_BAR);
            bRet = false;
        }
        return bRet;
    }

    @Override
    public boolean connectToPort(int dataPortNumber)
    {
        try
        {
            Logger.d(className + ": connect data channel to port " + dataPortNumber);
            dataSocket = openSocket(dataPortNumber);
            // Flagged as data, so this reader acknowledges each frame and may block until the
            // virtual screen is shown.
            dataListener = new ListenToSocket(dataSocket.getInputStream(), true);
            dataListener.setName("DataChannelThread");
            dataListener.start();
            mSendDataThread = new SendDataThread(dataSocket.getOutputStream(), "DataChannelThread");
            return true;
        }
        catch (IOException ex)
        {
            Logger.e(className + ": Can't connect data channel", ex);
            return false;
        }
    }

    private Socket openSocket(int port) throws IOException
    {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(serverAddress, port), CONNECT_TIMEOUT);
        // Disables Nagle's algorithm so small control messages are sent at once instead of being
        // batched.
        socket.setTcpNoDelay(true);
        return socket;
    }

    public void stopProcesses()
    {
        // Set before the sockets are closed, so readers that fail on the closed socket see the
        // flag and post no error.
        stopProcess = true;
        Logger.d(className + ": In StopProcess ");
        if (mSendControlThread != null)
            mSendControlThread.stop();
        if (mSendDataThread != null)
            mSendDataThread.stop();
        if (controlListener != null)
            controlListener.interrupt();
        if (dataListener != null)
            dataListener.interrupt();
        // Closing makes any readFully blocked on the socket throw, which ends the reader; the
        // interrupts end a reader waiting in VSCREEN_WAIT.await.
        closeSocket(controlSocket);
        closeSocket(dataSocket);
    }

    private void closeSocket(Socket socket)
    {
        try
        {
            // A socket is null when its connect step never ran.
            if (socket != null)
                socket.close();
        }
        catch (IOException ignored)
        {
        }
    }

    public void signalVirtualScreenShown()
    {
        // Releases the data reader that holds the next frame until the virtual screen appears;
        // without a data channel this does nothing.
        if (dataListener != null)
            dataListener.VSCREEN_WAIT.signal();
    }

    public void sendData(byte[] byteData)
    {
        // Both sendData and sendSignalData use the control socket; only sendDataData writes to the
        // data socket.
        send(mSendControlThread, byteData);
    }

    public void sendSignalData(byte[] byteData)
    {
        send(mSendControlThread, byteData);
    }

    public void sendDataData(byte[] byteData)
    {
        send(mSendDataThread, byteData);
    }

    private void send(SendDataThread thread, byte[] byteData)
    {
        // A send before the matching connect, or after it failed, is logged and dropped.
        if (thread != null)
            thread.send(byteData);
        else
            Logger.d("null pointer in sendData");
    }

    private class ListenToSocket extends Thread
    {
        private final DataInputStream mIn;
        private final boolean isData;
        /**
         * Each reader has its own event, but only the data reader ever waits on it.
         */
        private final ThreadEvent VSCREEN_WAIT = new ThreadEvent();

        ListenToSocket(InputStream input, boolean isData)
        {
            mIn = new DataInputStream(input);
            this.isData = isData;
        }

        public void run()
        {
            long nCurTime;
            long nStartTime = System.currentTimeMillis();
            int nBps = 0;
            // Reused for every message header; only the payload array is new each time.
            byte[] lengthBytes = new byte[4];
            while (!stopProcess)
            {
                try
                {
                    mIn.readFully(lengthBytes);
                    int bytesReceived = ByteArrayToInt(lengthBytes);
                    nCurTime = System.currentTimeMillis();
                    // Counted before the length checks below, so a rejected length is also added
                    // to the window.
                    nBps += bytesReceived;
                    // The window closes after more than 1000 ms, e.g. three 500,000-byte frames
                    // over 1,200 ms send 1,500,000 with both times to calculateSpeed, and counting
                    // restarts from zero.
                    if (nCurTime - nStartTime > 1000)
                    {
                        double speed = calculateSpeed(nBps, nStartTime, nCurTime);
                        nStartTime = System.currentTimeMillis();
                        nBps = 0;
                        EventBus.getDefault().post(new ConnectionSpeedEvent(speed));
                    }

                    // More than 10,000,000 bytes or a negative length ends this reader; the error
                    // is posted only if no stop is already under way.
                    if (bytesReceived > 10000000 || bytesReceived < 0)
                    {
                        Logger.e(getName() + ": Disconnect. Data length is to big. length = " + bytesReceived);
                        if (!stopProcess)
                        {
                            EventBus.getDefault().post(new MessageEvent(ScreenConstants.HANDLE_ERROR_ON_MAIN_SCR));
                            stopProcess = true;
                        }
                        break;
                    }
                    else if (bytesReceived > 0)
                    {
                        // A new array for each message, so a handler may keep it after the next
                        // read.
                        byte[] data = new byte[bytesReceived];
                        mIn.readFully(data);
                        if (!isData)
                        {
                            onAcceptSocketTelemetry(bytesReceived, data);
                        }
                        else
                        {
                            // The frame is acknowledged to the server before it is decoded.
                            ConnectionActivity.ccMngr.sendFrameReceived();
                            onAcceptSocketData(bytesReceived, data);
                            // While the virtual screen is not shown, the data reader pauses after
                            // each frame until signalVirtualScreenShown or an interrupt, which
                            // also stops the server's frames from being read; the control reader
                            // keeps running.
                            if (!ConnectionActivity.isVirtualScreenShown())
                            {
                                try
                                {
                                    Logger.e(getName() + ": Waiting for Virtual screen to be shown");
                                    VSCREEN_WAIT.await();
                                }
                                catch (InterruptedException e)
                                {
                                    // After an interrupt the loop goes on and checks stopProcess
                                    // before reading again.
                                    Logger.w(getName() + ": Stop wait", e);
                                }
                            }
                        }
                    }
                    else
                    {
                        // A zero length is taken as the server closing the channel;
                        // remoteSocketClosedNotified records that this side was told.
                        Logger.e(getName() + ": Disconnect. Data length is 0. length = " + bytesReceived);
                        if (!stopProcess)
                        {
                            EventBus.getDefault().post(new MessageEvent(ScreenConstants.SERVER_SEND_ZERO_BYTE));
                            remoteSocketClosedNotified = true;
                            stopProcess = true;
                        }
                        break;
                    }
                }
                catch (IOException e)
                {
                    // Covers every read failure, including end of stream and a socket closed by
                    // stopProcesses.
                    Logger.e(getName() + ": Can't read size", e);
                    if (!stopProcess)
                    {
                        EventBus.getDefault().post(new MessageEvent(ScreenConstants.HANDLE_ERROR_ON_MAIN_SCR));
                        stopProcess = true;
                    }
                    break;
                }
            }
        }
    }
}
