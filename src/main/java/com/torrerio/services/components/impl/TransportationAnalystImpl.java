/*
 * Serves network analysis requests by passing each one to the TransportationAnalystProvider
 * registered for the named network dataset. setComponentContext builds the name-to-provider map.
 * It skips objects that are not analyst providers, providers with a null name, and repeated names,
 * where the first provider wins. It sets initialized only when at least one name was registered.
 * Every analysis method goes through getProvider, which throws IllegalStateException before a
 * successful setup and IllegalArgumentException for an unknown name, and then passes the remaining
 * arguments to that provider. dispose walks the map and disposes the providers that implement
 * Disposable.
 */
package com.torrerio.services.components.impl;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import com.torrerio.services.components.Component;
import com.torrerio.services.components.ComponentContext;
import com.torrerio.services.components.ComponentContextAware;
import com.torrerio.services.components.TransportationAnalyst;
import com.torrerio.services.components.commontypes.ClosestFacilityPaths;
import com.torrerio.services.components.commontypes.LocationAnalystParameter;
import com.torrerio.services.components.commontypes.LocationAnalystResult;
import com.torrerio.services.components.commontypes.MTSPPaths;
import com.torrerio.services.components.commontypes.Paths;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.PrjCoordSys;
import com.torrerio.services.components.commontypes.ServiceAreaResults;
import com.torrerio.services.components.commontypes.TSPPaths;
import com.torrerio.services.components.commontypes.TransportationAnalystParameter;
import com.torrerio.services.components.resource.TransportationAnalystImplResource;
import com.torrerio.services.components.spi.Disposable;
import com.torrerio.services.components.spi.TransportationAnalystProvider;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.Tool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

@Component(type = "TransportationAnalyst",
        providerTypes = TransportationAnalystProvider.class,
        optional = false,
        nameMapping = NetworkDatasetNameMapping.class)
public class TransportationAnalystImpl
        implements ComponentContextAware, TransportationAnalyst, Disposable {
    /**
     * Filled only by setComponentContext, with one entry per distinct network name. dispose walks
     * it, and getProvider reads it when no context is set.
     */
    private Map<String, TransportationAnalystProvider> providersByNetworkName;
    /**
     * True only after setComponentContext registered at least one network name. Until then every
     * getProvider call throws IllegalStateException.
     */
    private boolean initialized;
    /**
     * Registered names in the order their providers were listed. It stays null until
     * setComponentContext gets as far as counting names.
     */
    private String[] networkDataNames;

    /**
     * Shared by all instances to format messages by TransportationAnalystImplResource constant
     * names.
     */
    private static ResourceManager resourceManager;

    static {
        resourceManager = new ResourceManager(
                "com.torrerio.services.components.TransportationAnalystImplResource");
    }

    /**
     * Built for the JVM default locale. It lets the logger turn resource enum constants into
     * localized text.
     */
    private IMessageConveyor messageConveyor;

    private LocLoggerFactory locLoggerFactory;
    private LocLogger logger;
    private ComponentContext componentContext;

    /**
     * Starts with an empty map, not initialized and no context, so analysis calls fail until
     * setComponentContext succeeds.
     */
    public TransportationAnalystImpl() {
        providersByNetworkName = new HashMap<String, TransportationAnalystProvider>();
        initialized = false;

        messageConveyor = new MessageConveyor(Locale.getDefault());
        locLoggerFactory = new LocLoggerFactory(messageConveyor);
        logger = locLoggerFactory.getLocLogger(getClass());
        componentContext = null;
    }

    @Override
    public void setComponentContext(ComponentContext componentContext) {
        // A null context is only logged at the end of this method and leaves the instance
        // uninitialized.
        if (null != componentContext) {
            this.componentContext = componentContext;

            // Providers are requested as plain Object so that entries of the wrong type can be
            // spotted and logged instead of being filtered out silently.
            List<Object> providers = componentContext.getProviders(Object.class);
            // A null provider list ends setup early, leaving initialized false.
            if (null == providers) {
                logger.error(this.resolveResource(TransportationAnalystImplResource.NULL_PROVIDER_LIST));
                return;
            }

            List<TransportationAnalystProvider> analystProviders = new ArrayList<>();
            for (Object tmp : providers) {
                if (tmp instanceof TransportationAnalystProvider) {
                    analystProviders.add((TransportationAnalystProvider) tmp);
                } else {
                    //1.无效的TransportationAnalystProvider对象实例跳过；
                    logger.warn(TransportationAnalystImplResource.INVALID_PROVIDER_FOUND);
                }
            }

            // If no object in the list is an analyst provider, setup stops here and the instance
            // stays uninitialized.
            if (0 == analystProviders.size()) {
                //2.没有获得可用的TransportationAnalystProvider实例，服务不可用；
                logger.error(resourceManager.getMessage(TransportationAnalystImplResource.NO_VALID_PROVIDER_FOUND.name()));
                return;
            }

            List<String> netDataNames = new ArrayList<>();
            for (TransportationAnalystProvider provider : analystProviders) {
                //3.TransportationAnalystProvider对象实例不应该返回空的网络数据集名称；
                String curName = provider.getNetworkDataName();
                // A provider with no network name cannot be looked up, so it is left out of the
                // map.
                if (null == curName) {
                    logger.warn(resourceManager.getMessage(
                            TransportationAnalystImplResource.NULL_NETWORK_DATA_NAME.name()));
                    continue;
                }

                //4.多个TransportationAnalystProvider对象实例返回了相同的网络数据集名称；
                if (!netDataNames.contains(curName)) {
                    netDataNames.add(curName);
                    providersByNetworkName.put(curName, provider);
                } else {
                    //重复的网络数据集名称，其中{0}为重复的名称；
                    logger.warn(resourceManager.getMessage(TransportationAnalystImplResource.SAME_NETWORK_DATA_NAME.name()),
                            curName);
                    continue;
                }
            }

            //没有可用的网络数据集时服务不可用；
            if (0 == netDataNames.size()) {
                this.networkDataNames = new String[0];
                initialized = false;
            } else {
                initialized = true;
                networkDataNames = new String[netDataNames.size()];
                netDataNames.toArray(networkDataNames);
            }
        } else {
            //组件上下文不应该为null;
            logger.error(resolveResource(TransportationAnalystImplResource.NULL_COMPONENT_CONTEXT));
        }
    }

    /**
     * Returns the constant unchanged. The logger itself turns it into text through the message
     * conveyor.
     */
    private TransportationAnalystImplResource resolveResource(
            TransportationAnalystImplResource res) {
        return res;
    }

    /**
     * A provider that throws while disposing is logged with its network name and the loop moves
     * on. Providers that do not implement Disposable get only a debug message.
     */
    @Override
    public void dispose() {
        Iterator<Map.Entry<String, TransportationAnalystProvider>> it =
                providersByNetworkName.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TransportationAnalystProvider> entry = it.next();
            TransportationAnalystProvider provider = entry.getValue();
            // The name is read before disposing so that it is still available for the log messages
            // afterwards.
            String networkDataName = provider.getNetworkDataName();

            if (provider instanceof Disposable) {
                Disposable dp = (Disposable) provider;
                try {
                    dp.dispose();
                } catch (Exception e) {
                    logger.warn(resolveResource(TransportationAnalystImplResource.DISPOSE_PROVIDER_EXCEPTION),
                            networkDataName,
                            Tool.getExceptionMsg("", e));
                    continue;
                }

                logger.debug(resourceManager.getMessage(
                        TransportationAnalystImplResource.DISPOSE_PROVIDER_SUCCESS.name(), networkDataName));
            } else {
                logger.debug(resourceManager.getMessage(
                        TransportationAnalystImplResource.DISPOSE_UNSUPPORTED.name(), networkDataName));
            }
        }
    }

    /**
     * Lookup goes through the context's NetworkDatasetNameSelector when a context is set, and
     * otherwise through the local map. It never returns null.
     */
    private TransportationAnalystProvider getProvider(String networkDataName) {
        if (!initialized) {
            throw new IllegalStateException();
        }

        TransportationAnalystProvider result;
        if (componentContext != null) {
            List selectors = new ArrayList<>();
            NetworkDatasetNameSelector selector = new NetworkDatasetNameSelector(
                    networkDataName);
            selectors.add(selector);
            result = componentContext.getProvider(
                    TransportationAnalystProvider.class, selectors);
        } else {
            result = providersByNetworkName.get(networkDataName);
        }
        // An unknown network name becomes an unchecked IllegalArgumentException that carries the
        // name.
        if (result == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(
                    TransportationAnalystImplResource.NOEXIST_NETWORK_DATA_NAME.name(), networkDataName));
        }
        return result;
    }

    @Override
    public double[][] computeWeightMatrix(int[] nodeIDs, String networkDataName,
                                          TransportationAnalystParameter parameter) {
        TransportationAnalystProvider provider = getProvider(networkDataName);
        return provider.computeWeightMatrix(nodeIDs, parameter);
    }

    @Override
    public double[][] computeWeightMatrix(Point2D[] points, String networkDataName,
                                          TransportationAnalystParameter parameter) {
        TransportationAnalystProvider provider = getProvider(networkDataName);
        return provider.computeWeightMatrix(points, parameter);
    }

    @Override
    public ClosestFacilityPaths<Integer> findClosestFacility(int[] eventNodeIDs, int facilityNodeID,
                                                             int numPaths, boolean isAnalyzeById, double maxWeight,
                                                             String networkDataName, TransportationAnalystParameter parameter) {
        TransportationAnalystProvider provider = getProvider(networkDataName);
        return provider.findClosestFacility(eventNodeIDs, facilityNodeID,
                numPaths, isAnalyzeById, maxWeight, parameter);
    }

    @Override
    public ClosestFacilityPaths<Point2D> findClosestFacility(Point2D[] eventPoints, Point2D facilityPoint,
                                                             int numPaths, boolean isAnalyzeById, double maxWeight,
                                                             String networkDataName, TransportationAnalystParameter parameter) {
        TransportationAnalystProvider provider = getProvider(networkDataName);
        return provider.findClosestFacility(eventPoints, facilityPoint,
                numPaths, isAnalyzeById, maxWeight, parameter);
    }

    @Override
    public LocationAnalystResult findLocation(LocationAnalystParameter parameter, String networkName) {
        TransportationAnalystProvider provider = getProvider(networkName);
        return provider.findLocation(parameter);
    }

    /**
     * The provider receives the node ids before the center ids, the reverse of this method's
     * parameter order.
     */
    @Override
    public MTSPPaths<Integer> findMTSPPath(int[] centerNodeIDs, int[] nodeIDs,
                                           boolean isAnalyzeById, String networkDataName, TransportationAnalystParameter parameter) {
        TransportationAnalystProvider provider = getProvider(networkDataName);
        return provider.findMTSPPath(nodeIDs, centerNodeIDs, isAnalyzeById,
                parameter);
    }

    /**
     * Point version of the multi-center path. It also passes points before centerPoints to the
     * provider.
     */
    @Override
    public MTSPPaths<Point2D> findMTSPPath(Point2D[] centerPoints, Point2D[] points,
                                           boolean isAnalyzeById, String networkDataName, TransportationAnalystParameter parameter) {
        TransportationAnalystProvider provider = getProvider(networkDataName);
        return provider.findMTSPPath(points, centerPoints, isAnalyzeById, parameter);
    }

    @Override
    public Paths findPath(int[] nodeIDs, boolean hasLeastEdgeCount,
                          String networkDataName, TransportationAnalystParameter parameter) {
        TransportationAnalystProvider provider = getProvider(networkDataName);
        return provider.findPath(nodeIDs, hasLeastEdgeCount, parameter);
    }

    @Override
    public Paths findPath(Point2D[] points, boolean hasLeastEdgeCount,
                          String networkDataName, TransportationAnalystParameter parameter) {
        TransportationAnalystProvider provider = getProvider(networkDataName);
        return provider.findPath(points, hasLeastEdgeCount, parameter);
    }

    @Override
    public ServiceAreaResults<Integer> findServiceArea(int[] centerNodeIDs, double[] weights, boolean isFromCenter,
                                                       boolean isAnalyzeById, String networkDataName, TransportationAnalystParameter parameter) {
        TransportationAnalystProvider provider = getProvider(networkDataName);
        return provider.findServiceArea(centerNodeIDs, weights, isFromCenter,
                isAnalyzeById, parameter);
    }

    @Override
    public ServiceAreaResults<Point2D> findServiceArea(Point2D[] centerPoints, double[] weights, boolean isFromCenter,
                                                       boolean isAnalyzeById, String networkDataName, TransportationAnalystParameter parameter) {
        TransportationAnalystProvider provider = getProvider(networkDataName);
        return provider.findServiceArea(centerPoints, weights, isFromCenter,
                isAnalyzeById, parameter);
    }

    @Override
    public TSPPaths findTSPPath(int[] nodeIDs, boolean hasLeastEdgeCount,
                                String networkDataName, TransportationAnalystParameter parameter) {
        TransportationAnalystProvider provider = getProvider(networkDataName);
        return provider.findTSPPath(nodeIDs, hasLeastEdgeCount, parameter);
    }

    @Override
    public TSPPaths findTSPPath(Point2D[] points, boolean hasLeastEdgeCount,
                                String networkDataName, TransportationAnalystParameter parameter) {
        TransportationAnalystProvider provider = getProvider(networkDataName);
        return provider.findTSPPath(points, hasLeastEdgeCount, parameter);
    }

    /**
     * Wraps the provider's coordinate system in a new PrjCoordSys instead of returning the
     * provider's object directly.
     */
    @Override
    public PrjCoordSys getNetworkDataPrj(String networkDataName) {
        TransportationAnalystProvider provider = getProvider(networkDataName);
        return new PrjCoordSys(provider.getPrjCoordSys());
    }

    /**
     * Returns a copy, so callers cannot change the registered names. Before setup, or when no
     * names were registered, it returns an empty array.
     */
    @Override
    public String[] getNetworkDataNames() {
        if (null == networkDataNames || 0 == networkDataNames.length) {
            return new String[0];
        }

        return Arrays.copyOf(networkDataNames, networkDataNames.length);
    }

    /**
     * The weight value the provider returns is passed back unchanged.
     */
    @Override
    public double updateEdgeWeight(String networkDatasetName, int edgeID, int fromNodeID,
                                   int toNodeID, String weightName, double weightValue) {
        TransportationAnalystProvider provider = getProvider(networkDatasetName);
        return provider.updateEdgeWeight(edgeID, fromNodeID, toNodeID,
                weightName, weightValue);
    }

    /**
     * Same routing as updateEdgeWeight, but for turn weights at a node.
     */
    @Override
    public double updateTurnNodeWeight(String networkDatasetName, int edgeID, int fromNodeID,
                                       int toNodeID, String weightName, double weightValue) {
        TransportationAnalystProvider provider = getProvider(networkDatasetName);
        return provider.updateTurnNodeWeight(edgeID, fromNodeID, toNodeID,
                weightName, weightValue);
    }

    @Override
    public String[] getTurnWeightNames(String netWorkDatasetName) {
        TransportationAnalystProvider provider = getProvider(netWorkDatasetName);
        return provider.getTurnWeightNames();
    }

    @Override
    public String[] getWeightNames(String netWorkDatasetName) {
        TransportationAnalystProvider provider = getProvider(netWorkDatasetName);
        return provider.getWeightNames();
    }

    /**
     * Reloads only the model of the named network. The provider's success flag is returned as
     * given.
     */
    @Override
    public boolean reloadModel(String netWorkDatasetName) {
        TransportationAnalystProvider provider = getProvider(netWorkDatasetName);
        return provider.reloadModel();
    }
}
