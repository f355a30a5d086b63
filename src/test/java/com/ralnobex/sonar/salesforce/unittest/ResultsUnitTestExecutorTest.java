/*
 * Tests ResultsUnitTestExecutor, which reads the test-results.json named by sf.testfile in the
 * sample project. The class also holds assertSampleRecorded, the expected outcome shared with the
 * org-based executor tests. That outcome is 4 tests, 2 failures and 1 skipped on CalculatorTest,
 * with one FailedUnitTest issue for each failure. File keys combine ExampleHost.index's "sample"
 * module with the path in the sample folder.
 */
package com.ralnobex.sonar.salesforce.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnobex.sonar.salesforce.ExampleHost;
import com.ralnobex.sonar.salesforce.core.SalesforceParser;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.sonar.api.batch.sensor.internal.SensorContextTester;
import org.sonar.api.batch.sensor.issue.Issue;
import org.sonar.api.measures.CoreMetrics;
import org.sonar.api.utils.log.LogTester;
import org.sonar.api.utils.log.LoggerLevel;

public class ResultsUnitTestExecutorTest {

    static final String TEST_CLASS = "sample:src/classes/CalculatorTest.cls";
    static final String CLASS = "sample:src/classes/Calculator.cls";
    static final String TRIGGER = "sample:src/triggers/AccountTrigger.trigger";

    @Rule
    public LogTester logTester = new LogTester();

    /**
     * What the sample's run recorded, as the results file, the history and the queued runs give it.
     */
    static void assertSampleRecorded(SensorContextTester context, long executionTime) {
        // Counts are checked on the test class only. The next assertion requires that the class
        // under test gets no test measures.
        assertEquals(4, (int) context.measure(TEST_CLASS, CoreMetrics.TESTS).value());
        assertEquals(2, (int) context.measure(TEST_CLASS, CoreMetrics.TEST_FAILURES).value());
        assertEquals(1, (int) context.measure(TEST_CLASS, CoreMetrics.SKIPPED_TESTS).value());
        assertEquals(executionTime, (long) context.measure(TEST_CLASS, CoreMetrics.TEST_EXECUTION_TIME).value());
        assertNull(context.measure(CLASS, CoreMetrics.TESTS));

        Map<Integer, String> issues = new TreeMap<>();
        for (Issue issue : context.allIssues()) {
            // Every issue must be a FailedUnitTest on the test class. The TreeMap sorts them by
            // line, so the string compares in line order.
            assertEquals("sf:FailedUnitTest", issue.ruleKey().toString());
            assertEquals(TEST_CLASS, issue.primaryLocation().inputComponent().key());
            issues.put(issue.primaryLocation().textRange().start().line(), issue.primaryLocation().message());
        }
        // line 10 is named by the trace; 14 is the line of dividesEvenly, whose trace holds only newlines
        assertEquals("{10=Unit test failed: System.MathException: Division by zero, "
                + "14=Unit test failed: System.AssertException: Assertion Failed: wrong quotient: Expected: 4, Actual: 3}",
                issues.toString());
    }

    @Test
    public void recordsTheResultsFile() throws Exception {
        SensorContextTester context = ExampleHost.index(new File("sample"), "sf.testfile=test-results.json");

        new ResultsUnitTestExecutor(new SalesforceParser(context.fileSystem())).execute(context);

        assertSampleRecorded(context, 50);
        // line 11 is covered in two records, 7 in none
        assertEquals(Integer.valueOf(1), context.lineHits(CLASS, 3));
        assertEquals(Integer.valueOf(0), context.lineHits(CLASS, 7));
        assertEquals(Integer.valueOf(2), context.lineHits(CLASS, 11));
        assertEquals(Integer.valueOf(0), context.lineHits(TRIGGER, 2));
        // The test class itself gets no line hits, so the value is null rather than 0.
        assertNull(context.lineHits(TEST_CLASS, 5));
        // Exactly one ERROR line must read " PackagedHelper", leading space included.
        assertEquals(1, logTester.logs(LoggerLevel.ERROR).stream().filter(" PackagedHelper"::equals).count());
    }
}
