/*
 * Builds an authenticated Salesforce SOAP connection config and then lets a subclass do its test
 * work with it. execute(SensorContext) calls getCredentials with the scan configuration and passes
 * the result to the abstract two-argument execute. getCredentials uses a stored OAuth file when
 * one exists at the configured path, and otherwise logs in with the configured username and
 * password. Both paths set the proxy through setProxy, which reads the http.proxy* system
 * properties first and the license proxy URL setting second. Each returned config carries a
 * session renewer that repeats the same credential path to get a fresh session header.
 */
package com.ralnobex.sonar.salesforce.unittest;

import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.SessionRenewer;
import com.ralnobex.sonar.salesforce.core.SalesforceParser;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.config.Configuration;

/**
 * Subclasses supply only execute(SensorContext, ConnectorConfig); the one-argument execute below
 * builds the config they receive.
 */
public abstract class AbstractConnectedUnitTestExecutor extends ResultsUnitTestExecutor {

    private static final String HTTP_PROXY_PORT = "http.proxyPort";
    private static final String HTTP_PROXY_PASSWORD = "http.proxyPassword";
    private static final String HTTP_PROXY_USER = "http.proxyUser";
    private static final String HTTP_PROXY_HOST = "http.proxyHost";

    public static final String SERVER_URL_PROPERTY = "salesforce.url";

    public static final String USERNAME_PROPERTY = "salesforce.username";
    public static final String PASSWORD_PROPERTY = "salesforce.password";
    public static final String RUNTESTS_PROPERTY = "salesforce.runTests";

    /**
     * Relative default path, used when codescan.oauthFile is not set; java.io.File resolves it
     * against the working directory.
     */
    public static final String OAUTH_FILE = ".oauth/StoredCredential";
    public static final String OAUTH_FILE_PROPERTY = "codescan.oauthFile";
    public static final String LICENSE_PROXY_PROPERTY = "codescan.license_proxy";

    /**
     * API version appended as /services/Soap/u/<version> to both the OAuth instance URL and the
     * login URL.
     */
    public static final String SALESFORCE_VERSION = "41.0";

    public AbstractConnectedUnitTestExecutor(SalesforceParser parser) {
        super(parser);
    }

    private static void setProxy(ConnectorConfig config, Configuration settings) {
        if (!StringUtils.isEmpty(System.getProperty(HTTP_PROXY_HOST))) {
            // NumberUtils.createInteger returns null for a missing port, which skips this branch;
            // a non-numeric value throws NumberFormatException instead.
            Integer proxyPort = NumberUtils.createInteger(System.getProperty(HTTP_PROXY_PORT));
            if (proxyPort != null) {
                // Use the http.proxy* system properties when both host and port are given
                config.setProxy(System.getProperty(HTTP_PROXY_HOST), proxyPort);
                config.setProxyUsername(System.getProperty(HTTP_PROXY_USER));
                config.setProxyPassword(System.getProperty(HTTP_PROXY_PASSWORD));

                // The password appears in the log only as **** and only when it is non-blank.
                LOG.debug(
                        "Setting proxy from env to " + System.getProperty(HTTP_PROXY_HOST) + ":" + proxyPort + " (u/p " + config
                                .getProxyUsername() + ":" + (StringUtils.isBlank(config.getProxyPassword()) ? "" : "****") + ")");
                return;
            }
        }

        if (StringUtils.isEmpty(System.getProperty(HTTP_PROXY_HOST))) {
            // Otherwise fall back to the licensing proxy settings
            Optional<String> proxyUrl = settings.get(LICENSE_PROXY_PROPERTY);

            // A present but empty setting is treated the same as no setting.
            if (proxyUrl.isPresent() && !"".equals(proxyUrl.get())) {

                URL url;
                try {
                    url = new URL(proxyUrl.get());
                } catch (MalformedURLException ex) {
                    // A malformed proxy URL stops credential setup with an unchecked exception.
                    throw new RuntimeException(ex);
                }
                // URL.getPort returns -1 when the URL has no explicit port: the scheme's default
                // port is used then.
                config.setProxy(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
                if (url.getUserInfo() != null) {
                    String usernamePassword = url.getUserInfo();

                    // User info splits at the first colon: "user:pa:ss" gives username "user" and
                    // password "pa:ss"; with no colon the whole string is the username and the
                    // password is set to null.
                    int atColon = usernamePassword.indexOf(':');
                    if (atColon >= 0) {
                        config.setProxyUsername(usernamePassword.substring(0, atColon));
                        config.setProxyPassword(usernamePassword.substring(atColon + 1));
                    } else {
                        config.setProxyUsername(usernamePassword);
                        config.setProxyPassword(null);
                    }
                }

                LOG.debug(
                        "Setting proxy from config to " + url.getHost() + ":" + url.getPort() + " (u/p " + config.getProxyUsername() + ":" + (
                                StringUtils.isBlank(config.getProxyPassword()) ? "" : "****") + ")");
            }
        }
    }

    /**
     * Only the existence of the file decides the path; when it exists, the username and password
     * settings are not read at all.
     */
    protected static ConnectorConfig getCredentials(Configuration settings) throws ConnectionException {
        File oauthFile = new File(settings.get(OAUTH_FILE_PROPERTY).orElse(OAUTH_FILE));
        if (oauthFile.exists()) {
            return doGetCredentials(settings, oauthFile);
        } else {
            return doGetCredentials(settings);
        }
    }

    /**
     * Uses the stored access token directly as the session id, with no login call; the endpoint is
     * the instance URL from the file followed by the SOAP path.
     */
    private static ConnectorConfig doGetCredentials(Configuration settings, final File file) {
        final ConnectorConfig ret = new ConnectorConfig();

        final OAuth.OauthFile oauth = OAuth.Factory.get(file);

        setProxy(ret, settings);

        ret.setServiceEndpoint(oauth.getProperty(OAuth.Type.INSTANCE_URL) + "/services/Soap/u/" + SALESFORCE_VERSION);
        ret.setSessionId(oauth.getProperty(OAuth.Type.ACCESS_TOKEN));
        // Each renewal re-reads the file through this same method, so it uses whatever token the
        // file holds at that moment; the header returned is the session header of a new connection
        // built from that config.
        ret.setSessionRenewer(new SessionRenewer() {
            @Override
            public SessionRenewer.SessionRenewalHeader renewSession(ConnectorConfig config) throws ConnectionException {
                LOG.info("Reloading oauth token");
                ConnectorConfig conConfig = doGetCredentials(settings, file);
                PartnerConnection connection = new PartnerConnection(conConfig);
                SessionRenewer.SessionRenewalHeader header = new SessionRenewer.SessionRenewalHeader();
                header.name = new QName("urn:partner.soap.sforce.com", "SessionHeader");
                header.headerElement = connection.getSessionHeader();
                return header;
            }
        });
        return ret;
    }

    /**
     * Logs in once on a separate config, then copies the returned session id and server URL, along
     * with the username and proxy settings, into a new config. Missing username or password
     * settings become empty strings, and the login URL defaults to login.salesforce.com.
     */
    private static ConnectorConfig doGetCredentials(Configuration settings) throws ConnectionException {
        final ConnectorConfig ret = new ConnectorConfig();

        final ConnectorConfig partnerConfig = new ConnectorConfig();
        partnerConfig.setUsername(settings.get(USERNAME_PROPERTY).orElse(""));
        partnerConfig.setPassword(settings.get(PASSWORD_PROPERTY).orElse(""));

        partnerConfig.setAuthEndpoint(settings.get(SERVER_URL_PROPERTY).orElse("https://login.salesforce.com") + "/services/Soap/u/" + SALESFORCE_VERSION);
        partnerConfig.setServiceEndpoint(partnerConfig.getAuthEndpoint());

        setProxy(partnerConfig, settings);

        // Manual login stops the PartnerConnection constructor from logging in on its own, so the
        // explicit login call below is the only one.
        partnerConfig.setManualLogin(true);
        PartnerConnection connection = new PartnerConnection(partnerConfig);
        connection.setCallOptions("Codescan/23.1.1", "");

        LoginResult result = connection.login(partnerConfig.getUsername(), partnerConfig.getPassword());

        ret.setSessionId(result.getSessionId());
        // The server URL from the login result replaces the login endpoint, so later calls go to
        // the org's own instance.
        ret.setServiceEndpoint(result.getServerUrl());

        // The proxy settings are copied because ret is a new config that setProxy never touched.
        ret.setUsername(partnerConfig.getUsername());
        ret.setProxy(partnerConfig.getProxy());
        ret.setProxyUsername(partnerConfig.getProxyUsername());
        ret.setProxyPassword(partnerConfig.getProxyPassword());

        // Renewal repeats the full login, reading the credentials from the settings again.
        ret.setSessionRenewer(new SessionRenewer() {
            @Override
            public SessionRenewer.SessionRenewalHeader renewSession(ConnectorConfig config) throws ConnectionException {
                LOG.info("Renewing username/password s");
                ConnectorConfig conConfig = doGetCredentials(settings);
                PartnerConnection connection = new PartnerConnection(conConfig);
                SessionRenewer.SessionRenewalHeader header = new SessionRenewer.SessionRenewalHeader();
                header.name = new QName("urn:partner.soap.sforce.com", "SessionHeader");
                header.headerElement = connection.getSessionHeader();
                return header;
            }
        });

        return ret;
    }

    /**
     * Hook that receives a config that is already authenticated and has its proxy set.
     */
    protected abstract void execute(SensorContext sensorContext, ConnectorConfig stub) throws ConnectionException, InterruptedException,
            IOException;

    @Override
    public void execute(SensorContext sensorContext) throws ConnectionException, IOException, InterruptedException {
        execute(sensorContext, getCredentials(sensorContext.config()));
    }
}
