/*
 * Serializable feature metadata with no fields of its own, returned by getFeatureMetadata.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 要素元数据。
 */
public class FeatureMetadata implements Serializable {
    private static final long serialVersionUID = 1L;
}
