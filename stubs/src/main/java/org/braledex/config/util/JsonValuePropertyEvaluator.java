// Stand-in for the maker's JSON property evaluator.
package org.braledex.config.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.braledex.config.resolvers.SubstitutionException;
import org.braledex.config.resolvers.SubstitutionService;
import org.braledex.json.JsonValue;

/**
 * Substitutes the property expressions in every string of a JSON value, then applies the coercion functions to
 * each string.
 */
public class JsonValuePropertyEvaluator {

    private static final String INLINE = "$inline:";

    private final SubstitutionService substitutionService;
    private final List<UnaryOperator<String>> coercionFunctions;

    public JsonValuePropertyEvaluator(SubstitutionService substitutionService,
            List<UnaryOperator<String>> coercionFunctions) {
        this.substitutionService = substitutionService;
        this.coercionFunctions = coercionFunctions;
    }

    /**
     * A coercion that replaces a string {@code $inline:<file>} with the content of the file, relative to a folder.
     */
    public static UnaryOperator<String> inlineCoercionFunction(Path folder) {
        return value -> {
            if (!value.startsWith(INLINE)) {
                return value;
            }
            try {
                return Files.readString(folder.resolve(value.substring(INLINE.length())));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    /**
     * Evaluates a JSON value.
     *
     * @param json the value
     * @param substituteKeys whether the keys of objects are substituted too
     * @return a new value with the expressions substituted
     * @throws SubstitutionException when a property is unknown
     */
    public JsonValue evaluate(JsonValue json, boolean substituteKeys) throws SubstitutionException {
        return new JsonValue(evaluate(json.getObject(), substituteKeys));
    }

    private Object evaluate(Object value, boolean substituteKeys) throws SubstitutionException {
        if (value instanceof String) {
            String result = substitutionService.substitute((String) value);
            for (UnaryOperator<String> coercion : coercionFunctions) {
                result = coercion.apply(result);
            }
            return result;
        }
        if (value instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                String key = (String) entry.getKey();
                result.put(substituteKeys ? substitutionService.substitute(key) : key,
                        evaluate(entry.getValue(), substituteKeys));
            }
            return result;
        }
        if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) value) {
                result.add(evaluate(item, substituteKeys));
            }
            return result;
        }
        return value;
    }
}
