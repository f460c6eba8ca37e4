/*
 * Opens a USB accessory link and keeps at most one UsbConnectThread, with this object registered
 * as its listener. The UsbManager comes from the application object's system service at
 * construction. openAccessoryDidTap() opens an attached accessory or shows an alert explaining why
 * it cannot, and the send methods forward to the open thread. When the thread reports shutdown,
 * the reference is cleared, so a later tap can open a new link.
 */
package com.norteza.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.support.v7.app.AlertDialog;

import com.norteza.base.IDisplayApp;

public class UsbConnectionManager implements UsbConnectThread.Listener {

	protected UsbManager mUsbManager;
	protected UsbConnectThread mUSBAccessoryThread;
	private static final String ACTION_USB_PERMISSION = "com.norteza.virtualscreen.USBPERMISSION";
	
	public void registerUsbReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		filter.addAction(ACTION_USB_PERMISSION);
	}

	public UsbConnectionManager(){
		mUsbManager = (UsbManager) IDisplayApp.getInstance().getSystemService(
				Context.USB_SERVICE);
	}
	private void openUsbConnection(Context context) {
		if (mUSBAccessoryThread != null) {
			showDialogWith(context, "Accessory is already opened.");
		} else {
			UsbAccessory[] accessories = mUsbManager.getAccessoryList();
			if (accessories != null && accessories.length > 0) {
				// Only accessories[0] is used, even when several are listed. The descriptor from
				// openAccessory goes to the thread, which starts reading at once.
				mUSBAccessoryThread = new UsbConnectThread(
						mUsbManager.openAccessory(accessories[0]), this);
			} else {
				showDialogWith(
						context,
						"The device is not in the accessory mode or there are no attached accessories yet. Please open the desktop application and reconnect the USB wire.");
			}
		}

	}
	
	public void openAccessoryDidTap(Context activity) {
		openUsbConnection(activity);
	}
	
	/**
	 * Requires an open link: mUSBAccessoryThread is null before the first open and after shutdown,
	 * and calling then throws NullPointerException.
	 */
	public void sendHandshakeDidTap() {
		mUSBAccessoryThread.sendHandshakeMessage();
	}
	
	public void sendStartPingDidTap() {
		mUSBAccessoryThread.sendStartPingMessage();
	}

	public void sendRegularPingDidTap() {
		mUSBAccessoryThread.sendRegularPingMessage();
	}
	
	// USB broadcasts are recognised but no action is taken on them
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
				boolean perm = intent.getBooleanExtra(
						UsbManager.EXTRA_PERMISSION_GRANTED, false);
				if (perm) {
				}
			} else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
			} else if (ACTION_USB_PERMISSION.equals(action)) {
			}
		}

	};

	/**
	 * Shows an alert titled Alert with one OK button that only dismisses it. The context must be
	 * able to host a dialog, such as an activity.
	 */
	private void showDialogWith(Context activity, String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.setTitle("Alert");
		alertDialog.setMessage(message);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.show();

	}

	@Override
	public void onAccessoryRead(String data) {
		
	}

	@Override
	public void onAccessoryShutdown() {
		// Called from the reading thread when its stream ends or fails, not from the main thread.
		mUSBAccessoryThread = null;
	}
}
