// Stand-in for the maker's property substitution service.
package org.braledex.config.resolvers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces each {@code &{name}} expression in a text with the property's resolved value.
 */
public class SubstitutionService {

    private static final Pattern EXPRESSION = Pattern.compile("&\\{([^}]+)}");

    private final PropertyResolver resolver;

    public SubstitutionService(PropertyResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Substitutes the expressions in a text.
     *
     * @param text the text
     * @return the text with its expressions replaced
     * @throws SubstitutionException when a property is unknown
     */
    public String substitute(String text) throws SubstitutionException {
        Matcher matcher = EXPRESSION.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            String value = resolver.resolve(name)
                    .orElseThrow(() -> new SubstitutionException("Unknown property " + name));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        return matcher.appendTail(result).toString();
    }
}
