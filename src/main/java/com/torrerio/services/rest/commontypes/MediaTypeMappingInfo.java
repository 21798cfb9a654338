/*
 * Pairs a URL suffix with a Restlet media type, so that the ending of a request URL can select
 * which representation type a resource uses. The two fields are plain mutable properties. The
 * media type is handed out as a newly built instance with its own parameter list.
 */
package com.torrerio.services.rest.commontypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.data.Parameter;
import org.restlet.util.Series;

/**
 * 用于配置一些资源的媒体类型，放在资源请求的 URL 末尾，代表了该资源的媒体类型。
 *
 */
public class MediaTypeMappingInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private   String    urlPostfix;
    private   MediaType mediaType;

    public MediaTypeMappingInfo() {
    }

    public String getUrlPostfix () {
        return urlPostfix;
    }

    public void setUrlPostfix ( String urlPostfix ) {
        this.urlPostfix = urlPostfix;
    }

    /**
     * 获取 Mediatype 的复本
     *
     * @return mediatype 复本
     */
    public MediaType getMediaType () {
        // With no stored media type, null is returned directly instead of building a MediaType
        // with no name.
        if ( mediaType == null ) {
            return null;
        }

        Series< Parameter > series = mediaType.getParameters();

        // Copying the parameters into a new list and Series means that adding or removing
        // parameters on the returned object leaves the stored list unchanged. When the stored type
        // has no series, null is passed on to the constructor.
        if ( series != null ) {
            List< Parameter > list = new ArrayList< Parameter >();
            list.addAll( series );
            series = new Series< Parameter >( Parameter.class, list );
        }

        // Each call builds a new instance with the stored name and description, so the result is
        // never the stored object itself.
        return new MediaType( mediaType.getName(), series, mediaType.getDescription() );
    }

    public void setMediaType ( MediaType mediaType ) {
        this.mediaType = mediaType;
    }

    public MediaTypeMappingInfo ( String urlPostfix, MediaType mediaType ) {
        super();
        this.urlPostfix = urlPostfix;
        this.mediaType = mediaType;
    }

    public MediaTypeMappingInfo ( String urlPostfix, String mediaType ) {
        super();
        this.urlPostfix = urlPostfix;
        // The string is registered as a known Restlet media type with a null description, and the
        // instance that register returns is kept.
        this.mediaType = MediaType.register( mediaType, null );
    }
}
