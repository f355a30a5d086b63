/*
 * Sensor for the sf and vf languages that decides whether to gather Apex unit-test results and
 * which executor gathers them. execute returns early when the importer has no files, when running
 * inside SonarLint, when there are no sf files, or when a non-null license is unlicensed. If
 * sf.testfile is set, results are read from that file; otherwise sf.testmode and shouldRunTests
 * pick an executor that runs the tests. Exceptions from the executor are logged, but an unknown
 * test mode throws out of execute.
 */
package com.ralnobex.sonar.salesforce.unittest;

import com.ralnobex.sonar.salesforce.License;
import com.ralnobex.sonar.salesforce.core.SalesforceImporter;
import com.ralnobex.sonar.salesforce.core.SalesforceParser;

import java.io.File;
import java.util.Optional;

import org.sonar.api.SonarProduct;
import org.sonar.api.batch.fs.FilePredicates;
import org.sonar.api.batch.sensor.Sensor;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.batch.sensor.SensorDescriptor;
import org.sonar.api.config.Configuration;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class UnitTestSensor implements Sensor {

	public static final String SF_DISABLE_RUN_TESTS = "sf.disable.testrunner";
	/**
	 * Accepted values are sync and async, which both use AsyncUnitTestExecutor, plus history and
	 * disabled; sync is the default.
	 */
	public static final String SF_TEST_MODE = "sf.testmode";
	private static final Logger LOG = Loggers.get(UnitTestSensor.class);
	private final SalesforceImporter importer;
	private final SalesforceParser parser;
	private final License license;
	public UnitTestSensor(SalesforceImporter importer, SalesforceParser parser,License license) {
		this.importer=importer;
		this.parser = parser;
		this.license = license;
	}
	
	@Override
	public void describe(SensorDescriptor descriptor) {
		descriptor.onlyOnLanguages("sf","vf")
				.name("Unit Test Runner");		
	}
	
	/**
	 * The global disable flag is checked first. A username and a password are each required unless
	 * the OAuth file exists, at the default path or at the path set by its property, and a false
	 * run-tests property also stops the run.
	 */
	private boolean shouldRunTests(Configuration settings) {
		Optional<Boolean> b = settings.getBoolean(SF_DISABLE_RUN_TESTS);
		if (b.isPresent() && b.get()) {
			LOG.debug("Skipping test execution - user disabled running tests globally....");
			return false;
		}
		File oauthFile = new File(AbstractConnectedUnitTestExecutor.OAUTH_FILE);
		Optional<String> s = settings.get(AbstractConnectedUnitTestExecutor.OAUTH_FILE_PROPERTY);
		if(s.isPresent()) {
			oauthFile = new File(s.get());
		}
		s = settings.get(AbstractConnectedUnitTestExecutor.USERNAME_PROPERTY);
		// An existing OAuth file stands in for a missing username or password.
		if (!s.isPresent() && !oauthFile.exists()) {
			LOG.debug("Skipping test execution - no salesforce.username given...");
			return false;
		}
		s = settings.get(AbstractConnectedUnitTestExecutor.PASSWORD_PROPERTY);
		if (!s.isPresent() && !oauthFile.exists()) {
			LOG.debug("Skipping test execution - no salesforce.password given...");
			return false;
		}
		b = settings.getBoolean(AbstractConnectedUnitTestExecutor.RUNTESTS_PROPERTY);
		if (b.isPresent() && !b.get()) {
			LOG.debug("Skipping test execution - user disabled running tests on project....");
			return false;
		}
				
		b = settings.getBoolean(SF_DISABLE_RUN_TESTS);
		if (b.isPresent() && b.get()) {
			LOG.debug("Skipping test execution - user disabled running tests on project....");
			return false;
		}
		

		return true;
	}

	@Override
	public void execute(SensorContext context) {
		String testMode = context.config().get(SF_TEST_MODE).orElse("sync");
		Optional<String> testFile = context.config().get(ResultsUnitTestExecutor.SF_TEST_FILE);
		FilePredicates p = context.fileSystem().predicates();		
		if (!importer.hasFiles() ||
				context.runtime().getProduct().equals(SonarProduct.SONARLINT) ||
				(context.fileSystem().inputFiles(p.hasLanguage("sf")).iterator().hasNext() == false)) {
			//no salesforce files to analyse
			return;
		}
		// A null license skips the license check.
		if(license != null && !license.isLicensed()) {
			return;
		}
		AbstractUnitTestExecutor executor;
		// An empty sf.testfile counts as unset, and a set file takes precedence over sf.testmode,
		// so even "disabled" does not stop results being read from a file.
		if(testFile.isPresent() && !"".equals(testFile.get())) {
			// getFile may resolve the path under the base directory, so its existence is checked
			// here, and a missing file ends the sensor with an error.
			File f = ResultsUnitTestExecutor.getFile(context);	
			if(!f.exists()) {
				LOG.error("sf.testfile: couldn't find file: {}", testFile.get());
				return;
			}
			executor = new ResultsUnitTestExecutor(parser);
		} else {
			if("disabled".equalsIgnoreCase(testMode) || !shouldRunTests(context.config())) {
				return;
			}
			LOG.info("Testing " + context.module().key());
			if("async".equalsIgnoreCase(testMode) || "sync".equalsIgnoreCase(testMode)) {
				executor = new AsyncUnitTestExecutor(parser);
			}else if("history".equalsIgnoreCase(testMode)) {
				executor = new HistoryUnitTestExecutor(parser);
			}else {
				// Thrown outside the try below, so an invalid mode ends the sensor with an
				// exception instead of only a log entry.
				throw new RuntimeException("Invalid salesforce.TestMode: " + testMode);
			}
		}			
		try {
			executor.execute(context);
		} catch (Exception e) {
			LOG.error("Test Sensor could not run: " + e,e);
		}
	}

}
