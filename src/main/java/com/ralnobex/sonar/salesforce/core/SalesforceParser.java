/*
 * Parses, at construction time, each input file whose language key is "sf" and keeps the resulting
 * compilation units in a public map keyed by the input file.
 */
package com.ralnobex.sonar.salesforce.core;

import com.ralnobex.pmd.lang.apex.ast.ASTCompilationUnit;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.sonar.api.scanner.ScannerSide;
import org.sonar.api.batch.fs.FileSystem;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

/**
 * Parses every Apex file (language "sf") of the project once, when it is created.
 */
@ScannerSide
public class SalesforceParser {

    private static final Logger LOG = Loggers.get(SalesforceParser.class);

    /**
     * Entries follow the file system's iteration order. Files that could not be read get no entry,
     * so looking them up returns null.
     */
    public final Map<InputFile, ASTCompilationUnit> compilationUnits = new LinkedHashMap<>();

    public SalesforceParser(FileSystem fileSystem) {
        for (InputFile file : fileSystem.inputFiles(fileSystem.predicates().hasLanguage("sf"))) {
            try {
                // Only an IOException from reading the contents is caught here. Any exception
                // thrown by the parser itself propagates out of the constructor.
                compilationUnits.put(file, new ASTCompilationUnit(file.contents()));
            } catch (IOException e) {
                // A read failure is logged and that file is skipped, so one unreadable file
                // doesn't stop the remaining files from being parsed.
                LOG.warn("Couldn't read " + file + ": " + e.getMessage());
            }
        }
    }
}
