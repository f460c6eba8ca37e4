/*
 * Opens the first attached USB accessory, wraps its file descriptor in an input and an output
 * stream, and starts a listener thread that reads framed packets and posts their payloads on
 * EventBus. Outgoing payloads get a 12-byte little-endian header of three ints (1, message type,
 * payload length) and go to a SendDataThread. connectToServer must run before any send or listen,
 * and stopProcesses ends both threads through the shared stopProcess flag, then closes the streams
 * and the descriptor. buffer, pending and bos hold the read state and are used only from the
 * listener thread.
 */
package com.norteza.ServerInteractionManager;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.norteza.VirtualScreenDisplay.ConnectionActivity;
import com.norteza.VirtualScreenDisplay.ScreenConstants;
import com.norteza.VirtualScreenDisplay.ThreadEvent;
import com.norteza.base.IDisplayApp;
import com.norteza.events.MessageEvent;
import com.norteza.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.greenrobot.eventbus.EventBus;

public class USBChannelManager extends BaseChannelManager
{	
    private  static final String className = USBChannelManager.class.getSimpleName();
    private  SendDataThread mSendUSBThread = null;
    private FileOutputStream mOutputStream;
    private FileInputStream mInputStream;
    /**
     * Collects the payload of the packet being read; the listener resets it after each read so the
     * next packet starts empty.
     */
    private ByteArrayOutputStream bos = new ByteArrayOutputStream();

    private ListenToUSBSocket listenerUSB;
    private ParcelFileDescriptor parcelFileDescriptor;
    private UsbManager mUsbManager = (UsbManager) IDisplayApp.getInstance().getSystemService(Context.USB_SERVICE);
    /**
     * 16 KiB read buffer: a header and the start of a payload land here, and any bytes past the
     * current packet are moved to its front for the next read.
     */
    private byte[] buffer = new byte[1024 * 16];
    // bytes of the next packets that a read brought in after the current packet
    private int pending = 0;

    public boolean connectToServer(String in_serverIpAddress,int portNumber)
    {
        // Any failure while opening, such as an empty accessory list or a failed open, lands in
        // the catch, hides the spinner and returns false.
        boolean bRet = true;         
        try
        {
            Logger.d(className + ": Inside ConnectToServer. Connect type USB ");
            UsbAccessory[] accessories = mUsbManager.getAccessoryList();
            parcelFileDescriptor = mUsbManager.openAccessory(accessories[0]);
            mOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
            mInputStream  = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
            listenerUSB = new ListenToUSBSocket(mInputStream);
            listenerUSB.setName("ConnectionChannelThread");
            listenerUSB.setPriority(Thread.NORM_PRIORITY);
            listenerUSB.start();
            mSendUSBThread = new SendDataThread(mOutputStream,"ConnectionChannelThread");
        }
        catch (Throwable ex)
        {
            ConnectionActivity.listScreenHandler.sendEmptyMessage(ScreenConstants.DISMISS_SPINNER_PROGRESS_BAR);
            bRet = false;
        }
         
        return bRet;
    }

    @Override
    public boolean connectToPort(int dataPortNumber)
    {
    	// Returns true without opening anything.
    	return true;
    }

    public void stopProcesses()
    {
        // Set first so the listener loop stops at its next check even if the steps below throw.
        stopProcess = true;
        try
        {
            Logger.d(className + ": In StopProcess ");
            if(mSendUSBThread!=null)
                mSendUSBThread.stop();

            if(listenerUSB!=null)
            	listenerUSB.interrupt();

            closeStreams();

        }
        catch (Exception e)
        {
        	Logger.e(className + ": Exception in stopProcess " + e.toString());
        }
    }

    public void signalVirtualScreenShown()
    {
        if(this.listenerUSB!=null)
        	this.listenerUSB.VSCREEN_WAIT.signal();
    }

    public void sendSignalData(byte[] byteData)
    {
        if(mSendUSBThread!=null)
        {
            try
            {
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                // Frame for type 102 carries the whole array, so a 5-byte payload becomes 17
                // bytes: 01000000 66000000 05000000 and then the 5 bytes.
                os.write(intToBytes(1));
                os.write(intToBytes(102));
                os.write(intToBytes(byteData.length));
                os.write(byteData, 0, byteData.length);
                Logger.d("Signal to desktop"+ toHexadecimal(os.toByteArray()));
                mSendUSBThread.send(os.toByteArray());
                os.close();
            }
            catch(Exception e)
            {
            	Logger.d("Exception while sending telemetry data");
            }
        }
        else
        	Logger.d("null pointer in sendData");
    }

    public void sendDataData(byte[] byteData)
    {
        if(mSendUSBThread!=null)
        {
            try
            {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                os.write(intToBytes(1));
                os.write(intToBytes(101));
                // The first 4 bytes of byteData are skipped: a 20-byte array gives length 16 and
                // 28 bytes sent. An array shorter than 4 gives a negative length, the write
                // throws, the catch logs it and nothing is sent.
                os.write(intToBytes(byteData.length -4));
                os.write(byteData, 4, byteData.length-4);
                mSendUSBThread.send(os.toByteArray());
                os.close();
            }
            catch(Exception e)
            {
            	Logger.d("Exception while sending telemetry data");
            }
        }
        else
        	Logger.d("null pointer in sendData");
    }
    
    public void sendData(byte[] byteData)
    {
        if(mSendUSBThread!=null)
        {
            try
            {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                os.write(intToBytes(1));
                // Same layout as sendDataData with type 100 instead of 101.
                os.write(intToBytes(100));
                os.write(intToBytes(byteData.length -4));
                os.write(byteData, 4, byteData.length-4);
                mSendUSBThread.send(os.toByteArray());
                os.close();
            }
            catch(Exception e)
            {
            	Logger.d("Exception while sending telemetry data");
            }
        }
        else
        	Logger.d("null pointer in sendData");
    }

    private class ListenToUSBSocket extends Thread
    {
        private InputStream mIn = null;
        private ThreadEvent VSCREEN_WAIT;

        ListenToUSBSocket(InputStream input)
        {
            VSCREEN_WAIT = new ThreadEvent();
            mIn = input;
        }

        public void run()
        {
            long nCurTime = 0;
            long nStartTime = System.currentTimeMillis();
            int nBps = 0;
            USBPacket packet = null;
            int bytesReceived = 0;
            while (stopProcess == false)
            {
                try
                {
                    packet = readBytesFromInputStream(mIn);
                    bos.reset();
                    nCurTime = System.currentTimeMillis();
                    // nBps sums payload bytes until more than 1000 ms have passed, then
                    // calculateSpeed gets the total and the window, and the counters restart.
                    nBps += packet.length;
                    bytesReceived = packet.length;
                    int nMsgType = packet.type;
                    if(nCurTime - nStartTime > 1000)
                    {
                        double speed = calculateSpeed(nBps, nStartTime, nCurTime);
                        nStartTime = System.currentTimeMillis();
                        nBps = 0;
                        EventBus.getDefault().post(new ConnectionSpeedEvent(speed));
                    }
                    
                    if(bytesReceived > 10000000)
                    {
                        Logger.e(getName() + ": Disconnect. Data length is to big. length = " + bytesReceived);
                        if(!stopProcess)
                        {
                            EventBus.getDefault().post(new MessageEvent(ScreenConstants.HANDLE_ERROR_ON_MAIN_SCR));
                            stopProcess = true;
                        }
                        break;
                    }
                    else if(bytesReceived > 0)
                    {
                        // Only types 100 and 101 are posted; packets of any other type are read
                        // and dropped.
                        if(nMsgType  == 100)
                            EventBus.getDefault().post(new TelemetryMessageEvent(packet.length, packet.data));
                        if(nMsgType  == 101)
                        {
                        	// For type 101 this calls sendFrameReceived, posts the data, then
                        	// blocks until signalVirtualScreenShown or an interrupt if the virtual
                        	// screen is not yet shown.
                        	ConnectionActivity.ccMngr.sendFrameReceived();
                            EventBus.getDefault().post(new DataMessageEvent(packet.length, packet.data));
                            if( !ConnectionActivity.isVirtualScreenShown() )
                            {
                                try
                                {
                                    Logger.e(getName() + ": Waiting for Virtual screen to be shown");
                                    VSCREEN_WAIT.await();
                                }
                                catch (InterruptedException e)
                                {
                                    Logger.w(getName() + ": Stop wait", e);
                                }
                            }
                        }
                    }
                    else
                    {
                        Logger.e(getName() + ": Disconnect. Data length is 0. length = " + bytesReceived);
                        EventBus.getDefault().post(new MessageEvent(ScreenConstants.SERVER_SEND_ZERO_BYTE));
                        remoteSocketClosedNotified = true;
                        stopProcess = true;
                        break;
                    }
                }
                catch (IOException e)
                {
                    Logger.e(getName() + ": Can't read size", e);
                    if(!stopProcess)
                    {
                        EventBus.getDefault().post(new MessageEvent(ScreenConstants.HANDLE_ERROR_ON_MAIN_SCR));
                        stopProcess = true;
                    }
                    break;
                }
            }
        }
    }

    private void closeStreams()
    {
        // Fields are nulled after closing so a second call skips them; both streams sit on the
        // same descriptor, which is closed last.
        if (mInputStream != null)
        {
            closeStream(mInputStream);
            mInputStream = null;
        }
        if (mOutputStream != null)
        {
            closeStream(mOutputStream);
            mOutputStream = null;
        }
        if (parcelFileDescriptor != null)
        {
            closeDescriptor(parcelFileDescriptor);
            parcelFileDescriptor = null;
        }
    }

    private void closeStream(Closeable closable)
    {
        try
        {
            closable.close();
        }
        catch (IOException ignored)
        {
        }
    }

    private void closeDescriptor(ParcelFileDescriptor closable)
    {
        try
        {
            closable.close();
        }
        catch (IOException ignored)
        {
        }
    }
    
    public byte[] intToBytes(int i)
    {
        // Little-endian, so 102 becomes the bytes 66 00 00 00, matching how
        // readBytesFromInputStream decodes headers.
        ByteBuffer bb = ByteBuffer.allocate(4); 
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(i); 
        return bb.array();
    }

    private static final class USBPacket
    {
        int type;
        int length;
        byte[] data;

        USBPacket(int type, byte[] data)
        {
            this.type = type;
            this.data = data;
            this.length = data.length;
        }
    }

    // Packet layout: 12-byte little-endian header (type at offset 4, payload length at offset 8), then payload
    private USBPacket readBytesFromInputStream(InputStream is) throws IOException
    {
        int packet_real_length = 0;
        int packetType;
        // Leftover bytes from the previous call are used without a read; a read returning -1
        // leaves bytes_read at -1 and the header check throws.
        int bytes_read = pending > 0 ? pending : is.read(buffer);
        // Reads more until the 12-byte header is complete, appending after bytes already held.
        while (bytes_read >= 0 && bytes_read < 12)
        {
            int n = is.read(buffer, bytes_read, buffer.length - bytes_read);
            if (n == -1)
                break;
            bytes_read += n;
        }
        if (bytes_read < 12)
            throw new IOException("Incomplete packet header");
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        packetType = bb.getInt(4);
        int payload_length = bb.getInt(8);
        if (payload_length < 0 || payload_length > 10000000)
            throw new IOException("Invalid packet length " + payload_length);
        // Example: a 100-byte read with payload_length 40 gives packet_real_length 52, writes 40
        // payload bytes, and moves the other 48 bytes to the front as pending.
        packet_real_length = payload_length + 12;
        int total_bytes = Math.min(bytes_read, packet_real_length);
        bos.write(buffer, 12, total_bytes - 12);
        pending = bytes_read - total_bytes;
        System.arraycopy(buffer, total_bytes, buffer, 0, pending);
        // Example: payload 20000 with a first read of 16384 writes 16372 bytes, then reads at most
        // the remaining 3628 so no bytes of the next packet are consumed.
        if(packet_real_length > total_bytes)
        {
            do
            {
                bytes_read = is.read(buffer, 0, Math.min(buffer.length, packet_real_length - total_bytes));
                // End of stream mid-payload ends the loop, and the packet is returned with only
                // the bytes received so far.
                if (bytes_read == -1)
                    break;
                bos.write(buffer, 0, bytes_read);
                total_bytes += bytes_read;

            } while (total_bytes < packet_real_length);
        }

        return new USBPacket(packetType, bos.toByteArray());
    }

    @Override
    public boolean isUsbConnection()
    {
        return true;
    }    
    
    private static String toHexadecimal(byte[] digest)
    {
        // Two hex digits per byte with a space after every 4 bytes, so {1,0,0,0} gives "01000000
        // ".
        String hash = "";
        final int caractCount = 4;
        int counter = 0;
    
        for (byte aux : digest)
        {
            int b = aux & 0xFF;
    
            if (Integer.toHexString(b).length() == 1) hash += "0";
    
            hash += Integer.toHexString(b);
    
            if (++counter % caractCount == 0) hash += " ";
        }
    
        return hash;
    }
}
