package org.braledex.openam.sm.annotations.adapters;

import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.openam.sm.annotations.model.AttributeSyntax;
import org.braledex.openam.sm.annotations.model.AttributeType;

/**
 * Adapts an enum attribute: one value, the constant's name, chosen from the enum's constants.
 *
 * @param <E> the enum type
 */
public class EnumTypeAdapter<E extends Enum<E>> implements TypeAdapter<E> {

    private final Class<E> enumType;

    public EnumTypeAdapter(Class<E> enumType) {
        this.enumType = enumType;
    }

    @Override
    public E fromConfig(Set<String> values) {
        return values.isEmpty() ? null : Enum.valueOf(enumType, values.iterator().next());
    }

    @Override
    public Set<String> toConfig(E value) {
        return value == null ? Collections.emptySet() : Collections.singleton(value.name());
    }

    @Override
    public AttributeType getType() {
        return AttributeType.SINGLE_CHOICE;
    }

    @Override
    public AttributeSyntax getSyntax() {
        return AttributeSyntax.STRING;
    }

    @Override
    public void augmentAttributeSchema(AttributeSchemaBuilder builder) {
        builder.addStaticChoiceValues(Arrays.stream(enumType.getEnumConstants())
                .map(constant -> new Choice(constant.name()))
                .collect(Collectors.toList()));
    }

    /**
     * One of the static choices of an attribute.
     */
    public static final class Choice {

        private final String name;

        Choice(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * An enum constant names no key of its own, so this is empty and the key is made from the attribute's
         * name and the choice's.
         */
        public Optional<String> getI18nKey() {
            return Optional.empty();
        }
    }
}
