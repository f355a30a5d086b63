/*
 * Pages lazily through Salesforce Tooling API query results as an Iterable of T. Each iterator()
 * call builds a new ToolingResult, which issues the query at once against the host of the stub's
 * service endpoint and deserializes the "records" array with Gson, using the given TypeToken. When
 * a page runs out, hasNext requests nextRecordsUrl until a response reports done. I/O errors are
 * rethrown as RuntimeException.
 */
package com.ralnobex.sonar.salesforce.unittest;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sforce.ws.ConnectorConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ToolingQuery<T> implements Iterable<T> {
	/**
	 * API version placed in the query path.
	 */
	public static final String SALESFORCE_VERSION = "41.0";
	private final String query;
	private final ConnectorConfig stub;
	/**
	 * The TypeToken keeps the element type that erasure would lose, so Gson can build a list of T.
	 */
	private final TypeToken<ArrayList<T>> type;
	
	
	public ToolingQuery(ConnectorConfig stub, String query, TypeToken<ArrayList<T>> type) {
		super();
		this.stub = stub;
		this.query = query;
		this.type=type;
	}



	@Override
	public Iterator<T> iterator() {		
		// Every iteration runs the query again, and the first network request happens inside this
		// call.
		return new ToolingResult(stub);
	}


	private class ToolingResult implements Iterator<T> {
		/**
		 * The same header map is passed to every request made by this iterator.
		 */
		public final Map<String, String> httpHeaders = new HashMap<>();
		private final Gson gson = new Gson();
		private final JsonParser parser = new JsonParser();		
		private final Http http;		
		Iterator<T> results;
		private final URL serviceEndpoint;
		private URL nextRecordsUrl;
		public ToolingResult(ConnectorConfig stub) {
			http = new Http(stub);
			try {
				serviceEndpoint = new URL(stub.getServiceEndpoint());
				JsonObject res;
				// The path given here is absolute, so resolving it against the endpoint keeps only
				// the endpoint's scheme, host and port.
				try (InputStream in = http.get(new URL(serviceEndpoint,"/services/data/v" + SALESFORCE_VERSION + "/tooling/query?q=" +
						URLEncoder.encode(query, "UTF-8")), httpHeaders)) {
					res = (JsonObject) parser.parse(new InputStreamReader(in));
				}
				// When done is false, nextRecordsUrl is resolved against the endpoint and fetched
				// later by hasNext.
				if(res.get("done").getAsBoolean()) {
					nextRecordsUrl = null;
				}else {
					nextRecordsUrl = new URL(serviceEndpoint,res.get("nextRecordsUrl").getAsString());
				}
				results = ((List<T>)gson.fromJson(res.getAsJsonArray("records"), type.getType())).iterator();
			} catch (IOException e) {
				throw new RuntimeException(e); 
			}	
		}

		@Override
		public boolean hasNext() {
			// At most one further page is fetched per call, and only once the current page is
			// exhausted.
			if(results.hasNext()) {
				return true;
			}
			if(nextRecordsUrl != null) {
				try (InputStream in = http.get(nextRecordsUrl, httpHeaders)) {
					JsonObject res = (JsonObject) parser.parse(new InputStreamReader(in));
					if(res.get("done").getAsBoolean()) {
						nextRecordsUrl = null;
					}else {
						nextRecordsUrl = new URL(serviceEndpoint,res.get("nextRecordsUrl").getAsString());
					}
					results = ((List<T>)gson.fromJson(res.getAsJsonArray("records"), type.getType())).iterator();
				} catch (IOException e) {
					throw new RuntimeException(e); 
				}
			}
			return results.hasNext();
		}

		@Override
		public T next() {
			// No page is fetched here, so crossing a page boundary needs hasNext first; otherwise
			// the list iterator throws NoSuchElementException.
			return results.next();
		}		
	}
}
