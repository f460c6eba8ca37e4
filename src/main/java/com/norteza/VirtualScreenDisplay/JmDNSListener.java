/*
 * Forwards mDNS discovery events to the server list screen's handler. A static counter tracks
 * outstanding lookups. Each added or removed event raises the counter and starts a thread that
 * looks up the service and then lowers it; whichever thread brings it to zero posts
 * SEARCH_FINSHED. serviceResolved builds a ServerItem from the address, port and TXT properties
 * and posts it as UPDATE_SERVER_LIST.
 */
package com.norteza.VirtualScreenDisplay;

import android.os.Handler;
import android.os.Message;

import com.crittercism.app.Crittercism;
import com.norteza.util.Logger;
import com.norteza.util.ServerItem;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

/**
 * Forwards mDNS discovery to the list screen's handler. UPDATE_SERVER_LIST carries a ServerItem;
 * SEARCH_FINSHED means no lookups remain pending.
 */
public class JmDNSListener implements ServiceListener {

    /**
     * Static, so all listener instances share one count; resetResolvedServices sets it back to 0.
     */
    static final AtomicInteger howManyResolved = new AtomicInteger();
    Handler listScreenHandler;

    public JmDNSListener(Handler handler) {
        this.listScreenHandler = handler;
    }

    @Override
    public void serviceAdded(ServiceEvent event) {
        // Counting on the caller's thread before the lookup thread starts means a lookup that is
        // already finishing cannot see zero while this one is still pending.
        howManyResolved.incrementAndGet();
        final ServiceEvent ev = event;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The returned info is discarded; resolved services reach the list through
                    // serviceResolved.
                    ev.getDNS().getServiceInfo(ev.getType(), ev.getName());
                } catch (RejectedExecutionException ex) {
                    Logger.e("exception in serviceAdded", ex);
                }
                // A rejected lookup is logged and still counted down. With three events pending,
                // only the thread that takes the count from 1 to 0 sends the message.
                if (howManyResolved.decrementAndGet() == 0)
                    listScreenHandler.sendEmptyMessage(ScreenConstants.SEARCH_FINSHED);
            }
        }, event.toString()).start();
    }

    @Override
    public void serviceRemoved(ServiceEvent event) {
        // A removal runs the same counted lookup as an addition.
        howManyResolved.incrementAndGet();
        final ServiceEvent ev = event;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ev.getDNS().getServiceInfo(ev.getType(), ev.getName());
                } catch (RejectedExecutionException ex) {
                    Logger.e("exception in serviceAdded", ex);
                }
                if (howManyResolved.decrementAndGet() == 0)
                    listScreenHandler.sendEmptyMessage(ScreenConstants.SEARCH_FINSHED);
            }
        }, event.toString()).start();
    }

    @Override
    public void serviceResolved(ServiceEvent event) {

        final String ip = event.getInfo().getHostAddress();
        final int port = event.getInfo().getPort();
        Crittercism.leaveBreadcrumb("serviceResolved: " + ip + ":" + port);
        // The event name becomes the server name, and the os and hosttype TXT properties pick the
        // enum values.
        ServerItem si = ServerItem.CreateServerItem(event.getName(), ip, port, parseServerType(event), parseDeviceType(event));
        // arg1 is 1, arg2 is 0 and obj is the ServerItem; Message.obtain sets listScreenHandler as
        // the target.
        Message msg = Message.obtain(listScreenHandler, ScreenConstants.UPDATE_SERVER_LIST, 1, 0, si);
        listScreenHandler.sendMessage(msg);
    }

    private static ServerItem.ServerType parseServerType(final ServiceEvent event){
        final String os = event.getInfo().getPropertyString("os");
        if (os != null) {
            // Matching is exact and case-sensitive: "win" gives WINDOWS, "mac" gives MAC, and a
            // missing or other value gives UNKNOWN.
            if("win".equals(os)) {
                return  ServerItem.ServerType.WINDOWS;
            } else if("mac".equals(os)) {
                return  ServerItem.ServerType.MAC;
            }
        }
        return ServerItem.ServerType.UNKNOWN;
    }

    private static ServerItem.DeviceType parseDeviceType(final ServiceEvent event){

        final String deviceType = event.getInfo().getPropertyString("hosttype");
        if (deviceType != null) {
            // "notebook" and "desktop" map exactly; anything else, including a missing property,
            // gives UNKNOWN.
            if("notebook".equals(deviceType)) {
                return  ServerItem.DeviceType.NOTEBOOK;
            } else if("desktop".equals(deviceType)) {
                return  ServerItem.DeviceType.DESKTOP;
            }
        }
        return ServerItem.DeviceType.UNKNOWN;
    }

    public void resetResolvedServices() {
        howManyResolved.set(0);
    }
}
