/*
 * Runs HTTP requests through one shared Apache DefaultHttpClient and returns the response body as
 * a stream together with the status code. getRequestResult builds the client on first use, sets a
 * User-Agent header and executes the request. It then either unwraps a gzip body directly or, with
 * debug logging on, reads and logs the whole body and returns an in-memory copy. The shorter
 * overloads default loggingAllowed to true and funnel into it.
 */
package obravia.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetworkManager {

	/** use debugging informations for http requests and responses */
	public static boolean ENABLE_DEBUG = true;

	/** logging tag */
	private static final String TAG = "NetworkManager";

	/** static httpclient */
	private static DefaultHttpClient mClient;

	/**
	 * Creates a HttpClient with timeouts. gets a HttpClient if it was already
	 * created
	 * 
	 * @return
	 */
	private static DefaultHttpClient getHttpClient() {

		// Built lazily and reused for every later request; its only caller is the synchronized
		// getRequestResult, so creation runs under the class lock.
		if (mClient == null) {

			HttpParams httpParameters = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout
			// for waiting for data.
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			// http and https are mapped to ports 80 and 443.
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			mClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParameters, schemeRegistry), httpParameters);
		}

		return mClient;
	}

	public static Header getUserAgent() {
		String useragent = "ObraviaNetworkManager/1.0 (Android " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "; " + Build.BRAND + " " + Build.MODEL
		    + ")";
		return new BasicHeader("User-Agent", useragent);
	}

	/**
	 * Falls back to Unknown when the package lookup throws, otherwise appends package name and
	 * versionCode, such as [pkg|42], after the same device details as getUserAgent.
	 */
	public static Header getAppSpecificUserAgent(Context context) {
		String appInfo = "Unknown";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
			appInfo = pi.packageName + "|" + pi.versionCode;
		} catch (Exception e) {}
			
		String useragent = "ObraviaNetworkManager/1.1 (Android " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "; " + Build.BRAND + " " + Build.MODEL + ")[" + appInfo + "]";
		return new BasicHeader("User-Agent", useragent);
	}

	/**
	 * 
	 * @param request
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static synchronized InputStream getInputStream(HttpUriRequest request) throws ClientProtocolException, IOException {
		return getInputStream(request, true);
	}
	
	public static synchronized InputStream getInputStream(HttpUriRequest request, boolean loggingAllowed) throws ClientProtocolException, IOException {
		RequestResult result = getRequestResult(request, loggingAllowed);
		return (result != null ? result.getInputStream() : null);
	}
	
	public static synchronized RequestResult getRequestResult(HttpUriRequest request) throws ClientProtocolException, IOException {
		return getRequestResult(request, true);
	}

	public static synchronized RequestResult getRequestResult(HttpUriRequest request, boolean loggingAllowed) throws ClientProtocolException, IOException {

		// get the http client
		DefaultHttpClient mHttpClient = getHttpClient();

		Logcat.d(TAG, request.getMethod() + " " + request.getURI());

		// Always the generic header from getUserAgent, overwriting any User-Agent already set on
		// the request.
		request.setHeader(getUserAgent());
		
		HttpResponse response = mHttpClient.execute(request);

		InputStream result = null;
		// Logging requires App.DEBUGGABLE, ENABLE_DEBUG and loggingAllowed all true; otherwise the
		// live entity stream is returned and the caller must read and close it.
		if (App.DEBUGGABLE && ENABLE_DEBUG && loggingAllowed)
			result = logAndGetInputStream(request, response);
		else 
			result = checkGZipStream(response);
		
		// The status code is kept even when the body stream is null, such as for a response with
		// no entity.
		return new RequestResult(result, response.getStatusLine().getStatusCode());
	}
	
	private static InputStream checkGZipStream(HttpResponse response) throws IOException {
		// if the response is gzipped, we need the gzip unpack the stream...
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		InputStream instream = null;

		HttpEntity entity = response.getEntity();
		// No entity yields null; only a Content-Encoding of gzip, in any letter case, is wrapped,
		// and other encodings pass through unchanged.
		if (entity != null) {
			instream = entity.getContent();
			if (contentEncoding != null) {
				if (contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					instream = new GZIPInputStream(instream);
				}
			}
		}

		return instream;
	}


	// Reads the whole stream as text, joining lines without a trailing newline
	public static String readAll(InputStream stream) throws IOException {

		BufferedReader in = null;
		try {

			in = new BufferedReader(new InputStreamReader(stream));
			StringBuffer sb = new StringBuffer("");

			String line;
			String NL = System.getProperty("line.separator");

			// The separator goes before every line but the first, so lines a and b give a,
			// separator, b, and an empty stream gives an empty string.
			boolean addNewline = false;
			while ((line = in.readLine()) != null) {
				// do not append the last new line...
				if (addNewline)
					sb.append(NL);
				else 
					addNewline = true;
				
				sb.append(line);
			}
			
			return sb.toString();

		} finally {
			// Closing the reader also closes the caller's stream.
			if (in != null)
				in.close();
		}
	}

	private static InputStream logAndGetInputStream(HttpUriRequest request, HttpResponse response) {
		try {

			// The whole body is held in memory and read with the platform default charset, then
			// re-encoded as UTF-8, and every line, the last included, gets a trailing separator.
			BufferedReader in = new BufferedReader(new InputStreamReader(checkGZipStream(response)));
			StringBuffer sb = new StringBuffer("");
			String line;
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();

			String responseString = sb.toString();

			Logcat.d(TAG, "---");
			Logcat.d(TAG, request.getMethod() + " " + request.getURI());
			Logcat.d(TAG, responseString != null ? responseString : "null");
			Logcat.d(TAG, "---");
			Logcat.d(TAG, " ");

			return new ByteArrayInputStream(responseString.getBytes("UTF-8"));

		} catch (Exception e) {
			// Any failure, including a null entity, gives null instead of an exception, so the
			// caller gets a RequestResult with a null stream.
			return null;
		}
		
	}
	
	public static boolean hasDataConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network both count as offline.
		if (cm != null && cm.getActiveNetworkInfo() != null)
			return cm.getActiveNetworkInfo().isConnected();
		return false;
	}

}
