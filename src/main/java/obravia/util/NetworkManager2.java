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
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class NetworkManager2
{
	private static final String TAG = "NetworkManager2";
	
	/**
	 * the Android context this is running under
	 */
	private static Context sContext;
	
	/**
	 * the User-Agent header
	 */
	private static String sUserAgent;
	
	/**
	 * a single HttpClient, so we can reuse the connections
	 */
	private static HttpClient sHttpClient = null;
	
	/**
	 * creates the User-Agent header
	 * 
	 * @param context	the context to run this in
	 */
	public static void init(Context context)
	{
		sContext = context;
		
		String appInfo = "Unknown";
		try
		{
			PackageInfo pi = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
			
			appInfo = pi.packageName + "|" + pi.versionCode;
		}
		catch (Exception any)
		{}
		
		sUserAgent = "ObraviaNetworkManager/2.0 (Android " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "; " + Build.BRAND + " " + Build.MODEL + ")" + "[" + appInfo + "]";
	}
	
	/**
	 * returns a HttpClient. We setup the HttpParams to identify us with this apps user agent ("ObraviaNetworkManager/2.0 ...").
	 * 
	 * @return	an HttpClient
	 */
	private static synchronized HttpClient getHttpClient()
	{
		if (sHttpClient == null)
		{
			HttpParams params = new BasicHttpParams();
			ConnManagerParams.setMaxTotalConnections(params, 100);
			ConnManagerParams.setTimeout(params, 15 * 1000);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setUserAgent(params, sUserAgent);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpConnectionParams.setConnectionTimeout(params, 15 * 1000);
			HttpConnectionParams.setSoTimeout(params, 15 * 1000);
			
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			
			ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
			
			sHttpClient = new DefaultHttpClient(cm, params);
		}
		
		return sHttpClient;
	}
	
	/**
	 * processes the given HTTP request
	 * 
	 * @param request	the HTTP request
	 * @return			the result
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static NetworkResponse getNetworkResponse(HttpUriRequest request)
	throws ClientProtocolException, IOException
	{
		return getNetworkResponse(request, null);
	}
	
	/**
	 * processes the given HTTP request
	 * 
	 * @param request	the HTTP request
	 * @param context	the HTTP context
	 * @return			the result
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static NetworkResponse getNetworkResponse(HttpUriRequest request, HttpContext context)
	throws ClientProtocolException, IOException
	{
		Logcat.d(TAG, request.getMethod() + " " + request.getURI());
				
		request.addHeader("User-Agent", sUserAgent);
		
		HttpClient client = getHttpClient();
		HttpResponse response = client.execute(request, context);
		
		NetworkResponse res = new NetworkResponse();
		res.request = request;
		res.headers = response.getAllHeaders();
		res.statusline = response.getStatusLine();
		
		HttpEntity entity = response.getEntity();		
		if (entity != null)
		{		
			res.hasContent = true;
			res.contentLength = entity.getContentLength();
			
			// in case the webserver answers with a gzipped stream:
			Header ceheader = response.getFirstHeader("Content-Encoding");
			if ((ceheader != null) && (ceheader.getValue().equalsIgnoreCase("gzip")))
			{
				res.content = new GZIPInputStream(entity.getContent());
			}
			else
			{
				res.content = entity.getContent();
			}
		}		
		
		return res;
	}
	
	/**
	 * This class holds the result OF a HTTP request (response)
	 */
	public static class NetworkResponse
	{
		private HttpUriRequest request;
		
		private Header[] headers;
		private StatusLine statusline;
		
		private boolean hasContent = false;
		private InputStream content;
		
		private long contentLength;
		
		/**
		 * @return the headers
		 */
		public Header[] getHeaders()
		{
			return headers;
		}
		
		/**
		 * @return the statusline
		 */
		public StatusLine getStatusLine()
		{
			return statusline;
		}

		/**
		 * @return true if result has content (OR false otherwise)
		 */
		public boolean hasContent()
		{
			return hasContent;
		}

		/**
		 * @return the contentLength (or -1 if not available)
		 */
		public long getContentLength()
		{
			return contentLength;
		}

		/**
		 * @return the content
		 */
		public InputStream getContentStream()
		{			
			return getContentStream(false);
		}
		
		/**
		 * @param debug write response to logfile for debug purposes
		 * @return the content
		 */
		public InputStream getContentStream(boolean debug)
		{
			InputStream in = content;
			
			if (debug)
			{
				try
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					StringBuffer sb = new StringBuffer("");
	
					String NL = System.getProperty("line.separator");
					String line = "";
					
					while ((line = reader.readLine()) != null)
					{
						sb.append(line + NL);
					}
					reader.close();
					
					String resultstr = sb.toString();
					
					Logcat.d(TAG, "---");
					Logcat.d(TAG, request.getMethod() + " " + request.getURI());
					Logcat.d(TAG, (resultstr == null ? "null" : resultstr));
					Logcat.d(TAG, "---");
					Logcat.d(TAG, " ");
					
					in = new ByteArrayInputStream(resultstr.getBytes("UTF-8"));
				}
				catch (Exception ex)
				{					
				}
			}
			
			return in;
		}
		
		public String getContentString() throws IOException
		{
			return readAll(content);
		}
		
		private String readAll(InputStream in) throws IOException
		{
			BufferedReader reader = null;
			try
			{			
				reader = new BufferedReader(new InputStreamReader(in));
				StringBuffer sb = new StringBuffer("");
				
				String NL = System.getProperty("line.separator");				
				String line = "";
				
				boolean needNL = false;
				
				while ((line = reader.readLine()) != null)
				{
					if (needNL) sb.append(NL); else needNL = true;
					sb.append(line);
				}
				
				return sb.toString();
			}
			finally
			{
				if(reader != null)
				reader.close();
			}
			
		}
	}
	
	/**
	 * try to determine has data connection
	 * 
	 * @return true (OR false otherwise)
	 */
	public static boolean hasDataConnection()
	{		
		ConnectivityManager connMgr = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (connMgr != null)
		{
			if ((connMgr.getActiveNetworkInfo() != null))
			{
				if (connMgr.getActiveNetworkInfo().isConnected()) return true;
			}
		}
		
		return false;		
	}
}
