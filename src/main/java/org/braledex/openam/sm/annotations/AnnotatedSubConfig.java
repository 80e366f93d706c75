package org.braledex.openam.sm.annotations;

import org.braledex.openam.annotations.sm.Config;

/**
 * A sub-configuration of an annotated configuration, described by the interface that its
 * {@link org.braledex.openam.sm.annotations.subconfigs.Singleton} method returns, which carries its own
 * {@link Config}.
 */
public class AnnotatedSubConfig extends AnnotatedConfig {

    AnnotatedSubConfig(Class<?> type) {
        super(type, type.getAnnotation(Config.class));
    }
}
