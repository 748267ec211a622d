/*
 * Fetches a request's response body as text and keeps it in a ten-minute cache keyed by the URL
 * string. getData checks the cache first, then downloadData tries HttpURLConnection for GET
 * requests and falls back to the Apache HttpClient. If that client throws, it falls back again to
 * an HttpsURLConnection whose TLS context is built from a certificate bundled as an asset. Each
 * download stage returns null instead of throwing, so getData turns a final null into
 * NetworkConnectionException. Only a URI without a host escapes a stage as an exception, as
 * InvalidUriException.
 */
package com.fenrenia.android.poolwatch.api;

import android.util.Log;

import com.fenrenia.android.poolwatch.api.exceptions.EmptyResultException;
import com.fenrenia.android.poolwatch.api.exceptions.InvalidUriException;
import com.fenrenia.android.poolwatch.api.exceptions.NetworkConnectionException;
import com.fenrenia.android.poolwatch.utils.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class DataProvider {

	/**
	 * Static, so all DataProvider instances share it; 600 seconds becomes 600000 ms inside
	 * ExpirableCache.
	 */
	private static ExpirableCache<String,String> cache = new ExpirableCache<String,String>(600);
	
	
	/**
	 * The url argument is only the cache key; the body comes from httpRequest. forceDownload skips
	 * the cache lookup but still stores the new result. Throws NetworkConnectionException when
	 * every download path gives null, and EmptyResultException for an empty body.
	 */
	String getData(String url, HttpRequestBase httpRequest, boolean forceDownload) throws NetworkConnectionException, EmptyResultException, InvalidUriException {
		String data = null;
		boolean downloaded = false;
		
		if (forceDownload) {
			data = downloadData(httpRequest);
			downloaded = true;
		} else {
			data = cache.get(url);
			if (data == null) {
				data = downloadData(httpRequest);
				downloaded = true;
			}
		}
		// Only fresh downloads are stored, so a cache hit does not renew its timestamp; an empty
		// body is stored too, so it keeps raising EmptyResultException until the entry expires.
		if (data != null && downloaded) {
			cache.add(url, data);
		}
		
		if (data == null) {
			throw new NetworkConnectionException();
		}
		if (data.equals("")) {
			throw new EmptyResultException();
		}
		return data;
	}
	
	
	/**
	 * Tries the HttpURLConnection path first and uses HttpClient only when that gave null; both
	 * can return null.
	 */
	private String downloadData(HttpRequestBase httpRequest) throws InvalidUriException {
		String data = downloadWithConnection(httpRequest);
		if (data == null) {
			data = downloadWithHttpClient(httpRequest);
		}
		return data;
	}

	
	private String downloadWithConnection(HttpRequestBase httpRequest) {
		String data = null;
		// Requests other than GET skip this path and return null, so they go straight to
		// HttpClient.
		if (httpRequest instanceof HttpGet) {
			HttpGet httpGet = (HttpGet) httpRequest; 
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(httpGet.getURI().toString());
				urlConnection = (HttpURLConnection) url.openConnection();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				data = inputStreamToString(in);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs after failures too, so the connection is released whether or not reading
				// succeeded.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}
		return data;
	}

	
	private String downloadWithHttpClient(HttpRequestBase httpRequest) throws InvalidUriException {
    	String data = null;
		HttpParams httpParams = new BasicHttpParams();
		// 60000 ms is a 60-second connect timeout; it reaches the client built in the HTTPS branch
		// through httpParams.
		int connectTimeout = 60000;
		HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);

		// A relative or malformed URI has no host; this check also keeps the toLowerCase call
		// below from seeing null.
		if (httpRequest.getURI().getHost() == null) {
			throw new InvalidUriException();
		}
		
		HttpClient client = null;
		if (! (httpRequest.getURI().getHost().toLowerCase().startsWith("https") || httpRequest.getURI().getScheme().equals("https"))) {
			client = new DefaultHttpClient();
		} else {
			// The HTTPS client registers port 443 with browser-compatible hostname verification
			// and a single-connection manager.
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("https", sf, 443));
			SingleClientConnManager mgr = new SingleClientConnManager(httpParams, schemeRegistry);
			client = new DefaultHttpClient(mgr, httpParams);
		}
		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body as a string and throws for statuses of 300 and
			// above, which also sends control to the catch.
			data = client.execute(httpRequest, responseHandler);
		} catch (Exception e) {
			Log.e("POOLWATCH", "Error while getting data from '" + httpRequest.getURI().toString() + "': " + e.getMessage());
			// Any exception here, not only TLS errors, triggers the certificate-based retry on the
			// same URL.
			data = downloadWithTrustedCertificate(httpRequest.getURI().toString());
		}
		return data;
	}

	
	private String downloadWithTrustedCertificate(String urlString)  {
		String data = null;
		
		try {
			// Load CAs from an InputStream
			// (could be from a resource or ByteArrayInputStream or ...)
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream assetIs = Util.openAsset("cert/pooltoBe.cer");
			// A missing asset stream ends this path with null, which getData reports as a network
			// failure.
			if (assetIs == null) {
				return null;
			}
			InputStream caInput = new BufferedInputStream(assetIs);
			Certificate ca;
			try {
				ca = cf.generateCertificate(caInput);
				System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
			} finally {
				caInput.close();
			}

			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// Loading with nulls creates an empty keystore; setCertificateEntry fails on a
			// keystore that was never loaded.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);

			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);

			// Create an SSLContext that uses our TrustManager
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);

			// Tell the URLConnection to use a SocketFactory from our SSLContext
			URL url = new URL(urlString);
			// For a plain http URL this cast throws ClassCastException, which the outer catch
			// turns into a null result.
			HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();
			urlConnection.setSSLSocketFactory(context.getSocketFactory());
			InputStream in = urlConnection.getInputStream();
			data = inputStreamToString(in);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return data;
	}

	
	/**
	 * Appends '\n' after every line, so "abc" becomes "abc\n" and line endings are normalised; an
	 * empty stream yields "", and a read error yields null.
	 */
	private String inputStreamToString(InputStream inputStream) {
		String result = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder data = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				data.append(line).append('\n');
			}
			result = data.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
}
