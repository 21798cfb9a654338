/*
 * Describes a feature query. The base class holds the target datasource and dataset, the returned
 * fields and a feature limit. Each nested subclass sets type in its constructor and adds its own
 * filter: an SQL query, a bounds box, a buffer around a geometry, or a spatial relation to a
 * geometry.
 */
package com.torrerio.services.components.commontypes;

/**
 * 要素查询参数；按 type 使用对应的子类。
 */
public class GetFeatureParameters {

    /**
     * Tags which subclass an instance is, so readers can switch on type instead of testing
     * classes.
     */
    public enum Type {
        SQL,
        BOUNDS,
        BUFFER,
        SPATIAL
    }

    /**
     * Set by each subclass constructor; it stays null on a plain GetFeatureParameters instance.
     */
    public Type type;
    public String datasourceName;
    public String datasetName;
    public String[] fields;
    public int maxFeatures;

    /**
     * 查询的数据集名称。
     */
    public String datasetName() {
        return datasetName;
    }

    /**
     * SQL 查询，数据集为 queryParam.name。
     */
    public static class SQLParameters extends GetFeatureParameters {
        public QueryParameter queryParam;

        public SQLParameters() {
            type = Type.SQL;
        }

        /**
         * The SQL form takes its dataset from queryParam.name rather than from the inherited
         * datasetName field, and returns null while queryParam is unset. Read the dataset through
         * this method, not the field.
         */
        @Override
        public String datasetName() {
            return queryParam == null ? null : queryParam.name;
        }
    }

    public static class BoundsParameters extends GetFeatureParameters {
        public Rectangle2D bounds;
        public String attributeFilter;

        public BoundsParameters() {
            type = Type.BOUNDS;
        }
    }

    public static class BufferParameters extends GetFeatureParameters {
        public Geometry geometry;
        public double bufferDistance;
        public String attributeFilter;

        public BufferParameters() {
            type = Type.BUFFER;
        }
    }

    public static class SpatialParameters extends GetFeatureParameters {
        public Geometry geometry;
        public SpatialQueryMode spatialQueryMode;
        public String attributeFilter;

        public SpatialParameters() {
            type = Type.SPATIAL;
        }
    }
}
