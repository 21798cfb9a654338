/*
 * Routes every data request to the DataProvider that holds the named datasource, and adds an edit
 * guard and capability checks on top. getProvider chooses the provider in one of two ways. If
 * setComponentContext has run, it asks the ComponentContext with a DatasourceNameSelector.
 * Otherwise it scans the list loaded by the deprecated DataContext constructor. Every write method
 * calls checkEditable first, and that call throws NotSupportedEditException unless a DataConfig
 * set the editable flag to true; read methods skip the guard. Batch edit, attachments and feature
 * metadata are offered only when the resolved provider also implements the matching capability
 * interface.
 */
package com.torrerio.services.components.impl;

import com.torrerio.services.components.Component;
import com.torrerio.services.components.ComponentContext;
import com.torrerio.services.components.DataConfig;
import com.torrerio.services.components.DataContext;
import com.torrerio.services.components.DataException;
import com.torrerio.services.components.NotSupportedEditException;
import com.torrerio.services.components.commontypes.Attachment;
import com.torrerio.services.components.commontypes.AttachmentInfo;
import com.torrerio.services.components.commontypes.DatasetInfo;
import com.torrerio.services.components.commontypes.DatasourceInfo;
import com.torrerio.services.components.commontypes.DomainInfo;
import com.torrerio.services.components.commontypes.EditResult;
import com.torrerio.services.components.commontypes.Feature;
import com.torrerio.services.components.commontypes.FeatureMetadata;
import com.torrerio.services.components.commontypes.FieldInfo;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.GetFeatureParameters;
import com.torrerio.services.components.commontypes.GetFeatureResult;
import com.torrerio.services.components.commontypes.QueryParameter;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.SpatialQueryMode;
import com.torrerio.services.components.commontypes.StatisticMode;
import com.torrerio.services.components.resource.DataImplResource;
import com.torrerio.services.components.spi.AttachmentCapabilities;
import com.torrerio.services.components.spi.BatchEditCapability;
import com.torrerio.services.components.spi.DataProvider;
import com.torrerio.services.components.spi.Disposable;
import com.torrerio.services.components.spi.FeatureMetadataCapabilities;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.cal10n.LocLogger;

/**
 * 数据组件实现类。
 *
 * <p>封装了DataProvider以供向外提供服务。
 *
 */
@Component(type = "Data",
        providerTypes = {DataProvider.class},
        nameMapping = DatasourceNameMaping.class)
class DefaultDataImpl implements DataImpl.DataComponent {
    // Shared by all instances. Messages are looked up by DataImplResource constant names, and the
    // logger resolves its keys through the same manager.
    private static ResourceManager resourceManager;
    private static LocLogger logger;

    static {
        resourceManager = new ResourceManager(
                "com.torrerio.services.components.DataImplResource");
        logger = LogUtil.getLocLogger(DefaultDataImpl.class, resourceManager);
    }

    // 组件上下文
    private ComponentContext componentContext;
    // Searched by getProvider only when no component context is set, and it is the only list
    // dispose walks. It starts empty, so an instance set up only through setComponentContext
    // disposes nothing here.
    private List<DataProvider> providers = new ArrayList<>();

    // 数据上下文
    private DataContext dataContext;

    // 是否允许编辑
    private boolean editable;

    /**
     * 创建一个数据组件实例。
     */
    public DefaultDataImpl() {
    }

    /**
     * 创建一个数据实现类。
     *
     * @param context  数据上下文信息
     * @throws DataException 数据上下文为null时抛出
     */
    @Deprecated
    public DefaultDataImpl(DataContext context) throws DataException {
        // A null context fails at once, before any field is set, so no half-built instance gets
        // past the constructor.
        if (context == null) {
            throw new DataException(
                    resourceManager.getMessage(
                            DataImplResource.CONSTRUCT_CONTEXT_NULL.name()));
        } else {
            // The context must be stored before init, because init reads both the provider list
            // and the config from it.
            this.dataContext = context;
            this.init();
        }
    }

    // The edit guard runs before the provider lookup, so a read-only component rejects the call
    // even when the datasource name is unknown.
    @Override
    public boolean createDataset(String name, DatasetInfo datasetInfo) throws DataException {
        this.checkEditable();
        return this.getProvider(name).createDataset(name, datasetInfo);
    }

    // Needs editing enabled. The provider is chosen by datasourceName, and its boolean result is
    // returned unchanged.
    @Override
    public boolean deleteDataset(String datasourceName, String datasetName) throws DataException {
        this.checkEditable();
        return this.getProvider(datasourceName).deleteDataset(datasourceName, datasetName);
    }

    // Only the target datasource chooses the provider, so that provider must be able to reach the
    // source too. The provider call takes each datasource before its dataset, which is the reverse
    // of this method's parameter order.
    @Override
    public boolean copyDataset(String sourceDatasetName,
                               String sourceDatasourceName,
                               String targetDatasetName,
                               String targetDatasourceName) throws DataException {
        this.checkEditable();
        return this.getProvider(targetDatasourceName)
                .copyDataset(sourceDatasourceName,
                        sourceDatasetName,
                        targetDatasourceName,
                        targetDatasetName);
    }

    @Override
    public boolean renameDataset(String datasourceName, String oldDatasetName, String newDatasetName) throws DataException {
        this.checkEditable();
        return this.getProvider(datasourceName).renameDataset(datasourceName, oldDatasetName, newDatasetName);
    }

    // Read-only, so it skips the edit guard, but an unknown datasource still throws DataException
    // from getProvider.
    @Override
    public boolean containsDataset(String datasourceName, String datasetName) throws DataException {
        return this.getProvider(datasourceName).containsDataset(datasourceName, datasetName);
    }

    @Override
    public EditResult addFeatures(String datasourceName, String datasetName,
                                  List<Feature> features) throws DataException {
        this.checkEditable();
        return this.getProvider(datasourceName)
                .addFeatures(datasourceName, datasetName, features);
    }

    // Goes through the same edit guard as addFeatures and passes the whole clear-and-add request
    // to the provider in one call.
    @Override
    public EditResult clearAndAddFeatures(String datasourceName, String datasetName,
                                          List<Feature> features) throws DataException {
        this.checkEditable();
        return getProvider(datasourceName).clearAndAddFeatures(datasourceName, datasetName, features);
    }

    // Has no result to return. It either completes or throws.
    @Override
    public void batchAddFeatures(String datasourceName, String datasetName, List<Feature> features) throws DataException {
        this.checkEditable();
        DataProvider dataProvider = getProvider(datasourceName);
        // Batch add exists only on providers that also implement BatchEditCapability. Any other
        // provider leads to NotSupportedEditException with the datasource name in the message,
        // even when editing is enabled.
        if (dataProvider instanceof BatchEditCapability) {
            ((BatchEditCapability) dataProvider).batchAddFeatures(datasourceName, datasetName, features);
        } else {
            throw new NotSupportedEditException(resourceManager.getMessage(DataImplResource.NOTSUPPORTBATCHEDIT.name(), datasourceName));
        }
    }

    // Deletes by feature ids. The ids array goes to the provider as given, unlike the id-based
    // getFeature, which copies it.
    @Override
    public EditResult deleteFeatures(String datasourceName, String datasetName,
                                     int[] ids) throws DataException {
        this.checkEditable();
        return this.getProvider(datasourceName)
                .deleteFeatures(datasourceName, datasetName, ids);
    }

    // Deletes whatever the query parameter matches. The dataset comes from the query, not from a
    // separate argument.
    @Override
    public EditResult deleteFeatures(String datasourceName, QueryParameter queryParameter) throws DataException {
        this.checkEditable();
        return this.getProvider(datasourceName).deleteFeatures(datasourceName, queryParameter);
    }

    @Override
    public EditResult updateFeatures(String datasourceName, String datasetName,
                                     List<Feature> features) throws DataException {
        this.checkEditable();
        return this.getProvider(datasourceName)
                .updateFeatures(datasourceName, datasetName, features);
    }

    @Override
    public boolean clearFeatures(String datasourceName,
                                 String datasetName) throws DataException {
        this.checkEditable();
        return this.getProvider(datasourceName)
                .clearFeatures(datasourceName, datasetName);
    }

    // The provider is resolved before ids is read. An unknown datasource therefore throws
    // DataException first, and a null ids array fails only after that.
    @Override
    public List<Feature> getFeature(String datasourceName, String datasetName,
                                    int[] ids, String[] fieldNames) throws DataException {
        DataProvider dataProvider = this.getProvider(datasourceName);
        // Hands the provider a copy, so any change the provider makes to the id array never
        // reaches the caller's array.
        int[] tempID = new int[ids.length];
        System.arraycopy(ids, 0, tempID, 0, ids.length);
        return dataProvider.getFeature(datasourceName, datasetName,
                tempID, fieldNames);
    }

    // Same as the filtered rectangle overload, with a null filter.
    @Override
    public List<Feature> getFeature(String datasourceName, String datasetName,
                                    Rectangle2D bounds, String[] fieldNames) throws DataException {
        return this.getProvider(datasourceName)
                .getFeature(datasourceName, datasetName, bounds, null,
                        fieldNames);
    }

    @Override
    public List<Feature> getFeature(String datasourceName, String datasetName,
                                    Rectangle2D bounds, String filter, String[] fieldNames) throws
            DataException {
        return this.getProvider(datasourceName)
                .getFeature(datasourceName, datasetName, bounds, filter,
                        fieldNames);
    }

    // Fuzziness overload without a filter. It passes null in the provider's filter position.
    @Override
    public List<Feature> getFeature(String datasourceName, String datasetName,
                                    Geometry geo, double fuzziness, String[] fieldNames) throws
            DataException {
        return this.getProvider(datasourceName).
                getFeature(datasourceName, datasetName, geo, fuzziness, null,
                        fieldNames);
    }

    @Override
    public List<Feature> getFeature(String datasourceName, String datasetName,
                                    Geometry geo, double fuzziness, String filter, String[] fieldNames) throws
            DataException {
        return this.getProvider(datasourceName).
                getFeature(datasourceName, datasetName, geo, fuzziness,
                        filter, fieldNames);
    }

    // Spatial-mode overload without a filter. It passes null in the provider's filter position.
    @Override
    public List<Feature> getFeature(String datasourceName, String datasetName,
                                    Geometry geo, SpatialQueryMode spatialQueryMode, String[] fieldNames) throws
            DataException {
        return this.getProvider(datasourceName).
                getFeature(datasourceName, datasetName, geo, spatialQueryMode,
                        null, fieldNames);
    }

    @Override
    public List<Feature> getFeature(String datasourceName, String datasetName,
                                    Geometry geo, SpatialQueryMode spatialQueryMode, String filter, String[] fieldNames) throws
            DataException {
        return this.getProvider(datasourceName).
                getFeature(datasourceName, datasetName, geo, spatialQueryMode,
                        filter, fieldNames);
    }

    @Override
    public List<Feature> getFeature(String datasourceName,
                                    QueryParameter queryParameter) throws DataException {
        return this.getProvider(datasourceName).getFeature(datasourceName, queryParameter);
    }

    // Same as the query-only overload, plus fetchRecordCount, which is passed through as the
    // record limit.
    @Override
    public List<Feature> getFeature(String datasourceName, QueryParameter queryParameter, int fetchRecordCount) throws DataException {
        return this.getProvider(datasourceName).getFeature(datasourceName, queryParameter, fetchRecordCount);
    }

    // The datasource name is read from the parameters object, so a null parameters argument fails
    // before any provider is looked up.
    @Override
    public GetFeatureResult getFeature(GetFeatureParameters parameters) throws DataException {
        return getProvider(parameters.datasourceName).getFeature(parameters);
    }

    // Merges the datasource lists of all providers. When a name appears more than once, the first
    // provider to report it wins. Example: provider A reports [x, y] and provider B reports [y,
    // z]; the result is [x, y from A, z].
    @Override
    public List<DatasourceInfo> getDatasourceInfos() throws DataException {
        List<DatasourceInfo> result = new ArrayList<>();
        List<DataProvider> tempProviders = null;
        // A set component context takes precedence, and it asks for all DataProvider instances
        // rather than selecting by name.
        if (this.componentContext != null) {
            tempProviders = componentContext.getProviders(DataProvider.class);
        } else if (this.providers != null) {
            tempProviders = this.providers;
        }
        // With no provider source at all, the caller gets an empty list instead of null.
        if (null == tempProviders) {
            return result;
        }
        List<String> datasourcenames = new ArrayList<>();
        List<DatasourceInfo> tmp = null;
        for (DataProvider provider : tempProviders) {
            // Null providers and null entries are skipped instead of failing the whole listing.
            if (null == provider) {
                continue;
            }
            tmp = provider.getDatasourceInfos();
            for (DatasourceInfo datasourceInfo : tmp) {
                // Duplicate detection uses a linear name list, so the work grows with the number
                // of datasources times the names already kept.
                if (null == datasourceInfo
                        || datasourcenames.contains(datasourceInfo.name)) {
                    continue;
                }
                result.add(datasourceInfo);
                datasourcenames.add(datasourceInfo.name);
            }

        }
        return result;
    }

    @Override
    public DatasourceInfo getDatasourceInfo(String datasourceName) throws DataException {
        return this.getProvider(datasourceName).getDatasourceInfo(datasourceName);
    }

    // Changing datasource metadata counts as an edit, so it is refused when editing is disabled.
    @Override
    public void updateDatasourceInfo(String datasourceName, DatasourceInfo info) throws DataException {
        this.checkEditable();
        this.getProvider(datasourceName).updateDatasourceInfo(datasourceName, info);
    }

    @Override
    public List<DatasetInfo> getDatasetInfos(String datasourceName) throws DataException {
        return this.getProvider(datasourceName).getDatasetInfos(datasourceName);
    }

    @Override
    public DatasetInfo getDatasetInfo(String datasourceName, String datasetName) throws DataException {
        return this.getProvider(datasourceName).getDatasetInfo(datasourceName, datasetName);
    }

    // A dataset metadata update, behind the same edit guard as other writes.
    @Override
    public void updateDatasetInfo(String datasourceName, String datasetName, DatasetInfo info) throws
            DataException {
        this.checkEditable();
        this.getProvider(datasourceName).updateDatasetInfo(datasourceName, datasetName, info);
    }

    @Override
    public List<DomainInfo> getDomainInfos(String datasourceName, String datasetName) throws DataException {
        return this.getProvider(datasourceName).getDomainInfos(datasourceName, datasetName);
    }

    @Override
    public List<FieldInfo> getFieldInfos(String datasourceName, String datasetName) throws DataException {
        return this.getProvider(datasourceName).getFieldInfos(datasourceName, datasetName);
    }

    // Replacing field definitions needs editing enabled, like every other metadata change.
    @Override
    public void updateFieldInfos(String datasourceName, String datasetName, List<FieldInfo> infos) throws DataException {
        this.checkEditable();
        this.getProvider(datasourceName).updateFieldInfos(datasourceName, datasetName, infos);
    }

    // The field is chosen by position here and by name in the next overload. Both send the
    // StatisticMode to the provider unchanged.
    @Override
    public double statistic(String datasourceName, String datasetName, int fieldIndex, StatisticMode statisticMode) throws DataException {
        return this.getProvider(datasourceName).statistic(datasourceName, datasetName, fieldIndex, statisticMode);
    }

    @Override
    public double statistic(String datasourceName, String datasetName, String fieldName, StatisticMode statisticMode) throws DataException {
        return this.getProvider(datasourceName).statistic(datasourceName, datasetName, fieldName, statisticMode);
    }

    // A provider that throws while disposing is logged and skipped, so the providers after it are
    // still disposed. Providers that do not implement Disposable are left alone.
    @Override
    public void dispose() {
        for (DataProvider provider : this.providers) {
            if (provider == null) {
                continue;
            }
            if (provider instanceof Disposable) {
                try {
                    ((Disposable) provider).dispose();
                } catch (Exception e) {
                    logger.warn(DataImplResource.DISPOSE_EXCEPTION,
                            e.getMessage());
                }
            }
        }
    }

    // Once this runs, every later provider lookup goes through the context's selectors instead of
    // the local list.
    @Override
    public void setComponentContext(ComponentContext componentContext) {
        this.componentContext = componentContext;
        
        //读取配置设置.
        DataConfig config = componentContext.getConfig(DataConfig.class);
        // Without a DataConfig the editable flag keeps its earlier value, which is false on a new
        // instance.
        if (config != null) {
            this.editable = config.isEditable();
        }
    }

    // Calls dispose when the object is garbage collected, after the superclass finalizer.
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.dispose();
    }

    // Returns an empty list when the provider has no attachment support. An unknown datasource
    // surfaces as IllegalArgumentException from the helper.
    @Override
    public List<AttachmentInfo> getAttachmentInfos(String datasourceName, String datasetName, int id) {
        AttachmentCapabilities provider = getAttachmentCapabilities(datasourceName);
        if (null == provider) {
            return Arrays.asList();
        }
        return provider.getAttachmentInfos(datasourceName, datasetName, id);
    }

    // Reports false when the provider lacks AttachmentCapabilities, without asking about the
    // dataset.
    @Override
    public boolean supportAttachments(String datasourceName, String datasetName) {
        AttachmentCapabilities provider = getAttachmentCapabilities(datasourceName);
        if (null == provider) {
            return false;
        }
        return provider.supportAttachments(datasourceName, datasetName);

    }

    // Returns null when the provider has no attachment support, so callers must check for null.
    @Override
    public Attachment getAttachement(String datasourceName, String datasetName, int id, int index) {
        AttachmentCapabilities provider = getAttachmentCapabilities(datasourceName);
        if (null == provider) {
            return null;
        }
        return provider.getAttachement(datasourceName, datasetName, id, index);
    }

    // The edit guard runs first. An unsupported provider then yields null rather than an
    // exception.
    @Override
    public AttachmentInfo addAttachment(String datasourceName, String datasetName, int id, Attachment attachment) {
        checkEditable();
        AttachmentCapabilities provider = getAttachmentCapabilities(datasourceName);
        if (null == provider) {
            return null;
        }
        return provider.addAttachment(datasourceName, datasetName, id, attachment);

    }

    // Needs editing enabled, and returns false when the provider has no attachment support.
    @Override
    public boolean deleteAttachment(String datasourceName, String datasetName, int id, int index) {
        checkEditable();
        AttachmentCapabilities provider = getAttachmentCapabilities(datasourceName);
        if (null == provider) {
            return false;
        }
        return provider.deleteAttachment(datasourceName, datasetName, id, index);
    }

    // Reports false when the provider lacks FeatureMetadataCapabilities.
    @Override
    public boolean supportFeatureMetadatas(String datasourceName, String datasetName) {
        FeatureMetadataCapabilities provider = getFeatureMetadataCapabilities(datasourceName);
        if (null == provider) {
            return false;
        }
        return provider.supportFeatureMetadatas(datasourceName, datasetName);
    }

    // Returns null when the provider has no metadata support.
    @Override
    public FeatureMetadata getFeatureMetadata(String datasourceName, String datasetName, int id) {
        FeatureMetadataCapabilities provider = getFeatureMetadataCapabilities(datasourceName);
        if (null == provider) {
            return null;
        }
        return provider.getFeatureMetadata(datasourceName, datasetName, id);
    }

    // The attachment methods declare no checked exceptions, so a failed provider lookup is
    // rethrown as IllegalArgumentException. Null means the provider exists but lacks attachment
    // support.
    private AttachmentCapabilities getAttachmentCapabilities(String datasourceName) {
        AttachmentCapabilities result = null;
        try {
            DataProvider dataProvider = this.getProvider(datasourceName);
            // This tests that the provider is not an AttachmentCapabilities.
            if (false == dataProvider instanceof AttachmentCapabilities) {
                // 当前的providers不支持附件功能.
                return null;
            }
            result = (AttachmentCapabilities) dataProvider;
        } catch (DataException e) {
            throw new IllegalArgumentException(e);
        }
        return result;
    }

    // Mirrors the attachment helper for metadata. It returns null when the capability is missing
    // and throws IllegalArgumentException when the datasource is unknown.
    private FeatureMetadataCapabilities getFeatureMetadataCapabilities(String datasourceName) {
        FeatureMetadataCapabilities result = null;
        try {
            DataProvider dataProvider = this.getProvider(datasourceName);
            if (false == dataProvider instanceof FeatureMetadataCapabilities) {
                // 当前的providers不支持元数据功能.
                return null;
            }
            result = (FeatureMetadataCapabilities) dataProvider;
        } catch (DataException e) {
            throw new IllegalArgumentException(e);
        }
        return result;
    }

    /**
     * 检查是否允许编辑服务。
     */
    private void checkEditable() {
        // Throws an unchecked exception, so methods that declare no DataException can still call
        // it.
        if (!this.editable) {
            throw new NotSupportedEditException(resourceManager
                    .getMessage(DataImplResource.NOTEDITABLE.name()));
        }
    }


    /**
     * 初始化方法，从数据上下文中读取提供者和配置。
     *
     * @throws DataException 数据类型异常
     */
    private void init() throws DataException {
        // Replaces the default empty list with the context's list, which findProvider later
        // searches.
        this.providers = this.dataContext.getProviders();

        DataConfig config = this.dataContext.getConfig();
        if (config != null) {
            this.editable = config.isEditable();
        }
    }

    /**
     * 获取指定数据源对应的数据提供者，找不到时抛出异常。
     *
     * @param datasource 数据源名称
     * @return 相关联的数据服务接口类型
     * @throws DataException 找不到对应的数据提供者
     */
    private DataProvider getProvider(final String datasource) throws DataException {
        // Never returns null. A missing provider becomes a DataException carrying the datasource
        // name.
        DataProvider result = null;
        if (this.componentContext != null) {
            DatasourceNameSelector selector = new DatasourceNameSelector(datasource);
            // The list is raw because it is handed directly to the context's getProvider together
            // with the selector.
            List selectors = new ArrayList<>();
            selectors.add(selector);
            result = this.componentContext.getProvider(DataProvider.class, selectors);
        } else {
            result = this.findProvider(this.providers, datasource);
        }
        if (result == null) {
            throw new DataException(resourceManager.getMessage(
                    DataImplResource.GETPROVIDER_NULL.name(), datasource));
        }
        return result;
    }

    /**
     * 从各Provider中找到指定datasourcename的Provider；
     */
    private DataProvider findProvider(List<DataProvider> dataProviders, String datasourceName) {
        // Returns the first provider, in list order, whose datasource infos include the exact
        // name, or null when none do. Example: providers A with [x] and B with [y, x], looking up
        // x, returns A. A null name never matches, because equals(null) is false.
        DataProvider result = null;

        List<String> datasourceNames = new ArrayList<String>();
        List<DatasourceInfo> tempInfos = new ArrayList<DatasourceInfo>();
        for (DataProvider dataProvider : dataProviders) {
            // Both working lists are cleared for each provider, so names from one provider never
            // make another provider match.
            tempInfos.clear();
            tempInfos.addAll(dataProvider.getDatasourceInfos());
            datasourceNames.clear();
            for (DatasourceInfo datasourceInfo : tempInfos) {
                datasourceNames.add(datasourceInfo.name);
            }
            for (String tempName : datasourceNames) {
                if (tempName != null && tempName.equals(datasourceName)) {
                    return dataProvider;
                }
            }
        }
        return result;
    }
}
