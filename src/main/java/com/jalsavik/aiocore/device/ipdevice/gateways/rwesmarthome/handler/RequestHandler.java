/*
 * Posts XML requests over HTTPS and turns the XML reply into response objects, using one Simple
 * XML Persister both to write request bodies and to read replies. sendRequest serializes a
 * BaseRequest, and sendUpdRequest posts a fixed short body and parses the reply as a
 * NotificationList. Both go through an overloaded sendHttpPostRequest, which sets up TLS, headers
 * and timeouts and returns the open reply stream only on HTTP 200.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.handler;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception.RWERequestException;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.notification.NotificationList;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.request.BaseRequest;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response.BaseResponse;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.ssl.HostnameVerifierFactory;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.ssl.SSLContextFactory;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.xml.CustomTreeStrategy;
import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.simpleframework.xml.core.Persister;

public class RequestHandler {

	private static final String REFERER = "https://smarthome.blob.core.windows.net/silverlight/latest/application/RWE.SmartHome.UI.Shell.xap";
	/**
	 * Timeouts are in milliseconds: 2 seconds to connect and 60 seconds to wait for reply data.
	 */
	private static final int CONNECTION_TIMEOUT = 2000;
	private static final int READ_TIMEOUT = 60000;

	private final Persister serializer;

	/**
	 * Stays null when no LoggerFactory is given, so every log call checks it first.
	 */
	private Logger logger;

	public RequestHandler(final LoggerFactory loggerFactory) {
		this.serializer = new Persister(new CustomTreeStrategy("type", "length"));

		if (loggerFactory != null) {
			this.logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, RequestHandler.class);
		}
	}

	public BaseResponse sendRequest(final UUID clientUUID, final String url, final BaseRequest request)
			throws RWERequestException {
		InputStream in = null;
		try {
			// Each call puts a fresh random request ID on the caller's object and overwrites any
			// earlier one, so resending the same object gives a new ID.
			request.setRequestId(UUID.randomUUID().toString());
			in = sendHttpPostRequest(clientUUID, url, request);
			String str = Utils.getStringFromUTF8InputStream(in);

			if (logger != null) {
				logger.info("BaseResponse:");
				logger.info(str);
			}

			// The result may be an error subtype; SessionHandler and VersionHandler check for
			// those with instanceof.
			BaseResponse response = serializer.read(BaseResponse.class, str);

			return response;
		} catch (Exception e) {
			// A non-200 status, a timeout or an XML parse error reaches the caller only as
			// RWERequestException, with the cause attached.
			throw new RWERequestException(e);
		} finally {
			// The reply stream is closed whether parsing worked or not, and a failure while
			// closing is dropped.
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * Posts the literal body "upd", encoded with the platform default charset, and adds no request
	 * ID, session or version.
	 */
	public NotificationList sendUpdRequest(final UUID clientUUID, final String url) throws RWERequestException {
		InputStream in = null;
		try {
			in = sendHttpPostRequest(clientUUID, url, "upd".getBytes());
			String str = Utils.getStringFromUTF8InputStream(in);

			if (logger != null) {
				logger.info("UpdResponse:");
				logger.info(str);
			}

			NotificationList response = serializer.read(NotificationList.class, str);

			return response;
		} catch (Exception e) {
			throw new RWERequestException(e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ioe) {
			}
		}
	}

	protected InputStream sendHttpPostRequest(final UUID clientUUID, final String url, final BaseRequest postData)
			throws Exception {
		InputStream inputStream;
		OutputStream os = null;

		try {
			URL urlObj = new URL(url);
			// Because of this cast the URL must use https; any other scheme fails here with
			// ClassCastException.
			HttpsURLConnection urlConnection = (HttpsURLConnection) urlObj.openConnection();

			SSLContext context = SSLContextFactory.getContext();
			urlConnection.setSSLSocketFactory(context.getSocketFactory());

			HostnameVerifier hostnameVerifier = HostnameVerifierFactory.getVerifier();
			urlConnection.setHostnameVerifier(hostnameVerifier);

			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Referer", REFERER);
			urlConnection.setRequestProperty("ClientId", clientUUID.toString());
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			urlConnection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
			urlConnection.setReadTimeout(READ_TIMEOUT);
			// Getting the output stream opens the connection, so every setting above has to be
			// made before this point.
			os = urlConnection.getOutputStream();

			// No Content-Length is set in this overload because the serializer streams the body
			// directly and its size is not known beforehand.
			serializer.write(postData, os, "UTF-8");
			os.flush();

			int statusCode = urlConnection.getResponseCode();
			switch (statusCode) {
			case HttpURLConnection.HTTP_OK:
				inputStream = urlConnection.getInputStream();
				break;
			default:
				// Any status other than 200, including other 2xx codes such as 204, becomes an
				// IOException carrying the code.
				throw new IOException("http response with status code " + statusCode);
			}
		} finally {
			// Only the request stream is closed here; the reply stream stays open, and the caller
			// must close it.
			if (os != null) {
				os.close();
			}
		}

		return inputStream;
	}

	protected InputStream sendHttpPostRequest(final UUID clientUUID, final String url, final byte[] postData)
			throws IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		InputStream inputStream;
		OutputStream os = null;

		try {
			URL urlObj = new URL(url);
			HttpsURLConnection urlConnection = (HttpsURLConnection) urlObj.openConnection();

			SSLContext context = SSLContextFactory.getContext();
			urlConnection.setSSLSocketFactory(context.getSocketFactory());

			HostnameVerifier hostnameVerifier = HostnameVerifierFactory.getVerifier();
			urlConnection.setHostnameVerifier(hostnameVerifier);

			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Referer", REFERER);
			urlConnection.setRequestProperty("ClientId", clientUUID.toString());
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			urlConnection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			// The byte count is known here, so Content-Length is set explicitly; for the "upd"
			// body it is 3.
			urlConnection.setRequestProperty("Content-Length", String.valueOf(postData.length));
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
			urlConnection.setReadTimeout(READ_TIMEOUT);
			os = urlConnection.getOutputStream();

			os.write(postData);
			os.flush();

			int statusCode = urlConnection.getResponseCode();
			switch (statusCode) {
			case HttpURLConnection.HTTP_OK:
				inputStream = urlConnection.getInputStream();
				break;
			default:
				throw new IOException("http response with status code " + statusCode);
			}
		} finally {
			if (os != null) {
				os.close();
			}
		}

		return inputStream;
	}

}
