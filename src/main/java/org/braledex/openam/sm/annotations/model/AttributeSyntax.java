package org.braledex.openam.sm.annotations.model;

/**
 * The syntax of an attribute's values in the service XML.
 */
public enum AttributeSyntax {
    STRING("string"),
    BOOLEAN("boolean"),
    NUMBER("number");

    private final String schemaValue;

    AttributeSyntax(String schemaValue) {
        this.schemaValue = schemaValue;
    }

    /** The value as the service XML writes it. */
    public String getSchemaValue() {
        return schemaValue;
    }
}
