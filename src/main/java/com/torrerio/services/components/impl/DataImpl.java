/*
 * Wraps a delegate DataComponent, forwards each data operation to it, and puts an Ehcache-backed
 * result cache in front of the feature queries. Each getFeature call builds a CacheKey from its
 * query arguments and picks a cache named after the dataset, plus any joined tables, and this
 * instance's identity hash. It returns the cached list while its soft reference still holds;
 * otherwise it asks the delegate and stores a non-null result. cachesByName records, under each
 * "dataset@datasource" name, every cache whose results involve that dataset. Writes, schema
 * changes, deletes and renames use it to empty or drop exactly those caches before delegating, and
 * dispose releases the delegate and every cache once.
 */
package com.torrerio.services.components.impl;

import com.torrerio.services.components.AttachmentAndMetadata;
import com.torrerio.services.components.Component;
import com.torrerio.services.components.ComponentContext;
import com.torrerio.services.components.ComponentContextAware;
import com.torrerio.services.components.Data;
import com.torrerio.services.components.DataContext;
import com.torrerio.services.components.DataException;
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
import com.torrerio.services.components.commontypes.JoinItem;
import com.torrerio.services.components.commontypes.QueryParameter;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.SpatialQueryMode;
import com.torrerio.services.components.commontypes.StatisticMode;
import com.torrerio.services.components.spi.DataProvider;
import com.torrerio.services.components.spi.Disposable;
import com.torrerio.services.util.IterableUtil;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.Tool;

import java.io.File;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.config.PersistenceConfiguration;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.cal10n.LocLogger;

/**
 * 提供数据存储和读取服务实现，并缓存要素查询结果。
 */
@Component(providerTypes = DataProvider.class, nameMapping = DatasourceNameMaping.class, type = "Data")
public class DataImpl implements AttachmentAndMetadata, ComponentContextAware, Data, Disposable {
    /**
     * Relative path of an optional per-application cache configuration; the constructor resolves
     * it through Tool.getApplicationPath and prefers it over every other configuration source.
     */
    private final static String cacheConfigPath = "WEB-INF/iserver-datacacheconfig.xml";
    private static ResourceManager resourceManager = new ResourceManager("com.torrerio.services.components.DataImplResource");
    private static LocLogger logger = LogUtil.getLocLogger(DefaultDataImpl.class, resourceManager);
    /**
     * Joins the four interfaces this class implements into one type, so a single delegate can
     * serve data, attachment, metadata, context and dispose calls.
     */
    interface DataComponent extends AttachmentAndMetadata,ComponentContextAware,Data,Disposable{
        
    }
    /**
     * Guards the disposed flag, so dispose and finalize together release resources at most once.
     */
    private final Object disposeLock = new Object();
    /**
     * Serialises creating caches and changing the lists in cachesByName; the ArrayList values are
     * not thread-safe on their own.
     */
    private final Object cacheLock = new Object();
    private boolean disposed = false;
    private CacheManager cacheManager = null;
    /**
     * Maps a "dataset@datasource" name to each cache holding results that read that dataset. A
     * join cache is listed under every table it touches, so one Ehcache can appear in several
     * lists.
     */
    private ConcurrentHashMap<String, List<Ehcache>> cachesByName = new ConcurrentHashMap<String, List<Ehcache>>();
    /**
     * Delegate that does the real data work; every public method ends in a call on it.
     */
    DataComponent component;
    /**
     * Cache lookup key for one query. Only the fields a given constructor sets differ from the
     * defaults, so keys from different query kinds stay distinct.
     */
    static class CacheKey {
        public QueryParameter queryParameter = new QueryParameter();
        public int maxFeatures;
        public SpatialQueryMode spatialQueryMode = SpatialQueryMode.NONE;
        public Geometry geometry;
        public double distance = -1;
        public Rectangle2D bounds;
        /**
         * Tells keys from the List<Feature> methods apart from GetFeatureParameters keys, which
         * set "GetFeatureResult", so equal parameters of the two forms never share an entry.
         */
        public String returnContent = "List<Features>";

        /**
         * Key for the QueryParameter form. A null queryParameter keeps the empty default, and a
         * non-null one is wrapped in a new QueryParameter built from it.
         */
        public CacheKey(QueryParameter queryParameter,
                        int maxFeatures) {
            if (queryParameter != null) {
                this.queryParameter = new QueryParameter(queryParameter);
            }
            // Every limit below 1 becomes -1, so for example 0 and -5 give the same key and share
            // one cached result.
            this.maxFeatures = maxFeatures < 1 ? -1 : maxFeatures;
        }

        /**
         * Key for lookup by ids. A null or empty ids array is stored as an empty array, so both
         * cases give the same stored value.
         */
        public CacheKey(int[] ids, String[] fields) {
            queryParameter.ids = ids == null || ids.length == 0 ? new int[0] : Arrays.copyOf(ids, ids.length);
            setFields(fields);
        }

        /**
         * Key for a bounds query. A new Rectangle2D is built from the argument so that the key
         * holds its own object.
         */
        public CacheKey(Rectangle2D bounds, String attributeFilter, String[] fields) {
            this.bounds = bounds == null ? null : new Rectangle2D(bounds);
            queryParameter.attributeFilter = attributeFilter;
            setFields(fields);
        }

        /**
         * Key for a buffer query around a geometry; distance replaces the -1 default that the
         * other key kinds keep.
         */
        public CacheKey(Geometry geom,double distance,String attributeFilter,String[] fields){
            geometry=geom==null?null:new Geometry(geom);
            this.distance=distance;
            queryParameter.attributeFilter=attributeFilter;
            setFields(fields);
        }

        /**
         * Key for a spatial-relation query; distance stays -1 and bounds stays null.
         */
        public CacheKey(Geometry geom, SpatialQueryMode spatialQueryMode,
                        String attributeFilter, String[] fields) {
            geometry=geom==null?null:new Geometry(geom);
            this.spatialQueryMode=spatialQueryMode;
            queryParameter.attributeFilter=attributeFilter;
            setFields(fields);
        }

        /**
         * Key for the GetFeatureParameters form. The type tag and the runtime class must both
         * match before a branch reads its fields; any other combination keeps only fields,
         * maxFeatures and returnContent.
         */
        public CacheKey(GetFeatureParameters parameters) {
            setFields(parameters.fields);
            if (GetFeatureParameters.Type.SQL.equals(parameters.type) &&
                    parameters instanceof GetFeatureParameters.SQLParameters) {
                GetFeatureParameters.SQLParameters _param = (GetFeatureParameters.SQLParameters) parameters;
                queryParameter.attributeFilter = _param.queryParam.attributeFilter;
            } else if (GetFeatureParameters.Type.BOUNDS.equals(parameters.type) &&
                    parameters instanceof GetFeatureParameters.BoundsParameters) {
                GetFeatureParameters.BoundsParameters _param = (GetFeatureParameters.BoundsParameters) parameters;
                bounds = _param.bounds == null ? null : new Rectangle2D(_param.bounds);
                queryParameter.attributeFilter = _param.attributeFilter;
            } else if (GetFeatureParameters.Type.BUFFER.equals(parameters.type) &&
                    parameters instanceof GetFeatureParameters.BufferParameters) {
                GetFeatureParameters.BufferParameters _param = (GetFeatureParameters.BufferParameters) parameters;
                distance = _param.bufferDistance;
                geometry = _param.geometry == null ? null : new Geometry(_param.geometry);
                queryParameter.attributeFilter = _param.attributeFilter;
            } else if (GetFeatureParameters.Type.SPATIAL.equals(parameters.type) &&
                    parameters instanceof GetFeatureParameters.SpatialParameters) {
                GetFeatureParameters.SpatialParameters _param = (GetFeatureParameters.SpatialParameters) parameters;
                queryParameter.attributeFilter = _param.attributeFilter;
                spatialQueryMode = _param.spatialQueryMode;
                geometry = _param.geometry == null ? null : new Geometry(_param.geometry);
            }
            // Unlike the QueryParameter constructor, maxFeatures is stored as given here, without
            // the -1 normalisation.
            maxFeatures = parameters.maxFeatures;
            returnContent = "GetFeatureResult";
        }

        /**
         * Hashes the same seven fields that equalsFields compares, which Ehcache needs so that
         * equal keys find the same element.
         */
        @Override
        public int hashCode() {
            HashCodeBuilder builder = new HashCodeBuilder(11207, 11209);
            builder.append(maxFeatures);
            builder.append(spatialQueryMode);
            builder.append(geometry);
            builder.append(distance);
            builder.append(bounds);
            builder.append(queryParameter);
            builder.append(returnContent);
            return builder.toHashCode();
        }

        /**
         * CacheKey extends Object directly, so equalsSuper is always true and the result rests on
         * equalsFields.
         */
        @Override
        public boolean equals(Object obj) {
            return obj == this ? true
                    : equalsSuper(obj) && equalsFields(obj);
        }

        /**
         * Null and empty field lists are both stored as an empty array; otherwise the array is
         * copied so later changes by the caller cannot alter a stored key.
         */
        private void setFields(String[] fields) {
            queryParameter.fields = (fields == null || fields.length == 0 ?
                    new String[0] : Arrays.copyOf(fields, fields.length));
        }

        private boolean equalsSuper(Object obj) {
            return CacheKey.class.getSuperclass().equals(Object.class) ||
                    super.equals(obj);
        }

        /**
         * Compares field by field through EqualsBuilder. Geometry, bounds and queryParameter
         * compare through their own equals methods.
         */
        private boolean equalsFields(Object obj) {
            if (!(obj instanceof CacheKey)) {
                return false;
            } else {
                CacheKey key = (CacheKey) obj;
                EqualsBuilder builder = new EqualsBuilder();
                builder.append(maxFeatures, key.maxFeatures);
                builder.append(spatialQueryMode, key.spatialQueryMode);
                builder.append(geometry, key.geometry);
                builder.append(distance, key.distance);
                builder.append(bounds, key.bounds);
                builder.append(queryParameter, key.queryParameter);
                builder.append(returnContent, key.returnContent);
                return builder.isEquals();
            }
        }
    }
    /**
     * Fallback used when neither the application file nor the classpath resource exists. Every
     * cache created by addCacheIfAbsent takes these defaults: 100 heap entries, LRU eviction, no
     * disk persistence.
     */
    private static Configuration createDefaultConfiguration(){
        Configuration config = new Configuration();
        CacheConfiguration cacheConfig = new CacheConfiguration();
        cacheConfig.setMaxEntriesLocalHeap(100);
        cacheConfig.setEternal(false);
        // Entries expire three seconds after creation or last access, whichever comes first, so
        // the cache only absorbs bursts of repeated queries.
        cacheConfig.setTimeToIdleSeconds(3);
        cacheConfig.setTimeToLiveSeconds(3);
        cacheConfig.setMemoryStoreEvictionPolicy("LRU");
        cacheConfig.addPersistence(new PersistenceConfiguration().strategy(PersistenceConfiguration.Strategy.NONE));
        config.setDefaultCacheConfiguration(cacheConfig);
        return config;
    }

    /**
     * Default constructor; builds a DefaultDataImpl delegate with no context.
     */
    public DataImpl(){
        this(new DefaultDataImpl());
    }
    /**
     * Package-level constructor that takes any delegate and builds this instance's own
     * CacheManager.
     */
    DataImpl(DataComponent component){
        this.component=component;
        Configuration conf = null;
        String appPath=Tool.getApplicationPath(cacheConfigPath);
        File file = new File(appPath);
        URL cacheconfURL=findClasspathResource("default-DataImpl-cache.xml");
        // Configuration sources in order: the WEB-INF file, then default-DataImpl-cache.xml on the
        // context class path, then createDefaultConfiguration.
        if (file.exists()) {
            logger.debug("data cache config file:{}",appPath);
            conf = ConfigurationFactory.parseConfiguration(file);
        }else if(cacheconfURL!=null){
            conf=ConfigurationFactory.parseConfiguration(cacheconfURL);
        }else{
            conf=createDefaultConfiguration();
        }
        // The identity hash makes the manager name unique per instance, so
        // CacheManager.newInstance creates a new manager rather than returning one already
        // registered under the same name.
        conf.setName("DataImplCache-"+System.identityHashCode(this));
        cacheManager = CacheManager.newInstance(conf);
    }

    /**
     * Looks the resource up through the current thread's context class loader and returns null
     * when it is absent.
     */
    private URL findClasspathResource(String resource) {
        return Thread.currentThread().getContextClassLoader().getResource(resource);
    }
    /**
     * Builds the delegate from a DataContext; a DataException from DefaultDataImpl is passed on to
     * the caller.
     */
    public DataImpl(DataContext context) throws DataException {
        this(new DefaultDataImpl(context));
    }

    @Override
    public boolean createDataset(String datasourceName, DatasetInfo datasetInfo) throws DataException {
        return component.createDataset(datasourceName,datasetInfo);
    }

    @Override
    public boolean deleteDataset(String datasourceName, String datasetName) throws DataException {
        // Empties the caches before dropping them, so join caches shared with other datasets also
        // lose their entries; removeCachesByKey then takes the caches out of the manager and out
        // of cachesByName.
        clearCachedFeatures(datasourceName, datasetName);
        removeCachesByKey(getCacheKeyName(datasourceName, datasetName));
        return component.deleteDataset(datasourceName, datasetName);
    }

    @Override
    public boolean copyDataset(String targetDatasourceName, String targetDatasetName, String sourceDatasourceName, String sourceDatasetName) throws DataException {
        return component.copyDataset(sourceDatasetName, sourceDatasourceName, targetDatasetName, targetDatasourceName);
    }

    @Override
    public boolean renameDataset(String datasourceName, String datasetName, String newName) throws DataException {
        // Cached results are tied to the old name, so its caches are emptied and removed before
        // the rename reaches the delegate.
        clearCachedFeatures(datasourceName, datasetName);
        removeCachesByKey(getCacheKeyName(datasourceName, datasetName));
        return component.renameDataset(datasourceName, datasetName, newName);
    }

    @Override
    public boolean containsDataset(String datasourceName, String datasetName) throws DataException {
        return component.containsDataset(datasourceName, datasetName);
    }

    @Override
    public EditResult addFeatures(String datasourceName, String datasetName, List<Feature> features) throws DataException {
        // Each write empties every cache listed under this dataset, join caches included, so later
        // reads go back to the delegate.
        clearCachedFeatures(datasourceName, datasetName);
        return component.addFeatures(datasourceName, datasetName, features);
    }

  
    @Override
    public EditResult clearAndAddFeatures(String datasourceName, String datasetName, List<Feature> features) throws DataException {
        clearCachedFeatures(datasourceName, datasetName);
        return component.clearAndAddFeatures(datasourceName, datasetName, features);
    }

    @Override
    public void batchAddFeatures(String datasourceName, String datasetName, List<Feature> features) throws DataException {
        clearCachedFeatures(datasourceName, datasetName);
        component.batchAddFeatures(datasourceName, datasetName, features);
    }

    @Override
    public EditResult deleteFeatures(String datasourceName, String datasetName, int[] ids) throws DataException {
        clearCachedFeatures(datasourceName, datasetName);
        return component.deleteFeatures(datasourceName, datasetName, ids);
    }

    @Override
    public EditResult deleteFeatures(String datasourceName, QueryParameter queryParameter) throws DataException {
        // In this form the dataset name comes from queryParameter.name.
        clearCachedFeatures(datasourceName, queryParameter.name);
        return component.deleteFeatures(datasourceName, queryParameter);
    }

    @Override
    public EditResult updateFeatures(String datasourceName, String datasetName, List<Feature> features) throws DataException {
        clearCachedFeatures(datasourceName, datasetName);
        return component.updateFeatures(datasourceName, datasetName, features);
    }

    @Override
    public boolean clearFeatures(String datasourceName, String datasetName) throws DataException {
        clearCachedFeatures(datasourceName, datasetName);
        return component.clearFeatures(datasourceName, datasetName);
    }

    @Override
    public List<Feature> getFeature(final String datasourceName, final String datasetName, final int[] ids, final String[] fields) throws DataException {
        // Cache name "dataset@datasource", the same form getCacheKeyName uses for invalidation, so
        // writes to this dataset find the cache.
        AbstractCacheTransaction<List<Feature>> getFeatureById = new CacheTransaction(new CacheKey(ids, fields), datasetName + '@' + datasourceName) {
            @Override
            protected List<Feature> doGetFeautre() throws DataException {
                return component.getFeature(datasourceName, datasetName, ids, fields);
            }
        };
        // Runs the lookup: it returns a live cached list or calls doGetFeautre and caches a
        // non-null result.
        return getFeatureById.excute();
    }

    @Override
    public List<Feature> getFeature(String datasourceName, String datasetName, Rectangle2D bounds, String[] fields) throws DataException {
        // Delegates with a null attribute filter, so this call shares cache entries with the
        // five-argument bounds form given a null filter.
        return getFeature(datasourceName, datasetName, bounds, null, fields);
    }

    @Override
    public List<Feature> getFeature(final String datasourceName, final String datasetName, final Rectangle2D bounds, final String attributeFilter, final String[] fields) throws DataException {
        // The key holds bounds, filter and fields; ids, geometry and distance stay at their
        // defaults.
        AbstractCacheTransaction<List<Feature>> getFeatureByBound = new CacheTransaction(new CacheKey(bounds, attributeFilter, fields), datasetName + '@' + datasourceName) {
            @Override
            protected List<Feature> doGetFeautre() throws DataException {
                return component.getFeature(datasourceName, datasetName, bounds, attributeFilter, fields);
            }
        };
        return getFeatureByBound.excute();
    }

    @Override
    public List<Feature> getFeature(String datasourceName, String datasetName, Geometry geom, double distance, String[] fields) throws DataException {
        // Delegates with a null attribute filter, so it shares cache entries with the six-argument
        // buffer form.
        return getFeature(datasourceName, datasetName, geom, distance, null, fields);
    }

    @Override
    public List<Feature> getFeature(final String datasourceName, final String datasetName, final Geometry geom, final double distance,
                                    final String attributeFilter, final String[] fields) throws DataException {
        // Keyed on geometry, distance, filter and fields; spatialQueryMode stays NONE, so this
        // never matches a spatial-relation key.
        AbstractCacheTransaction<List<Feature>> getFeatureByGeometry = new CacheTransaction(new CacheKey(geom, distance, attributeFilter, fields), datasetName + '@' + datasourceName) {
            @Override
            protected List<Feature> doGetFeautre() throws DataException {
                return component.getFeature(datasourceName, datasetName, geom, distance, attributeFilter, fields);
            }
        };
        return getFeatureByGeometry.excute();
    }

    @Override
    public List<Feature> getFeature(String datasourceName, String datasetName, Geometry geom, SpatialQueryMode spatialQueryMode, String[] fields) throws DataException {
        // Delegates with a null attribute filter to the six-argument spatial form.
        return getFeature(datasourceName, datasetName, geom, spatialQueryMode, null, fields);
    }

    @Override
    public List<Feature> getFeature(final String datasourceName, final String datasetName, final Geometry geom,
                                    final SpatialQueryMode spatialQueryMode, final String attributeFilter, final String[] fields) throws DataException {
        // Keyed on geometry, spatialQueryMode, filter and fields; distance stays -1.
        AbstractCacheTransaction<List<Feature>> getFeatureByGeometry = new CacheTransaction(new CacheKey(geom, spatialQueryMode, attributeFilter, fields), datasetName + '@' + datasourceName) {
            @Override
            protected List<Feature> doGetFeautre() throws DataException {
                return component.getFeature(datasourceName, datasetName, geom, spatialQueryMode, attributeFilter, fields);
            }
        };
        return getFeatureByGeometry.excute();
    }

    @Override
    public GetFeatureResult getFeature(final GetFeatureParameters getFeatureParams) throws DataException {
        // Uses AbstractCacheTransaction directly because CacheTransaction fixes the result type to
        // List<Feature>, while this call returns a GetFeatureResult.
        AbstractCacheTransaction<GetFeatureResult> cacheTransaction = new AbstractCacheTransaction<GetFeatureResult>(
                new CacheKey(getFeatureParams), getFeatureParams.datasetName() + '@' + getFeatureParams.datasourceName) {
            @Override
            protected GetFeatureResult doGetFeautre() throws DataException {
                return component.getFeature(getFeatureParams);
            }
        };
        return cacheTransaction.excute();
    }

    @Override
    public List<Feature> getFeature(String datasourceName, QueryParameter queryParam) throws DataException {
        // A limit of -1 matches the value CacheKey stores for every limit below 1.
        return getFeature(datasourceName, queryParam, -1);
    }

    @Override
    public List<Feature> getFeature(final String datasourceName, final QueryParameter queryParam, final int number) throws DataException {
        final CacheKey key = new CacheKey(queryParam, number);
        // For a join query this gives one name per table, so the result is registered under each
        // table and a write to any of them empties it.
        String[] names = getCacheNames(datasourceName, queryParam);
        AbstractCacheTransaction<List<Feature>> trans = new CacheTransaction(key, names) {
            @Override
            protected List<Feature> doGetFeautre() throws DataException {
                return component.getFeature(datasourceName, queryParam, number);
            }
        };
        return trans.excute();
    }

    @Override
    public List<DatasourceInfo> getDatasourceInfos() throws DataException {
        return component.getDatasourceInfos();
    }

    @Override
    public DatasourceInfo getDatasourceInfo(String datasourceName) throws DataException {
        return component.getDatasourceInfo(datasourceName);
    }

    @Override
    public void updateDatasourceInfo(String datasourceName, DatasourceInfo info) throws DataException {
        component.updateDatasourceInfo(datasourceName, info);
    }

    @Override
    public List<DatasetInfo> getDatasetInfos(String datasourceName) throws DataException {
        return component.getDatasetInfos(datasourceName);
    }

    @Override
    public DatasetInfo getDatasetInfo(String datasourceName, String datasetName) throws DataException {
        return component.getDatasetInfo(datasourceName, datasetName);
    }

    @Override
    public void updateDatasetInfo(String datasourceName, String datasetName, DatasetInfo info) throws DataException {
        component.updateDatasetInfo(datasourceName, datasetName, info);
    }

    @Override
    public List<DomainInfo> getDomainInfos(String datasourceName, String datasetName) throws DataException {
        return component.getDomainInfos(datasourceName, datasetName);
    }

    @Override
    public List<FieldInfo> getFieldInfos(String datasourceName, String datasetName) throws DataException {
        return component.getFieldInfos(datasourceName, datasetName);
    }


    @Override
    public void updateFieldInfos(String datasourceName, String datasetName, List<FieldInfo> fieldInfos) throws DataException {
        // A change to field definitions can change the cached feature attributes, so the dataset's
        // caches are emptied first.
        clearCachedFeatures(datasourceName, datasetName);
        component.updateFieldInfos(datasourceName, datasetName, fieldInfos);
    }

    @Override
    public double statistic(String datasourceName, String datasetName, int fieldIndex, StatisticMode mode) throws DataException {
        return component.statistic(datasourceName, datasetName, fieldIndex, mode);
    }

    @Override
    public double statistic(String datasourceName, String datasetName, String fieldName, StatisticMode mode) throws DataException {
        return component.statistic(datasourceName, datasetName, fieldName, mode);
    }
    /**
     * One cached read: a subclass supplies doGetFeautre, and excute wraps it with lookup and
     * store. cacheNames decides both the Ehcache name and the cachesByName lists it is registered
     * under.
     */
    abstract class AbstractCacheTransaction<T> {
        private CacheKey key;
        private String[] cacheNames;

        public AbstractCacheTransaction(CacheKey key, String... cacheNames) {
            this.key = key;
            this.cacheNames = cacheNames;
        }

        /**
         * The cache may not exist yet, and getCachedValue treats a null cache as a miss. The cache
         * is created only when there is a non-null value to store, so a query that returns null
         * creates no cache and is repeated on every call.
         */
        public T excute() throws DataException {
            String name = buildCacheName(cacheNames);
            Ehcache cache = cacheManager.getCache(name);
            T values = getCachedValue(cache, key);
            // A null here means no entry, an expired entry, or a soft reference already cleared by
            // the garbage collector; in each case the delegate is queried again.
            if (values == null) {
                values = doGetFeautre();
                if (values != null) {
                    // 以软引用缓存结果，内存紧张时可被回收
                    Element element = new Element(key, new SoftReference(values));
                    if (cache == null) {
                        cache = getOrCreateCache(cacheNames);
                    }
                    // A put with an equal key replaces an entry whose soft reference was cleared.
                    cache.put(element);
                }
            }
            return values;
        }

        /**
         * Runs the real query on the delegate; it is called only on a cache miss.
         */
        protected abstract T doGetFeautre() throws DataException;

        private T getCachedValue(Ehcache cache, CacheKey key) {
            T values = null;
            if (cache != null) {
                Element element = cache.get(key);
                if (element != null) {
                    Object obj = element.getObjectValue();
                    // Only SoftReference values are read; any other stored object is treated as a
                    // miss.
                    if (obj instanceof SoftReference) {
                        values = ((SoftReference<T>) obj).get();
                    }
                }
            }
            return values;
        }

        /**
         * Double-checked creation: the first getCache avoids the lock on the common path. The
         * second check under cacheLock keeps two threads from both creating the cache and adding
         * it twice to the lists.
         */
        private Ehcache getOrCreateCache(String... cacheNames) {
            Ehcache ret = null;
            String name = buildCacheName(cacheNames);
            ret = cacheManager.getCache(name);
            if (ret == null) {
                synchronized (cacheLock) {
                    ret = cacheManager.getCache(name);
                    if (ret == null) {
                        // Creates the cache from the manager's default cache configuration, then
                        // lists it under each table name so that invalidating any one of them
                        // reaches it.
                        ret = cacheManager.addCacheIfAbsent(name);
                        for (String cacheName : cacheNames) {
                            List<Ehcache> cacheList = cachesByName.get(cacheName);
                            if (cacheList == null) {
                                cacheList = new ArrayList<Ehcache>();
                                cachesByName.put(cacheName, cacheList);
                            }
                            cacheList.add(ret);
                        }
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Shorthand for the List<Feature> result type that all but one getFeature method uses.
     */
    abstract class CacheTransaction extends AbstractCacheTransaction<List<Feature>> {
        public CacheTransaction(CacheKey key, String... cacheNames) {
            super(key, cacheNames);
        }
    }

    /**
     * Drops every cache listed under key from the manager. Each dropped cache is also removed from
     * the other tables' lists, so a join cache does not stay listed under a table after being
     * removed from the manager.
     */
    private void removeCachesByKey(String key) {
        synchronized (cacheLock) {
            List<Ehcache> cacheList = cachesByName.get(key);
            if (cacheList != null) {
                for (Ehcache cache : cacheList) {
                    cacheManager.removeCache(cache.getName());
                    // 联合查询的缓存也登记在其他数据集名下
                    for (List<Ehcache> otherList : cachesByName.values()) {
                        if (otherList != cacheList) {
                            otherList.remove(cache);
                        }
                    }
                }
                cacheList.clear();
                cachesByName.remove(key);
            }
        }
    }

    /**
     * Empties the caches listed under the dataset but keeps them registered, so later reads can
     * refill them.
     */
    private void clearCachedFeatures(String datasourceName, String datasetName) {
        String name = getCacheKeyName(datasourceName, datasetName);
        synchronized (cacheLock) {
            List<Ehcache> cacheList = cachesByName.get(name);
            if (cacheList != null) {
                for (Ehcache ehCache : cacheList) {
                    ehCache.removeAll();
                }
            }
        }

    }
    
    /**
     * Releases the delegate, then removes each cache by name once even when it appears under
     * several tables, and finally shuts down the CacheManager.
     */
    @Override
    public void dispose() {
        // 保证只释放一次
        synchronized (disposeLock) {
            if (disposed) {
                return;
            }
            disposed = true;
            component.dispose();
            // A join cache sits in several lists; this set keeps it from being emptied and removed
            // more than once.
            final Set<String> removedCacheNames = new HashSet<String>();
            IterableUtil.Visitor<List<Ehcache>> removeAllCache = new IterableUtil.Visitor<List<Ehcache>>() {
                @Override
                public boolean visit(List<Ehcache> ehcacheList) {
                    for (Ehcache cache : ehcacheList) {
                        String name = cache.getName();
                        if (!removedCacheNames.contains(name)) {
                            cache.removeAll();
                            removedCacheNames.add(name);
                            cacheManager.removeCache(name);
                        }
                    }
                    ehcacheList.clear();
                    return false;
                }
            };
            IterableUtil.iterate(cachesByName.values(), removeAllCache);
            cachesByName.clear();
            // Shutdown comes after every cache has been removed and the name map cleared.
            cacheManager.shutdown();
        }
    }

    @Override
    public void setComponentContext(ComponentContext context) {
        component.setComponentContext(context);
    }

    @Override
    public List<AttachmentInfo> getAttachmentInfos(String datasetName, String datasourceName, int fid) {
        // Every attachment and metadata method forwards with the datasource name first and the
        // dataset name second, the reverse of this class's own parameter order.
        return component.getAttachmentInfos(datasourceName,datasetName,fid);
    }

    @Override
    public boolean supportAttachments(String datasetName, String datasourceName) {
        return component.supportAttachments(datasourceName,datasetName);
    }

    @Override
    public Attachment getAttachement(String datasetName, String datasourceName, int fid, int attachmentId) {
        return component.getAttachement(datasourceName,datasetName,fid,attachmentId);
    }

    @Override
    public AttachmentInfo addAttachment(String datasetName, String datsourceName, int fid, Attachment attachment) {
        return component.addAttachment(datsourceName,datasetName,fid,attachment);
    }

    @Override
    public boolean deleteAttachment(String datasetName, String datasourceName, int fid, int attachmentId) {
        return component.deleteAttachment(datasourceName,datasetName,fid,attachmentId);
    }
    @Override
    public boolean supportFeatureMetadatas(String datasetName, String datasourceName) {
        return component.supportFeatureMetadatas(datasourceName,datasetName);
    }

    @Override
    public FeatureMetadata getFeatureMetadata(String datasetName, String datasourceName, int id) {
        return component.getFeatureMetadata(datasourceName,datasetName,id);
    }

    @Override
    protected void finalize() throws Throwable {
        // Because dispose checks the disposed flag, this does nothing more when dispose has
        // already run.
        dispose();
        super.finalize();
    }

    /**
     * Returns the cache names for a QueryParameter query. For example, datasource "ds", name "a"
     * and one join on "b" give ["b@ds", "a@ds"]; with no joins the result is ["a@ds"].
     */
    private String[] getCacheNames(String datasourceName, QueryParameter queryParameter) {
        // Null and empty joinItems both take the single-name branch.
        if (queryParameter.joinItems != null && queryParameter.joinItems.length != 0) {
            List<String> cacheKeys = new ArrayList<String>();
            for (JoinItem joinItem : queryParameter.joinItems) {
                cacheKeys.add(joinItem.foreignTableName + '@' + datasourceName);
            }
            cacheKeys.add(queryParameter.name + '@' + datasourceName);
            return cacheKeys.toArray(new String[cacheKeys.size()]);
        } else {
            return new String[]{getCacheKeyName(datasourceName, queryParameter.name)};
        }
    }

    // 缓存名附加实例标识，避免不同实例之间共用缓存
    private String buildCacheName(String[] names) {
        // Joins the names with '^' and appends this instance's identity hash. For example,
        // ["b@ds", "a@ds"] with hash 42 gives "b@ds^a@ds^42", so one join order always maps to one
        // cache.
        StringBuilder builder = new StringBuilder();
        for (String name : names) {
            builder.append(name).append('^');
        }
        builder.append(System.identityHashCode(this));
        return builder.toString();
    }

    /**
     * Builds the "dataset@datasource" name that cachesByName uses for invalidation; the getFeature
     * methods build the same form inline.
     */
    private String getCacheKeyName(String datasourceName, String datasetName) {
        return datasetName + '@' + datasourceName;
    }
}
