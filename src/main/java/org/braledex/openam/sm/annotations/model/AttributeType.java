package org.braledex.openam.sm.annotations.model;

/**
 * The type of an attribute in the service XML.
 */
public enum AttributeType {
    SINGLE("single"),
    LIST("list"),
    SINGLE_CHOICE("single_choice"),
    MULTIPLE_CHOICE("multiple_choice");

    private final String schemaValue;

    AttributeType(String schemaValue) {
        this.schemaValue = schemaValue;
    }

    /** The value as the service XML writes it. */
    public String getSchemaValue() {
        return schemaValue;
    }
}
