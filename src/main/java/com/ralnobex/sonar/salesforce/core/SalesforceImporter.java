package com.ralnobex.sonar.salesforce.core;

import org.sonar.api.scanner.ScannerSide;
import org.sonar.api.batch.fs.FilePredicates;
import org.sonar.api.batch.fs.FileSystem;

/**
 * Tells whether the project holds Salesforce files: Apex ("sf") or Visualforce ("vf").
 */
@ScannerSide
public class SalesforceImporter {

    private final FileSystem fileSystem;

    public SalesforceImporter(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    public boolean hasFiles() {
        FilePredicates p = fileSystem.predicates();
        return fileSystem.hasFiles(p.hasLanguages("sf", "vf"));
    }
}
