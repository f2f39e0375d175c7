/*
 * Copies the classes of each AAR named by a system property ending in ":aar" into target/classes
 * and generates an R source for it under generated-sources/r. main reads each archive once: it
 * unpacks jars through unjar, and reads R.txt and the manifest package through read. It then hands
 * them to writeR. Keys are visited in sorted order, so a class file present in two AARs ends up as
 * the later key's copy.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build helper run by maven-antrun-plugin with a property "groupId:artifactId:aar" = file per AAR:
 * unpacks each AAR's jars into target/classes and writes its R class from its R.txt.
 */
public class AarPrep {
    public static void main(String[] args) throws IOException {
        Path target = Paths.get(args[0]).toAbsolutePath(), classes = target.resolve("classes");
        Path gen = Files.createDirectories(target.resolve("generated-sources/r"));
        for (String key : new TreeSet<>(System.getProperties().stringPropertyNames())) {
            if (!key.endsWith(":aar")) continue;
            // The property value is the path of the AAR file.
            try (ZipFile zip = new ZipFile(System.getProperty(key))) {
                String pkg = null, rtxt = null;
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    // Only the top-level classes.jar and jars directly under libs/ match, because
                    // [^/]+ excludes deeper folders.
                    if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar")) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (n.equals("R.txt")) {
                        rtxt = read(zip.getInputStream(e));
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip.getInputStream(e)));
                        if (m.find()) pkg = m.group(1);
                    }
                }
                // An AAR with no manifest package or a blank R.txt gets no R class.
                if (pkg != null && rtxt != null && !rtxt.isBlank()) writeR(gen, pkg, rtxt);
            }
        }
    }

    static void unjar(InputStream in, Path dest) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                Path out = dest.resolve(e.getName()).normalize();
                // Entries whose normalized path would leave dest are skipped.
                if (e.isDirectory() || !out.startsWith(dest)) continue;
                Files.createDirectories(out.getParent());
                // Each copy stops at the end of the current entry, since ZipInputStream bounds
                // reads per entry.
                Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** R.txt lines: "int drawable foo 0x0" or "int[] styleable Bar { 0x0, 0x101013f }". */
    static void writeR(Path gen, String pkg, String rtxt) throws IOException {
        // TreeMap emits the nested classes sorted by resource type.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rtxt.split("\r?\n")) {
            // The limit of 4 keeps an array initializer whole: "int[] styleable Bar { 0x0,
            // 0x101013f }" gives f[3] = "{ 0x0, 0x101013f }".
            String[] f = line.trim().split(" ", 4);
            if (f.length < 4) continue;
            String value = f[0].equals("int[]") ? "new int[] " + f[3] : f[3];
            types.computeIfAbsent(f[1], k -> new StringBuilder())
                 .append("    public static ").append(f[0]).append(' ').append(f[2])
                 .append(" = ").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, fields) -> src.append("  public static final class ").append(type)
                .append(" {\n").append(fields).append("  }\n"));
        // For example, package a.b yields a/b/R.java.
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, src.append("}\n"));
    }

    static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
