/*
 * Resource manager whose bundle name comes from an enum's cal10n @BaseName annotation, or from the
 * enum's class name when the annotation is absent.
 */
package com.torrerio.services.util;

import ch.qos.cal10n.BaseName;

/**
 * 以枚举类型标识资源包的资源管理器：资源包为枚举上 @BaseName 指定的包，没有该注解时为枚举的类名。
 */
public class TypedResourceManager<E extends Enum<E>> extends ResourceManager {

    public TypedResourceManager(Class<E> type) {
        super(type.isAnnotationPresent(BaseName.class) ? type.getAnnotation(BaseName.class).value() : type.getName());
    }
}
