/*
 * Stand-in for the builder that the Build Manager runs (jd-create-jar-files). It compiles nothing:
 * it only packs the jars it is given into the artifacts the real builder names, and prints the PTF
 * it reads from the manifests of system/Classes.
 *
 * java -jar jd-create-jar-files-<version>.jar -a <action> -i <input> -j <jdbc> -r <maven repo>
 *      -o <version> -s <build dir>/settings.xml -c N -w <workspace>
 */

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

public class Builder {

    private static PrintWriter log;

    public static void main(String[] args) throws IOException {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i], args[i + 1]);
        }
        Path input = Paths.get(opts.get("-i"));
        String version = opts.get("-o");
        Path buildDir = Paths.get(opts.get("-s")).toAbsolutePath().getParent();
        Path output = Files.createDirectories(buildDir.resolve("output"));
        Path wrappedInRepo = Paths.get(opts.get("-r"), "com", "jdedwards", "jde-lib-wrapped", version,
                "jde-lib-wrapped-" + version + ".jar");

        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(output.resolve("build.log")), true)) {
            log = writer;
            String action = opts.get("-a");
            say("Builder stand-in: action " + action + ", version " + version);
            boolean ok;
            switch (action) {
                case "1": ok = bundle(input, Paths.get(opts.get("-j")), output, version, wrappedInRepo); break;
                case "2": ok = webServices(input, buildDir, output, version, wrappedInRepo); break;
                case "3": ok = bundle(input, Paths.get(opts.get("-j")), output, version, wrappedInRepo)
                        && webServices(input, buildDir, output, version, wrappedInRepo); break;
                case "4": ok = workspace(input, Paths.get(opts.get("-w"))); break;
                default: say("ERROR: unknown action " + action); ok = false;
            }
            say(ok ? "BUILD SUCCESS" : "BUILD FAILED");
            if (!ok) System.exit(1);
        }
    }

    private static boolean bundle(Path input, Path jdbc, Path output, String version, Path wrappedInRepo)
            throws IOException {
        List<Path> classes = jars(input.resolve("system/Classes"));
        if (classes.isEmpty()) {
            say("ERROR: no jar in system/Classes");
            return false;
        }
        for (Path jar : classes) {
            try (JarFile jarFile = new JarFile(jar.toFile())) {
                String ptf = jarFile.getManifest() == null ? null
                        : jarFile.getManifest().getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                if (ptf != null) {
                    say("PTF:[" + ptf + "]");
                    break;
                }
            }
        }
        Path wrapped = output.resolve("jde-lib-wrapped-" + version + ".jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(wrapped))) {
            for (Path folder : List.of(input.resolve("system/Classes"), input.resolve("system/JAS"), jdbc)) {
                for (Path jar : jars(folder)) {
                    add(out, folder.getFileName() + "/" + jar.getFileName(), jar);
                }
            }
        }
        Files.createDirectories(wrappedInRepo.getParent());
        Files.copy(wrapped, wrappedInRepo, StandardCopyOption.REPLACE_EXISTING);
        say("Installed " + wrappedInRepo);
        return true;
    }

    private static boolean webServices(Path input, Path buildDir, Path output, String version, Path wrappedInRepo)
            throws IOException {
        if (!Files.exists(wrappedInRepo)) {
            say("ERROR: " + wrappedInRepo + " not found: generate the bundle first");
            return false;
        }
        List<Path> services = jars(input.resolve("system/WS"));
        if (services.isEmpty()) {
            say("ERROR: no jar in system/WS");
            return false;
        }
        StringBuilder constants = new StringBuilder();
        try (JarOutputStream out = new JarOutputStream(
                Files.newOutputStream(output.resolve("StdWebService-" + version + ".jar")))) {
            for (Path jar : services) {
                String name = jar.getFileName().toString().replaceAll("\\.jar$", "");
                add(out, jar.getFileName().toString(), jar);
                constants.append(name).append('=').append(jar.getFileName()).append('\n');
                expand(jar, buildDir.resolve("sbfjars").resolve(name));
                say("Web service " + name);
            }
        }
        Path properties = Files.writeString(output.resolve("service-constants.properties"), constants);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(
                output.resolve("JDENordenoOverrideServicesConstants-" + version + ".jar")))) {
            add(out, "service-constants.properties", properties);
        }
        return true;
    }

    private static boolean workspace(Path input, Path workspace) throws IOException {
        File[] folders = input.resolve("system/WS").toFile().listFiles(File::isDirectory);
        if (folders == null || folders.length == 0) {
            say("ERROR: no expanded web service in system/WS: generate the web services first");
            return false;
        }
        for (File folder : folders) {
            Path target = workspace.resolve(folder.getName());
            try (Stream<Path> files = Files.walk(folder.toPath())) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path copy = target.resolve(folder.toPath().relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(copy);
                    } else {
                        Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            say("Workspace " + folder.getName());
        }
        return true;
    }

    private static List<Path> jars(Path folder) {
        File[] files = folder.toFile().listFiles((dir, name) -> name.endsWith(".jar"));
        List<Path> jars = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) jars.add(file.toPath());
        }
        return jars;
    }

    private static void add(JarOutputStream out, String name, Path file) throws IOException {
        out.putNextEntry(new JarEntry(name));
        Files.copy(file, out);
        out.closeEntry();
    }

    private static void expand(Path jar, Path target) throws IOException {
        try (JarFile jarFile = new JarFile(jar.toFile())) {
            for (JarEntry entry : (Iterable<JarEntry>) jarFile.stream()::iterator) {
                Path file = target.resolve(entry.getName()).normalize();
                if (!file.startsWith(target)) continue;
                if (entry.isDirectory()) {
                    Files.createDirectories(file);
                } else {
                    Files.createDirectories(file.getParent());
                    Files.copy(jarFile.getInputStream(entry), file, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void say(String line) {
        System.out.println(line);
        log.println(line);
    }
}
