/*
 * Reads OAuth credentials from a file and exposes the instance URL and access token through the
 * OauthFile interface. Factory.get picks a loader by file name: ".json" is parsed as JSON, and
 * ".properties" or ".oauth" is loaded as Java properties. Any other name is tried as JSON first
 * and, if that throws, the file is opened again and read as properties. The JSON form accepts the
 * token either at the top level or inside a "result" object, and I/O failures are rethrown as
 * RuntimeException.
 */
package com.ralnobex.sonar.salesforce.unittest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class OAuth {
	public enum Type {
		INSTANCE_URL,
		ACCESS_TOKEN
	}	
	private static final Logger LOG = Loggers.get(OAuth.class);	
	/**
	 * Both formats use this token key: it is the properties key in PropFile and the JSON member
	 * name in Sfdx.
	 */
	static final String ACCESS_TOKEN = "accessToken";
	
	public interface OauthFile {
		String getProperty(Type type);
	}

	private static class PropFile implements OauthFile {
		private final Properties properties;
		public PropFile(Properties properties) {
			this.properties = properties;
		}
		@Override
		public String getProperty(Type type) {			
			switch (type) {
			case INSTANCE_URL:
				// The properties format uses "instance_url" here but the camel-case accessToken
				// key for the token; a missing key yields null.
				return properties.getProperty("instance_url");
			case ACCESS_TOKEN:
				return properties.getProperty(ACCESS_TOKEN);
			default:
				throw new RuntimeException("Invalid type: " + type);
			}
		}
	}

	private static class Sfdx implements OauthFile {
		private final JsonObject json;
		public Sfdx(JsonObject json) {
			// For input such as {"result":{"accessToken":...,"instanceUrl":...}} only the inner
			// object is kept; an object with neither member is rejected, and Factory.get relies on
			// that rejection to fall back to properties.
			if (json.has(ACCESS_TOKEN)) {
				this.json = json;
			}else if (json.has("result")) {
				this.json = json.getAsJsonObject("result");
			}else {
				throw new RuntimeException("Invalid oauth file");
			}
		}
		@Override
		public String getProperty(Type type) {			
			switch (type) {
			case INSTANCE_URL:
				// A missing member makes json.get return null, so this call fails with
				// NullPointerException instead of returning null.
				return json.get("instanceUrl").getAsString();
			case ACCESS_TOKEN:
				return json.get(ACCESS_TOKEN).getAsString();
			default:
				throw new RuntimeException("Invalid type: " + type);
			}
		}
		
	}

	public static class Factory {
		private Factory() {
		}
		
		private static OauthFile loadJson(Reader reader) {
			// The cast throws ClassCastException when the top-level JSON value is not an object,
			// for example an array.
			return new Sfdx((JsonObject) new JsonParser().parse(reader));
		}
		
		private static OauthFile loadPropFile(Reader reader) throws IOException {
			Properties properties = new Properties();
			properties.load(reader);
			return new PropFile(properties);
		}

		
		public static OauthFile get(File file) {
			try (Reader reader = new FileReader(file)) {
				if(file.getName().endsWith(".json")) {
					return loadJson(reader);
				}
				if(file.getName().endsWith(".properties") ||
						file.getName().endsWith(".oauth")) {
					return loadPropFile(reader);
				}
				LOG.info("Auth-detecting oauth file type...");
				// Any exception here, whether a parse error or a rejection by the Sfdx
				// constructor, sends control on to the properties fallback.
				try {
					return loadJson(reader);
				}catch(Exception ignore) {										
				}
				// the failed JSON attempt has consumed the first reader
				try (Reader again = new FileReader(file)) {
					return loadPropFile(again);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

	}

}
