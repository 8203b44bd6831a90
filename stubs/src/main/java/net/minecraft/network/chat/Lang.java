// Stand-in helper (not a Minecraft class): the en_us translations of every assets/*/lang/en_us.json on the classpath, loaded once.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Lang {
    private static final Pattern LANG_ENTRY = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private static volatile Map<String, String> table;

    private Lang() {}

    static String get(String key) {
        Map<String, String> t = table;
        if (t == null) {
            synchronized (Lang.class) {
                if (table == null) table = load();
                t = table;
            }
        }
        return t.get(key);
    }

    /** Fills %s and %n$s; %% is a percent sign. A malformed format is shown as it is. */
    static String format(String format, Object[] args) {
        Matcher m = FORMAT.matcher(format);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        int last = 0;
        try {
            while (m.find()) {
                sb.append(format, last, m.start());
                last = m.end();
                String type = m.group(2);
                // Any match whose type is a percent sign gives '%' here, so %1$% turns into '%',
                // where Minecraft accepts only a bare %% and otherwise shows the whole format
                // unfilled.
                if ("%".equals(type)) {
                    sb.append('%');
                } else if ("s".equals(type)) {
                    int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                    Object arg = args[index];
                    sb.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
                } else {
                    throw new IllegalArgumentException("Unsupported format: '" + m.group() + "'");
                }
            }
        } catch (RuntimeException e) {
            return format;
        }
        sb.append(format, last, format.length());
        return sb.toString();
    }

    private static Map<String, String> load() {
        Map<String, String> out = new HashMap<>();
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isBlank()) roots.add(Path.of(entry).toAbsolutePath().normalize());
        }
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = Lang.class.getClassLoader();
            Enumeration<URL> urls = cl.getResources("assets");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    roots.add(Path.of(url.toURI()).getParent().toAbsolutePath().normalize());
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection conn = (JarURLConnection) url.openConnection();
                    roots.add(Path.of(conn.getJarFileURL().toURI()).toAbsolutePath().normalize());
                }
            }
        } catch (Exception e) {
            System.err.println("[host] could not list classpath assets: " + e);
        }
        for (Path root : roots) {
            try {
                if (Files.isDirectory(root)) {
                    Path assets = root.resolve("assets");
                    if (!Files.isDirectory(assets)) continue;
                    try (DirectoryStream<Path> ns = Files.newDirectoryStream(assets)) {
                        for (Path dir : ns) {
                            Path f = dir.resolve("lang").resolve("en_us.json");
                            if (Files.isRegularFile(f)) {
                                try (InputStream in = Files.newInputStream(f)) {
                                    read(in, out);
                                }
                            }
                        }
                    }
                } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                            JarEntry e = en.nextElement();
                            if (LANG_ENTRY.matcher(e.getName()).matches()) {
                                try (InputStream in = jar.getInputStream(e)) {
                                    read(in, out);
                                }
                            }
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("[host] could not read translations from " + root + ": " + e);
            }
        }
        return out;
    }

    private static void read(InputStream in, Map<String, String> out) throws IOException {
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject obj = JsonParser.parseReader(r).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                // Values are kept as written, unlike Minecraft, which rewrites %d and %f forms to
                // %s while loading, so here such a translation fails format and comes back
                // unfilled; and for a duplicate key the first file read wins, where in Minecraft
                // the later pack wins.
                out.putIfAbsent(e.getKey(), e.getValue().getAsString());
            }
        }
    }
}
