/*
 * Serializable attachment description with no fields of its own, returned by the attachment
 * listing.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 要素附件信息。
 */
public class AttachmentInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
