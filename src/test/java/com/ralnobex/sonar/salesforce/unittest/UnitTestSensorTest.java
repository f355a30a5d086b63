/*
 * Tests the sensor as ExampleHost creates it from the plugin: its name and languages, and when it
 * asks for a licence. licenceAsked runs the sensor and reports whether a line starting "No valid
 * licence" was logged. It also requires that no issues and no test class measures be recorded. A
 * project without Apex files, or a run in SonarLint, must not reach the licence check.
 */
package com.ralnobex.sonar.salesforce.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnobex.sonar.salesforce.ExampleHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sonar.api.batch.sensor.Sensor;
import org.sonar.api.batch.sensor.internal.DefaultSensorDescriptor;
import org.sonar.api.batch.sensor.internal.SensorContextTester;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.utils.Version;
import org.sonar.api.utils.log.LogTester;

public class UnitTestSensorTest {

    @Rule
    public LogTester logTester = new LogTester();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private boolean licenceAsked(SensorContextTester context) throws Exception {
        // Logs are cleared so that only this run's lines are searched.
        logTester.clear();
        ExampleHost.start(context).execute(context);
        assertTrue(context.allIssues().isEmpty());
        assertTrue(context.measures(ResultsUnitTestExecutorTest.TEST_CLASS).isEmpty());
        return logTester.logs().stream().anyMatch(line -> line.startsWith("No valid licence"));
    }

    @Test
    public void describesItself() throws Exception {
        DefaultSensorDescriptor descriptor = new DefaultSensorDescriptor();
        Sensor sensor = ExampleHost.start(ExampleHost.index(new File("sample")));
        sensor.describe(descriptor);
        assertEquals("Unit Test Runner", descriptor.name());
        assertEquals("[sf, vf]", descriptor.languages().toString());
    }

    @Test
    public void stopsBeforeTheLicenceWithoutApexFilesOrInSonarLint() throws Exception {
        // First an empty folder, then one holding only a Visualforce page. Neither has an "sf"
        // file.
        assertEquals(false, licenceAsked(ExampleHost.index(folder.getRoot())));
        Files.write(folder.newFile("Hello.page").toPath(), "<apex:page/>".getBytes());
        assertEquals(false, licenceAsked(ExampleHost.index(folder.getRoot())));
        SensorContextTester sonarLint = ExampleHost.index(new File("sample"), "sf.testfile=test-results.json");
        // The SonarLint runtime is set before start, because start hands the context's runtime to
        // the plugin.
        sonarLint.setRuntime(SonarRuntimeImpl.forSonarLint(Version.create(7, 9)));
        assertEquals(false, licenceAsked(sonarLint));
    }

    @Test
    public void theRefusedLicenceRecordsNothing() throws Exception {
        // The sample with a results file reaches the licence check, yet licenceAsked's assertions
        // require that nothing is recorded.
        assertEquals(true, licenceAsked(ExampleHost.index(new File("sample"), "sf.testfile=test-results.json")));
    }
}
