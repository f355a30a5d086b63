/*
 * Base for the unit-test executors. It holds the shared logger, matches a local source file to a
 * remote class name, and saves per-file measures to the scan context. Subclasses implement
 * execute(SensorContext).
 */
package com.ralnobex.sonar.salesforce.unittest;

import com.sforce.ws.ConnectionException;

import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.measures.Metric;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public abstract class AbstractUnitTestExecutor {

    protected static final Logger LOG = Loggers.get(AbstractUnitTestExecutor.class);

    /**
     * Drops the extension on both sides and any directory on the file side, then compares
     * case-insensitively; for example, src/classes/MyTest.cls matches "mytest.cls".
     */
    protected static boolean matches(final InputFile file, final String namespace, String cName) {
        cName = FilenameUtils.removeExtension(cName);

        String name = FilenameUtils.removeExtension(file.relativePath());
        // Both kinds of separator are stripped, so a path in either style reduces to the bare file
        // name.
        if (name.contains("/")) {
            name = StringUtils.substringAfterLast(name, "/");
        }
        if (name.contains("\\")) {
            name = StringUtils.substringAfterLast(name, "\\");
        }
        return cName.equalsIgnoreCase(name);
    }

    protected void saveClassMeasure(SensorContext context, InputFile fileReport, Metric<Double> metric, Double value) {
        // NaN values are skipped and no measure is saved for them.
        if (!Double.isNaN(value.doubleValue())) {
            context.<Double>newMeasure().forMetric(metric).withValue(value).on(fileReport).save();
        }
    }

    /**
     * Generic overload that saves any serializable value as given, with no NaN check.
     */
    protected <T extends Serializable> void saveClassMeasure(SensorContext context, InputFile fileReport, Metric<T> metric, T value) {
        context.<T>newMeasure().forMetric(metric).withValue(value).on(fileReport).save();
    }

    public abstract void execute(SensorContext sensorContext) throws ConnectionException, IOException, InterruptedException;

}
