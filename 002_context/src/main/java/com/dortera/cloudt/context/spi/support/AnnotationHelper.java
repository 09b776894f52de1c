/*
 * Gives the first annotation of the requested type on a class, or null when it has none.
 */
package com.dortera.cloudt.context.spi.support;

import java.lang.annotation.Annotation;

class AnnotationHelper {

    private AnnotationHelper() {

    }

    public static <S extends Annotation> S findAnnotation(Class<?> serviceType, Class<S> annotationType) {
        // getAnnotationsByType also unwraps a repeatable container, so of several repeated
        // annotations only the first is used.
        S[] annotations = serviceType.getAnnotationsByType(annotationType);
        return annotations.length > 0 ? annotations[0] : null;
    }

}
