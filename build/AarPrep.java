// Build step (run by exec-maven-plugin): puts the classes of every AAR in target/aars into
// target/classes, and links the AARs' and the app's resources with aapt2 into one table
// (target/aapt/resources.ap_, read by Robolectric) and the R classes of the app and of every
// library package (target/generated-sources/r).
// Usage: java AarPrep.java <target dir> <android jar to link against> <src/main dir>

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AarPrep {
    /**
     * Arguments are positional and unchecked, so fewer than three throw
     * ArrayIndexOutOfBoundsException. The work runs in three stages: each AAR is extracted and
     * compiled, then the app's resources are compiled, then everything is linked once. An aapt2
     * step that exits non-zero stops the build through run.
     */
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        Path androidJar = Paths.get(args[1]);
        Path main = Paths.get(args[2]);
        Path classes = target.resolve("classes");
        Path work = target.resolve("aapt");
        Path gen = target.resolve("generated-sources/r");
        Path apk = work.resolve("resources.ap_");
        Files.createDirectories(classes);
        Files.createDirectories(work);

        List<Path> aars = new ArrayList<>();
        // The aars directory must exist, because newDirectoryStream throws when it is missing.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(target.resolve("aars"), "*.aar")) {
            ds.forEach(aars::add);
        }
        // Sorting by path keeps the order of the -R arguments and of --extra-packages the same on
        // every run.
        Collections.sort(aars);

        List<String> packages = new ArrayList<>();
        List<String> libZips = new ArrayList<>();
        for (Path aar : aars) {
            // Only a trailing ".aar" is cut off. For example, "core-1.0.aar" becomes "core-1.0",
            // which names both the extraction directory and the compiled zip.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = work.resolve("aar").resolve(name);
            // Extraction is cached by whether the directory exists, so an existing directory is
            // reused even if its AAR has changed since.
            if (!Files.exists(dir)) {
                unzip(Files.newInputStream(aar), dir);
            }
            Path stamp = dir.resolve(".classes-done");
            // Classes are copied again when the stamp is missing or when target/classes has lost
            // its androidx tree. The stamp is written only after every jar has been copied, so a
            // copy that throws is repeated on the next run.
            if (!Files.exists(stamp) || !Files.exists(classes.resolve("androidx"))) {
                Path jar = dir.resolve("classes.jar");
                // Jars under libs are copied after classes.jar and replace any entries with the
                // same name.
                if (Files.exists(jar)) unzipClasses(jar, classes);
                Path libs = dir.resolve("libs");
                if (Files.isDirectory(libs)) {
                    try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs, "*.jar")) {
                        for (Path l : ds) unzipClasses(l, classes);
                    }
                }
                Files.writeString(stamp, "");
            }
            Path res = dir.resolve("res");
            boolean hasRes = false;
            if (Files.isDirectory(res)) {
                // An empty res directory is treated like a missing one.
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(res)) {
                    hasRes = ds.iterator().hasNext();
                }
            }
            if (hasRes) {
                Path zip = work.resolve(name + ".zip");
                // The compiled zip is cached by whether it exists, in the same way as the
                // extraction.
                if (!Files.exists(zip)) {
                    run("aapt2", "compile", "--dir", res.toString(), "-o", zip.toString());
                }
                libZips.add(zip.toString());
            }
            // Only AARs that carry R.txt add a package. A manifest without a package attribute
            // adds none, and duplicates are dropped so each package is listed once.
            if (Files.exists(dir.resolve("R.txt"))) {
                String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
                if (pkg != null && !packages.contains(pkg)) packages.add(pkg);
            }
        }

        Path appRes = main.resolve("res");
        Path appZip = work.resolve("app.zip");
        // The app zip is rebuilt on every run, so resources deleted from src/main/res do not
        // linger, and a missing res directory leaves no old zip behind to link.
        Files.deleteIfExists(appZip);
        if (Files.isDirectory(appRes)) {
            run("aapt2", "compile", "--dir", appRes.toString(), "-o", appZip.toString());
        }
        // --java writes R classes for the manifest package and for every extra package into gen.
        // --non-final-ids makes their fields non-final.
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-o", apk.toString(),
                "-I", androidJar.toString(),
                "--manifest", main.resolve("AndroidManifest.xml").toString(),
                "--auto-add-overlay", "--non-final-ids",
                "--java", gen.toString()));
        if (Files.isDirectory(main.resolve("assets"))) {
            link.add("-A");
            link.add(main.resolve("assets").toString());
        }
        if (!packages.isEmpty()) {
            link.add("--extra-packages");
            link.add(String.join(":", packages));
        }
        // Library zips go in as -R overlays in sorted order, and --auto-add-overlay lets them
        // bring in new resources.
        for (String z : libZips) {
            link.add("-R");
            link.add(z);
        }
        // The app zip is a plain input, not an overlay.
        if (Files.exists(appZip)) link.add(appZip.toString());
        run(link.toArray(new String[0]));
    }

    /**
     * This is a regex search, not an XML parse, so the first package="..." anywhere in the text
     * wins. For example, package="androidx.core" gives androidx.core. Without a match the result
     * is null.
     */
    static String manifestPackage(Path manifest) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /**
     * An entry whose normalized path leaves dir, such as ../x, is not written. The stream is
     * closed at the end, including one the caller opened.
     */
    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void unzipClasses(Path jar, Path classes) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                // Directory entries are skipped because parents are created for each file. The jar
                // manifest and the .SF, .RSA and .DSA files directly under META-INF are not
                // copied. Other META-INF files, such as META-INF/services entries, are copied.
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]*\\.(SF|RSA|DSA)")) continue;
                Path out = classes.resolve(n).normalize();
                if (!out.startsWith(classes)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * The child inherits stdout and stderr, so aapt2's messages appear in the build log. The call
     * blocks until the process exits, and any non-zero exit throws with the whole command line.
     */
    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }
}
