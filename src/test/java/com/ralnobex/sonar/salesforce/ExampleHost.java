/*
 * Runs the plugin outside a scanner. index builds a SensorContextTester from a folder and
 * key=value settings. start creates the plugin's registered classes by constructor injection and
 * returns the sensor. print lists what the sensor recorded for each indexed file: its measures,
 * issues and line hits. main chains these three in that order, while the tests call index and
 * start on their own. start must come after index, because it takes the file system from the
 * context that index builds.
 */
package com.ralnobex.sonar.salesforce;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.sonar.api.Plugin;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.fs.internal.TestInputFileBuilder;
import org.sonar.api.batch.sensor.Sensor;
import org.sonar.api.batch.sensor.internal.DefaultSensorDescriptor;
import org.sonar.api.batch.sensor.internal.SensorContextTester;
import org.sonar.api.batch.sensor.issue.Issue;
import org.sonar.api.batch.sensor.measure.Measure;
import org.sonar.api.config.internal.MapSettings;

/**
 * Plays the host's part: indexes a folder of Salesforce sources, creates the classes that the
 * plugin registers, runs the sensor and prints what it recorded for each file.
 * Arguments: the folder, then settings as key=value.
 */
public final class ExampleHost {

    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        // args[0] is required. Everything after it is passed as settings, so a folder alone gives
        // no settings.
        SensorContextTester context = index(new File(args[0]), Arrays.copyOfRange(args, 1, args.length));
        Sensor sensor = start(context);
        DefaultSensorDescriptor descriptor = new DefaultSensorDescriptor();
        // describe fills the descriptor before execute runs, so the name and languages can be
        // printed first.
        sensor.describe(descriptor);
        System.out.println("Sensor: " + descriptor.name() + ", languages " + descriptor.languages());
        sensor.execute(context);
        print(context);
    }

    /**
     * Indexes *.cls and *.trigger as language sf, *.page and *.component as vf.
     */
    public static SensorContextTester index(File baseDir, String... settings) throws IOException {
        SensorContextTester context = SensorContextTester.create(baseDir);
        MapSettings mapSettings = new MapSettings();
        for (String setting : settings) {
            // The limit of 2 keeps any later '=' in the value: "a=b=c" sets key "a" to "b=c". Each
            // setting must contain '='.
            String[] keyValue = setting.split("=", 2);
            mapSettings.setProperty(keyValue[0], keyValue[1]);
        }
        context.setSettings(mapSettings);
        try (Stream<Path> paths = Files.walk(baseDir.toPath())) {
            // Files.walk also yields the folder itself and its subfolders, which the extension
            // test filters out. Sorting adds files in path order, so the printed output and the
            // parser's map keep the same order from run to run.
            for (Path path : paths.sorted().collect(Collectors.toList())) {
                String name = path.getFileName().toString();
                String language = name.endsWith(".cls") || name.endsWith(".trigger") ? "sf"
                        : name.endsWith(".page") || name.endsWith(".component") ? "vf" : null;
                if (language != null) {
                    // The key is "sample:" plus the path relative to baseDir, e.g.
                    // "sample:src/classes/Calculator.cls" as the tests expect. initMetadata counts
                    // the lines that print walks.
                    context.fileSystem().add(TestInputFileBuilder.create("sample", baseDir, path.toFile())
                            .setLanguage(language).setCharset(StandardCharsets.UTF_8)
                            .initMetadata(new String(Files.readAllBytes(path), StandardCharsets.UTF_8)).build());
                }
            }
        }
        return context;
    }

    /**
     * Calls the plugin's define, then creates each registered class once the arguments of its
     * constructor are at hand, and returns the sensor.
     */
    public static Sensor start(SensorContextTester context) throws ReflectiveOperationException {
        // The context's runtime goes to the plugin, so a runtime set on the context beforehand,
        // such as SonarLint's, is what define sees.
        Plugin.Context pluginContext = new Plugin.Context(context.runtime());
        new SalesforceUnitTestPlugin().define(pluginContext);
        // The file system is the only object ready at first; every other constructor argument must
        // be a class that start has already created.
        List<Object> created = new ArrayList<>(Arrays.asList(context.fileSystem()));
        List<Object> pending = new ArrayList<>(pluginContext.getExtensions());
        while (!pending.isEmpty()) {
            boolean progress = false;
            for (Object extension : new ArrayList<>(pending)) {
                Constructor<?> constructor = ((Class<?>) extension).getConstructors()[0];
                List<Object> arguments = new ArrayList<>();
                for (Class<?> type : constructor.getParameterTypes()) {
                    // Each parameter takes the first created object of a matching type. When one
                    // has no match, fewer arguments are collected and the class waits for a later
                    // pass.
                    created.stream().filter(type::isInstance).findFirst().ifPresent(arguments::add);
                }
                // A class that needs a SalesforceParser is created only in a pass after the parser
                // exists, so creation order follows the dependencies rather than the registration
                // order.
                if (arguments.size() == constructor.getParameterCount()) {
                    created.add(constructor.newInstance(arguments.toArray()));
                    pending.remove(extension);
                    progress = true;
                }
            }
            // A whole pass that creates nothing means some constructor argument has no provider,
            // so the loop would never end without this throw.
            if (!progress) {
                throw new IllegalStateException("Can't create " + pending);
            }
        }
        // The first created Sensor is returned. get() throws when the plugin registered none.
        return (Sensor) created.stream().filter(Sensor.class::isInstance).findFirst().get();
    }

    public static void print(SensorContextTester context) {
        for (InputFile file : context.fileSystem().inputFiles(context.fileSystem().predicates().all())) {
            System.out.println(file);
            for (Measure<?> measure : context.measures(file.key())) {
                System.out.println("  measure " + measure.metric().key() + " = " + measure.value());
            }
            // Every issue is scanned for every file and kept only when its primary location is
            // that file.
            for (Issue issue : context.allIssues()) {
                if (issue.primaryLocation().inputComponent().equals(file)) {
                    System.out.println("  issue " + issue.ruleKey() + " at line " + issue.primaryLocation().textRange().start().line()
                            + ": " + issue.primaryLocation().message());
                }
            }
            StringBuilder hits = new StringBuilder();
            for (int line = 1; line <= file.lines(); line++) {
                // lineHits is null for a line with no coverage data. Those lines are skipped, so
                // the output reads like " 3:1 11:2".
                Integer count = context.lineHits(file.key(), line);
                if (count != null) {
                    hits.append(' ').append(line).append(':').append(count);
                }
            }
            if (hits.length() > 0) {
                System.out.println("  line hits (line:hits)" + hits);
            }
        }
    }
}
