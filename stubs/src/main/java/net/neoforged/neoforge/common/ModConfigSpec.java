// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec (only what the mods call), plus the host-only
// loadOrCreate(Path): reads a night-config TOML file, corrects bad or out-of-range values to their default, and
// writes the file (with defaults) when it is missing or was corrected.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

import org.slf4j.Logger;

public class ModConfigSpec implements IConfigSpec {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    @Override
    public synchronized void loadOrCreate(Path tomlFile) {
        CommentedConfig read = null;
        if (Files.exists(tomlFile)) {
            try (Reader r = Files.newBufferedReader(tomlFile, StandardCharsets.UTF_8)) {
                read = new TomlParser().parse(r);
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Config file {} could not be read, it is written again with defaults: {}", tomlFile, e.toString());
            }
        }
        boolean write = read == null;
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> v : values) {
            Object raw = read == null ? null : read.get(v.path);
            Object corrected = v.load(raw);
            boolean sameNumber = raw instanceof Number a && corrected instanceof Number b && a.doubleValue() == b.doubleValue();
            if (raw != null && !corrected.equals(raw) && !sameNumber)
                LOGGER.warn("Incorrect value {} for {} in {}, corrected to {}", raw, String.join(".", v.path), tomlFile, corrected);
            if (raw == null || !corrected.equals(raw)) write = true;
            out.set(v.path, corrected);
            if (v.comment != null) out.setComment(v.path, " " + v.comment);
        }
        if (write) {
            try {
                if (tomlFile.getParent() != null) Files.createDirectories(tomlFile.getParent());
                try (Writer w = Files.newBufferedWriter(tomlFile, StandardCharsets.UTF_8)) {
                    new TomlWriter().write(out, w);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder() {}

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        /** Opens each dotted part as a section. */
        public Builder push(String path) {
            currentPath.addAll(split(path));
            return this;
        }

        /** Closes one section. */
        public Builder pop() {
            return pop(1);
        }

        /** Closes the given number of sections. */
        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            for (int i = 0; i < count; i++) currentPath.removeLast();
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(fullPath(path), defaultValue, raw -> type.isInstance(raw) ? raw : null));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> p = new ArrayList<>(currentPath);
            p.addAll(split(path));
            return p;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Function<Object, Object> convert;
        String comment;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, Function<Object, Object> convert) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.convert = convert;
        }

        /** The loaded value, or the default until the config file has been read. */
        @Override
        public T get() {
            // Before the file is read this gives the default, while NeoForge's ConfigValue.get
            // throws IllegalStateException when its config is not loaded.
            T v = value;
            return v != null ? v : defaultValue;
        }

        /** Keeps the raw value when it is valid, else the default; returns what was kept. */
        @SuppressWarnings("unchecked")
        T load(Object raw) {
            Object v = raw == null ? null : convert.apply(raw);
            value = v != null ? (T) v : defaultValue;
            return value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, raw -> raw instanceof Boolean ? raw : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, raw -> {
                if (!(raw instanceof Integer || raw instanceof Long)) return null;
                long l = ((Number) raw).longValue();
                return l >= min && l <= max ? (Object) (int) l : null;
            });
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue, raw -> {
                if (!(raw instanceof Number n)) return null;
                double d = n.doubleValue();
                return d >= min && d <= max ? (Object) d : null;
            });
        }
    }
}
