/*
 * Tests HistoryUnitTestExecutor and the credential handling of AbstractConnectedUnitTestExecutor
 * against a SalesforceOrg built from the sample data before each test and stopped after it. Runs
 * log in either with username and password or with an OAuth file in each accepted form, and must
 * record the same tests and issues as the results file. A wrong password must throw LoginFault and
 * record nothing. The class also checks how the proxy is chosen and that ToolingQuery iterates
 * over every page. The other executor tests reuse sample, ORG_DATA, TOKEN and
 * assertOrgCoverageRecorded.
 */
package com.ralnobex.sonar.salesforce.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnobex.sonar.salesforce.ExampleHost;
import com.ralnobex.sonar.salesforce.core.SalesforceParser;
import com.ralnobex.sonar.salesforce.standin.SalesforceOrg;
import com.ralnobex.sonar.salesforce.unittest.tests.ApexClass;
import com.sforce.soap.partner.fault.LoginFault;
import com.sforce.ws.ConnectorConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sonar.api.batch.sensor.internal.SensorContextTester;
import org.sonar.api.config.internal.MapSettings;

public class HistoryUnitTestExecutorTest {

    /**
     * The path is relative to the working directory, so the tests must run from the project root.
     */
    static final File ORG_DATA = new File("stubs/com/ralnobex/sonar/salesforce/standin/sample-org.json");
    /**
     * TOKEN goes into every OAuth file the tests write and must come back as the config's session
     * id.
     */
    static final String TOKEN = "00D000000000001!sample-token";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SalesforceOrg org;

    @Before
    public void startOrg() throws IOException {
        // Each test gets an org of its own, so state left by one run can't reach the next.
        org = new SalesforceOrg(ORG_DATA, 0, null);
    }

    @After
    public void stopOrg() {
        org.stop();
    }

    /**
     * The sample project with settings for the stand-in; no OAuth file unless one is given.
     */
    static SensorContextTester sample(SalesforceOrg org, String... settings) throws IOException {
        // The defaults name an OAuth file that doesn't exist, point the server URL at the org and
        // set the test timeout to 30. The settings passed in are applied afterwards and replace
        // any default with the same key.
        SensorContextTester context = ExampleHost.index(new File("sample"),
                AbstractConnectedUnitTestExecutor.OAUTH_FILE_PROPERTY + "=missing-oauth-file",
                AbstractConnectedUnitTestExecutor.SERVER_URL_PROPERTY + "=" + org.url(), "sf.test.timeout=30");
        for (String setting : settings) {
            // As in ExampleHost.index, the limit of 2 keeps an '=' inside a value, e.g. a password
            // "a=b".
            String[] keyValue = setting.split("=", 2);
            context.settings().setProperty(keyValue[0], keyValue[1]);
        }
        return context;
    }

    static void assertOrgCoverageRecorded(SensorContextTester context) {
        assertEquals(Integer.valueOf(1), context.lineHits(ResultsUnitTestExecutorTest.CLASS, 11));
        assertEquals(Integer.valueOf(0), context.lineHits(ResultsUnitTestExecutorTest.CLASS, 7));
        assertEquals(Integer.valueOf(0), context.lineHits(ResultsUnitTestExecutorTest.TRIGGER, 2));
    }

    @Test
    public void recordsTheNewestRunWithUsernameAndPassword() throws Exception {
        SensorContextTester context = sample(org, "salesforce.username=dev@sample.org", "salesforce.password=sample-password");

        new HistoryUnitTestExecutor(new SalesforceParser(context.fileSystem())).execute(context);

        ResultsUnitTestExecutorTest.assertSampleRecorded(context, 50);
        assertOrgCoverageRecorded(context);
    }

    @Test
    public void aWrongPasswordRecordsNothing() throws Exception {
        SensorContextTester context = sample(org, "salesforce.username=dev@sample.org", "salesforce.password=wrong");
        try {
            new HistoryUnitTestExecutor(new SalesforceParser(context.fileSystem())).execute(context);
            // Reaching fail() means the wrong password was accepted.
            fail();
        } catch (LoginFault e) {
            assertEquals("INVALID_LOGIN", e.getExceptionCode().toString());
        }
        // The login fails before anything is recorded, so the test class has no measures.
        assertTrue(context.measures(ResultsUnitTestExecutorTest.TEST_CLASS).isEmpty());
    }

    @Test
    public void readsEachFormOfOAuthFile() throws Exception {
        String json = "{\"accessToken\":\"" + TOKEN + "\",\"instanceUrl\":\"" + org.url() + "\"}";
        // The properties form uses the key instance_url rather than instanceUrl. Properties
        // parsing drops the backslash before each ':', so the value reads as the plain URL.
        String properties = "accessToken=" + TOKEN + "\ninstance_url=" + org.url().replace(":", "\\:") + "\n";
        // There are five files: bare JSON, the same JSON under "result" beside "status":0, and
        // three identical properties files under different names.
        String[][] files = { { "bare.json", json }, { "StoredCredential", "{\"status\":0,\"result\":" + json + "}" },
                { "sf.properties", properties }, { "sf.oauth", properties }, { "credential", properties } };
        for (String[] file : files) {
            File oauthFile = folder.newFile(file[0]);
            Files.write(oauthFile.toPath(), file[1].getBytes("UTF-8"));
            MapSettings settings = new MapSettings().setProperty(AbstractConnectedUnitTestExecutor.OAUTH_FILE_PROPERTY, oauthFile.getPath());
            ConnectorConfig config = AbstractConnectedUnitTestExecutor.getCredentials(settings.asConfig());
            // Each file must yield the org URL plus "/services/Soap/u/41.0" and the token. The
            // file name is the assertion message, so a failure names its form.
            assertEquals(file[0], org.url() + "/services/Soap/u/41.0", config.getServiceEndpoint());
            assertEquals(file[0], TOKEN, config.getSessionId());
        }
        // The run reuses the wrapped JSON that the loop wrote as StoredCredential, proving a full
        // execution works with that form.
        SensorContextTester context = sample(org, AbstractConnectedUnitTestExecutor.OAUTH_FILE_PROPERTY + "=" + folder.getRoot() + "/StoredCredential");
        new HistoryUnitTestExecutor(new SalesforceParser(context.fileSystem())).execute(context);
        ResultsUnitTestExecutorTest.assertSampleRecorded(context, 50);
        assertOrgCoverageRecorded(context);
    }

    @Test
    public void takesTheProxyFromTheSystemPropertiesElseTheLicenceProxySetting() throws Exception {
        File oauthFile = folder.newFile("sf.properties");
        Files.write(oauthFile.toPath(), ("accessToken=" + TOKEN + "\ninstance_url=" + org.url().replace(":", "\\:")).getBytes("UTF-8"));
        MapSettings settings = new MapSettings().setProperty(AbstractConnectedUnitTestExecutor.OAUTH_FILE_PROPERTY, oauthFile.getPath())
                .setProperty(AbstractConnectedUnitTestExecutor.LICENSE_PROXY_PROPERTY, "http://proxyuser:pa:ss@127.0.0.1:3128");
        ConnectorConfig config = AbstractConnectedUnitTestExecutor.getCredentials(settings.asConfig());
        assertEquals(new InetSocketAddress("127.0.0.1", 3128), config.getProxy().address());
        assertEquals("proxyuser", config.getProxyUsername());
        assertEquals("pa:ss", config.getProxyPassword());
        // a proxy URL without a port takes its scheme's default port
        settings.setProperty(AbstractConnectedUnitTestExecutor.LICENSE_PROXY_PROPERTY, "http://127.0.0.1");
        // With no port in the URL, the http default 80 is expected.
        assertEquals(new InetSocketAddress("127.0.0.1", 80), AbstractConnectedUnitTestExecutor.getCredentials(settings.asConfig()).getProxy().address());

        // the http.proxy* system properties win over the setting
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8888");
        // getCredentials reads the system properties during the call. Clearing them in finally
        // keeps them from leaking into other tests, even when the call throws.
        try {
            config = AbstractConnectedUnitTestExecutor.getCredentials(settings.asConfig());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertEquals(new InetSocketAddress("127.0.0.1", 8888), config.getProxy().address());
        // The system-property proxy carries no user, so the setting's "proxyuser" must not be
        // applied with it.
        assertEquals(null, config.getProxyUsername());
    }

    @Test
    public void aToolingQueryReadsEveryPage() throws Exception {
        ConnectorConfig config = new ConnectorConfig();
        // The config is built by hand with the org's endpoint and token, so no OAuth file or login
        // is involved.
        config.setServiceEndpoint(org.url() + "/services/Soap/u/41.0");
        config.setSessionId(TOKEN);
        List<String> names = new ArrayList<>();
        // Iterating the ToolingQuery must fetch every page. The three classes come back in order,
        // and a missing namespace prints as "null".
        for (ApexClass apexClass : new ToolingQuery<>(config, "select Id, Name, NamespacePrefix FROM ApexClass", ApexClass.TYPE)) {
            names.add(apexClass.getNamespacePrefix() + "." + apexClass.getName());
        }
        assertEquals("[null.Calculator, null.CalculatorTest, pkg.PackagedHelper]", names.toString());
    }
}
