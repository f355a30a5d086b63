/*
 * Reads a JSON test-results file named by the sf.testfile setting and reports its Apex test
 * outcomes and code coverage against the source files the parser has already parsed. execute finds
 * the file through getFile, turns it into Results with Gson, and hands it to parseResults.
 * parseResults runs test parsing before coverage parsing, and both add to one set of class names
 * that match no file, which is logged at the end. Matching is done only against the keys of the
 * parser's compilationUnits map, so a class whose file the parser did not load produces no issues,
 * measures or coverage.
 */
package com.ralnobex.sonar.salesforce.unittest;

import com.google.gson.Gson;
import com.sforce.ws.ConnectionException;
import com.ralnobex.pmd.lang.apex.ast.ASTCompilationUnit;
import com.ralnobex.pmd.lang.ast.Node;
import com.ralnobex.sonar.salesforce.core.SalesforceParser;
import com.ralnobex.sonar.salesforce.unittest.tests.ApexClass;
import com.ralnobex.sonar.salesforce.unittest.tests.Coverage;
import com.ralnobex.sonar.salesforce.unittest.tests.Record;
import com.ralnobex.sonar.salesforce.unittest.tests.RecordCoverage;
import com.ralnobex.sonar.salesforce.unittest.tests.Results;
import com.ralnobex.sonar.salesforce.unittest.tests.Test;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.batch.sensor.coverage.NewCoverage;
import org.sonar.api.batch.sensor.issue.NewIssue;
import org.sonar.api.measures.CoreMetrics;
import org.sonar.api.rule.RuleKey;

public class ResultsUnitTestExecutor extends AbstractUnitTestExecutor {
	public static final String SF_TEST_FILE = "sf.testfile";
	protected final SalesforceParser parser;

	public ResultsUnitTestExecutor(SalesforceParser parser) {
		this.parser = parser;
	}

	/**
	 * Tries the setting value as given (absolute, or relative to the working directory) first,
	 * then resolves it under the project base directory; the result may still not exist, so
	 * callers check it.
	 */
	public static File getFile(SensorContext context) {
		String testFile = context.settings().getString(SF_TEST_FILE);
		File f = new File(testFile);
		if (!f.exists()) {
			f = new File(context.fileSystem().baseDir(), testFile);
		}
		return f;
	}

	private int parseStack(String stackTrace, String methodName, ASTCompilationUnit astCompilationUnit) {
		int lineNum = 1;
		String[] lines = stackTrace.split("\n");
		if (lines.length > 0) {
			int lineNdx = lines.length - 1;
			String lineSep = ": line ";
			int p1 = lines[lineNdx].indexOf(lineSep);
			if (p1 > 0) {
				int p2 = lines[lineNdx].indexOf(',', p1);
				String lineNumStr = lines[lineNdx].substring(p1 + lineSep.length(), p2);
				lineNum = Integer.valueOf(lineNumStr);
			}
		} else {
			if (astCompilationUnit != null) {
				Node methodNode = astCompilationUnit
						.getFirstChildNodeWithXPath(
								"//MethodDeclaration[@TestMethod='true']//MethodDeclarator[lower-case(@Image)='"
										+ methodName.toLowerCase() + "']");
				if (methodNode != null) {
					lineNum = methodNode.getBeginLine();
				}
			}
		}
		return lineNum;
	}

	/**
	 * Scans every test result once per file that contains test methods, so the cost is files times
	 * results. warnedIds is shared across files so that each result with no class is warned about
	 * only once.
	 */
	private void parseTestResults(SensorContext context, List<Test> testResults, Set<String> warnedIds,
			Set<String> missingFiles) {
		for (Map.Entry<InputFile, ASTCompilationUnit> e : parser.compilationUnits.entrySet()) {

			if (!e.getValue().isContainsTestMethods()) {
				continue;
			}

			long timeByFile = 0;
			int testsByFile = 0;
			int skippedByFile = 0;
			int failuresByFile = 0;
			InputFile fileReport = e.getKey();
			for (Test testResult : testResults) {
				ApexClass apexClass = testResult.getApexClass();
				if (apexClass == null) {
					if (!warnedIds.contains(testResult.getId())) {
						LOG.warn("Test '" + testResult.getId() + "':" + testResult.getMethodName()
								+ " ApexClass.Name is not defined. Was the Class deleted since the test was run?");
						warnedIds.add(testResult.getId());
					}
					continue;
				}
				// Test results match on the class name plus ".cls", while coverage records further
				// down match on the bare name.
				String cName = apexClass.getName() + ".cls";
				if (matches(fileReport, apexClass.getNamespacePrefix(), cName)) {
					String methodName = testResult.getMethodName();
					String message = testResult.getMessage();
					String outcome = testResult.getOutcome();
					// A missing run time counts as zero toward the file's total execution time.
					int runtime = 0;
					if (testResult.getRunTime() != null) {
						runtime = testResult.getRunTime();
					}
					timeByFile += runtime;
					testsByFile++;
					String status;
					boolean fail = false;
					// Only "Skip" and "Pass" (any case) are treated as non-failures; any other
					// outcome, including null, counts as a failure.
					if ("Skip".equalsIgnoreCase(outcome)) {
						skippedByFile++;
						status = "SKIPPED";
					} else if ("Pass".equalsIgnoreCase(outcome)) {
						status = "OK";
					} else {
						status = "FAILURE";
						failuresByFile++;
						fail = true;
					}
					// An issue is raised only for failures that carry a stack trace, since the
					// line comes from parseStack.
					if (fail && testResult.getStackTrace() != null && context != null) {

						RuleKey ruleKey = RuleKey.of("sf", "FailedUnitTest");
						int lineNum = parseStack(testResult.getStackTrace(), testResult.getMethodName(),
								e.getValue());
						// An out-of-range line from the trace makes selectLine throw
						// IllegalArgumentException, which is logged so the remaining tests are
						// still processed.
						try {
							NewIssue newIssue = context.newIssue();
							newIssue.forRule(ruleKey)
									.at(newIssue.newLocation().message("Unit test failed: " + testResult.getMessage())
											.on(fileReport).at(fileReport.selectLine(lineNum)))
									.save();
						} catch (IllegalArgumentException e1) {
							LOG.warn("Couldn't add test failure: {}", e1.getMessage());
						}
					}
					LOG.debug("Test " + status + ": " + apexClass.getName() + "." + methodName
							+ (message == null ? "" : ": " + message));
				}
			}
			// Measures are saved for every file with test methods, including zeros when no result
			// matched it.
			saveClassMeasure(context, fileReport, CoreMetrics.TESTS, testsByFile);
			saveClassMeasure(context, fileReport, CoreMetrics.TEST_FAILURES, failuresByFile);
			saveClassMeasure(context, fileReport, CoreMetrics.SKIPPED_TESTS, skippedByFile);
			saveClassMeasure(context, fileReport, CoreMetrics.TEST_EXECUTION_TIME, timeByFile);
		}
		checkUnmatchedTests(testResults, missingFiles);
	}

	/**
	 * Adds the name of each coverage record's class that matches no parsed file to missingFiles,
	 * for the summary in parseResults.
	 */
	private void checkUnmatchedCoverage(Coverage coverage, Set<String> missingFiles) {
		for (Record coverageLine : coverage.getRecords()) {
			boolean match = false;
			ApexClass apexClass = coverageLine.getApexClassOrTrigger();
			String apexClassName = apexClass.getName();
			String cName = apexClassName + ".cls";
			for (InputFile fileReport : parser.compilationUnits.keySet()) {
				if (matches(fileReport, apexClass.getNamespacePrefix(), cName)) {
					match = true;
					break;
				}
			}
			if (!match) {
				missingFiles.add(apexClassName);
			}
		}
	}

	private void checkUnmatchedTests(List<Test> testResults, Set<String> missingFiles) {
		for (Test testResult : testResults) {
			boolean match = false;
			ApexClass apexClass = testResult.getApexClass();
			if (apexClass == null) {
				// already warned about in parseTestResults
				continue;
			}
			String apexClassName = apexClass.getName();
			String cName = apexClassName + ".cls";
			for (InputFile fileReport : parser.compilationUnits.keySet()) {
				if (matches(fileReport, apexClass.getNamespacePrefix(), cName)) {
					match = true;
					break;
				}
			}
			if (!match) {
				missingFiles.add(apexClassName);
			}
		}
	}

	/**
	 * Builds one line-to-hits map per file by merging all matching records: uncovered lines go in
	 * as 0 without overwriting, and each covered listing adds 1. For two records of one class, a
	 * line covered in both ends at 2, and a line uncovered in one and covered in the other ends at
	 * 1. A line list is used only when its size equals the record's reported count.
	 */
	private void parseCoverage(SensorContext context, Coverage coverage, Set<String> missingFiles) {
		for (Map.Entry<InputFile, ASTCompilationUnit> e : parser.compilationUnits.entrySet()) {
			final InputFile inputFile = e.getKey();
			boolean matched = false;
			Map<Integer, Integer> lines = new HashMap<>();
			for (Record coverageLine : coverage.getRecords()) {
				ApexClass apexClass = coverageLine.getApexClassOrTrigger();
				if (matches(inputFile, apexClass.getNamespacePrefix(), apexClass.getName())) {
					matched = true;
					RecordCoverage recordCoverage = coverageLine.getCoverage();
					if ((recordCoverage.getUncoveredLines() != null
							&& coverageLine.getNumLinesUncovered() == recordCoverage.getUncoveredLines().size())) {
						for (Integer i : recordCoverage.getUncoveredLines()) {
							if (!lines.containsKey(i)) {
								lines.put(i, 0);
							}
						}
					} else if (coverageLine.getNumLinesUncovered() > 0 && coverageLine.getNumLinesCovered() == 0) {
						LOG.warn("{}: bad ApexCodeCoverageAggregate.Coverage.uncoveredLines. Working around...",
								apexClass.getName());
						for (int i = 0; i < coverageLine.getNumLinesUncovered(); i++) {
							if (!lines.containsKey(i + 1)) {
								lines.put(i + 1, 0);
							}
						}
					} else if (coverageLine.getNumLinesUncovered() > 0) {
						LOG.error("{}: bad ApexCodeCoverageAggregate.Coverage.uncoveredLines. Coverage will be wrong",
								apexClass.getName());
					}
					if ((recordCoverage.getCoveredLines() != null
							&& coverageLine.getNumLinesCovered() == recordCoverage.getCoveredLines().size())) {
						for (Integer i : recordCoverage.getCoveredLines()) {
							if (lines.containsKey(i)) {
								lines.put(i, lines.get(i) + 1);
							} else {
								lines.put(i, 1);
							}
						}
					} else if (coverageLine.getNumLinesCovered() > 0) {
						LOG.error("{}: bad ApexCodeCoverageAggregate.Coverage.coveredLines. Coverage will be wrong",
								apexClass.getName());
					}
				}
			}
			// Only files with at least one matching record get coverage, so files absent from the
			// report are not given empty coverage.
			if (matched) {
				recordCoverage(context, inputFile, lines);
			}
		}
		checkUnmatchedCoverage(coverage, missingFiles);
	}

	/**
	 * Errors raised by the coverage API for this file are logged so that the other files are still
	 * recorded.
	 */
	protected void recordCoverage(SensorContext context, final InputFile inputFile, Map<Integer, Integer> lines) {
		try {
			NewCoverage newCoverage = context.newCoverage().onFile(inputFile);
			for(Map.Entry<Integer, Integer> i : lines.entrySet()) {
				newCoverage.lineHits(i.getKey(), i.getValue());
			}
			newCoverage.save();
		}catch (IllegalArgumentException|IllegalStateException e1) {
			LOG.warn("Couldn't add coverage: {}",e1.getMessage());
		}
	}

	/**
	 * Tests are parsed before coverage, and both add unmatched class names to one set, so each
	 * name is listed once under a single header.
	 */
	public void parseResults(SensorContext context, final Results results) {
		Set<String> warnedIds = new HashSet<>();
		Set<String> warnings = new HashSet<>();
		parseTestResults(context, results.getTests(), warnedIds, warnings);
		parseCoverage(context, results.getCoverage(), warnings);
		boolean hasMissing = false;
		for (String name : warnings) {
			if (!hasMissing) {
				hasMissing = true;
				LOG.error(
						"No match for some test files. These may be packaged files or you haven't downloaded the files");
			}
			LOG.error(" " + name);
		}
	}

	/**
	 * Any exception, such as a missing file or malformed JSON, is logged with the configured path
	 * instead of being passed up to the sensor.
	 */
	@Override
	public void execute(SensorContext context) throws ConnectionException, IOException, InterruptedException {
		try {
			File testFile = getFile(context);
			LOG.info("Parsing test results file: {}", testFile);
			Results results;
			try (Reader reader = new FileReader(testFile)) {
				results = new Gson().fromJson(reader, Results.class);
			}
			parseResults(context, results);
		} catch (Exception e) {
			LOG.error("Couldn't parse " + context.settings().getString(SF_TEST_FILE), e);
		}
	}

}
