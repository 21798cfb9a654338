/*
 * Wraps the list of features a query returned; the constructor keeps the given list reference.
 */
package com.torrerio.services.components.commontypes;

import java.util.List;

/**
 * 要素查询结果。
 */
public class GetFeatureResult {

    public List<Feature> features;

    public GetFeatureResult(List<Feature> features) {
        this.features = features;
    }
}
