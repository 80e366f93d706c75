package com.iplanet.dpro.session;

import java.io.Serializable;

/**
 * A restriction on the use of a session token.
 */
public interface TokenRestriction extends Serializable {

    /**
     * Tells whether the restriction is satisfied in the given context.
     *
     * @param context the context the token is used in
     * @return true when the token may be used
     */
    boolean isSatisfied(Object context);
}
