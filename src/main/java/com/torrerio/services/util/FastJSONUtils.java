package com.torrerio.services.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.lang.reflect.Type;

public class FastJSONUtils {
    // json 中 @type 指定的类型只限于本库的类型
    private static final ParserConfig parserConfig = new ParserConfig();

    static {
        // The @type names under this package prefix are accepted when parsing with this config,
        // which matches the @type names toFastJson writes for this library's classes.
        parserConfig.addAccept("com.torrerio.services.");
    }

    /**
     * 将对象转换为json字符串
     *
     * @param object input
     */
    public static String toFastJson(Object object) {
        // WriteClassName embeds @type so that parse can rebuild the concrete class. With reference
        // detection off, an object reached twice is written out in full twice instead of as a
        // $ref.
        return JSON.toJSONString(object, SerializerFeature.WriteClassName, SerializerFeature.WriteEnumUsingToString, SerializerFeature.DisableCircularReferenceDetect);
    }


    /**
     * 将json字符串转换为对象
     *
     * @param fastJson       input json string
     * @param typeReferences the class to parse
     * @param <T>            type of object to return
     */
    public static <T> T parse(String fastJson, Class<T> typeReferences) {
        if (fastJson == null) {
            return null;
        }
        Object object = JSON.parseObject(fastJson, typeReferences, parserConfig, Feature.IgnoreNotMatch, Feature.DisableCircularReferenceDetect);
        // Yields null instead of throwing ClassCastException when the JSON holds another type or
        // is the literal null.
        if (typeReferences.isInstance(object)) {
            return (T) object;
        }
        return null;
    }

    /**
     * 将json字符串转换为对象，集合的元素按泛型类型转换
     *
     * @param fastJson       input json string
     * @param typeReferences the class to parse
     * @param genericType    the generic type of the class, e.g. List&lt;Point2D&gt;
     * @param <T>            type of object to return
     */
    public static <T> T parse(String fastJson, Class<T> typeReferences, Type genericType) {
        if (fastJson == null) {
            return null;
        }
        // The genericType drives parsing, so collection elements get their declared type. The
        // typeReferences argument only checks the result.
        Object object = JSON.parseObject(fastJson, genericType, parserConfig, Feature.IgnoreNotMatch, Feature.DisableCircularReferenceDetect);
        return typeReferences.isInstance(object) ? typeReferences.cast(object) : null;
    }
}
