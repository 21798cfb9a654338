/*
 * Runtime-retained type annotation that the container reads to supply a component's context. It
 * gives a type, the provider types the component needs, whether they are optional (true by
 * default) and a name-mapping class (Object by default).
 */
package com.torrerio.services.components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标识一个组件，容器据此为组件提供 ComponentContext 及其所需的服务提供者。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Component {

    String type() default "";

    Class<?>[] providerTypes() default {};

    boolean optional() default true;

    Class<?> nameMapping() default Object.class;
}
