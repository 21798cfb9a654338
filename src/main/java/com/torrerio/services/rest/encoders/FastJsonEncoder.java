/*
 * Writer counterpart of the fastjson decoder. It turns any object into text with
 * FastJSONUtils.toFastJson, then either writes UTF-8 bytes to a JAX-RS entity stream or wraps the
 * text in a Restlet StringRepresentation. Both paths label the output application/fastjson and use
 * UTF-8.
 */
package com.torrerio.services.rest.encoders;

import com.torrerio.services.util.FastJSONUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

@Provider
@Produces("application/fastjson")
public class FastJsonEncoder extends Encoder implements MessageBodyWriter {

    private final static org.restlet.data.MediaType fastJsonMediaType = new org.restlet.data.MediaType( "application/fastjson" );

    public FastJsonEncoder() {}

    @Override
    public long getSize( Object t, Class type, Type genericType, Annotation[] annotations, javax.ws.rs.core.MediaType mediaType ) {
        // Returning -1 tells JAX-RS that the length is not known in advance, so no size is
        // precomputed from this method.
        return -1;
    }

    @Override
    public boolean isWriteable( Class type, Type genericType, Annotation[] annotations, javax.ws.rs.core.MediaType mediaType ) {
        // Every type is declared writable, so this writer is selected only by the @Produces media
        // type.
        return true;
    }

    @Override
    public void writeTo( Object t, Class type, Type genericType, Annotation[] annotations, javax.ws.rs.core.MediaType mediaType, MultivaluedMap httpHeaders, OutputStream entityStream ) throws IOException,
            WebApplicationException {
        String temp = FastJSONUtils.toFastJson( t );
        // The text is always encoded as UTF-8, whatever charset parameter the requested media type
        // carries, and the stream is left open for the container.
        IOUtils.write( temp.getBytes( "utf-8" ), entityStream );
    }

    @Override
    protected List<org.restlet.data.MediaType> createSupportedMediaTypes() {
        return Arrays.asList( fastJsonMediaType );
    }

    @Override
    public Representation toRepresentation( org.restlet.data.MediaType mediaType, Object t ) {
        // The mediaType argument is ignored, so the representation is always labelled
        // application/fastjson.
        String text = FastJSONUtils.toFastJson( t );
        StringRepresentation representation = new StringRepresentation( text, fastJsonMediaType );
        // The UTF-8 character set is declared on the representation so that the charset Restlet
        // announces matches the bytes produced.
        representation.setCharacterSet( CharacterSet.UTF_8 );
        return representation;
    }
}
