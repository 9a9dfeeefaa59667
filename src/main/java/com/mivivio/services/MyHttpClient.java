package com.mivivio.services;

import android.os.Build;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.TLSSocketFactory;
import com.mivivio.helpers.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class MyHttpClient {

	private static final int TIMEOUT = 3000;
	private static final String TAG = MyHttpClient.class.getSimpleName();

	/**
	 * Host for Google API
	 */
	private static final String GOOGLE_HOST_STRING = "googleapis";
	/**
	 * URL path from Hostname to Web Service
	 */
	private static final String PATH = "/MiviVioWS/REST/";
	/**
	 * Encoding of the request body
	 */
	private static final String ENCODING = "UTF-8";
	/**
	 * Default buffer size to read sections of the server response
	 */
	private static final int DEFAULT_BUFFER_SIZE_BYTES = 1024;

	/**
	 * Number of attempts to perform if failure occurs
	 */
	private static final int RETRY_TIMES = 3;

	/**
	 * Protocol for requesting
	 */
	private static final String PROTOCOL_SECURE = "https";

	private static final String GET = "GET";
	private static final String POST = "POST";
	public static final int METHOD_GET = 0;
	public static final int METHOD_POST = 1;
	public static final int METHOD_SIMPLE = 2;
	

	public MyHttpClient() {
	}

	public String processHttp(int method, String host, String locationUrl, String data) {
		String strResponse = null;
		HttpURLConnection connection = null;
		OutputStreamWriter writer = null;
		InputStream responseInputStream = null;
		DataInputStream dataInStream = null;
	
		// Repeat in case of retry needed
		for (int attempt = 0; attempt < RETRY_TIMES; attempt++) {
	
			URL url = null;
			try {
				if (method == METHOD_SIMPLE) {
					url = new URL(locationUrl);
				} else if (method == METHOD_POST) {
					url = new URL(PROTOCOL_SECURE, host, locationUrl);
				} else {
					if (host.contains(GOOGLE_HOST_STRING)) {
						url = new URL(PROTOCOL_SECURE, host, -1, locationUrl);
					} else {
						url = new URL(PROTOCOL_SECURE, host, PATH + locationUrl);
					}
				}
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}

			int code = 0;
			
			if (url.getProtocol().equalsIgnoreCase("https")) {
				// handle exceptions from SSLContext
				TLSSocketFactory tlsSF = new TLSSocketFactory();
				try {
					SSLContext sslContext;
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                        sslContext = SSLContext.getInstance("TLSv1");
	                }else {
	                	sslContext = SSLContext.getInstance("TLSv1.2");
	                }
					sslContext.init(null, null, null);
					tlsSF.setContext(sslContext);
				} catch (NoSuchAlgorithmException e1) {
					e1.printStackTrace();
				} catch(NullPointerException e){
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
				HttpsURLConnection.setDefaultSSLSocketFactory(tlsSF);
			}

			try {
				// An earlier try's connection is let go before the next one opens.
				if (connection != null)
					connection.disconnect();
				connection = (HttpURLConnection) url.openConnection();

				// Initialize connection variables
				connection.setConnectTimeout(TIMEOUT);
				connection.setDoInput(true);
				
		        if (method == METHOD_POST)
		        {
		        	connection.setRequestMethod(POST);
		            connection.setDoOutput(true);
		            writer = new OutputStreamWriter(connection.getOutputStream(), ENCODING);
		            if (!Utilities.isNullOrEmpty(data)) {
		            	writer.write(data);	
		            }
		            writer.flush();
		        }
		        else
		        {
		        	connection.setRequestMethod(GET);
		        }

				code = connection.getResponseCode();

				if (code == HttpURLConnection.HTTP_OK) {
					responseInputStream = connection.getInputStream();
				} else {
					responseInputStream = connection.getErrorStream();
				}


			} catch(SocketTimeoutException e) {
				String excString = e.toString();
				if (!Utilities.isNullOrEmpty(excString)) {
					MyLog.e(TAG, excString);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (responseInputStream != null) {
				dataInStream = new DataInputStream(responseInputStream);

				byte[] responseBuffer = new byte[DEFAULT_BUFFER_SIZE_BYTES];
				ByteArrayOutputStream bufferedBytes = new ByteArrayOutputStream();
				try {
					while (true) {
						int currBufSize = dataInStream.read(responseBuffer);
						if (currBufSize == -1) {
							break;
						}
						bufferedBytes.write(responseBuffer, 0, currBufSize);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Decode the whole response at once, so no character is split between reads
				strResponse = bufferedBytes.toString();

				if (code == HttpURLConnection.HTTP_OK) {
					// If this connection has returned with a HTTP_OK, no need to
					// iterate through for loop anymore
					break;
				}
			}
		}

		try {
			if (writer != null) {
				writer.close();	
			}
			if (responseInputStream != null) {
				responseInputStream.close();
			}
			if (dataInStream != null) {
				dataInStream.close();	
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Clean up the connection
		if (connection != null) {
			connection.disconnect();
		}

		// Return a String response based on the location property
		return strResponse;
	}
}
