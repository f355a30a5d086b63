package com.ralnobex.sonar.salesforce;

import com.ralnobex.sonar.salesforce.core.SalesforceImporter;
import com.ralnobex.sonar.salesforce.core.SalesforceParser;
import com.ralnobex.sonar.salesforce.unittest.UnitTestSensor;

import org.sonar.api.Plugin;

/**
 * The plugin class: registers the unit test sensor and the classes it is built from.
 */
public class SalesforceUnitTestPlugin implements Plugin {

	@Override
	public void define(Context context) {
		context.addExtensions(UnitTestSensor.class, SalesforceImporter.class, SalesforceParser.class, License.class);
	}
}
