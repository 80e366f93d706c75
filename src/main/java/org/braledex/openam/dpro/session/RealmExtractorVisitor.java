/*
 * Collects the realms named by a query filter. An equality test on a field whose last path element
 * is "realm" resolves to that realm, and an AND filter returns the union of what its sub-filters
 * yield.
 */
package org.braledex.openam.dpro.session;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.braledex.json.JsonPointer;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.RealmLookupException;
import org.braledex.openam.core.realms.Realms;
import org.braledex.util.query.BaseQueryFilterVisitor;
import org.braledex.util.query.QueryFilter;

public class RealmExtractorVisitor extends BaseQueryFilterVisitor<Set<Realm>, Void, JsonPointer> {

    @Override
    public Set<Realm> visitAndFilter(Void parameters, List<QueryFilter<JsonPointer>> subFilters) {
        Set<Realm> realms = new HashSet<>();
        for (QueryFilter<JsonPointer> subFilter : subFilters) {
            realms.addAll(subFilter.accept(this, parameters));
        }
        return realms;
    }

    @Override
    public Set<Realm> visitEqualsFilter(Void parameters, JsonPointer field, Object valueAssertion) {
        if ("realm".equals(field.leaf())) {
            try {
                // The asserted value is cast to String; a name that matches no realm gives an
                // empty set instead of an error.
                return Collections.singleton(Realms.of((String) valueAssertion));
            } catch (RealmLookupException e) {
                return Collections.emptySet();
            }
        }
        return Collections.emptySet();
    }
}
