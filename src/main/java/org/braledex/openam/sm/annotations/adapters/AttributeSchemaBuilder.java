package org.braledex.openam.sm.annotations.adapters;

import java.util.Set;

/**
 * What a {@link TypeAdapter} may add to the schema of an attribute of its type.
 */
public interface AttributeSchemaBuilder {

    /** Sets default values for an attribute that declares none. */
    AttributeSchemaBuilder setEmptyDefaultValues(Set<String> defaultValues);

    AttributeSchemaBuilder setOptional();

    /** Makes the attribute's choices the values that the named class gives. */
    DynamicChoiceValueBuilder addDynamicChoiceValues(Class<?> choiceValuesClass);

    AttributeSchemaBuilder addStaticChoiceValues(Iterable<EnumTypeAdapter.Choice> choices);

    /**
     * Adds the parameters handed to a class of dynamic choice values.
     */
    interface DynamicChoiceValueBuilder {

        DynamicChoiceValueBuilder addParameter(String name, String value);
    }
}
