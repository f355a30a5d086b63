/*
 * Reports Apex tests that have already run, without starting new ones. execute collects the latest
 * ApexTestResult rows per class and the aggregate coverage, and passes both to
 * ResultsUnitTestExecutor. The Id lookup of classes and triggers and the coverage reader are
 * protected so AsyncUnitTestExecutor can reuse them after its own runs.
 */
package com.ralnobex.sonar.salesforce.unittest;

import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;
import com.ralnobex.sonar.salesforce.core.SalesforceParser;
import com.ralnobex.sonar.salesforce.unittest.tests.ApexClass;
import com.ralnobex.sonar.salesforce.unittest.tests.Coverage;
import com.ralnobex.sonar.salesforce.unittest.tests.Record;
import com.ralnobex.sonar.salesforce.unittest.tests.Results;
import com.ralnobex.sonar.salesforce.unittest.tests.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

/**
 * Uses the webservice api to retrieve results that have historically been run
 */
public class HistoryUnitTestExecutor extends AbstractConnectedUnitTestExecutor {

    /**
     * Protected and static so the subclass logs through the same logger.
     */
    protected static final Logger LOG = Loggers.get(HistoryUnitTestExecutor.class);

    /**
     * Ends at the FROM clause so callers append their own WHERE and ORDER BY.
     */
    protected static final String SELECT_APEX_TEST_RESULT = "SELECT "
            + "Id, "
            + "ApexClass.Id, "
            + "ApexClass.Name, "
            + "ApexClass.NamespacePrefix,"
            + "AsyncApexJobId, "
            + "QueueItemId, "
            + "ApexTestRunResultId, "
            + "Outcome, "
            + "Runtime, "
            + "MethodName, "
            + "Message, "
            + "StackTrace "
            + "FROM ApexTestResult";

    public HistoryUnitTestExecutor(SalesforceParser parser) {
        super(parser);
    }

    /**
     * Puts classes and triggers into one map keyed by Id, both read with the ApexClass type. A
     * later record with an Id already present replaces the earlier one.
     */
    protected Map<String, ApexClass> getApexClassesAndTriggerById(ConnectorConfig stub) {
        Map<String, ApexClass> ret = new HashMap<String, ApexClass>();

        for (ApexClass r : new ToolingQuery<>(stub, "select Id, Name, NamespacePrefix FROM ApexClass", ApexClass.TYPE)) {
            ret.put(r.getId(), r);
        }

        for (ApexClass r : new ToolingQuery<>(stub, "select Id, Name, NamespacePrefix FROM ApexTrigger", ApexClass.TYPE)) {
            ret.put(r.getId(), r);
        }
        
        return ret;
    }

    /**
     * Each coverage record first carries only the Id of its class or trigger. That reference is
     * swapped for the full lookup entry, which has the name and namespace. Records with no class
     * reference are dropped. Records whose Id is missing from the lookup are still kept, with the
     * bare reference, after a warning.
     */
    protected Coverage getCoverage(ConnectorConfig stub) throws IOException {
        Coverage ret = new Coverage();

        Map<String, ApexClass> classes = getApexClassesAndTriggerById(stub);

        String query = "SELECT ApexClassorTrigger.Id, NumLinesCovered, NumLinesUncovered, Coverage FROM ApexCodeCoverageAggregate";

        for (Record r : new ToolingQuery<>(stub, query, Record.TYPE)) {

            if (r.getApexClassOrTrigger() == null) {
                LOG.warn("coverage has no class..." + r.getApexTestClass());
                continue;
            }

            ApexClass c = classes.get(r.getApexClassOrTrigger().getId());

            if (c == null) {
                LOG.warn("coverage not found: " + r.getApexClassOrTrigger().getId());
            } else {
                r.setApexClassOrTrigger(c);
            }
            ret.getRecords().add(r);
        }

        return ret;
    }

    protected List<Test> getLatestTestResults(final ConnectorConfig stub) throws IOException {
        List<Test> ret = new ArrayList<>();

        // Newest rows come first, so the first row seen for a class fixes which run counts for
        // that class.
        final String query = SELECT_APEX_TEST_RESULT + " Where ApexTestRunResultId != null Order By TestTimestamp DESC";

        final Map<String, String> testClassIds = new HashMap<>();

        for (Test test : new ToolingQuery<Test>(stub, query, Test.TYPE)) {
            if (test.getApexClass() == null) {
                continue; // don't fail, just don't report results without a class
            }

            String apexClassId = test.getApexClass().getId();
            String apexTestRunResultId = test.getApexTestRunResultId();
            // Example: class X has rows from run R2 (newer) and R1. The first X row stores R2.
            // Every further R2 row is kept, since that run has several methods, and R1 rows are
            // skipped.
            if (testClassIds.containsKey(apexClassId)) {
                if (!apexTestRunResultId.equals(testClassIds.get(apexClassId))) {
                    continue; // duplicate result... only use the latest result for each class
                }
            } else {
                testClassIds.put(apexClassId, apexTestRunResultId);
            }

            ret.add(test);
        }

        return ret;
    }

    @Override
    protected void execute(SensorContext context, ConnectorConfig stub) throws ConnectionException, InterruptedException, IOException {
        LOG.info("Fetching recently run unit tests using " + ((stub.getUsername() == null) ? "provided oauth credentials" : "user: " + stub.getUsername()));

        Results results = new Results();

        results.setTests(getLatestTestResults(stub));
        results.setCoverage(getCoverage(stub));

        (new ResultsUnitTestExecutor(parser)).parseResults(context, results);
    }

}
