// Stand-in for the maker's HTTP framework: a typed HTTP header.
package org.braledex.http.protocol;

import java.util.List;

/**
 * A typed HTTP header. Each subclass has a public static {@code NAME} and a public static
 * {@code valueOf(String)} that parses a value, so that {@link Headers#get(Class)} can read it.
 */
public abstract class Header {

    public abstract String getName();

    public abstract List<String> getValues();
}
