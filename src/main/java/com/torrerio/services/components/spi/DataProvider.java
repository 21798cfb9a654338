/*
 * Contract for a data service provider, where every dataset operation is addressed by datasource
 * name first and then dataset name. It covers dataset management, feature edits that return
 * EditResult, feature retrieval through several getFeature overloads, metadata for datasources,
 * datasets, domains and fields, and field statistics. DatasourceNameMaping calls
 * getDatasourceInfos to learn which datasources a provider serves, so that method decides whether
 * DatasourceNameSelector picks the provider.
 */
package com.torrerio.services.components.spi;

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
 * 数据服务提供者：访问一个或多个数据源。
 */
public interface DataProvider {

    boolean createDataset(String datasourceName, DatasetInfo datasetInfo);

    boolean deleteDataset(String datasourceName, String datasetName);

    boolean containsDataset(String datasourceName, String datasetName);

    boolean renameDataset(String datasourceName, String srcDatasetName, String destDatasetName);

    /**
     * Source and destination each name their own datasource, so a copy may cross datasources.
     */
    boolean copyDataset(String srcDatasourceName, String srcDatasetName, String destDatasourceName,
            String destDatasetName);

    EditResult addFeatures(String datasourceName, String datasetName, List<Feature> targetFeatures);

    EditResult clearAndAddFeatures(String datasourceName, String datasetName, List<Feature> targetFeatures);

    EditResult deleteFeatures(String datasourceName, String datasetName, int[] ids);

    /**
     * Overload that selects features by QueryParameter instead of an id array and takes no dataset
     * name argument.
     */
    EditResult deleteFeatures(String datasourceName, QueryParameter queryParam);

    EditResult updateFeatures(String datasourceName, String datasetName, List<Feature> targetFeatures);

    boolean clearFeatures(String datasourceName, String datasetName);

    /**
     * The getFeature overloads differ by selector: ids, bounds, a geometry with a buffer distance,
     * a geometry with a SpatialQueryMode, or a QueryParameter; fields lists attribute field names.
     */
    List<Feature> getFeature(String datasourceName, String datasetName, int[] ids, String[] fields);

    List<Feature> getFeature(String datasourceName, String datasetName, Rectangle2D bounds, String attributeFilter,
            String[] fields);

    List<Feature> getFeature(String datasourceName, String datasetName, Geometry queryGeometry,
            double bufferDistance, String attributeFilter, String[] fields);

    List<Feature> getFeature(String datasourceName, String datasetName, Geometry queryGeometry,
            SpatialQueryMode spatialQueryMode, String attributeFilter, String[] fields);

    List<Feature> getFeature(String datasourceName, QueryParameter queryParam);

    /**
     * Adds a maxFeatures argument to the QueryParameter form.
     */
    List<Feature> getFeature(String datasourceName, QueryParameter queryParam, int maxFeatures);

    /**
     * The only form that takes a single parameters object, and it returns a GetFeatureResult
     * instead of a feature list.
     */
    GetFeatureResult getFeature(GetFeatureParameters parameters);

    /**
     * DatasourceNameMaping reads the name of each entry; returning null makes the provider match
     * no datasource name at all.
     */
    List<DatasourceInfo> getDatasourceInfos();

    DatasourceInfo getDatasourceInfo(String datasourceName);

    void updateDatasourceInfo(String datasourceName, DatasourceInfo newDatasourceInfo);

    List<DatasetInfo> getDatasetInfos(String datasourceName);

    DatasetInfo getDatasetInfo(String datasourceName, String datasetName);

    void updateDatasetInfo(String datasourceName, String datasetName, DatasetInfo newDatasetInfo);

    List<DomainInfo> getDomainInfos(String datasourceName, String datasetName);

    List<FieldInfo> getFieldInfos(String datasourceName, String datasetName);

    void updateFieldInfos(String datasourceName, String datasetName, List<FieldInfo> newFieldInfos);

    /**
     * The two statistic overloads identify the field by index or by name, with the same
     * StatisticMode argument and a double result.
     */
    double statistic(String datasourceName, String datasetName, int fieldIndex, StatisticMode statisticMode);

    double statistic(String datasourceName, String datasetName, String fieldName, StatisticMode statisticMode);
}
