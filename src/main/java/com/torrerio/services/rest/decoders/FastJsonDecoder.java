/*
 * Acts as both a JAX-RS MessageBodyReader and a Restlet Decoder for bodies typed
 * application/fastjson. Every conversion goes through FastJSONUtils.parse. The list and set
 * methods wrap the element class in a parameterized type so that the element type survives
 * erasure.
 */
package com.torrerio.services.rest.decoders;

import com.alibaba.fastjson.util.ParameterizedTypeImpl;
import com.torrerio.services.util.FastJSONUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.restlet.data.MediaType;

@Provider
@Consumes("application/fastjson")
public class FastJsonDecoder extends Decoder implements MessageBodyReader<Object> {

    private final static org.restlet.data.MediaType fastJsonMediaType = new org.restlet.data.MediaType( "application/fastjson" );

    @Override
    public boolean isReadable( Class<?> type, Type genericType, Annotation[] annotations, javax.ws.rs.core.MediaType mediaType ) {
        // Every Java type is accepted, so this reader is chosen purely by the application/fastjson
        // media type in @Consumes.
        return true;
    }

    @Override
    public Object readFrom( Class<Object> type, Type genericType, Annotation[] annotations, javax.ws.rs.core.MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream ) throws IOException,
            WebApplicationException {
        // The whole body is buffered into one string. IOUtils.toString without a charset decodes
        // it with the platform default encoding, and the raw class and generic type are both
        // passed on to the parser.
        return FastJSONUtils.parse( IOUtils.toString( entityStream ), type, genericType );
    }

    @Override
    public <T> T toObject( String entityString, Class<T> clazz ) throws Exception {
        return FastJSONUtils.parse( entityString, clazz );
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Map<String, Object> toMap( String entityString, Map<String, Class> condition ) {
        // The condition map is never consulted, so the result is whatever Map fastjson produces
        // for the text.
        return FastJSONUtils.parse( entityString, Map.class );
    }

    @Override
    public <T> List<T> toList( String entityString, Class<T> clazz ) throws Exception {
        // For example, clazz = String.class gives the type List<String>, so fastjson converts each
        // element to clazz instead of leaving it as a generic JSON value.
        return FastJSONUtils.parse( entityString, List.class, new ParameterizedTypeImpl( new Type[] { clazz }, null, List.class ) );
    }

    @Override
    public Set toSet( String entityString, Class clazz ) throws Exception {
        return FastJSONUtils.parse( entityString, Set.class, new ParameterizedTypeImpl( new Type[] { clazz }, null, Set.class ) );
    }

    @Override
    protected List<org.restlet.data.MediaType> createSupportedMediaTypes() {
        // Arrays.asList returns a fixed-size list holding this single media type.
        return Arrays.asList( fastJsonMediaType );
    }
}
