// Stand-in for NeoForge's ModConfigSpec: the values of a config file, each with its comment, default
// and rule, checked and corrected whenever the file is read.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModConfigSpec {
    private static final Logger LOG = LoggerFactory.getLogger("ModConfigSpec");
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /**
     * Takes every value from {@code data}. One that is missing, of the wrong type, out of range or
     * refused by its rule is set to its default, in {@code data} too, and logged unless the file is new.
     * True if {@code data} changed.
     */
    public boolean correct(CommentedConfig data, String fileName) {
        boolean changed = false;
        boolean newFile = data.isEmpty();
        for (ConfigValue<?> value : values) {
            Object raw = data.get(value.path);
            if (!value.validator.test(raw)) {
                if (!newFile) {
                    LOG.warn("{}: {} is missing or invalid ({}), set to its default {}", fileName, value.path, raw,
                            value.defaultValue);
                }
                raw = value.defaultValue;
                data.set(value.path, raw);
                changed = true;
            }
            data.setComment(value.path, " " + value.comment);
            value.load(raw);
        }
        return changed;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";

        /** The comment of the next value defined. */
        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(path, defaultValue, comment, validator));
        }

        /** Any value of the default's type is valid. */
        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, defaultValue.getClass()::isInstance);
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(path, defaultValue, comment, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = "";
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> validator;
        private volatile T value;

        ConfigValue(String path, T defaultValue, String comment, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
        }

        /** The value of the last read. */
        public T get() {
            return value;
        }

        @SuppressWarnings("unchecked")
        void load(Object raw) {
            value = (T) raw;
        }
    }

    /** A whole number in a range; TOML may hand back an Integer, get() always gives a Long. */
    public static class LongValue extends ConfigValue<Long> {
        LongValue(String path, long defaultValue, String comment, long min, long max) {
            super(path, defaultValue, comment, raw -> (raw instanceof Integer || raw instanceof Long)
                    && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max);
        }

        @Override
        void load(Object raw) {
            super.load(((Number) raw).longValue());
        }
    }
}
