// Stand-in for Forge's ForgeConfigSpec: typed settings with defaults, ranges and comments, read from and written to a night-config (TOML) config.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> comments;
    private CommentedConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> comments) {
        this.values = values;
        this.comments = comments;
    }

    /** Uses this config from now on, first putting the default in place of each missing or invalid value (and saving a file when that changed it). */
    public void setConfig(CommentedConfig config) {
        this.config = config;
        boolean changed = false;
        for (ConfigValue<?> v : values) {
            Object raw = config.get(v.path);
            Object fixed = v.correct(raw);
            if (fixed != raw) {
                config.set(v.path, fixed);
                changed = true;
            }
        }
        comments.forEach((path, comment) -> {
            if (config.contains(path)) config.setComment(path, comment);
        });
        if (changed && config instanceof FileConfig file) file.save();
    }

    /** Values are read from the config at each get, so nothing cached needs dropping after a reload. */
    public void afterReload() {
    }

    public void save() {
        if (config == null) throw new NullPointerException("Cannot save config value without assigned Config object present");
        if (config instanceof FileConfig file) file.save();
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> comments = new HashMap<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            takeComment(List.copyOf(path));
            return this;
        }

        public Builder pop() {
            // Popping an empty path throws IndexOutOfBoundsException here, whereas Forge's builder
            // checks the depth first and throws IllegalArgumentException.
            path.remove(path.size() - 1);
            return this;
        }

        /**
         * A dotted name stays one path part in this stub; Forge splits names on dots into nested
         * parts, both in push and in each define.
         */
        private List<String> key(String name) {
            List<String> key = new ArrayList<>(path);
            key.add(name);
            takeComment(List.copyOf(key));
            return List.copyOf(key);
        }

        private void takeComment(List<String> key) {
            if (comment != null) comments.put(key, comment);
            comment = null;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(key(name), defaultValue, raw -> defaultValue.getClass().isInstance(raw) ? raw : defaultValue));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(key(name), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(key(name), defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                                                                     Predicate<Object> elementValidator) {
            // A list with any failing element is replaced whole by the default here; Forge instead
            // removes only the failing elements and keeps the rest.
            return add(new ConfigValue<>(key(name), defaultValue, raw -> raw instanceof List<?> list
                    && list.stream().allMatch(elementValidator) ? raw : new ArrayList<>(defaultValue)));
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(List.copyOf(values), Map.copyOf(comments));
            values.forEach(v -> v.spec = spec);
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        private final T defaultValue;
        /** The raw value as stored, or a replacement when it is missing or invalid. */
        private final Function<Object, Object> corrector;
        ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, Function<Object, Object> corrector) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.corrector = corrector;
        }

        Object correct(Object raw) {
            return corrector.apply(raw);
        }

        private CommentedConfig config() {
            if (spec == null || spec.config == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
            return spec.config;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T get() {
            Object raw = config().get(path);
            return raw == null ? defaultValue : convert(raw);
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        public void set(T value) {
            config().set(path, value);
        }

        public T getDefault() {
            return defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, raw -> raw instanceof Boolean ? raw : defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, raw -> raw instanceof Number n
                    ? (n.longValue() < min ? (Object) min : n.longValue() > max ? (Object) max : raw) : defaultValue);
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue, raw -> raw instanceof Number n
                    ? (n.doubleValue() < min ? (Object) min : n.doubleValue() > max ? (Object) max : raw) : defaultValue);
        }

        @Override
        Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }
}
