/*
 * Runs the project's Apex tests remotely and reports their results and coverage. execute maps each
 * remote class Id to a parsed local file through getClassOrTriggers, then submits those files that
 * contain test methods as ApexTestQueueItem records in batches of 200. queueItemsTillSuccess
 * retries a batch while the org rejects it as already queued. queueItems then waits on the batch's
 * parent job through waitForJobResults and reads its ApexTestResult rows through getTestResults.
 * All rows are merged with aggregate coverage and handed to ResultsUnitTestExecutor.
 */
package com.ralnobex.sonar.salesforce.unittest;

import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;
import com.ralnobex.pmd.lang.apex.ast.ASTCompilationUnit;
import com.ralnobex.sonar.salesforce.core.SalesforceParser;
import com.ralnobex.sonar.salesforce.unittest.tests.ApexClass;
import com.ralnobex.sonar.salesforce.unittest.tests.Results;
import com.ralnobex.sonar.salesforce.unittest.tests.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.SensorContext;

public class AsyncUnitTestExecutor extends HistoryUnitTestExecutor {

    /**
     * Setting key for the timeout in seconds. The same value bounds both the retry loop for an
     * already queued batch and the polling for job completion.
     */
    public static final String SF_TIMEOUT_SECONDS = "sf.test.timeout";

    protected final SalesforceParser parser;

    public AsyncUnitTestExecutor(SalesforceParser parser) {
        super(parser);
        this.parser = parser;
    }

    /**
     * Builds a map from remote class or trigger Id to the local parsed file. For each remote
     * record it scans every compilation unit and keeps the first whose file passes the inherited
     * matches check against the namespace and name plus ".cls". Records with no local match are
     * left out of the map, so their tests are never queued.
     */
    protected Map<String, Map.Entry<InputFile, ASTCompilationUnit>> getClassOrTriggers(ConnectorConfig stub) throws ConnectionException {
        Map<String, Map.Entry<InputFile, ASTCompilationUnit>> ret = new HashMap<>();

        for (ApexClass apexClass : getApexClassesAndTriggerById(stub).values()) {
            boolean found = false;
            for (Map.Entry<InputFile, ASTCompilationUnit> e : this.parser.compilationUnits.entrySet()) {
                if (matches(e.getKey(), apexClass.getNamespacePrefix(), apexClass.getName() + ".cls")) {
                    ret.put(apexClass.getId(), e);
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Rebuilds the qualified file name only for the debug message. For example,
                // namespace "ns" and name "Foo" give "ns__Foo.cls".
                StringBuilder cls = new StringBuilder(apexClass.getName());
                cls.append(".cls");
                String ns = apexClass.getNamespacePrefix();
                if (!StringUtils.isEmpty(ns)) {
                    cls.insert(0, "__").insert(0, ns);
                }

                LOG.debug("Apex class '" + cls + "' not matched to local file, has it been downloaded?");
            }
        }
        return ret;
    }

    /**
     * Polls the queue items of the given parent jobs until every item has left the Queued and
     * Processing states, or until the timeout has passed. Each full pass over all result pages
     * recounts the items from zero.
     */
    private void waitForJobResults(final PartnerConnection stub, String[] parentJobIds, final int timeoutSeconds)
            throws ConnectionException, InterruptedException {

        // Builds a quoted, comma-separated Id list for the IN clause, e.g. 'a', 'b'.
        StringBuilder ids = new StringBuilder();
        for (String id : parentJobIds) {
            if (ids.length() > 0) {
                ids.append(", ");
            }
            ids.append("'").append(id).append("'");
        }

        // Keyed by class name and kept across polls, so a class's outcome is logged once, when it
        // first shows as finished.
        Map<String, Boolean> statuses = new HashMap<>();

        int countProgress = 0;
        int countTotal = 0;
        long sleep = 1000;
        long timeout = System.currentTimeMillis() + (timeoutSeconds * 1000);

        while (true) {
            countProgress = 0;
            countTotal = 0;

            QueryResult qr = stub.query("SELECT ApexClass.Name, ApexClass.NamespacePrefix, Status, ExtendedStatus FROM ApexTestQueueItem  WHERE ParentJobId IN ("+ids+")");

            while (true) {
                for (SObject queueItem : qr.getRecords()) {
                    SObject apexClass = (SObject) queueItem.getSObjectField("ApexClass");
                    String apexClassName = (String) apexClass.getField("Name");
                    String status = (String) queueItem.getField("Status");

                    // Any other non-null status counts as finished. A null status counts as
                    // unfinished.
                    boolean done = status != null && !"Queued".equals(status) && !"Processing".equals(status);

                    countTotal++;
                    if (done) {
                        countProgress++;
                    }
                    // Logs only on a change of state for that class, so repeated polls do not
                    // repeat the same line.
                    if (!statuses.containsKey(apexClassName) || !statuses.get(apexClassName).equals(done)) {
                        statuses.put(apexClassName, done);
                        if (done) {
                            String extStatus = (String) queueItem.getField("ExtendedStatus");

                            if (extStatus == null) {
                                extStatus = "";
                            } else {
                                extStatus = ' ' + extStatus;
                            }

                            LOG.info(" - " + apexClass.getField("Name") + ": " + queueItem.getField("Status") + extStatus);
                        }
                    }
                }

                if (qr.getDone()) {
                    // The sleep happens only after the last page, so the counts cover every page.
                    // With the 30 s cap the waits run 1000, 2000, 4000, 8000, 16000 and then 30000
                    // ms for each later poll.
                    if (countProgress != countTotal) {
                        LOG.info("Progress: " + countProgress + "/" + countTotal + "... waiting " + sleep + "ms");
                        Thread.sleep(sleep);
                        sleep = Long.min(30000, sleep * 2); //exponential backoff but hard cap at 30 secs
                    }
                    break;
                }

                qr = stub.queryMore(qr.getQueryLocator());
            }

            // The timeout check comes after a full poll, so one more query can run after the
            // deadline. Results for the finished items are then fetched by the caller as they
            // stand.
            if (System.currentTimeMillis() > timeout) {
                LOG.error("Timeout waiting for apex classes to finish. Returning available...");
                break;
            }

            // With no rows, both counts are 0, so the loop ends after one query.
            if (countProgress == countTotal) {
                break;
            }
        }
    }

    /**
     * Retries the submission only when queueItems signals AlreadyQueued, using the same doubling
     * backoff capped at 30 s. Any other exception propagates at once. If the deadline passes
     * between retries, a RuntimeException ends the run.
     */
    private List<Test> queueItemsTillSuccess(ConnectorConfig stub, List<SObject> queueItems, final int timeoutSeconds)
            throws ConnectionException, InterruptedException, IOException {

        long sleep = 1000;
        long timeout = System.currentTimeMillis() + (timeoutSeconds * 1000);

        PartnerConnection partnerConnection = new PartnerConnection(stub);

        while (System.currentTimeMillis() < timeout) {
            try {
                return  queueItems(partnerConnection, queueItems, timeoutSeconds);
            } catch (AlreadyQueued e) {
                LOG.info("Apex test class already enqueued... waiting " + sleep + "ms");
                Thread.sleep(sleep);
                sleep = Long.min(30000, sleep * 2); //exponential backoff but hard cap at 30 secs
            }
        }

        throw new RuntimeException("Timeout waiting for other apex classes to finish running");
    }

    /**
     * Inserts all queue items in one create call. If any save fails, the whole method throws. An
     * error text containing CANNOT_INSERT_UPDATE_ACTIVATE_ENTITY becomes AlreadyQueued so the
     * caller retries; any other failure is a RuntimeException. An empty list returns an empty
     * result without calling the API.
     */
    private List<Test> queueItems(final PartnerConnection stub, List<SObject> queueItems, int timeoutSeconds)
            throws ConnectionException, InterruptedException, IOException, AlreadyQueued {
        if (!queueItems.isEmpty()) {
            SaveResult[] result = stub.create(queueItems.toArray(new SObject[queueItems.size()]));

            String[] ids = new String[result.length];

            for (int i = 0; i < result.length; i++) {
                if (!result[i].isSuccess()) {
                    StringBuilder sb = new StringBuilder("Couldn't start job");

                    if (result[i].getErrors() != null && result[i].getErrors().length > 0) {
                        sb.append(":\n");
                        for (com.sforce.soap.partner.Error e : result[i].getErrors()) {
                            sb.append(e.getStatusCode()).append(": ").append(e.getMessage()).append("\n");
                        }
                    }

                    if (sb.indexOf("CANNOT_INSERT_UPDATE_ACTIVATE_ENTITY") >= 0) {
                        throw new AlreadyQueued(sb.toString());
                    } else {
                        throw new RuntimeException(sb.toString());
                    }
                }
                ids[i] = result[i].getId();
            }

            // Only the first created item is looked up. Its ParentJobId is the one job that is
            // waited on and whose results are fetched. If the query does not return exactly one
            // row, an empty list is returned.
            QueryResult qr = stub.query("SELECT ParentJobId FROM ApexTestQueueItem WHERE Id = '" + ids[0] + "'");

            if (qr.getSize() == 1) {
                waitForJobResults(stub, new String[]{ (String)qr.getRecords()[0].getField("ParentJobId") }, timeoutSeconds);
                return getTestResults(stub.getConfig(), (String) qr.getRecords()[0].getField("ParentJobId"));
            }
        }
        return Arrays.asList();
    }

    @Override
    protected void execute(SensorContext context, ConnectorConfig stub) throws ConnectionException, InterruptedException, IOException {
        LOG.info("Running all tests asynchronously using " + ((stub.getUsername() == null) ? "provided oauth credentials" : "user: " + stub.getUsername()));

        // Falls back to 3600 seconds when the setting is absent.
        int timeoutSeconds = context.config().getInt(SF_TIMEOUT_SECONDS).orElse(60 * 60); //default 1 hour

        Map<String, Map.Entry<InputFile, ASTCompilationUnit>> classOrTriggers = getClassOrTriggers(stub);
        List<SObject> queueItems = new ArrayList<>();
        List<Test> testResults = new ArrayList<>();

        // Queue the test classes for asynchronous execution in Salesforce
        for (Map.Entry<String, Map.Entry<InputFile, ASTCompilationUnit>> e : classOrTriggers.entrySet()) {
            // Only compilation units marked as containing test methods are queued. Classes without
            // tests are still covered through the coverage query.
            if (e.getValue().getValue().isContainsTestMethods()) {
                SObject queueItem = new SObject("ApexTestQueueItem");
                queueItem.setField("ApexClassId", e.getKey());
                queueItems.add(queueItem);

                LOG.debug(" running " + e.getValue().getKey().relativePath());

                // submit in batches of 200
                if (queueItems.size() >= 200) {
                    // Each batch is submitted and waited on in full before the loop continues. The
                    // batches therefore run one after another, and each create call carries at
                    // most 200 records.
                    testResults.addAll(queueItemsTillSuccess(stub, queueItems, timeoutSeconds));
                    queueItems.clear();
                }
            }
        }

        // submit the remaining items
        testResults.addAll(queueItemsTillSuccess(stub, queueItems, timeoutSeconds));


        // Use the ResultsUnitTestExecutor to parse the merged results
        if (!testResults.isEmpty()) {
            // Coverage is read once, after all batches, so it reflects the runs just made. It is
            // skipped when no test rows came back.
            Results results = new Results();
            results.setCoverage(getCoverage(stub));
            results.setTests(testResults);

            (new ResultsUnitTestExecutor(parser)).parseResults(context, results);
        }
    }

    /**
     * Reads every ApexTestResult row whose AsyncApexJobId is the given parent job, one row per
     * test method, through the tooling query iterator.
     */
    private List<Test> getTestResults(ConnectorConfig stub, String parentJobId) {
        String query = "SELECT Id, ApexClass.Id, ApexClass.Name, "
                +        "ApexClass.NamespacePrefix,"
                + "AsyncApexJobId, QueueItemId, ApexTestRunResultId, Outcome, Runtime, MethodName, Message, StackTrace "
                + "FROM ApexTestResult "
                + "WHERE AsyncApexJobId = '" + parentJobId + "'";

        List<Test> ret = new ArrayList<>();

        for (Test test : new ToolingQuery<>(stub, query, Test.TYPE)) {
            ret.add(test);
        }
        return ret;
    }

    /**
     * Checked exception used only to pass the already-queued case from queueItems to
     * queueItemsTillSuccess.
     */
    private static class AlreadyQueued extends Exception {
        private static final long serialVersionUID = -690633124411976958L;

        AlreadyQueued(String msg) {
            super(msg);
        }
    }
}
