/*
 * Searches the local Wi-Fi network over multicast DNS for services of type MSM_TYPE using JmDNS,
 * and passes what it finds to a JmDNSListener bound to the screen's Handler. startProbe and
 * stopProbe are synchronized on this object and share the jmdns instance and the multicast lock. A
 * start first stops any running probe, and the lock is held only while a JmDNS exists. The
 * InThread variants run these calls on new threads. Probing is skipped once the connection
 * handshake is done, and when there is no Wi-Fi address, checkWifiState posts a Wi-Fi status
 * message instead.
 */
package com.norteza.VirtualScreenDisplay;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.norteza.util.Logger;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceListener;

public class ServiceNetworkFounder {
  
  private final String HOSTNAME = "Android iDisplay";
  private final String MSM_TYPE = "_msm_video_control_service._tcp.local.";
  private WifiManager.MulticastLock mLock = null;
  private JmDNS jmdns;
  private JmDNSListener jmDnsListener;
  Handler screenHandler;
  private Context context;
    
  public ServiceNetworkFounder(Context context, Handler screenHandler) {
    
    this.jmDnsListener = new JmDNSListener(screenHandler);
    this.screenHandler = screenHandler;
    this.context = context;
    
  }
  
  private synchronized void startProbe(boolean silentSearch) throws Exception {
    if (!ConnectionActivity.ccMngr.isHandshakeDone()) {
    
    	if (jmdns != null) {
    		stopProbe(jmDnsListener);
        }
      // Results from any earlier search are dropped so the new search starts empty; a silent
      // search leaves the visible list alone.
      jmDnsListener.resetResolvedServices();
      
      if (!silentSearch)
        screenHandler.sendEmptyMessage(
            ScreenConstants.CLEAR_SERVER_LIST);
      
      WifiManager wifi = (WifiManager) 
        context.getSystemService(Context.WIFI_SERVICE);
      WifiInfo wifiinfo = wifi.getConnectionInfo();
      int intaddr = wifiinfo.getIpAddress();
      
      if (intaddr != 0) {
    	 // the IP address is stored little-endian
    	 byte[] byteaddr = new byte[] { (byte) (intaddr & 0xff),
            (byte) (intaddr >> 8 & 0xff), (byte) (intaddr >> 16 & 0xff),
            (byte) (intaddr >> 24 & 0xff) };
    	 // For example, intaddr 0x0100A8C0 gives the bytes C0, A8, 00, 01, which is the address
    	 // 192.168.0.1.
    	 InetAddress addr = InetAddress.getByAddress(byteaddr); 
    	 Logger.d(String.format("found intaddr=%d, addr=%s", intaddr, addr.toString()));
      
    	 mLock = wifi.createMulticastLock("TunesRemote lock");
    	 // Android drops incoming multicast packets unless a multicast lock is held. With
    	 // reference counting, each acquire needs exactly one release, which comes from stopProbe
    	 // or from the finally block below.
    	 mLock.setReferenceCounted(true);
    	 mLock.acquire();
      try {
          jmdns = JmDNS.create(addr, HOSTNAME);
          jmdns.addServiceListener(MSM_TYPE, jmDnsListener);  
      } catch (NoSuchMethodError ex) {
          Logger.e("Can't create jmdns");
          jmdns = null;
      } finally {
          // Without a JmDNS no stopProbe releases the lock, so it is released here.
          if (jmdns == null) {
              mLock.release();
              mLock = null;
          }
      }
      
      } else
        checkWifiState();
    }
  }
  
  /**
   * Exceptions thrown by startProbe end only this thread and are logged with the caller's label.
   */
  public void starProbeInThread(final String where, final boolean silentSearch) {
    Thread th = new Thread(new Runnable() {
      @Override
      public void run() {
      try {
    	  Logger.d("start probe " + where);
    	  startProbe(silentSearch);
      }
      catch (Exception e) {
        Logger.d(String.format("onCreate Error: %s", e.getMessage()));
      }
      }
    }, "Start at " + where);
   th.start();
  }
  
  public synchronized void stopProbe(ServiceListener listener) {
    if (jmdns != null) {
      jmdns.removeServiceListener(MSM_TYPE, listener);
      try {
    	  jmdns.close();
    	  jmdns = null;
      } catch (IOException e) {
        Logger.d(String.format(
      "ZeroConf Error: %s", e.getMessage()));
      }
      // The lock is released whether or not close threw.
      if (mLock != null) {
    	mLock.release();
    	mLock = null;
      }
    }
  }
  
  public void stopProbeInThread() {    
    // The listener is captured before the thread starts, and stopProbe waits for any running
    // startProbe because both are synchronized.
    final ServiceListener listener = jmDnsListener;
    new Thread(new Runnable() {
      @Override
      public void run() {
        stopProbe(listener);
      }
    }).start();
  }
  
  public void checkWifiState() {
    
    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiinfo = wifi.getConnectionInfo();
    int intaddr = wifiinfo.getIpAddress();
    if (wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
      screenHandler.sendEmptyMessage(ScreenConstants.WIFI_IS_DISABLED);  
    }
    else if (intaddr == 0) {
      screenHandler.sendEmptyMessage(ScreenConstants.WIFI__NOT_CONNECTED);
    }
  }
}
