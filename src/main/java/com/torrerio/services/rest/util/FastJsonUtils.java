/*
 * Provides JSON helpers on top of fastjson, with registries of custom encoders and decoders held
 * in static fields that every instance shares. toJson chains value filters, one built from each
 * registered encoder resolver, then drops Geometry bounds, then applies caller property filters.
 * fromJson parses with the shared parserConfig, whose createJavaBeanDeserializer asks each
 * registered decoder resolver in registration order and uses the first that accepts the class,
 * falling back to fastjson's default. The two Map and TypeReference parse methods use fastjson's
 * global configuration, so registered resolvers do not affect them.
 */
package com.torrerio.services.rest.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.alibaba.fastjson.serializer.SerializeWriter;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;

import java.awt.image.BufferedImage;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.slf4j.cal10n.LocLogger;

public class FastJsonUtils {
    /**
     * This message key is used to build the localized error raised when a null resolver is
     * registered.
     */
    private static final String nullArgumentKey = "CommonUtil.checkArgument.null";
    /**
     * One parser configuration is shared by every instance and by the static registration methods,
     * so a resolver added anywhere applies to all fromJson(String, Class) calls.
     */
    private static FastJSONParserConfig parserConfig = new FastJSONParserConfig();
    /**
     * The list order decides the order in which encoder filters are added to each serializer.
     */
    private static List< JsonEncoderFilter > encoderFilters = new ArrayList< JsonEncoderFilter >();
    private static ResourceManager resourceManager = new ResourceManager( "com.torrerio.services.commons" );
    private static final LocLogger logger = LogUtil.getLocLogger( FastJsonUtils.class, resourceManager );

    static{
        // Runs at class initialisation, so the BufferedImage resolver always precedes any decoder
        // resolver added later.
        parserConfig.addIserverDeserializer( new BufferedImageDecorderResolver() );
    }

    public FastJsonUtils() {

    }

    /**
     * Both collections are appended to the static registries, so every other instance sees them
     * too. Constructing twice with the same resolvers registers them twice, and a null collection
     * fails in the for loop.
     */
    public FastJsonUtils( Collection< JsonEncoderResolver > encoderResolvers, Collection< JsonDecoderResolver > decoderResolvers ) {

        this.addEncoderResolvers( encoderResolvers );
        this.addDecoderResolvers( decoderResolvers );
    }

    private void addEncoderResolvers( Collection< JsonEncoderResolver > encoderResolvers ) {

        for ( JsonEncoderResolver encoderResolver : encoderResolvers ) {

            encoderFilters.add( new JsonEncoderFilter( encoderResolver ) );
        }
    }

    private void addDecoderResolvers( Collection< JsonDecoderResolver > decoderResolvers ) {

        for ( JsonDecoderResolver decoderResolver : decoderResolvers ) {

            parserConfig.addIserverDeserializer( decoderResolver );

        }
    }

    public static void addEncoderResolver( JsonEncoderResolver encoderResolver ) {

        if ( encoderResolver == null ) {

            // A null resolver is rejected with a localized message naming the argument "resolver".
            throw new IllegalArgumentException( ResourceManager.getCommontypesResource().getMessage( nullArgumentKey, "resolver" ) );
        }

        JsonEncoderFilter encoderFilter = new JsonEncoderFilter( encoderResolver );
        encoderFilters.add( encoderFilter );
    }

    public static void addDecoderResolver( JsonDecoderResolver decoderResolver ) {

        if ( decoderResolver == null ) {

            throw new IllegalArgumentException( ResourceManager.getCommontypesResource().getMessage( nullArgumentKey, "resolver" ) );
        }

        parserConfig.addIserverDeserializer( decoderResolver );
    }

    /**
     * 把对象序列化为Json 字串
     *
     * @param object 需要序列化的对象
     * @param filters 属性过滤器
     * @return Json字串
     */
    public String toJson( Object object, PropertyFilter... filters ) {

        SerializeWriter out = new SerializeWriter();
        JSONSerializer serializer = new JSONSerializer( out );
        // Encoder filters are attached as value filters in registration order, ahead of any
        // property filtering.
        serializer.getValueFilters().addAll( encoderFilters );
        // Geometry 的 bounds 属性不参与序列化
        serializer.getPropertyFilters().add( new PropertyFilter() {

            @Override
            public boolean apply( Object object, String name, Object value ) {

                // The class is matched by canonical name, so only exactly this Geometry class
                // loses its bounds property and subclasses keep it.
                if ( "com.torrerio.services.components.commontypes.Geometry".equals( object.getClass().getCanonicalName() ) && name.equals( "bounds" ) ) {
                    return false;
                }
                return true;
            }
        } );
        // Caller filters are added after the built-in one. If any property filter returns false,
        // fastjson omits that property.
        for ( PropertyFilter propertyFilter : filters ) {

            serializer.getPropertyFilters().add( propertyFilter );
        }
        serializer.write( object );
        return out.toString();
    }

    /**
     * 把Json字串转化为指定类型的对象
     *
     * @throws JSONException
     */
    public < T > T fromJson( String jsonString, Class< T > objectClass ) throws JSONException {

        try {
            // The shared parserConfig makes the registered decoder resolvers take part in this
            // parse, using fastjson's default parser features.
            DefaultJSONParser parser = new DefaultJSONParser( jsonString, parserConfig, JSON.DEFAULT_PARSER_FEATURE );
            try {
                return parser.parseObject( objectClass );
            } finally {
                try{
                    // A RuntimeException from close is logged at debug level and swallowed, so it
                    // cannot replace the parsed result or the exception thrown by parseObject.
                    parser.close();

                }catch (RuntimeException e){
                    logger.debug( e.getMessage(), e );
                }
            }
        } catch ( com.alibaba.fastjson.JSONException e ) {

            // fastjson's exception is translated into org.json's JSONException, keeping only the
            // message.
            throw new JSONException( e.getMessage() );
        }
    }

    /**
     * Overrides bean-deserializer creation so that registered JsonDecoderResolvers are asked
     * before fastjson builds its own deserializer for a class.
     */
    private static class FastJSONParserConfig extends ParserConfig {

        /**
         * Wrappers are kept in registration order, and that order decides which resolver wins when
         * several accept a class.
         */
        private List< JsonDeserializer > deserializers = new ArrayList< JsonDeserializer >();

        public void addIserverDeserializer( JsonDecoderResolver deserializer ) {

            this.deserializers.add( new JsonDeserializer( deserializer ) );
        }

        @Override
        public ObjectDeserializer createJavaBeanDeserializer( Class< ? > clazz, Type type ) {

            // Linear scan with first match winning: with A rejecting and B accepting, B's wrapper
            // is returned and later resolvers are not asked.
            for ( JsonDeserializer deserializer : deserializers ) {

                try {

                    if ( deserializer.canDecoder( clazz ) ) {
                        return deserializer;
                    }
                } catch ( Error e ) {

                    logger.debug( deserializer.resolver.getClass() + " get an error when parse class :  " + clazz + " ; error message is : " + e.getMessage(), e );
                }
            }
            // Reached only when no resolver accepts the class.
            return super.createJavaBeanDeserializer( clazz, type );
        }

        private class JsonDeserializer implements ObjectDeserializer {

            private JsonDecoderResolver resolver;

            public JsonDeserializer( JsonDecoderResolver resolver ) {

                this.resolver = resolver;
            }

            public boolean canDecoder( Class< ? > clazz ) {

                return this.resolver.canDecoder( clazz );
            }

            @SuppressWarnings("unchecked")
            @Override
            public < T > T deserialze( DefaultJSONParser parser, Type type, Object fieldName ) {

                try {
                    // parser.parse() consumes the next JSON value as a generic object, and
                    // toString turns it back into text, so the resolver receives just that value's
                    // JSON.
                    String text = parser.parse().toString();
                    // A Class is used directly. A TypeVariable such as T extends Shape uses its
                    // first bound, Shape. Any other Type, such as a ParameterizedType, falls
                    // through and yields null.
                    if ( type instanceof Class< ? > ) {

                        return (T) this.resolver.toObject( text, (Class< ? >) type );
                    } else if ( type instanceof TypeVariable< ? > && ((TypeVariable< ? >) type).getBounds().length > 0 ) {

                        return (T) this.resolver.toObject( text, (Class< ? >) ((TypeVariable< ? >) type).getBounds()[0] );
                    }
                } catch ( JSONException e ) {
                    // Resolver failures are rethrown as fastjson exceptions so they pass through
                    // fastjson, and fromJson turns them back into org.json exceptions.
                    throw new com.alibaba.fastjson.JSONException( e.getMessage(), e );
                } catch ( NullPointerException e ) {
                    // Example: for the JSON literal null, parse() returns null and toString throws
                    // a NullPointerException, so the field is deserialized as null.
                    return null;
                }

                return null;
            }

            @Override
            public int getFastMatchToken() {

                return JSONToken.ERROR;
            }
        }
    }

    /**
     * A value filter applied to every serialized value, wrapping at most one encoder resolver.
     */
    private static class JsonEncoderFilter implements ValueFilter {

        private JsonEncoderResolver resolver;

        public JsonEncoderFilter( JsonEncoderResolver formater ) {

            this.resolver = formater;
        }

        @Override
        public Object process( Object object, String name, Object value ) {

            // Null values are returned unchanged, and neither the resolver nor the enum check sees
            // them.
            if ( value != null ) {

                if ( resolver != null ) {

                    if ( resolver.canEncoder( value.getClass() ) ) {

                        Object result = resolver.toFormatedObject( value );
                        // A null result from the resolver means no conversion, so the enum check
                        // and then the original value are used instead.
                        if ( result != null ) {

                            return result;
                        }
                    }
                }

                // Values that JsonConverter.isCustomEnum accepts are written as their toString()
                // text.
                if ( JsonConverter.isCustomEnum( value ) ) {

                    return value.toString();
                }
            }
            return value;
        }
    }

    /**
     * Built-in decoder for BufferedImage and its subclasses, delegating the parse to
     * JavaBeanJsonUtils.parseJson.
     */
    private static class BufferedImageDecorderResolver implements JsonDecoderResolver {

        @Override
        public boolean canDecoder( Class clazz ) {

            return BufferedImage.class.isAssignableFrom( clazz );
        }

        @Override
        public Object toObject( String jsonText, Class clazz ) throws JSONException {

            return JavaBeanJsonUtils.parseJson( jsonText, clazz );
        }

        @Override
        public Object toObject( String jsonText, Class clazz, DecoderSetting settings ) throws JSONException {

            // Decoder settings are ignored, so both overloads behave the same.
            return this.toObject( jsonText, clazz );
        }
    }

    /**
     * 把Json字串转化为Map<T, V>对象
     */
    public < T, V > Map< T, V > fromJson( String jsonString, Class< T > key, Class< V > value ) {

        // Example: key = String.class and value = Integer.class give Map<String, Integer>. This
        // uses fastjson's global configuration rather than parserConfig.
        return JSON.parseObject( jsonString,new TypeReference< Map< T, V > >( key, value ) {} );
    }

    public < T > T parseJsonToGenericsObject(String json,TypeReference<T> genericsType){
        // Parses with fastjson's global configuration, so the registered decoder resolvers are not
        // consulted here either.
        return JSON.parseObject(json, genericsType);
    }
}
