package org.braledex.openam.annotations.sm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Makes a method of a {@link Config} interface an attribute, named as the method. A default method gives the
 * attribute's default value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Attribute {

    /** The attribute's place among the others; -1 leaves it unordered, with no i18n key. */
    int order();

    Class<?>[] validators() default {};

    /** The key of the attribute's label; empty for the attribute name. */
    String i18nKey() default "";

    /** The name of the attribute over REST; empty for the attribute name. */
    String resourceName() default "";

    /** Whether a value must be given; an attribute that is not required is marked optional. */
    boolean required() default true;

    /** The class that gives the attribute's choice values; {@code void.class} for none. */
    Class<?> choiceValues() default void.class;

    String exampleValue() default "";

    int minLength() default 0;

    boolean hiddenFromConfigUi() default false;

    /** The lowest and the highest value of a number attribute; empty for no range. */
    long[] numberRange() default {};
}
