/*
 * Checks registration or trial status with a server through SARequest and reports one outcome to
 * an Android Handler. request starts a timeout timer, sends device data and listens for the reply.
 * Each of the three response callbacks ends in setResult, which posts a Message and sets
 * mEngineState. In RMS, slot 2 holds a license, slot 3 the registration code, slots 4 and 5
 * counters, and slot 6 a time in seconds; the static checks read these slots.
 */
package com.evrizo.sar;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norteza.util.Logger;
import com.norteza.util.RMS;
import com.norteza.util.Utils;
import com.norteza.virtualscreen.R;

import java.util.Timer;
import java.util.TimerTask;

public class SAREngine implements SAResponseListener{
	private static final String CLASS_NAME 			= "SAREngine ";
	public static final short REGISTRATION 			= 10;
	public static final short TRY 					= 11;
	public static final short ERROR 				= 12;
	
	public static final int WORKING 				= 0;
	public static final int REQUESTOK 				= 1;
	public static final int REQUESTBAD 				= 2;
	public static final int WORKINGLICENCE 			= 3;

	private static final byte REGISTRATION_SKIP_COUNT = 15;
	private static final int REGISTRATION_NEED_CHECT_TIME_INTERVAL = 10* 60 * 1000;
	private static final byte REGISTRATION_SKIP_ERROR_CONNECT_COUNT = 10;
	
	private SARequest sar;
	public String mMessage;
	public Handler mHandler = null;
	private String license;
	private boolean checkRegCodeFlag;
	public int mEngineState;
	/**
	 * Set by the first setResult and never reset in this class, so later results on the same
	 * instance are dropped.
	 */
	private boolean sendResultFlag = false;

	public SAREngine(Handler h){
		this.mHandler = h;
	}

	/**
	 * Only with a stored registration code, bumps slot 4 and returns true once it exceeds 15 or
	 * once slot 6 is at least the interval constant away from the current seconds; any exception
	 * also returns true.
	 */
	public static boolean needCheckRegistaration() {
		boolean res = false;
		try {
			String regCode = RMS.getString((short) 3);
			if (regCode.length() != 0){
				RMS.inc((short) 4);
				if ((RMS.getInt((short) 4) > REGISTRATION_SKIP_COUNT) ||
					(Utils.abs(RMS.getInt((short) 6) - (int)(System.currentTimeMillis()/1000)) >= REGISTRATION_NEED_CHECT_TIME_INTERVAL)) {
					res = true;
				}
			}
		} catch (Exception e) {
			Logger.e("SAREngine 1", e);
			res = true;
		}
		return res;
	}

	public static boolean needRegistarationPage(){
		return (RMS.getString((short) 3).length() <= 0);
	}

	public void request(final boolean checkRegCodeFlag, String license) {
		try {
			mEngineState = WORKING;
			
			// The timer is not cancelled when a response arrives; its later timeout result is then
			// ignored by setResult, but responseError still updates the RMS counters.
			new Timer().schedule(new TimerTask() {

				@Override
				public void run() {
					try{
						SAREngine.this.responseError(0, "Timeout", "");
						SAREngine.this.abort(false);
					}catch(Exception e){}
				}
			}, (checkRegCodeFlag) ? 20000:60000);

			this.checkRegCodeFlag = checkRegCodeFlag;

			// A registration check ignores the license argument and uses slot 2; either way
			// license must be non-null for equals.
			if (checkRegCodeFlag) {
				license = RMS.getString((short) 2);
			}
			this.license = license;
			if (!license.equals("")) {
				mEngineState = WORKINGLICENCE;
			}

			sar = new SARequest();

			sar.sendRequest("1", "IDISPLAY_ANDROID", 
										Utils.encodeURL(Utils.getDeviceName()),
										Utils.encodeURL(Utils.getImei()), 
										Utils.encodeURL(license),
										Utils.encodeURL(Utils.getApplicationVersion()));

			sar.setListener(this);

		} catch (Exception e) {
			Logger.e("SAREngine request", e);
		}
	}

	@Override
	public void receiveUpdateNotification(String sDesc, int mode, String sSysID, String sUpdateVerString) {
		
	}

	public void abort(boolean fromUser) {
		sar.abort();
		Logger.i("SAREngine aborting, " + (fromUser ? "user" : "timeout"));
	}

	private void setResult(short messageCode,String interalMessage) {
		setResult(messageCode, interalMessage, null);
	}
	
	/**
	 * Blocks, polling every 10 ms, until mHandler is non-null.
	 */
	private void setResult(short messageCode,String interalMessage, String aditionalInfo) {
		// wait until a handler is available
		while(mHandler == null)
		{
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {}
		}
		
		if(!sendResultFlag)
		{
			if(messageCode == TRY || messageCode == REGISTRATION)
			{
				mEngineState = REQUESTOK;
			}
			else
			{
				mEngineState = REQUESTBAD;
			}
			
			sendResultFlag = true;
			Message message = new Message();
			Bundle b = new Bundle();
			b.putInt("messagecode", messageCode);
			b.putString("message", interalMessage);
			if(aditionalInfo != null)
			{
				b.putString("additionalInfo", aditionalInfo);

			}
			mMessage = interalMessage;
			message.setData(b);
			mHandler.sendMessage(message);
		}
	}

	@Override
	public void registerResponse(String digest, String regCode) {
		try {
			Logger.e("SAREngine: reg. " + regCode);
			// Storing a fresh code resets both counters and stamps the time in seconds, so
			// needCheckRegistaration starts over.
			RMS.setString((short) 3, regCode);
			RMS.setInt((short) 4, 0);
			RMS.setInt((short) 5, 0);
			RMS.setInt((short) 6, (int)(System.currentTimeMillis()/1000));
			setResult(REGISTRATION, regCode);
		} catch (Exception e) {
			Logger.e("SAREngine registerResponse", e);
		}
	}

	@Override
	public synchronized void responseError(int errCode, String error, String additionalDesc) {
		try {
			int descr;
			String err_info = null;
			switch (errCode) {
				case 0: {
					descr = R.string.cant_coonect_msg;
					break;
				}
				case 2:{
					descr = R.string.lic_is_used_msg;
					break;
				}
				case 4:{
					if (license.equals(""))
						descr = R.string.trial_expired_msg;
					else
						descr = R.string.lic_exp_msg;
					break;
				}
				case 30:{
					descr = R.string.lic_canceled_msg;
					break;
				}
				case 11:{
					descr = R.string.another_ver_lic_msg;
					break;
				}

				default: {
					descr = R.string.unknown_reg_err_msg;
					err_info = " Error code: " + errCode;
					break;
				}
				 
			}

			// The message is the string resource id written in decimal, not resolved text; unknown
			// codes add the raw code as additional info.
			setResult(ERROR, "" + descr, err_info);
			Logger.e("SAREngine: " + errCode + " " + error + " " + additionalDesc);

			// On registration checks, ten connection failures (code 0) are tolerated by counting
			// in slot 5; any other error, or the eleventh, clears the stored code so
			// needRegistarationPage returns true.
			if (checkRegCodeFlag) {
				if((errCode == 0) && (RMS.getInt((short) 5) < REGISTRATION_SKIP_ERROR_CONNECT_COUNT)) {
					RMS.inc((short) 5);
				} else {
					RMS.setString((short) 3, "");
				}
			}
		} catch (Exception e) {
			Logger.e("SAREngine responseError", e);
		}
	}

	@Override
	public void trialResponse(String digest) {
		try {
			Logger.i("SAREngine: trial " + digest);
			String mon = "JanFebMarAprMayJunJulAugSepOctNovDec";
			// For a ten-character digest, characters 3-4 give the month and i=(month-1)*3 indexes
			// the abbreviations: month 03 gives i=6 and "Mar", turning dd?03?yyyy into "dd Mar
			// yyyy"; out-of-range months leave the digest unchanged.
			if (digest.length() == 10) {
				int i = (Utils.sn(digest.substring(3, 5)) - 1) * 3;
				if (i >= 0 && i <= (mon.length() - 3)) {
					digest = digest.substring(0, 2) + " " + mon.substring(i, i + 3) + " " + digest.substring(6);
				}
			}
			setResult(TRY, digest); 
		} catch (Exception e) {
			Logger.e("SAREngine trialResponse", e);
		}
	}
	
	public int getState(){
		return mEngineState;
	}

}
