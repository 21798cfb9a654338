/*
 * Serializable feature attachment with no fields of its own, passed through AttachmentAndMetadata.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 要素附件。
 */
public class Attachment implements Serializable {
    private static final long serialVersionUID = 1L;
}
