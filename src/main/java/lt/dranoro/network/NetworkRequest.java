/*
 * Wraps an Apache HttpClient request whose concrete class is chosen by HTTP method name, and
 * passes every HttpUriRequest call through to it. Body access is added only for POST, PUT and
 * PATCH, the methods whose wrapped classes carry an entity. Each request also carries an absolute
 * cache expiry time in epoch milliseconds. toString renders the URI, method, headers and any
 * string body for logging.
 */
package lt.dranoro.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import lt.dranoro.utils.L;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpParams;

public class NetworkRequest implements HttpUriRequest {
	
	/**
	 * Class TAG for Logging purposes.
	 */
	public static final String TAG = "NetworkRequest";
	
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	public static final String METHOD_PUT = "PUT";
	public static final String METHOD_DELETE = "DELETE";
	public static final String METHOD_PATCH = "PATCH";
	
	/**
	 * The wrapped request that every interface method below delegates to; it stays null when the
	 * constructor gets an unsupported method.
	 */
	private HttpUriRequest request = null;
	/**
	 * Absolute expiry time in epoch milliseconds, on the same scale as System.currentTimeMillis(),
	 * not a duration.
	 */
	private long cacheTimeout = -1;

	public NetworkRequest(String url) {
		// Passing -1 as cacheTime makes the timeout one millisecond before construction, so the
		// request counts as already expired.
		this(url, METHOD_GET, -1);
	}

	public NetworkRequest(String url, String method) {
		this(url, method, -1);
	}

	public HttpUriRequest getRequest() {
		return request;
	}
	
	/**
	 * The constructor, sets up the request for the given method.
	 * 
	 * @param url
	 *            the URL to request.
	 * @param method
	 *            should be any one of {@value NetworkRequest#METHOD_GET},
	 *            {@value NetworkRequest#METHOD_POST},
	 *            {@value NetworkRequest#METHOD_PUT},
	 *            {@value NetworkRequest#METHOD_DELETE} or
	 *            {@value NetworkRequest#METHOD_PATCH}.
	 * @param cacheTime
	 *            time in milliseconds, added to the current time to form the
	 *            cache timeout.
	 */
	public NetworkRequest(String url, String method, long cacheTime) {
		// A null url creates the request without a URI.
		cacheTimeout = System.currentTimeMillis() + cacheTime;
		// The match ignores case, so "post" also selects HttpPost, whose getMethod then reports
		// "POST". For example, a cacheTime of 60000 at time 1,000,000 gives a timeout of
		// 1,060,000.
		if (method.equalsIgnoreCase(METHOD_POST)) {
			request = url == null ? new HttpPost() : new HttpPost(url);
		} else if (method.equalsIgnoreCase(METHOD_GET)) {
			request = url == null ? new HttpGet() : new HttpGet(url);
		} else if (method.equalsIgnoreCase(METHOD_PUT)) {
			request = url == null ? new HttpPut() : new HttpPut(url);
		} else if (method.equalsIgnoreCase(METHOD_DELETE)) {
			request = url == null ? new HttpDelete() : new HttpDelete(url);
		} else if (method.equalsIgnoreCase(METHOD_PATCH)) {
			request = url == null ? new HttpPatch() : new HttpPatch(url);
		} else {
			// Only a log line is written here; request stays null, and every delegating method
			// below dereferences it.
			L.e(TAG, "Method \"" + method + "\" not supported.");
		}
	}

	/*
	 * HttpUriRequest implementation
	 */

	@Override
	public RequestLine getRequestLine() {
		return request.getRequestLine();
	}

	@Override
	public void addHeader(Header header) {
		request.addHeader(header);
	}

	@Override
	public void addHeader(String name, String value) {
		request.addHeader(name, value);
	}

	@Override
	public boolean containsHeader(String name) {
		return request.containsHeader(name);
	}

	@Override
	public Header[] getAllHeaders() {
		return request.getAllHeaders();
	}

	@Override
	public Header getFirstHeader(String name) {
		return request.getFirstHeader(name);
	}

	@Override
	public Header[] getHeaders(String name) {
		return request.getHeaders(name);
	}

	@Override
	public Header getLastHeader(String name) {
		return request.getLastHeader(name);
	}

	@Override
	public HttpParams getParams() {
		return request.getParams();
	}

	@Override
	public ProtocolVersion getProtocolVersion() {
		return request.getProtocolVersion();
	}

	@Override
	public HeaderIterator headerIterator() {
		return request.headerIterator();
	}

	@Override
	public HeaderIterator headerIterator(String name) {
		return request.headerIterator(name);
	}

	@Override
	public void removeHeader(Header header) {
		request.removeHeader(header);
	}

	@Override
	public void removeHeaders(String name) {
		request.removeHeaders(name);
	}

	@Override
	public void setHeader(Header header) {
		request.setHeader(header);
	}

	@Override
	public void setHeader(String name, String value) {
		request.setHeader(name, value);
	}

	@Override
	public void setHeaders(Header[] headers) {
		request.setHeaders(headers);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setParams(HttpParams params) {
		request.setParams(params);
	}

	@Override
	public void abort() throws UnsupportedOperationException {
		request.abort();
	}

	@Override
	public String getMethod() {
		return request.getMethod();
	}

	@Override
	public URI getURI() {
		return request.getURI();
	}

	@Override
	public boolean isAborted() {
		return request.isAborted();
	}

	public void setEntity(HttpEntity entity) {
		// The method name picks which entity-carrying class to cast to. For GET and DELETE no
		// branch matches, so the entity is ignored without any error.
		if (getMethod() == METHOD_POST)
			((HttpPost) request).setEntity(entity);
		else if (getMethod() == METHOD_PUT)
			((HttpPut) request).setEntity(entity);
		else if (getMethod() == METHOD_PATCH)
			((HttpPatch) request).setEntity(entity);
	}

	public HttpEntity getEntity() {
		if (getMethod() == METHOD_POST)
			return ((HttpPost) request).getEntity();
		else if (getMethod() == METHOD_PUT)
			return ((HttpPut) request).getEntity();
		else if (getMethod() == METHOD_PATCH)
			return ((HttpPatch) request).getEntity();
		// Reached for GET and DELETE, which carry no body; the branches above can also return null
		// when no entity was set.
		return null;
	}

	/**
	 * The value is stored as given, so it must already be absolute epoch milliseconds, unlike the
	 * constructor's relative cacheTime.
	 */
	public void setCacheTimeout(long cacheTimeout) {
		this.cacheTimeout = cacheTimeout;
	}

	public long getCacheTimeout() {
		return cacheTimeout;
	}

	/*
	 * Standard Java methods
	 */

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Uri: ").append(request.getURI()).append("\n");
		sb.append("Method: ").append(getMethod()).append("\n");
		sb.append("Headers:\n");
		for (Header h : request.getAllHeaders()) {
			sb.append("  ").append(h.getName()).append(": ").append(h.getValue()).append("\n");
		}

		// Only a StringEntity body is printed; other entity types are left out of the output.
		if (getEntity() instanceof StringEntity) {
			sb.append("Entity:\n");
			try {
				final BufferedReader reader = new BufferedReader(new InputStreamReader(((StringEntity) getEntity()).getContent()));
				final StringBuilder sbEntity = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Lines are joined without separators, so line breaks in the body do not
					// appear in the output. The reader decodes bytes with the platform default
					// charset.
					sbEntity.append(line);
				}
				sb.append(sbEntity.toString());
			} catch (IOException e) {
				// On a read error, the output keeps the "Entity:" label with whatever body text
				// was read before the failure, and the rest of the string is still returned.
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
