import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources (Maven puts no AAR on a class path):
 * unpacks the AARs' classes into target/classes (test-only AARs into target/test-classes),
 * runs aapt over the app's and the AARs' resources, writes R, and
 * Robolectric's test_config.properties.
 *
 * Args: basedir, build dir, generated source dir.
 */
public class Prep {
    static final String APP_PACKAGE = "cz.jalmevel.sort_hub";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = Path.of(args[1]);
        Path genDir = Path.of(args[2]);
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path res = base.resolve("src/main/res");

        List<Path> runtime = aars(target.resolve("aars-runtime.txt"));
        List<Path> test = aars(target.resolve("aars-test.txt"));
        test.removeAll(runtime);

        String stamp = String.join("\n", args) + "\n" + runtime + "\n" + test + "\n" + newest(manifest, res)
                + "\n" + newest(base.resolve("build/Prep.java"));
        Path stampFile = target.resolve("prep.stamp");
        Path apk = target.resolve("sort-hub.ap_");
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp) && Files.exists(apk)
                && Files.isDirectory(target.resolve("classes/androidx"))) {
            return;
        }

        for (Path aar : runtime) unpackClasses(aar, target.resolve("classes"));
        for (Path aar : test) unpackClasses(aar, target.resolve("test-classes"));

        Path resRoot = target.resolve("aar-res");
        deleteTree(resRoot);
        Set<String> packages = new LinkedHashSet<>();
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-S", res.toString()));
        for (Path aar : runtime) {
            String pkg = copyRes(aar, resRoot.resolve(aar.getFileName().toString()));
            if (pkg != null) {
                packages.add(pkg);
                cmd.add("-S");
                cmd.add(resRoot.resolve(aar.getFileName().toString()).toString());
            }
        }
        Files.createDirectories(genDir);
        cmd.addAll(List.of("-J", genDir.toString(), "-F", apk.toString(),
                "--extra-packages", String.join(":", packages)));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
        Files.writeString(stampFile, stamp);
    }

    static List<Path> aars(Path list) throws IOException {
        List<Path> result = new ArrayList<>();
        if (!Files.exists(list)) return result;
        for (String p : Files.readString(list).trim().split(java.io.File.pathSeparator)) {
            if (!p.isBlank()) result.add(Path.of(p));
        }
        return result;
    }

    static long newest(Path... roots) throws IOException {
        long newest = 0;
        for (Path root : roots) {
            if (!Files.exists(root)) continue;
            try (Stream<Path> files = Files.walk(root)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    newest = Math.max(newest, Files.getLastModifiedTime(f).toMillis());
                }
            }
        }
        return newest;
    }

    /** Extracts classes.jar and libs/*.jar of an AAR into a class directory. */
    static void unpackClasses(Path aar, Path into) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            if (c.isDirectory() || c.getName().equals("META-INF/MANIFEST.MF")) continue;
                            Path out = into.resolve(c.getName());
                            Files.createDirectories(out.getParent());
                            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    static final Pattern LSTAR = Pattern.compile("\\s*<attr name=\"android:lStar\"\\s*/>");
    static final Pattern ID = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");

    /** Copies an AAR's res/ with the fixes aapt v1 needs; returns its package, or null without res. */
    static String copyRes(Path aar, Path into) throws IOException {
        String pkg = null;
        boolean hasRes = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("AndroidManifest.xml")) {
                    Matcher m = PACKAGE.matcher(read(zip.getInputStream(e)));
                    if (m.find()) pkg = m.group(1);
                } else if (n.startsWith("res/") && !e.isDirectory()) {
                    hasRes = true;
                    Path out = into.resolve(n.substring(4));
                    Files.createDirectories(out.getParent());
                    if (n.startsWith("res/values") && n.endsWith(".xml")) {
                        String xml = read(zip.getInputStream(e));
                        xml = LSTAR.matcher(xml).replaceAll("");
                        xml = ID.matcher(xml).replaceAll("<item name=\"$1\" type=\"id\"/>");
                        Files.writeString(out, xml);
                    } else {
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
        return hasRes ? pkg : null;
    }

    static String read(InputStream in) throws IOException {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> files = Files.walk(root)) {
            for (Path f : files.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }
}
