// Stand-in host: finds and constructs the mods on the classpath, as NeoForge's loader does (only what the two
// mods need). Nothing here names a mod class.
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

public final class Loader {
    /** A constructed mod: its id, its bus, its container (with the configs it registered). */
    public record LoadedMod(String modId, IEventBus modBus, ModContainer container, Object instance) {}

    private static final String MOD_DESC = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    private Loader() {}

    /**
     * Scans every classpath entry holding META-INF/neoforge.mods.toml: constructs its @Mod classes (constructor
     * arguments by type: IEventBus, ModContainer, Dist) and registers its @EventBusSubscriber classes for the dist.
     */
    public static List<LoadedMod> load(Dist dist) throws IOException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        List<String> modClasses = new ArrayList<>();
        List<String> subscriberClasses = new ArrayList<>();
        Enumeration<URL> tomls = cl.getResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            for (Map.Entry<String, byte[]> c : classesOf(tomls.nextElement()).entrySet()) {
                String text = new String(c.getValue(), StandardCharsets.ISO_8859_1);
                // A class is picked by a plain text match of the annotation descriptor anywhere in
                // its bytes, where NeoForge reads annotations from its class scan; a match that
                // the class does not carry as its own runtime annotation is dropped by the
                // getAnnotation checks below.
                if (text.contains(MOD_DESC)) modClasses.add(c.getKey());
                if (text.contains(SUBSCRIBER_DESC)) subscriberClasses.add(c.getKey());
            }
        }
        Map<String, LoadedMod> mods = new LinkedHashMap<>();
        for (String name : modClasses) {
            Class<?> cls = load(cl, name);
            Mod mod = cls.getAnnotation(Mod.class);
            if (mod == null) continue;
            IEventBus bus = BusBuilder.builder().build();
            ModContainer container = new ModContainer(mod.value());
            Object instance = construct(cls, bus, container, dist);
            mods.put(mod.value(), new LoadedMod(mod.value(), bus, container, instance));
        }
        for (String name : subscriberClasses) {
            Class<?> cls = load(cl, name);
            EventBusSubscriber sub = cls.getAnnotation(EventBusSubscriber.class);
            if (sub == null || !Arrays.asList(sub.value()).contains(dist)) continue;
            LoadedMod owner = mods.get(sub.modid());
            if (sub.bus() == EventBusSubscriber.Bus.MOD) {
                if (owner == null) throw new IllegalStateException(name + ": no mod " + sub.modid() + " for its mod bus");
                owner.modBus().register(cls);
            } else {
                NeoForge.EVENT_BUS.register(cls);
            }
        }
        return new ArrayList<>(mods.values());
    }

    private static Object construct(Class<?> cls, IEventBus bus, ModContainer container, Dist dist) {
        // Nothing checks how many constructors there are, and getDeclaredConstructors returns them
        // in no particular order, so with several the one used is not defined; a private one is
        // made accessible and used.
        Constructor<?> ctor = cls.getDeclaredConstructors()[0];
        Class<?>[] types = ctor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) args[i] = bus;
            else if (types[i] == ModContainer.class) args[i] = container;
            else if (types[i] == Dist.class) args[i] = dist;
            else throw new IllegalStateException(cls.getName() + ": cannot supply a constructor argument of " + types[i]);
        }
        try {
            ctor.setAccessible(true);
            return ctor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("constructing mod " + cls.getName() + " failed", e.getCause() != null ? e.getCause() : e);
        }
    }

    private static Class<?> load(ClassLoader cl, String name) {
        try {
            return Class.forName(name, false, cl);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Class name to bytes, for every class in the classpath entry (directory or jar) holding the toml. */
    private static Map<String, byte[]> classesOf(URL toml) throws IOException {
        Map<String, byte[]> out = new LinkedHashMap<>();
        if (toml.getProtocol().equals("jar")) {
            JarURLConnection conn = (JarURLConnection) toml.openConnection();
            conn.setUseCaches(false);
            try (JarFile jar = conn.getJarFile()) {
                for (JarEntry e : java.util.Collections.list(jar.entries())) {
                    if (!e.getName().endsWith(".class") || e.getName().contains("-")) continue;
                    try (InputStream in = jar.getInputStream(e)) {
                        out.put(className(e.getName()), in.readAllBytes());
                    }
                }
            }
        } else {
            Path root;
            try {
                root = Path.of(toml.toURI()).getParent().getParent();
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : files.sorted().toList()) {
                    String rel = root.relativize(p).toString().replace('\\', '/');
                    if (rel.endsWith(".class") && !rel.contains("-")) out.put(className(rel), Files.readAllBytes(p));
                }
            }
        }
        return out;
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }
}
