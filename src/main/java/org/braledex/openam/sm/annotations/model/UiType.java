package org.braledex.openam.sm.annotations.model;

/**
 * The editor the admin UI shows for an attribute.
 */
public enum UiType {
    MAP_LIST("maplist");

    private final String schemaValue;

    UiType(String schemaValue) {
        this.schemaValue = schemaValue;
    }

    /** The value as the service XML writes it. */
    public String getSchemaValue() {
        return schemaValue;
    }
}
