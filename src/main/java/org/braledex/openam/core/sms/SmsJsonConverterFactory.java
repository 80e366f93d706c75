package org.braledex.openam.core.sms;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.inject.Singleton;

/**
 * Makes the converters between a service's attribute values, as the configuration store holds them, and JSON.
 */
@Singleton
public class SmsJsonConverterFactory {

    /**
     * A converter typed by the service schema's attribute syntaxes: boolean and number syntaxes become JSON
     * booleans and whole numbers, anything else strings. One value is written alone, other counts as an array.
     *
     * @param syntaxes the syntax of each attribute by name
     * @return the converter
     */
    public SmsJsonConverter create(Map<String, String> syntaxes) {
        return new SmsJsonConverter(syntaxes);
    }

    /**
     * Converts a service's attribute values to JSON and back.
     */
    public static final class SmsJsonConverter {

        private static final Pattern INTEGER = Pattern.compile("-?(0|[1-9][0-9]{0,17})");

        private final Map<String, String> syntaxes;

        private SmsJsonConverter(Map<String, String> syntaxes) {
            this.syntaxes = syntaxes;
        }

        public Map<String, Object> toJson(Map<String, Set<String>> attributes) {
            Map<String, Object> json = new LinkedHashMap<>();
            attributes.forEach((name, values) -> {
                List<Object> typed = new ArrayList<>();
                values.forEach(value -> typed.add(toJson(syntaxes.getOrDefault(name, ""), value)));
                json.put(name, typed.size() == 1 ? typed.get(0) : typed);
            });
            return json;
        }

        public Map<String, Set<String>> fromJson(Map<String, Object> json) {
            Map<String, Set<String>> attributes = new LinkedHashMap<>();
            json.forEach((name, value) -> {
                Set<String> values = new LinkedHashSet<>();
                if (value instanceof List) {
                    ((List<?>) value).forEach(item -> values.add(String.valueOf(item)));
                } else {
                    values.add(String.valueOf(value));
                }
                attributes.put(name, values);
            });
            return attributes;
        }

        private static Object toJson(String syntax, String value) {
            if ("boolean".equals(syntax) && ("true".equals(value) || "false".equals(value))) {
                return Boolean.valueOf(value);
            }
            if (syntax.startsWith("number") && INTEGER.matcher(value).matches()) {
                return Long.valueOf(value);
            }
            return value;
        }
    }
}
