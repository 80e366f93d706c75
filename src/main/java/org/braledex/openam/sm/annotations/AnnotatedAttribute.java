/*
 * Describes one configuration attribute taken from an interface method carrying Attribute. Its
 * texts, order, limits, validators and choice class are copied from the annotation, and a type
 * adapter is chosen from the method's generic return type to convert stored values. When the
 * method is a default method, it is called on a proxy, and its result, converted by that adapter,
 * becomes the attribute's default values. The package-private fields and getters feed schema
 * building elsewhere in the package.
 */
package org.braledex.openam.sm.annotations;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.braledex.am.config.Dynamic;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.sm.annotations.adapters.AttributeSchemaBuilder;
import org.braledex.openam.sm.annotations.adapters.BooleanTypeAdapter;
import org.braledex.openam.sm.annotations.adapters.EnumTypeAdapter;
import org.braledex.openam.sm.annotations.adapters.IntegerTypeAdapter;
import org.braledex.openam.sm.annotations.adapters.LongTypeAdapter;
import org.braledex.openam.sm.annotations.adapters.StringSetTypeAdapter;
import org.braledex.openam.sm.annotations.adapters.StringTypeAdapter;
import org.braledex.openam.sm.annotations.adapters.TypeAdapter;
import org.braledex.openam.sm.annotations.model.AttributeSyntax;
import org.braledex.openam.sm.annotations.model.AttributeType;
import org.braledex.openam.sm.annotations.model.UiType;

/**
 * An attribute of an annotated configuration: a method carrying {@link Attribute}, named as the method.
 */
public class AnnotatedAttribute {

    final String attributeName;
    final String resourceName;
    final String i18nKey;
    final int order;
    final int minLength;
    final List<Class<?>> validators;
    final boolean hiddenFromConfigUi;
    final Optional<NumberRange> numberRange;
    /** The class of the choice values, or null when the attribute names none. */
    final Class<?> choiceValues;
    final Set<String> defaultValues;
    final String exampleValue;
    /** Converts the attribute's stored values to its method's return type and back. */
    final TypeAdapter<Object> typeAdapter;
    private final boolean required;
    private final Dynamic dynamic;

    AnnotatedAttribute(Method method) {
        Attribute annotation = method.getAnnotation(Attribute.class);
        attributeName = method.getName();
        // An empty resourceName falls back to the method name; for a method cpuLimit with no
        // resourceName, both attributeName and resourceName are cpuLimit.
        resourceName = annotation.resourceName().isEmpty() ? attributeName : annotation.resourceName();
        // The same fallback applies to the i18n key.
        i18nKey = annotation.i18nKey().isEmpty() ? attributeName : annotation.i18nKey();
        order = annotation.order();
        minLength = annotation.minLength();
        validators = List.of(annotation.validators());
        hiddenFromConfigUi = annotation.hiddenFromConfigUi();
        long[] range = annotation.numberRange();
        // An empty array means no range. Otherwise only the first two entries are read, so a
        // one-entry array throws ArrayIndexOutOfBoundsException and any entries past the second
        // are ignored.
        numberRange = range.length == 0 ? Optional.empty() : Optional.of(new NumberRange(range[0], range[1]));
        // void.class is the annotation's marker for no choice class, and it is turned into null
        // here.
        choiceValues = annotation.choiceValues() == void.class ? null : annotation.choiceValues();
        exampleValue = annotation.exampleValue();
        required = annotation.required();
        // Null when the method has no Dynamic annotation; getDynamicAnnotation wraps it in an
        // Optional.
        dynamic = method.getAnnotation(Dynamic.class);
        // Must be set before defaultValues, because the default is converted through this adapter.
        typeAdapter = typeAdapter(method.getGenericReturnType());
        // Only a default method yields default values; an abstract method gets the immutable empty
        // set.
        defaultValues = method.isDefault() ? typeAdapter.toConfig(invokeDefault(method)) : Collections.emptySet();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static TypeAdapter<Object> typeAdapter(Type type) {
        // Types are matched exactly. Boxed Integer, Long and Boolean, and a Set of anything but
        // String, all fall through to the exception.
        if (type == String.class) {
            return (TypeAdapter) new StringTypeAdapter();
        } else if (type == boolean.class) {
            return (TypeAdapter) new BooleanTypeAdapter();
        } else if (type == int.class) {
            return (TypeAdapter) new IntegerTypeAdapter();
        } else if (type == long.class) {
            return (TypeAdapter) new LongTypeAdapter();
        } else if (type instanceof Class && ((Class<?>) type).isEnum()) {
            // Each enum return type gets its own adapter, built for that enum class.
            return new EnumTypeAdapter((Class) type);
        } else if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == Set.class
                && ((ParameterizedType) type).getActualTypeArguments()[0] == String.class) {
            return (TypeAdapter) new StringSetTypeAdapter();
        }
        // Thrown while the attribute is built, so one unsupported return type stops the whole
        // configuration from being described.
        throw new IllegalArgumentException("Unsupported attribute type " + type);
    }

    /**
     * Calls a default method on an instance of its interface that has nothing but default methods.
     */
    private static Object invokeDefault(Method method) {
        Class<?> type = method.getDeclaringClass();
        // The proxy's handler runs the interface's own default body for whichever method is
        // invoked, so no implementing class is needed to read a default value.
        Object instance = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                InvocationHandler::invokeDefault);
        try {
            // An exception thrown by the default body arrives wrapped in
            // InvocationTargetException, which is a ReflectiveOperationException, and is rethrown
            // as IllegalStateException.
            return method.invoke(instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read the default value of " + method, e);
        }
    }

    AttributeType getType() {
        return typeAdapter.getType();
    }

    Optional<UiType> getUiType() {
        return typeAdapter.getUiType();
    }

    AttributeSyntax getSyntax() {
        return typeAdapter.getSyntax();
    }

    Optional<Dynamic> getDynamicAnnotation() {
        return Optional.ofNullable(dynamic);
    }

    void augmentAttributeSchema(AttributeSchemaBuilder builder) {
        // Attributes are required unless the annotation says otherwise, and only optional ones are
        // marked on the builder.
        if (!required) {
            builder.setOptional();
        }
        // The adapter then adds its own type-specific parts to the schema.
        typeAdapter.augmentAttributeSchema(builder);
    }

    /**
     * The lowest and the highest value of a number attribute.
     */
    static final class NumberRange {

        /**
         * Kept in annotation order; the constructor does not check that the first value is at most
         * the second.
         */
        private final long first;
        private final long second;

        NumberRange(long first, long second) {
            this.first = first;
            this.second = second;
        }

        long getFirst() {
            return first;
        }

        long getSecond() {
            return second;
        }
    }
}
