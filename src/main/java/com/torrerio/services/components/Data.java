/*
 * Declares the data component: dataset management, feature edits and queries, datasource, dataset,
 * domain and field information, and field statistics. Each method names the datasource before the
 * dataset and declares the checked DataException. Most edits report through EditResult (success
 * flag, affected IDs, bounds and message). batchAddFeatures returns nothing, and clearFeatures
 * returns only a boolean. The getFeature overloads cover lookups by IDs, bounds, distance around a
 * geometry, a spatial query mode, a parameter object or a QueryParameter, several with an optional
 * attribute filter.
 */
package com.torrerio.services.components;

import java.util.List;

import com.torrerio.services.components.commontypes.DatasetInfo;
import com.torrerio.services.components.commontypes.DatasourceInfo;
import com.torrerio.services.components.commontypes.DomainInfo;
import com.torrerio.services.components.commontypes.EditResult;
import com.torrerio.services.components.commontypes.Feature;
import com.torrerio.services.components.commontypes.FieldInfo;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.GetFeatureParameters;
import com.torrerio.services.components.commontypes.GetFeatureResult;
import com.torrerio.services.components.commontypes.QueryParameter;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.SpatialQueryMode;
import com.torrerio.services.components.commontypes.StatisticMode;

/**
 * 数据服务组件：数据集的管理、要素的编辑与查询、数据源/数据集/字段信息及字段统计。
 */
public interface Data {

    /**
     * The dataset name and type come from datasetInfo; Example fills in only those two fields.
     */
    boolean createDataset(String datasourceName, DatasetInfo datasetInfo) throws DataException;

    boolean deleteDataset(String datasourceName, String datasetName) throws DataException;

    boolean copyDataset(String targetDatasourceName, String targetDatasetName, String sourceDatasourceName,
            String sourceDatasetName) throws DataException;

    boolean renameDataset(String datasourceName, String datasetName, String newName) throws DataException;

    boolean containsDataset(String datasourceName, String datasetName) throws DataException;

    /**
     * Unlike batchAddFeatures, this returns an EditResult, whose ids field reports the IDs of the
     * added features.
     */
    EditResult addFeatures(String datasourceName, String datasetName, List<Feature> features) throws DataException;

    EditResult clearAndAddFeatures(String datasourceName, String datasetName, List<Feature> features)
            throws DataException;

    /**
     * Returns nothing, so a caller that needs the new IDs or a failure message must use
     * addFeatures instead.
     */
    void batchAddFeatures(String datasourceName, String datasetName, List<Feature> features) throws DataException;

    EditResult deleteFeatures(String datasourceName, String datasetName, int[] ids) throws DataException;

    /**
     * The dataset to delete from is named in queryParameter.name rather than passed separately.
     */
    EditResult deleteFeatures(String datasourceName, QueryParameter queryParameter) throws DataException;

    EditResult updateFeatures(String datasourceName, String datasetName, List<Feature> features) throws DataException;

    boolean clearFeatures(String datasourceName, String datasetName) throws DataException;

    /**
     * fields selects which attribute fields are returned; Example passes null here.
     */
    List<Feature> getFeature(String datasourceName, String datasetName, int[] ids, String[] fields)
            throws DataException;

    List<Feature> getFeature(String datasourceName, String datasetName, Rectangle2D bounds, String[] fields)
            throws DataException;

    /**
     * Combines the bounds test with an SQL-style attribute filter such as "POP > 1000000".
     */
    List<Feature> getFeature(String datasourceName, String datasetName, Rectangle2D bounds, String attributeFilter,
            String[] fields) throws DataException;

    /**
     * Selects features lying within distance of geom.
     */
    List<Feature> getFeature(String datasourceName, String datasetName, Geometry geom, double distance,
            String[] fields) throws DataException;

    List<Feature> getFeature(String datasourceName, String datasetName, Geometry geom, double distance,
            String attributeFilter, String[] fields) throws DataException;

    List<Feature> getFeature(String datasourceName, String datasetName, Geometry geom,
            SpatialQueryMode spatialQueryMode, String[] fields) throws DataException;

    List<Feature> getFeature(String datasourceName, String datasetName, Geometry geom,
            SpatialQueryMode spatialQueryMode, String attributeFilter, String[] fields) throws DataException;

    /**
     * The only getFeature overload that takes and returns a parameter or result object instead of
     * dataset names and a List.
     */
    GetFeatureResult getFeature(GetFeatureParameters getFeatureParams) throws DataException;

    /**
     * As in Example, queryParam.name names the dataset and queryParam.attributeFilter holds the
     * SQL condition.
     */
    List<Feature> getFeature(String datasourceName, QueryParameter queryParam) throws DataException;

    List<Feature> getFeature(String datasourceName, QueryParameter queryParam, int number) throws DataException;

    List<DatasourceInfo> getDatasourceInfos() throws DataException;

    DatasourceInfo getDatasourceInfo(String datasourceName) throws DataException;

    void updateDatasourceInfo(String datasourceName, DatasourceInfo info) throws DataException;

    List<DatasetInfo> getDatasetInfos(String datasourceName) throws DataException;

    DatasetInfo getDatasetInfo(String datasourceName, String datasetName) throws DataException;

    void updateDatasetInfo(String datasourceName, String datasetName, DatasetInfo info) throws DataException;

    List<DomainInfo> getDomainInfos(String datasourceName, String datasetName) throws DataException;

    List<FieldInfo> getFieldInfos(String datasourceName, String datasetName) throws DataException;

    void updateFieldInfos(String datasourceName, String datasetName, List<FieldInfo> fieldInfos)
            throws DataException;

    /**
     * The field is chosen by index, while the overload below chooses it by name. With SUM over the
     * two cities in Example, the result is 3500000.
     */
    double statistic(String datasourceName, String datasetName, int fieldIndex, StatisticMode mode)
            throws DataException;

    double statistic(String datasourceName, String datasetName, String fieldName, StatisticMode mode)
            throws DataException;
}
