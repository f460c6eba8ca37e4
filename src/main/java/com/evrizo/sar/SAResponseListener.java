package com.evrizo.sar;

public interface SAResponseListener {
	/**
	 * This method is responsible for receive notification
	 * 
	 * @param code Update code
	 * @param levelCode Code level of the note
	 * @param URL Update URL
	 * @param note Notes about update
	 */
	public void receiveUpdateNotification(String code, int levelCode, String URL, String note);

	/**
	 * This method is responsible for receive trial response
	 * 
	 * @param digest Digest 
	 */
	public void trialResponse(String digest);
	
	/**
	 * This method is responsible for receive register response
	 * 
	 * @param digest Digest
	 * @param key Register code
	 */
	public void registerResponse(String digest,String key);
	
	/**
	 * This method is responsible 
	 * for processing response's server error code. 
	 * 
	 * @param errorCode Error code
	 * @param sourceCode Error message
	 * @param infoMessage Information message from server
	 */
	public void responseError(int errorCode, String sourceCode, String infoMessage);
}
