package com.evrizo.sar;

import com.norteza.util.Logger;
import com.norteza.util.MD5;
import com.norteza.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.Vector;

import org.apache.http.HttpVersion;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class SARequest implements Runnable {
	/** Value for the max total connections. */
    private static final int MAX_HTTP_CONNECTIONS = 1;

    /** Value for the default max connections per route. */
    private static final int MAX_CONN_PER_ROUTE = 1;

	/** Length of the key for registration. **/
	private static final int REGISTRATION_KEY_LENGTH = 16;
	
	/** Time in milliseconds to wait before the connection will time out. **/
	private static final int SOURCE_CONNECTION_TIMEOUT = 30 * 1000; // 30 seconds

	/** Vector where stored all requests to server */
	private Vector<String> requestQueue;
	
	/** Flag - SARequest is closing */
	private volatile boolean aborting;

	/** Count of attempts to send request */
	private static final int COUNT_OF_ATTEMPTS = 2;
	
	/** Url on which the SARequest will send the request. */
	private String URL;
	
	private String instCode;
	
	/** URL TO SEND REQUEST */
	private final static String URL1 = "http://sar1.regserver.example/regServer/wmlregistration";
	private final static String URL2 = "http://sar2.regserver.example/regServer/wmlregistration";
	
	/** FLAG : FOR URL1 flag=1, FOR URL2 flag=2, 0 once the other URL has been tried */
	private int urlFlag = 0;

	/** Object which will be noticed while receiving an incoming message. */	
	private SAResponseListener listener = null;
	
	/** The instance that receive a message from socket. */
	private InputStream in; 
	
	/** The instance that contain HTTPUrlConnection. */
	private HttpURLConnection conn;
	
	/**
	 * The constructor. Starts the thread that sends queued requests.
	 */
	public SARequest() {
		requestQueue = new Vector<String>();
		aborting = false;
		
		HttpParams httpParams = new BasicHttpParams();
        ConnManagerParams.setTimeout(httpParams, SOURCE_CONNECTION_TIMEOUT);

        ConnManagerParams.setMaxTotalConnections(httpParams, MAX_HTTP_CONNECTIONS);
        ConnPerRouteBean bean = new ConnPerRouteBean(MAX_CONN_PER_ROUTE);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, bean);

        HttpConnectionParams.setConnectionTimeout(httpParams, SOURCE_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, SOURCE_CONNECTION_TIMEOUT);
        
        HttpConnectionParams.setTcpNoDelay(httpParams, true);

        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUseExpectContinue(httpParams, true);
		
		new Thread(this,"SAR Send requests thread").start();
		
		defineURL();
	}

	/**
	 * Set listener which will notice when response received.
	 * 
	 * @param listener The object which will be noticed while receiving an incoming message.
	 */
	public void setListener(SAResponseListener listener) {
		this.listener = listener;
	}

	/**
	 * Send a request to server
	 * 
	 * @param version
	 * @param product
	 * @param device
	 * @param IMEI
	 * @param licence
	 * @param client_version
	 */
	public synchronized void sendRequest(String version, String product, 
			String device, String IMEI, String licence, String client_version) {
		//to generate instCode here
		instCode = getInstCode(IMEI);

		String command = "instCode=" + instCode 
			+ "&product=" + product
			+ "&version=" + version
			+ "&device=" + device
			+ "&imei=" + IMEI
			+ "&cversion=" + client_version
			+ "&command=auth";
		
		Logger.i("SARequest : " + command);
		
		if ("".equals(licence)) {
			String checkSum = getCheckSum(instCode);
			command += "&checksum=" + checkSum + "&key=YOUR_KEY";
		} else {
			command += "&licenceCode=" + licence.trim();
		}
		
		// Encode the query string
		command = Utils.encodeURL2(command);

		requestQueue.addElement(command);
		notify();
	}

	/**
	 * Disconnect from server
	 */
	public void abort() {
		aborting = true;
		synchronized (this) {
			notify();
		}
		close();
	}

	/**
	 * Method for a separate thread that sends
	 * queued requests to the server.
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		try {
			while (!aborting) {
				String request = null;
				// Take the next request off the queue
				synchronized (this) {
					for (;;) {
						if (requestQueue.size() != 0) {
							request = (String) requestQueue.elementAt(0);
							requestQueue.removeElementAt(0);
							break;
						}
						// No requests
						try {
							wait();
						} catch (InterruptedException ex) {
						}
						if (aborting) {
							return;
						}
					}
				}
				doSend(request);
			}
		} catch (Exception ex) {
			Logger.e("SARequest run : ", ex);
		}
	}
	
	private void defineURL() {
		//------- define NEW URL for sending requests ------/
		Random rnd = new Random(System.currentTimeMillis());
		
		if (rnd.nextInt()%2 == 0) {
			urlFlag = 1;
			URL = URL1;
		} else {
			urlFlag = 2;
			URL = URL2;
		}
	}
	
	/**
	 * This function is for remove all additional symbols before response text
	 * 
	 * @param response Original server response
	 * @return Modified server response
	 * @throws Exception 
	 */
	private String getResponse(String response) throws Exception {
		String START_STRING = "";
		String END_STRING = "";
		
		int indexOfStartString = response.indexOf(START_STRING);
		int indexOfFinalString = response.indexOf(END_STRING);
		
		if (indexOfStartString < 0 || indexOfFinalString < 0) {
			Logger.i("");
			throw new Exception("BAD SERVER RESPONSE");
		}
		// modify answer
		indexOfStartString += START_STRING.length();
		response = response.substring(indexOfStartString, indexOfFinalString);

		CoderSafeUTF8 coder = new CoderSafeUTF8();
        String s3 = coder.decode(response.getBytes());
        
        if (s3.indexOf("Registration") < 0) {
        	s3 = decodeTrialResponse(s3);
        }
        return s3;
	}
	
	/**
	 * Send a request to the server.
	 */
	private void doSend(String request) {
		// clear all variables
		String errorStr = "";
		String responseStr = "";
		boolean wasError = false;
		int attempt = 2;
		conn = null;
		in = null;
		boolean exception = false;
		while (attempt > 0) {
			try {
				String url = URL + "?" + request;
				conn = openHTTPConnection(url, 15000);
				
				int rc = conn.getResponseCode();
				if (rc != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP response code: " + rc + ", " + conn.getResponseMessage());
				} else {
					in = conn.getInputStream();
					int val = in.read();
					while(val != -1) {
						responseStr += (char) val;
						val = in.read();
					}
					
					responseStr = getResponse(responseStr);
					attempt = 0;
					in.close();
					conn.disconnect();
				}
				
			} catch (IOException ioe) {
				Logger.e("SARequest IOException : " + ioe.getMessage());
				attempt--;
				
				if (attempt <= 0) {
					if (urlFlag != 0) {
						// switch to the other server once
						attempt = 2;
						if (urlFlag == 1) {
							URL = URL2;
						} else {
							URL = URL1;
						}
						urlFlag = 0;
					} else {						
						wasError = true;
						if (!responseStr.equals("")) {
							exception = true;
							attempt = 0;
						}
						errorStr = ioe.getMessage();
					}
				}
				
				close();
			} catch (Exception ex) {
				Logger.e("SARequest Exception : " + ex.getMessage(), ex);
				wasError = true;
				errorStr = ex.getMessage();
				attempt = 0;
				if (in != null) {
					try {
						in.close();
					} catch (IOException e2) {
						Logger.e(getClass().getName(), e2);
					}
				}
				if (conn != null) {
					try {
						conn.disconnect();
					} catch (Exception e) {
						Logger.e(getClass().getName(), e);
					}
				}
			}
		} 
		
		in = null;
		conn = null;
		if (wasError && !exception) {
			// Answer from the server had errors or reading it failed
			listener.responseError(0, errorStr, 
					(errorStr != null && errorStr.equals("BAD SERVER RESPONSE")) ? responseStr : "");
		} else {
			// Answer from a server was without errors
			// lets try to parse it 
			//*************** PARSE RESPONSE  **************//
			if ("".equals(responseStr)) {
				listener.responseError(0, "INCOMPLET_DATA_1", "Empty response string");
			} else {
				parseResponse(responseStr);
			}
		}
	}
	
	
	private HttpURLConnection openHTTPConnection(String url, int connectTimeout) {
		HttpURLConnection conn = null;
		
		try {
			URL urlObj = new URL(url);
			conn = (HttpURLConnection) urlObj.openConnection();
		} catch (Exception e) {
			Logger.e(getClass().getName(), e);
			conn = null;
		}
		
		return conn;
	}
	
	
	/** Close stream, release resources. */
	public void close() {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e2) {
				Logger.e(getClass().getName(), e2);
			}
		}
		if (conn != null) {
			try {
				conn.disconnect();
			} catch (Exception e) {
				Logger.e("problem with disconnection", e);
			}
		}
	}
	
	/**
	 * Processing a response from the server:
	 * 1) parsing answer to get values from server;
	 * 2) check if response data contained no errors;
	 * 3) invoke listener methods which will response
	 * 	on answer.
	 * @param responseData Decoded server response
	 */
	private void parseResponse(String responseData) {
		// get content of the answer
		String errorResponseCode = Utils.getParamValue(responseData,"Error Code: ");
		String RegKey = Utils.getParamValue(responseData,"Registration Key: ");
		String Digest = Utils.getParamValue(responseData,"Digest: ");
		// check parsing status (if any of the responses is empty)
		if (!"".equals(errorResponseCode) && !"".equals(RegKey) && !"".equals(Digest)) {
			// check error response code
			if (errorResponseCode.equals("0") && RegKey.equals("0")) {
				listener.trialResponse(Digest);
			} else if (errorResponseCode.equals("0") && !RegKey.equals("0")) {
				listener.registerResponse(Digest, RegKey);
			} else if (!errorResponseCode.equals("0")) {
				int err = Integer.valueOf(errorResponseCode);
				listener.responseError(err, "", "");
			}
		} else { // an error was during parsing parse
			listener.responseError(0, "INCOMPLET_DATA_3", responseData);
		}
	}	
	
	private void parseUpdateInfo(String responseData) {
		// parse update info
		String updLevelStr = Utils.getParamValue(responseData, "UPD level: ");
		String updNotes = Utils.getParamValue(responseData, "");
		String updURL = Utils.getParamValue(responseData, "");
		int updateLevel = 0;
		if (updLevelStr != null) {
			try {
				updateLevel = Integer.parseInt(updLevelStr);
			} catch (Exception e) {}
		}
		String updateCode = Utils.getParamValue(responseData, "UPD version: ");
		if (updateCode != null && !updateCode.equals("")) {
			listener.receiveUpdateNotification(updateCode, updateLevel, updURL, updNotes);
		}
	}

	
	/**
	 * Calculates the checksum sent with a request without licence.
	 * @param s installation code
	 * @return checkSum
	 */
	public static String getCheckSum(String s) {
		byte instCode[] = s.getBytes();
		byte key[] = "".getBytes();
		int decryptedKey;
		long checkSum;
		int i;
		checkSum = 0;
        decryptedKey = 0;
        for (i = 0; i < 5; i++) {
            decryptedKey += key[i];
        }

        for (i = 0; i < 13; i++) {
            checkSum += instCode[i];
        }

        checkSum *= instCode[13] * instCode[14] * instCode[15];
        checkSum = checkSum ^ (instCode[1] + instCode[7]);
        checkSum <<= 1;
        checkSum |= instCode[5];
        checkSum += key[0] ^ key[3] & decryptedKey;
        
        return Long.toString(checkSum);
	}
	
	
	private String decodeTrialResponse(String str) {
		char[] dest = new char[str.length()];
		
		char[] crypt = new char[6];
		String source = "";
		crypt[0] = (char)(instCode.charAt(3) ^ source.charAt(4));
		crypt[1] = (char)(source.charAt(3) | source.charAt(2));
		crypt[2] = (char)(source.charAt(1) * 2);
		crypt[3] = (char)(crypt[0] ^ instCode.charAt(9));
		crypt[4] = (char)((source.charAt(0) & source.charAt(2)) * 2);
		crypt[5] = (char)(crypt[2] & 0x73);
		// XOR with the key bytes taken from the last one backwards, cyclically
		int ii = crypt.length-1;
		for (int i = 0; i < str.length(); i++) {
			dest[i] = (char) (str.charAt(i) ^ crypt[ii]); 
			if (ii == 0) {
				ii = crypt.length-1;
			}else {
				ii--;
			}
		}
		return new String(dest);
	}
	
	private static String toHex(byte num) {
		String convert = "0";
		switch (num) {
		case 0:
			convert = "0";
			break;
		case 1:
			convert = "1";
			break;
		case 2:
			convert = "2";
			break;
		case 3:
			convert = "3";
			break;
		case 4:
			convert = "4";
			break;
		case 5:
			convert = "5";
			break;
		case 6:
			convert = "6";
			break;
		case 7:
			convert = "7";
			break;
		case 8:
			convert = "8";
			break;
		case 9:
			convert = "9";
			break;
		case 10:
			convert = "";
			break;
		case 11:
			convert = "";
			break;
		case 12:
			convert = "";
			break;
		case 13:
			convert = "";
			break;
		case 14:
			convert = "";
			break;
		case 15:
			convert = "";
			break;
		}
		return convert;
	}

	public static String adoptToUser(byte[] tmpStr) {
		String resultStr = "";
		int maxLength = 0;
		if (tmpStr.length > 16) {
			maxLength = REGISTRATION_KEY_LENGTH;
		} else {
			maxLength = tmpStr.length;
		}
		for (byte num = (byte)0, i = 0, j = 0;
			 i < maxLength; i++) {
			 //to get positive byte
			 num = (byte)((tmpStr[i] & (i + 0xFF + 4)) % 16); //[0..15]
			 if (i < maxLength - 1) {
				 num = (byte) (((num & 0xFF) * 3 | (tmpStr[i + 1] & 0xFF)) % 16);
			 }
			 if (i > 4) {
				 num = (byte) (((num & 0xFF) * 2 | (tmpStr[i - 4] & 0xFF)) % 16);
			 }
			 if (i > 8) {
				 num = (byte) (((num & 0xFF) * 2 | (tmpStr[i - 6] & 0xFF)) % 16);
			 }
			 if (i == 0) {
				 resultStr += toHex(num);
				 j = num;
			 } else {
				 if (num != j) {
					 resultStr += toHex(num);
					 j = num;
				 } else {
					 num = (byte) ((num + i + j) % 16);
					 resultStr += toHex(num);
					 j = num;
				 }
			 }
		}
		return resultStr;
}
	
	/**
	 * Converts original md5 hash to String 
	 * @param imei
	 * @return instCode
	 */
	public static String getInstCode(String imei) {
		byte[] tmpStrHex = imei.getBytes();
		byte[] digest  = calcDigestMD5(imei.getBytes());
		int minSize = (tmpStrHex.length < digest.length) ? tmpStrHex.length : digest.length;
	 	for (int a = 0; a < minSize; a++) {
			//Do preparation of MD5 for the needs of user.
			int r = 0;
			if (a < minSize-1) {
				r = (byte) ((tmpStrHex[a] ^ tmpStrHex[a + 1]) % 127);
				if (r != 0) {
					//0000 .. FFFF + 0000 .. FFFF & 0000 .. FFFF
					digest[a] = (byte) ((tmpStrHex[a] + a) & r); 
				}
			}
			if (a > 1) {
				r = (byte) (tmpStrHex[a] ^ tmpStrHex[a - 1]) % 127;
				if (r != 0 ) {
					digest[a] = (byte) (tmpStrHex[a] - a | r); //the same
				} 
			}
			digest[a] += (a + 1);
		}
	 	return adoptToUser(calcDigestMD5(digest));
	}
	
	private static byte[] calcDigestMD5(byte[] str) {
		int n = str.length;
		byte[] buff = new byte[n];
		for (int i = 0; i < n; i++) {
			buff[i] = (byte) (str[i] & 0xFF);
		}
		MD5 md5 = new MD5();
		md5.Update(buff, buff.length);
		byte[] retdata = md5.Final();
		return retdata;
	}
	
}
