/*
 * Contract for a network analysis provider bound to one network dataset. Nearly every analysis has
 * two overloads, one taking network node IDs as int and one taking Point2D coordinates. Where the
 * result type is generic, it follows the input as Integer or Point2D. Analyses share a
 * TransportationAnalystParameter, except findLocation, which has its own parameter object.
 * NetworkDatasetNameMapping reads getNetworkDataName, so that value is how
 * NetworkDatasetNameSelector picks a provider.
 */
package com.torrerio.services.components.spi;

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

/**
 * 交通网络分析服务提供者，对应一个网络数据集。
 */
public interface TransportationAnalystProvider {

    /**
     * Both overloads return a two-dimensional double array computed for the given nodes or points.
     */
    double[][] computeWeightMatrix(int[] nodes, TransportationAnalystParameter parameter);

    double[][] computeWeightMatrix(Point2D[] points, TransportationAnalystParameter parameter);

    /**
     * Takes the facilities, a single event, an expected facility count, the fromEvent direction
     * flag and a maxWeight limit.
     */
    ClosestFacilityPaths<Integer> findClosestFacility(int[] facilities, int event, int expectFacilityCount,
            boolean fromEvent, double maxWeight, TransportationAnalystParameter parameter);

    ClosestFacilityPaths<Point2D> findClosestFacility(Point2D[] facilities, Point2D event, int expectFacilityCount,
            boolean fromEvent, double maxWeight, TransportationAnalystParameter parameter);

    LocationAnalystResult findLocation(LocationAnalystParameter parameter);

    MTSPPaths<Integer> findMTSPPath(int[] nodes, int[] centers, boolean hasLeastTotalCost,
            TransportationAnalystParameter parameter);

    MTSPPaths<Point2D> findMTSPPath(Point2D[] nodes, Point2D[] centers, boolean hasLeastTotalCost,
            TransportationAnalystParameter parameter);

    Paths findPath(int[] nodes, boolean hasLeastEdgeCount, TransportationAnalystParameter parameter);

    Paths findPath(Point2D[] points, boolean hasLeastEdgeCount, TransportationAnalystParameter parameter);

    /**
     * weights is a double array given alongside the centers, together with the isFromCenter and
     * isCenterMutuallyExclusive flags.
     */
    ServiceAreaResults<Integer> findServiceArea(int[] centers, double[] weights, boolean isFromCenter,
            boolean isCenterMutuallyExclusive, TransportationAnalystParameter parameter);

    ServiceAreaResults<Point2D> findServiceArea(Point2D[] centers, double[] weights, boolean isFromCenter,
            boolean isCenterMutuallyExclusive, TransportationAnalystParameter parameter);

    TSPPaths findTSPPath(int[] nodes, boolean endNodeAssigned, TransportationAnalystParameter parameter);

    TSPPaths findTSPPath(Point2D[] points, boolean endNodeAssigned, TransportationAnalystParameter parameter);

    /**
     * Edge and turn weight updates name the weight field by string and return a double;
     * getWeightNames and getTurnWeightNames return weight names as string arrays.
     */
    double updateEdgeWeight(int edgeID, int fromNodeID, int toNodeID, String weightName, double weightValue);

    double updateTurnNodeWeight(int nodeID, int fromEdgeID, int toEdgeID, String turnWeightFieldName,
            double turnWeight);

    /**
     * 返回本服务提供者对应的网络数据集名称。
     */
    String getNetworkDataName();

    PrjCoordSys getPrjCoordSys();

    String[] getWeightNames();

    String[] getTurnWeightNames();

    boolean reloadModel();
}
