// Turns the AAR dependencies into what a plain Maven build can use, at generate-sources:
// - each AAR's classes.jar and libs/*.jar unpacked into target/classes;
// - the app's resources and the AARs' resources compiled by Debian's aapt into target/resources.ap_
//   (the resource APK that Robolectric loads), and an R class for every library package with the ids aapt gave.
// Argument: the project folder.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class PrepareAndroid {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "se.norsazo.melodifestivalen";
    // Packages whose R class is a given source file, or that aapt makes for the app itself.
    static final Set<String> GIVEN_R = Set.of(APP_PACKAGE, "se.norsazo.player.common", "com.welredex", "com.lorroto.videoplayer");
    // Packages whose R comes from the app's own resources.
    static final List<String> APP_R = List.of("se.norsazo.player.ui");

    public static void main(String[] args) throws Exception {
        // Reads the AAR list from target/aars.txt, split on the platform path separator with blank
        // parts skipped. The unpack step reruns only when that list changes, but resources are
        // compiled on every run.
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        List<Path> aars = new ArrayList<>();
        for (String p : Files.readString(target.resolve("aars.txt")).trim().split(File.pathSeparator)) {
            if (!p.isBlank()) aars.add(Paths.get(p.trim()));
        }
        // Sorting makes the stamp string independent of the order in aars.txt. It also fixes which
        // AAR is unpacked last and so wins any clash of class file names in target/classes.
        aars.sort(Comparator.naturalOrder());
        Path work = target.resolve("aar");
        String stamp = aars.toString();
        Path stampFile = work.resolve("stamp");
        if (!Files.exists(stampFile) || !Files.readString(stampFile).equals(stamp)) {
            // Clears earlier unpacked resources, including the old stamp, so AARs dropped from the
            // list leave nothing behind in target/aar.
            deleteTree(work);
            for (Path aar : aars) unpack(aar, work.resolve(aar.getFileName().toString()), target.resolve("classes"));
            // The stamp is written only after every AAR is unpacked. If unpacking fails partway,
            // no stamp exists and the next run unpacks again.
            Files.writeString(stampFile, stamp);
        }
        compileResources(base, target, work, aars);
    }

    static void unpack(Path aar, Path dir, Path classes) throws IOException {
        Files.createDirectories(dir);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                // Every jar, including those under libs/, is flattened into the shared classes
                // folder. Only res/, R.txt and the manifest are kept per AAR.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unpackJar(in, classes); }
                } else if (name.startsWith("res/") || name.equals("R.txt") || name.equals("AndroidManifest.xml")) {
                    Path to = dir.resolve(name);
                    Files.createDirectories(to.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // Only XML files in res/values folders, such as values-v21, are rewritten.
                    if (name.startsWith("res/values") && name.endsWith(".xml")) data = rewriteValues(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    Files.write(to, data);
                }
            }
        }
    }

    /**
     * Files.copy reads the current entry until its end, and getNextEntry moves to the next one.
     * The stream is not closed here because the caller owns the underlying stream.
     */
    static void unpackJar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String name = e.getName();
            // Because && binds tighter than ||, this skips directories and META-INF signature and
            // manifest files. Other META-INF entries are still copied.
            if (e.isDirectory() || name.startsWith("META-INF/") && (name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith("MANIFEST.MF"))) continue;
            Path to = classes.resolve(name);
            Files.createDirectories(to.getParent());
            Files.copy(jar, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // What aapt v1 cannot read in newer libraries' values files.
    static String rewriteValues(String xml) {
        // For example, <id name="foo"/> becomes <item type="id" name="foo"/>. Only the
        // self-closing form is matched.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // Replaces the declaration of android:lStar with a local attribute android_lStar that
        // accepts every format.
        xml = xml.replaceAll("<attr name=\"android:lStar\"\\s*/>",
                "<attr name=\"android_lStar\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>");
        return xml;
    }

    static void compileResources(Path base, Path target, Path work, List<Path> aars) throws Exception {
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path symbols = target.resolve("aapt-symbols");
        Path unusedR = target.resolve("aapt-r");
        Files.createDirectories(symbols);
        Files.createDirectories(unusedR);
        // --output-text-symbols writes R.txt, which is read below. The R.java files that -J puts
        // in aapt-r are not used. --auto-add-overlay lets later -S folders add resources that
        // earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--no-crunch", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-F", target.resolve("resources.ap_").toString(),
                "-J", unusedR.toString(), "--output-text-symbols", symbols.toString()));
        Path appRes = base.resolve("src/main/res");
        // The app's resource folder is added before any library folder.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        Map<Path, String> libPackages = new LinkedHashMap<>();
        for (Path aar : aars) {
            Path dir = work.resolve(aar.getFileName().toString());
            if (Files.isDirectory(dir.resolve("res"))) { cmd.add("-S"); cmd.add(dir.resolve("res").toString()); }
            Path m = dir.resolve("AndroidManifest.xml");
            // Only libraries with both R.txt and a manifest get an R class. The package name comes
            // from the first package="..." in the manifest.
            if (Files.exists(dir.resolve("R.txt")) && Files.exists(m)) {
                Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(m));
                if (pm.find()) libPackages.put(dir, pm.group(1));
            }
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // inheritIO sends aapt's output to the build log. Any nonzero exit stops the build.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> ids = new HashMap<>();
        // Each line reads type, kind, name, value, for example "int string app_name 0x7f0b0001",
        // which is keyed as "string app_name".
        List<String> appLines = Files.readAllLines(symbols.resolve("R.txt"));
        for (String line : appLines) {
            // The limit of 4 keeps an int[] value such as "{ 0x7f010001, 0x7f010002 }" whole in
            // w[3].
            String[] w = line.split(" ", 4);
            ids.put(w[1] + " " + w[2], line);
        }
        Path rOut = target.resolve("generated-sources/library-r");
        deleteTree(rOut);
        Map<String, Set<String>> byPackage = new TreeMap<>();
        for (Map.Entry<Path, String> lib : libPackages.entrySet()) {
            if (GIVEN_R.contains(lib.getValue())) continue;
            // Libraries that share a package are merged into one set.
            Set<String> lines = byPackage.computeIfAbsent(lib.getValue(), k -> new TreeSet<>());
            for (String line : Files.readAllLines(lib.getKey().resolve("R.txt"))) {
                String[] w = line.split(" ", 4);
                if (w.length < 3) continue;
                String resolved = ids.get(w[1] + " " + w[2]);
                // Values always come from aapt's table, so the ids match resources.ap_. Names a
                // library lists but aapt did not produce are dropped.
                if (resolved != null) lines.add(resolved);
            }
        }
        // These packages get the full table and replace any set built from a library above.
        for (String pkg : APP_R) byPackage.put(pkg, new TreeSet<>(appLines));
        for (Map.Entry<String, Set<String>> e : byPackage.entrySet()) writeR(rOut, e.getKey(), e.getValue());
    }

    /**
     * Groups lines by kind into one nested class each. TreeMap and the sorted input make the
     * output stable from run to run.
     */
    static void writeR(Path out, String pkg, Set<String> lines) throws IOException {
        Map<String, List<String>> types = new TreeMap<>();
        for (String line : lines) {
            String[] w = line.split(" ", 4);
            // For example, "int[] styleable Foo { 0x1, 0x2 }" becomes "public static int[] Foo = {
            // 0x1, 0x2 };". The braces are valid as a Java array initializer.
            String field = w[0].equals("int[]")
                    ? "public static int[] " + w[2] + " = " + w[3] + ";"
                    : "public static int " + w[2] + " = " + w[3] + ";";
            types.computeIfAbsent(w[1], k -> new ArrayList<>()).add(field);
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, List<String>> t : types.entrySet()) {
            sb.append("  public static final class ").append(t.getKey()).append(" {\n");
            for (String f : t.getValue()) sb.append("    ").append(f).append('\n');
            sb.append("  }\n");
        }
        sb.append("}\n");
        // A package such as a.b gives out/a/b/R.java.
        Path file = out.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, sb.toString());
    }

    /**
     * A missing path, or a dangling link, is a no-op. Reverse order deletes children before their
     * parent folders, as Files.delete requires empty folders.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
