/*
 * Stand-in for the plugin's licence check, whose licence server can't be had here.
 * It always refuses: no setting, file or date makes it pass.
 */
package com.ralnobex.sonar.salesforce;

import org.sonar.api.scanner.ScannerSide;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

@ScannerSide
public class License {

    private static final Logger LOG = Loggers.get(License.class);

    public boolean isLicensed() {
        LOG.warn("No valid licence: the unit test sensor does not run");
        return false;
    }
}
