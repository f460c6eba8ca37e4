/*
 * Turns connectivity broadcasts into calls on an IWifiStatusChanged receiver given at
 * construction. A connectivity change picks one of wifiIsAvailable, wifiNotConnected or
 * wifiDisabled from the carried NetworkInfo, while a Wi-Fi network-state change is only logged.
 */
package com.norteza.ServerInteractionManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.norteza.util.Logger;

public class WIFIBroadcastReceiver extends BroadcastReceiver
{
	private String className = "WIFIBroadcastReceiver";
	private IWifiStatusChanged mReceiver;
	public WIFIBroadcastReceiver(IWifiStatusChanged receiver)
	{
		mReceiver=receiver;
	}
	
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if (action.equalsIgnoreCase( ConnectivityManager.CONNECTIVITY_ACTION ))
		{
			NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			
			// isAvailable is used only for the log line; the callbacks below are chosen from their
			// own checks.
			boolean isAvailable = false;
			if(networkInfo.isAvailable() && networkInfo.isConnected() && !networkInfo.isFailover() && networkInfo.isConnectedOrConnecting())
			     isAvailable = true;		
			Logger.e(className + ":WIFI State changed isAvailable " + isAvailable  );
			
			// Available and not failover: connected calls wifiIsAvailable, otherwise
			// wifiNotConnected; unavailable or failover calls wifiDisabled. The network type in
			// the extra is not checked.
			if(networkInfo.isAvailable() && !networkInfo.isFailover() )
			{
				Logger.e(className + ":WIFI IS AVAILABLE" );
				if(networkInfo.isConnected())
				{
				    mReceiver.wifiIsAvailable();
				}
				else
			    {
			        mReceiver.wifiNotConnected();
			    }
			}
			else
			{
			    mReceiver.wifiDisabled();
			}
		}
        else if(action.equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        {
            // This branch logs the state and calls no receiver method.
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            
            boolean isAvailable = false;
            if(networkInfo.isAvailable() && networkInfo.isConnected() && !networkInfo.isFailover() && networkInfo.isConnectedOrConnecting())
                 isAvailable = true;      
            Logger.e(className + ": 1* WIFI State changed isAvailable " + isAvailable  );
		}
		else
		{
		    Logger.e("Unknown intent from WiFi, " + intent );
		}
	}	
}
