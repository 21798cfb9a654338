/*
 * Runs DataImpl end to end through RestDataProvider against a GisRestServiceStub. It covers the
 * dataset lifecycle, feature edits, each query form, datasource and dataset infos, statistics,
 * unsupported calls, error messages and caching. One stub, one provider and one DataImpl are built
 * in start and shared by every test, so records and datasource edits persist from test to test.
 * That is why each test makes its own dataset through dataset, which gives A, B and C the IDs 1, 2
 * and 3.
 */
package com.torrerio.services.components.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torrerio.services.components.DataConfig;
import com.torrerio.services.components.DataContext;
import com.torrerio.services.components.DataException;
import com.torrerio.services.components.NotSupportedEditException;
import com.torrerio.services.components.commontypes.CodeDomainInfo;
import com.torrerio.services.components.commontypes.DatasetInfo;
import com.torrerio.services.components.commontypes.DatasetType;
import com.torrerio.services.components.commontypes.DatasourceInfo;
import com.torrerio.services.components.commontypes.DomainInfo;
import com.torrerio.services.components.commontypes.EditResult;
import com.torrerio.services.components.commontypes.Feature;
import com.torrerio.services.components.commontypes.FieldInfo;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.GeometryType;
import com.torrerio.services.components.commontypes.GetFeatureParameters;
import com.torrerio.services.components.commontypes.JoinItem;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.PrjCoordSys;
import com.torrerio.services.components.commontypes.QueryParameter;
import com.torrerio.services.components.commontypes.RangeDomainInfo;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.SpatialQueryMode;
import com.torrerio.services.components.commontypes.StatisticMode;
import com.torrerio.services.components.commontypes.Unit;
import com.torrerio.services.components.spi.DataProvider;
import com.torrerio.services.components.spi.NotSupportedException;
import com.torrerio.services.components.spi.ServiceRuntimeException;
import com.torrerio.services.providers.RestDataProvider;
import com.torrerio.services.providers.RestDataProviderSetting;
import com.torrerio.services.stubs.GisRestServiceStub;
import com.torrerio.services.stubs.StubContainer;

/**
 * DataImpl -> DefaultDataImpl -> RestDataProvider -> the stand-in's data endpoints. Each test works on its own
 * dataset of the datasource World, made of points (x, y) named A, B, C with POP 10, 20, 30 at (0,0), (10,10), (20,20).
 */
public class DataImplTest {

    /**
     * Every call in the class addresses this datasource.
     */
    private static final String DS = "World";
    /**
     * Started once for the class and stopped in stop, after DataImpl is disposed.
     */
    private static GisRestServiceStub stub;
    private static RestDataProvider provider;
    private static DataImpl data;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 is passed, and the root URL is read back from the stub rather than assumed.
        stub = GisRestServiceStub.start(0);
        RestDataProviderSetting setting = new RestDataProviderSetting();
        setting.restServiceRootURL = stub.getRootUrl();
        provider = new RestDataProvider();
        // One container holds the provider's RestDataProviderSetting, DataImpl's DataConfig(true)
        // and the provider itself.
        StubContainer container = new StubContainer().config(setting).config(new DataConfig(true)).provider(provider);
        // The provider reads its setting, and with it the stub URL, from this container.
        provider.setProviderContext(container);
        data = new DataImpl();
        data.setComponentContext(container);
    }

    @AfterClass
    public static void stop() {
        // DataImpl is disposed before the stub it talks to is stopped.
        data.dispose();
        stub.stop();
    }

    /**
     * Field values are strings, even for POP. The geometry is one part holding one point.
     */
    private static Feature point(String name, double x, double y, int pop) {
        Feature feature = new Feature();
        feature.fieldNames = new String[] {"NAME", "POP"};
        feature.fieldValues = new String[] {name, String.valueOf(pop)};
        feature.geometry = new Geometry();
        feature.geometry.type = GeometryType.POINT;
        feature.geometry.parts = new int[] {1};
        feature.geometry.points = new Point2D[] {new Point2D(x, y)};
        return feature;
    }

    /**
     * Returns a fresh fixed-size list on each call, so no test shares a list with another.
     */
    private static List<Feature> abc() {
        return Arrays.asList(point("A", 0, 0, 10), point("B", 10, 10, 20), point("C", 20, 20, 30));
    }

    /**
     * assertTrue makes a failed create fail the calling test at once, before features are added.
     */
    private static String dataset(String name) throws DataException {
        DatasetInfo info = new DatasetInfo();
        info.name = name;
        info.type = DatasetType.POINT;
        assertTrue(data.createDataset(DS, info));
        data.addFeatures(DS, name, abc());
        return name;
    }

    /**
     * Looks up the position of NAME in each feature, so this works when a query returns only some
     * fields or orders them differently. An empty list gives an empty result.
     */
    private static String names(List<Feature> features) {
        StringBuilder names = new StringBuilder();
        for (Feature feature : features) {
            names.append(feature.fieldValues[Arrays.asList(feature.fieldNames).indexOf("NAME")]);
        }
        return names.toString();
    }

    /**
     * A QueryParameter holding only the dataset name, with no filter, returns every feature.
     */
    private static List<Feature> all(String dataset) throws DataException {
        QueryParameter parameter = new QueryParameter();
        parameter.name = dataset;
        return data.getFeature(DS, parameter);
    }

    @Test
    public void createCopyContainsRenameDeleteDataset() throws Exception {
        String dt = dataset("Lifecycle");
        assertTrue(data.containsDataset(DS, dt));
        // Arguments are target datasource, target name, source datasource, source name; the errors
        // test relies on the same order.
        assertTrue(data.copyDataset(DS, "LifecycleCopy", DS, dt));
        assertEquals("ABC", names(all("LifecycleCopy")));
        // Renaming is expected to throw NotSupportedException, which leaves the dataset under its
        // old name for the delete below.
        try {
            data.renameDataset(DS, dt, "Renamed");
            fail();
        } catch (NotSupportedException expected) {
        }
        assertTrue(data.deleteDataset(DS, dt));
        assertFalse(data.containsDataset(DS, dt));
        // The copy survives the deletion of its source, so it does not depend on it.
        assertTrue(data.containsDataset(DS, "LifecycleCopy"));
    }

    @Test
    public void addClearAndAddAndBatchAdd() throws Exception {
        String dt = dataset("Add");
        EditResult added = data.addFeatures(DS, dt, Arrays.asList(point("D", -5, 3, 40), point("E", 7, 30, 50)));
        assertTrue(added.succeed);
        // New IDs continue after the 1 to 3 given to A, B and C.
        assertArrayEquals(new int[] {4, 5}, added.ids);
        // The bounds cover only the two added points, from (-5, 3) to (7, 30), not the whole
        // dataset.
        assertEquals(new Rectangle2D(-5, 3, 7, 30), added.bounds);
        assertEquals("ABCDE", names(all(dt)));
        EditResult replaced = data.clearAndAddFeatures(DS, dt, Arrays.asList(point("F", 1, 2, 60)));
        assertTrue(replaced.succeed);
        // After clear-and-add, the bounds shrink to the single point F at (1, 2).
        assertEquals(new Rectangle2D(1, 2, 1, 2), replaced.bounds);
        assertEquals("F", names(all(dt)));
        // Batch adding is expected to be refused, even though the other edits above succeed.
        try {
            data.batchAddFeatures(DS, dt, abc());
            fail();
        } catch (NotSupportedEditException expected) {
        }
    }

    @Test
    public void deleteUpdateAndClearFeatures() throws Exception {
        String dt = dataset("Edit");
        // Deleting ID 1 removes A, and the deleted ID is reported back.
        assertArrayEquals(new int[] {1}, data.deleteFeatures(DS, dt, new int[] {1}).ids);
        assertEquals("BC", names(all(dt)));
        QueryParameter sql = new QueryParameter();
        sql.name = dt;
        sql.attributeFilter = "POP >= 30";
        // Delete by SQL: POP >= 30 matches only C.
        assertTrue(data.deleteFeatures(DS, sql).succeed);
        assertEquals("B", names(all(dt)));
        Feature b = all(dt).get(0);
        // Renames B and moves it to (50, 60); updateFeatures reports the bounds of that one
        // feature.
        b.fieldValues[0] = "Bee";
        b.geometry.points[0] = new Point2D(50, 60);
        assertEquals(new Rectangle2D(50, 60, 50, 60), data.updateFeatures(DS, dt, Arrays.asList(b)).bounds);
        // (50, 60) lies on the top edge of the rectangle from (40, 40) to (60, 60), so the query
        // is expected to include points on its boundary.
        assertEquals("Bee", names(data.getFeature(DS, dt, new Rectangle2D(40, 40, 60, 60), null)));
        assertTrue(data.clearFeatures(DS, dt));
        // clearFeatures empties the dataset, yet all still returns an empty list rather than an
        // error.
        assertTrue(all(dt).isEmpty());
    }

    @Test
    public void getFeatureByIdsBoundsBufferSpatialAndSql() throws Exception {
        String dt = dataset("Query");
        // IDs are asked for as 3 then 1, but the expected order is A then C, in ID order, with
        // only the NAME field.
        List<Feature> byIds = data.getFeature(DS, dt, new int[] {3, 1}, new String[] {"NAME"});
        assertEquals("AC", names(byIds));
        assertArrayEquals(new String[] {"NAME"}, byIds.get(0).fieldNames);
        Rectangle2D bounds = new Rectangle2D(5, 5, 25, 25);
        // The rectangle from (5, 5) to (25, 25) holds B at (10, 10) and C at (20, 20), but not A
        // at the origin.
        assertEquals("BC", names(data.getFeature(DS, dt, bounds, null)));
        // The attribute filter narrows the bounds hits: only C has POP above 20.
        assertEquals("C", names(data.getFeature(DS, dt, bounds, "POP > 20", null)));
        Geometry origin = point("", 0, 0, 0).geometry;
        // A buffer of 10 around the origin is expected to take A and B at (10, 10), but not C at
        // (20, 20).
        assertEquals("AB", names(data.getFeature(DS, dt, origin, 10, null)));
        // With distance 15, the NAME filter leaves only B.
        assertEquals("B", names(data.getFeature(DS, dt, origin, 15, "NAME = 'B'", null)));
        Geometry square = point("", 9, 9, 0).geometry;
        square.type = GeometryType.REGION;
        // The region runs (9, 9), (30, 9), (30, 30) and back to the start. B and C lie on its edge
        // along y = x, and A lies outside, so INTERSECT is expected to count contact with the
        // edge.
        square.points = new Point2D[] {new Point2D(9, 9), new Point2D(30, 9), new Point2D(30, 30), new Point2D(9, 9)};
        assertEquals("BC", names(data.getFeature(DS, dt, square, SpatialQueryMode.INTERSECT, null)));
        // POP < 30 drops C from the two intersecting features.
        assertEquals("B", names(data.getFeature(DS, dt, square, SpatialQueryMode.INTERSECT, "POP < 30", null)));
        QueryParameter sql = new QueryParameter();
        sql.name = dt;
        sql.attributeFilter = "POP > 10";
        assertEquals("BC", names(data.getFeature(DS, sql)));
        // With 1 as the extra argument, only B, the first of the two matches, is expected.
        assertEquals("B", names(data.getFeature(DS, sql, 1)));
    }

    @Test
    public void cachedSqlQueriesAreServedFromTheCacheAndKeptApartByBody() throws Exception {
        String dt = dataset("Cached");
        // A second provider with useCache on. It uses the same stub but is called directly, not
        // through DataImpl.
        RestDataProviderSetting setting = new RestDataProviderSetting();
        setting.restServiceRootURL = stub.getRootUrl();
        setting.useCache = true;
        RestDataProvider cached = new RestDataProvider();
        cached.setProviderContext(new StubContainer().config(setting));
        try {
            QueryParameter big = new QueryParameter();
            big.name = dt;
            big.attributeFilter = "POP > 15";
            assertEquals("BC", names(cached.getFeature(DS, big)));
            // D matches POP > 15 but is added through data, so the cached provider's repeated
            // answer still lacks D, which shows it came from its cache.
            data.addFeatures(DS, dt, Arrays.asList(point("D", 1, 1, 40)));
            assertEquals("BC", names(cached.getFeature(DS, big)));
            QueryParameter small = new QueryParameter();
            small.name = dt;
            small.attributeFilter = "POP < 15";
            // A different filter must not get the first cached answer. A is the only point below
            // 15, since D has POP 40.
            assertEquals("A", names(cached.getFeature(DS, small)));
        } finally {
            // The cached provider is disposed even when an assertion above fails.
            cached.dispose();
        }
    }

    @Test
    public void getFeatureByParameters() throws Exception {
        String dt = dataset("Parameters");
        GetFeatureParameters.SQLParameters sql = new GetFeatureParameters.SQLParameters();
        sql.datasourceName = DS;
        sql.queryParam = new QueryParameter();
        sql.queryParam.name = dt;
        // NAME <> 'B' leaves A and C.
        sql.queryParam.attributeFilter = "NAME <> 'B'";
        assertEquals("AC", names(data.getFeature(sql).features));
        GetFeatureParameters.BoundsParameters bounds = new GetFeatureParameters.BoundsParameters();
        bounds.datasourceName = DS;
        bounds.datasetName = dt;
        bounds.bounds = new Rectangle2D(-1, -1, 11, 11);
        // The bounds from (-1, -1) to (11, 11) hold A and B; maxFeatures 1 keeps only A.
        bounds.maxFeatures = 1;
        assertEquals("A", names(data.getFeature(bounds).features));
        GetFeatureParameters.SpatialParameters spatial = new GetFeatureParameters.SpatialParameters();
        spatial.datasourceName = DS;
        spatial.datasetName = dt;
        spatial.geometry = point("", 20, 20, 0).geometry;
        spatial.spatialQueryMode = SpatialQueryMode.INTERSECT;
        // A point at C's position intersects only C.
        assertEquals("C", names(data.getFeature(spatial).features));
        GetFeatureParameters.BufferParameters buffer = new GetFeatureParameters.BufferParameters();
        buffer.datasourceName = DS;
        buffer.datasetName = dt;
        // Reuses the same point object at (20, 20); a buffer of 10 is expected to reach B at (10,
        // 10) as well as C.
        buffer.geometry = spatial.geometry;
        buffer.bufferDistance = 10;
        assertEquals("BC", names(data.getFeature(buffer).features));
    }

    @Test
    public void datasourceAndDatasetInfos() throws Exception {
        String dt = dataset("Infos");
        List<String> datasources = new ArrayList<String>();
        for (DatasourceInfo info : data.getDatasourceInfos()) {
            datasources.add(info.name);
        }
        assertTrue(datasources.contains(DS));
        DatasourceInfo datasource = data.getDatasourceInfo(DS);
        // These edits change the shared World datasource for the rest of the class, because the
        // stub lives across all tests.
        datasource.description = "the world";
        datasource.coordUnit = Unit.DEGREE;
        data.updateDatasourceInfo(DS, datasource);
        assertEquals("the world", data.getDatasourceInfo(DS).description);
        assertEquals(Unit.DEGREE, data.getDatasourceInfo(DS).coordUnit);
        List<String> datasets = new ArrayList<String>();
        for (DatasetInfo info : data.getDatasetInfos(DS)) {
            datasets.add(info.name);
        }
        assertTrue(datasets.contains(dt));
        DatasetInfo info = data.getDatasetInfo(DS, dt);
        assertEquals(DatasetType.POINT, info.type);
        info.description = "cities";
        info.prjCoordSys = new PrjCoordSys();
        // The EPSG code is stored and read back as the int 3857.
        info.prjCoordSys.epsgCode = 3857;
        data.updateDatasetInfo(DS, dt, info);
        assertEquals("cities", data.getDatasetInfo(DS, dt).description);
        assertEquals(3857, data.getDatasetInfo(DS, dt).prjCoordSys.epsgCode);
    }

    @Test
    public void updateDatasetInfoWithoutProjection() throws Exception {
        // Lakes is created directly, with no features, and its prjCoordSys is left as
        // getDatasetInfo returned it before the update.
        DatasetInfo lakes = new DatasetInfo();
        lakes.name = "Lakes";
        lakes.type = DatasetType.REGION;
        assertTrue(data.createDataset(DS, lakes));
        DatasetInfo info = data.getDatasetInfo(DS, "Lakes");
        info.description = "lakes";
        data.updateDatasetInfo(DS, "Lakes", info);
        assertEquals("lakes", data.getDatasetInfo(DS, "Lakes").description);
    }

    @Test
    public void fieldAndDomainInfos() throws Exception {
        String dt = dataset("Fields");
        List<FieldInfo> fields = data.getFieldInfos(DS, dt);
        // SMID comes first, although the features were added with only NAME and POP.
        assertEquals("[SMID, NAME, POP]", fieldNames(fields));
        FieldInfo area = new FieldInfo();
        area.name = "AREA";
        // updateFieldInfos takes the whole list: adding AREA adds a field, and removing it later
        // drops the field again.
        fields.add(area);
        data.updateFieldInfos(DS, dt, fields);
        assertEquals("[SMID, NAME, POP, AREA]", fieldNames(data.getFieldInfos(DS, dt)));
        // Index 1 is NAME, and its new caption is read back.
        fields.get(1).caption = "Name";
        data.updateFieldInfos(DS, dt, fields);
        assertEquals("Name", data.getFieldInfos(DS, dt).get(1).caption);
        fields.remove(area);
        data.updateFieldInfos(DS, dt, fields);
        assertEquals("[SMID, NAME, POP]", fieldNames(data.getFieldInfos(DS, dt)));

        // No test here creates Landuse. Its first domain is expected to be a code domain with
        // codes R, C and A, and its second a range domain with maximum 1000000, both from data the
        // stub already holds.
        List<DomainInfo> domains = data.getDomainInfos(DS, "Landuse");
        assertArrayEquals(new String[] {"R", "C", "A"}, ((CodeDomainInfo) domains.get(0)).codes);
        assertEquals(1000000, ((RangeDomainInfo) domains.get(1)).max, 0);
    }

    private static String fieldNames(List<FieldInfo> fields) {
        List<String> names = new ArrayList<String>();
        for (FieldInfo field : fields) {
            names.add(field.name);
        }
        return names.toString();
    }

    @Test
    public void statisticByFieldIndexAndName() throws Exception {
        String dt = dataset("Statistic");
        // Index 2 is POP, after SMID and NAME; the maximum of 10, 20 and 30 is 30.
        assertEquals(30, data.statistic(DS, dt, 2, StatisticMode.MAX), 0);
        // By field name: 10 + 20 + 30 = 60.
        assertEquals(60, data.statistic(DS, dt, "POP", StatisticMode.SUM), 0);
    }

    @Test
    public void attachmentsAndMetadataAreUnsupported() throws Exception {
        // Every attachment and metadata call returns an empty list, false or null, and none
        // throws.
        String dt = dataset("Attachments");
        assertTrue(data.getAttachmentInfos(dt, DS, 1).isEmpty());
        assertFalse(data.supportAttachments(dt, DS));
        assertNull(data.getAttachement(dt, DS, 1, 0));
        assertNull(data.addAttachment(dt, DS, 1, null));
        assertFalse(data.deleteAttachment(dt, DS, 1, 0));
        assertFalse(data.supportFeatureMetadatas(dt, DS));
        assertNull(data.getFeatureMetadata(dt, DS, 1));
    }

    @Test
    public void errors() throws Exception {
        String dt = dataset("Errors");
        // A second DataImpl over the same provider with DataConfig(false): reads still return all
        // three features, while edits throw.
        DataImpl readOnly = new DataImpl(new DataContext(Arrays.<DataProvider>asList(provider), new DataConfig(false)));
        assertEquals(3, readOnly.getFeature(DS, dt, new int[] {1, 2, 3}, null).size());
        try {
            readOnly.clearFeatures(DS, dt);
            fail();
        } catch (NotSupportedEditException expected) {
        }
        readOnly.dispose();
        try {
            // An empty source datasource name is rejected with IllegalArgumentException.
            data.copyDataset(DS, "ErrorsCopy", "", dt);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        Locale locale = Locale.getDefault();
        // The default locale is switched to check that the message stays in English. It is
        // restored in finally so that later tests see the original locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            data.getDatasetInfos("Nowhere");
            fail();
        } catch (DataException expected) {
            assertEquals("No data provider holds the datasource Nowhere.", expected.getMessage());
        } finally {
            Locale.setDefault(locale);
        }
        try {
            // A LIKE filter on a bounds query is expected to be refused, with the filter text in
            // the message.
            data.getFeature(DS, dt, new Rectangle2D(0, 0, 1, 1), "NAME LIKE 'A%'", null);
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("NAME LIKE"));
        }
        try {
            // A Geometry with no points fails as ServiceRuntimeException, and the message names
            // the missing points.
            data.getFeature(DS, dt, new Geometry(), 1, null);
            fail();
        } catch (ServiceRuntimeException expected) {
            assertTrue(expected.getMessage().contains("without points"));
        }
    }

    @Test
    public void repeatedQueryIsServedFromCache() throws Exception {
        String dt = dataset("Cache");
        // The bounds from (-1, -1) to (1, 1) hold only A.
        Rectangle2D bounds = new Rectangle2D(-1, -1, 1, 1);
        List<Feature> first = data.getFeature(DS, dt, bounds, new String[] {"NAME"});
        // Clears the stub's records directly, behind DataImpl, so only a cached answer can still
        // contain A.
        stub.store.features(DS, dt).clear();
        // A copy of the rectangle returns the very same list object, so the cache matches bounds
        // by value, not by reference.
        assertSame(first, data.getFeature(DS, dt, new Rectangle2D(bounds), new String[] {"NAME"}));
        // Asking for other fields misses the cache and reaches the cleared store, so nothing comes
        // back.
        assertTrue(data.getFeature(DS, dt, bounds, new String[] {"POP"}).isEmpty());
    }

    @Test
    public void editAfterTheOtherDatasetOfACachedJoinQueryIsDeleted() throws Exception {
        String dt = dataset("Joined");
        String foreign = dataset("Foreign");
        QueryParameter join = new QueryParameter();
        join.name = dt;
        JoinItem item = new JoinItem();
        item.foreignTableName = foreign;
        // Joins Joined to Foreign on equal NAME values; all three records match.
        item.joinFilter = dt + ".NAME = " + foreign + ".NAME";
        join.joinItems = new JoinItem[] {item};
        assertEquals("ABC", names(data.getFeature(DS, join)));
        // Deleting Foreign must not make the following edit of Joined fail.
        assertTrue(data.deleteDataset(DS, foreign));
        assertTrue(data.addFeatures(DS, dt, Arrays.asList(point("D", 1, 1, 40))).succeed);
        // The same join is expected to show D, so the earlier ABC answer is not reused after the
        // edit.
        assertEquals("ABCD", names(data.getFeature(DS, join)));
    }
}
