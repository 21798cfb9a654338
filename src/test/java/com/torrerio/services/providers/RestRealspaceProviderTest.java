/*
 * Exercises RestRealspaceProvider against a GisRestServiceStub started once for the class,
 * checking scene names, typed scene layers, the data catalogue, raw data and tile revisions. The
 * shared provider is built in start and disposed in stop, so every test talks to the same running
 * service. Tests that need a provider context, a user or a different root URL build their own
 * provider. Byte responses are read as text, and that text shows the requested path and parameters
 * the assertions compare.
 */
package com.torrerio.services.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torrerio.services.components.commontypes.CompressType;
import com.torrerio.services.components.commontypes.DataFindType;
import com.torrerio.services.components.commontypes.Layer3D;
import com.torrerio.services.components.commontypes.Layer3DDataset;
import com.torrerio.services.components.commontypes.Layer3DMap;
import com.torrerio.services.components.commontypes.Layer3DSettingGrid;
import com.torrerio.services.components.commontypes.Layer3DSettingImage;
import com.torrerio.services.components.commontypes.Layer3DSettingVector;
import com.torrerio.services.components.commontypes.Layer3DVectorFile;
import com.torrerio.services.components.commontypes.RealspaceDataInfo;
import com.torrerio.services.components.commontypes.RealspaceDataParam;
import com.torrerio.services.components.commontypes.RealspaceException;
import com.torrerio.services.components.commontypes.SceneInfo;
import com.torrerio.services.components.commontypes.TerrainLayer;
import com.torrerio.services.components.spi.ServiceRuntimeException;
import com.torrerio.services.stubs.GisRestServiceStub;
import com.torrerio.services.stubs.StubContainer;

public class RestRealspaceProviderTest {

    private static GisRestServiceStub stub;
    private static RestRealspaceProvider provider;

    @BeforeClass
    public static void start() throws Exception {
        // The shared provider gets the root URL with a trailing slash, while other tests pass it
        // without one, so both forms are used.
        stub = GisRestServiceStub.start(0);
        provider = new RestRealspaceProvider(setting(stub.getRootUrl() + "/"));
    }

    @AfterClass
    public static void stop() {
        // The provider is disposed before the service it talks to is stopped.
        provider.dispose();
        stub.stop();
    }

    private static RestRealspaceProviderSetting setting(String url) {
        RestRealspaceProviderSetting setting = new RestRealspaceProviderSetting();
        setting.restServiceRootURL = url;
        return setting;
    }

    /**
     * Decodes response bytes as UTF-8 so assertions can compare them with expected strings.
     */
    private static String text(byte[] bytes) {
        return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    @Test
    public void sceneNamesThroughProviderContext() throws Exception {
        // Built without a setting, this provider gets its root URL only through
        // setProviderContext, here a StubContainer holding the setting.
        RestRealspaceProvider contextual = new RestRealspaceProvider();
        contextual.setProviderContext(new StubContainer().config(setting(stub.getRootUrl())));
        assertEquals(Arrays.asList("CBD", "World"), contextual.getSceneNames());
    }

    @Test
    public void sceneInfoWithTypedLayersAndXml() throws Exception {
        SceneInfo cbd = provider.getSceneInfo("CBD");
        List<Class<?>> settings = new ArrayList<Class<?>>();
        // For each layer this records the class of its 3D setting when it is a Layer3DDataset with
        // a non-null setting, and otherwise the layer's own class. So the expected list says
        // layers 0 to 2 carry image, grid and vector settings and layer 3 is a plain Layer3D.
        for (Layer3D layer : cbd.layers) {
            Object setting = layer instanceof Layer3DDataset ? ((Layer3DDataset) layer).layer3DSetting : null;
            settings.add(setting == null ? layer.getClass() : setting.getClass());
        }
        assertEquals(Arrays.asList(Layer3DSettingImage.class, Layer3DSettingGrid.class, Layer3DSettingVector.class,
                Layer3D.class), settings);
        // The third argument 0 is the delta for comparing doubles, so extendedHeight must be
        // exactly 30.
        assertEquals(30, ((Layer3DSettingVector) ((Layer3DDataset) cbd.layers.get(2)).layer3DSetting).extendedHeight, 0);
        assertEquals("Tree@CBD", cbd.layers.get(3).name);
        assertTrue(cbd.xml.contains("<Layer name=\"DEM@CBD\"/>"));

        // The World scene covers the other layer kinds; each cast throws ClassCastException if the
        // provider built the wrong type.
        List<Layer3D> world = provider.getSceneInfo("World").layers;
        assertEquals("Roads.kml", ((Layer3DVectorFile) world.get(0)).filePath);
        assertEquals("World", ((Layer3DMap) world.get(1)).mapName);
        assertEquals(2, ((TerrainLayer) world.get(2)).altitudeScale, 0);
    }

    @Test
    public void dataInfos() throws Exception {
        List<RealspaceDataInfo> infos = provider.getDataInfos();
        assertEquals(7, infos.size());
        RealspaceDataInfo dem = infos.get(1);
        // The catalogue holds seven entries, and index 1 must be the DEM grid stored under
        // CBD/DEM.
        assertEquals(Arrays.asList("DEM", "GRID", "CBD/DEM"), Arrays.asList(dem.name, dem.type, dem.path));
    }

    @Test
    public void dataConfigWithAndWithoutCompression() throws Exception {
        // Without a compress type the echoed parameter set is empty; with GZIP it carries
        // compressType=GZIP.
        assertEquals("config of Image {}", text(provider.getDataConfig("Image")));
        assertEquals("config of Image {compressType=GZIP}", text(provider.getDataConfig("Image", CompressType.GZIP)));
    }

    @Test
    public void modelAndVectorIndex() throws Exception {
        assertEquals("modelIndex of Tree {}", text(provider.getModelIndex("Tree")));
        assertEquals("vectorIndex of Roads {}", text(provider.getVectorIndex("Roads")));
    }

    @Test
    public void dataByIndexAndByPathWithUser() throws Exception {
        // This setting uses the root URL without a trailing slash and adds credentials, which the
        // response shows appended as ann:pw.
        RestRealspaceProviderSetting setting = setting(stub.getRootUrl());
        setting.userName = "ann";
        setting.password = "pw";
        RestRealspaceProvider user = new RestRealspaceProvider(setting);
        RealspaceDataParam param = new RealspaceDataParam();
        param.dataName = "Image";
        // For a by-index lookup, xIndex 3, yIndex 2 and extension png form the path
        // data/index/2/3.png, y before x. Level, scene and layer go as parameters.
        param.dataFindType = DataFindType.FINDBYINDEX;
        param.xIndex = 3;
        param.yIndex = 2;
        param.level = 4;
        param.fileExtension = "png";
        assertEquals("data/index/2/3.png of Image {level=4, sceneName=CBD, layerName=Image@CBD} as ann:pw",
                text(user.getData("CBD", "Image@CBD", param).dataContent));

        // The same param is switched to a by-path lookup. The relative path appears as given and
        // only compressType is sent, so index, level, scene and layer are left out of the request.
        param.dataFindType = DataFindType.FINDBYPATH;
        param.relativePath = "4/2/3.png";
        param.compressType = CompressType.NONE;
        assertEquals("data/path/4/2/3.png of Image {compressType=NONE} as ann:pw",
                text(user.getData(param).dataContent));
    }

    @Test
    public void tilesRevisionInfo() throws Exception {
        // Revision 2 of Image lists exactly two changed tiles, in this order.
        assertEquals(Arrays.asList("1/0/0.png", "1/1/0.png"), provider.getTilesRevisionInfo("Image", 2).changedTiles);
    }

    @Test(expected = RealspaceException.class)
    public void unknownRevision() throws Exception {
        // Revision 3 is unknown to the service and comes back as the checked RealspaceException.
        provider.getTilesRevisionInfo("Image", 3);
    }

    @Test(expected = ServiceRuntimeException.class)
    public void unknownScene() throws Exception {
        // An unknown scene surfaces as the runtime ServiceRuntimeException, unlike an unknown
        // revision.
        provider.getSceneInfo("Nowhere");
    }

    @Test
    public void emptyServiceUrl() throws Exception {
        // A root URL made only of blanks and a slash yields an empty list of scene names rather
        // than an error.
        assertEquals(new ArrayList<String>(), new RestRealspaceProvider(setting(" / ")).getSceneNames());
    }
}
