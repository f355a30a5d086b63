package com.ralnobex.sonar.salesforce.unittest;

import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.transport.JdkHttpTransport;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * GET requests made with a connector config's session and proxy.
 */
public class Http {
	private final ConnectorConfig config;

	public Http(ConnectorConfig config) {
		this.config = config;
	}

	/**
	 * Returns the response body. The session id goes as a Bearer token; the proxy, with its user
	 * and password when set, is applied by the connection that force-wsc creates. An HTTP error
	 * status throws an IOException.
	 */
	public InputStream get(URL url, Map<String, String> headers) throws IOException {
		HashMap<String, String> requestHeaders = new HashMap<>(headers);
		requestHeaders.put("Authorization", "Bearer " + config.getSessionId());
		return JdkHttpTransport.createConnection(config, url, requestHeaders, false).getInputStream();
	}
}
