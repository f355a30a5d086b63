/*
 * Tests AsyncUnitTestExecutor against a SalesforceOrg loaded from JSON data. Each run writes an
 * OAuth file pointing at the org, executes on the sample project and checks the recorded tests,
 * issues, coverage and queue log. The second test adds a queued item to the data first, so the
 * executor has to wait before its run is recorded.
 */
package com.ralnobex.sonar.salesforce.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnobex.sonar.salesforce.core.SalesforceParser;
import com.ralnobex.sonar.salesforce.standin.SalesforceOrg;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sonar.api.batch.sensor.internal.SensorContextTester;
import org.sonar.api.utils.log.LogTester;
import org.sonar.api.utils.log.LoggerLevel;

public class AsyncUnitTestExecutorTest {

    @Rule
    public LogTester logTester = new LogTester();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private void runAndAssert(File orgData) throws Exception {
        // The org is stopped in finally, so a failed assertion doesn't leave it running for later
        // tests.
        SalesforceOrg org = new SalesforceOrg(orgData, 0, null);
        try {
            File oauthFile = folder.newFile("sfdx.json");
            // The OAuth file is bare JSON with accessToken and instanceUrl, the first form that
            // readsEachFormOfOAuthFile accepts.
            Files.write(oauthFile.toPath(), ("{\"accessToken\":\"" + HistoryUnitTestExecutorTest.TOKEN + "\",\"instanceUrl\":\""
                    + org.url() + "\"}").getBytes(StandardCharsets.UTF_8));
            // This OAuth setting is applied after sample's defaults and replaces its
            // "missing-oauth-file" value.
            SensorContextTester context = HistoryUnitTestExecutorTest.sample(org,
                    AbstractConnectedUnitTestExecutor.OAUTH_FILE_PROPERTY + "=" + oauthFile);

            new AsyncUnitTestExecutor(new SalesforceParser(context.fileSystem())).execute(context);

            ResultsUnitTestExecutorTest.assertSampleRecorded(context, 50);
            HistoryUnitTestExecutorTest.assertOrgCoverageRecorded(context);
            // only the test class was queued, and its end was logged once
            assertEquals("[ - CalculatorTest: Completed (4/4)]", logTester.logs(LoggerLevel.INFO).stream()
                    .filter(line -> line.startsWith(" - ")).collect(Collectors.toList()).toString());
        } finally {
            org.stop();
        }
    }

    @Test
    public void queuesTheTestClassAndRecordsItsRun() throws Exception {
        runAndAssert(HistoryUnitTestExecutorTest.ORG_DATA);
    }

    @Test
    public void waitsWhileTheClassIsAlreadyQueued() throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(HistoryUnitTestExecutorTest.ORG_DATA.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // A Queued ApexTestQueueItem is added to the org data's queue items before the data is
        // written to a new file.
        JsonObject pending = JsonParser.parseString("{\"Id\":\"709000000000099AAA\",\"ApexClassId\":\"01p000000000002AAA\","
                + "\"ParentJobId\":\"707000000000099AAA\",\"Status\":\"Queued\"}").getAsJsonObject();
        data.getAsJsonObject("objects").getAsJsonArray("ApexTestQueueItem").add(pending);
        data.addProperty("queueMillis", 3000); // still pending when the first create arrives, even on a slow start
        File orgData = folder.newFile("org.json");
        Files.write(orgData.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));

        runAndAssert(orgData);

        // The 1000ms wait message proves the executor found the queued item and polled before
        // queuing its own run.
        assertTrue(logTester.logs().contains("Apex test class already enqueued... waiting 1000ms"));
    }
}
