/*
 * Declares network analyses addressed by network dataset name: weight matrices, closest facility,
 * location-allocation, multi-center and single traveling salesman paths, shortest paths and
 * service areas. It also declares edge and turn weight updates and model reload. Most analyses
 * come in two overloads, one taking network node IDs and one taking coordinate points. For closest
 * facility, MTSP and service area, the result's type parameter (Integer or Point2D) follows that
 * choice. getNetworkDataNames supplies the names the other methods take, as Example does before
 * findPath.
 */
package com.torrerio.services.components;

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
 * 交通网络分析组件：按网络数据集名称进行路径、旅行商、服务区、最近设施、选址分区等分析。
 */
public interface TransportationAnalyst {

    /**
     * Takes the same inputs as findPath: the node IDs here, or points in the next overload, plus
     * the parameter object.
     */
    double[][] computeWeightMatrix(int[] nodeIDs, String networkDataName, TransportationAnalystParameter parameter);

    double[][] computeWeightMatrix(Point2D[] points, String networkDataName, TransportationAnalystParameter parameter);

    /**
     * facilityIndex in each returned path is the position of that facility within facilityNodeIDs.
     */
    ClosestFacilityPaths<Integer> findClosestFacility(int[] facilityNodeIDs, int eventNodeID, int expectFacilityCount,
            boolean fromEvent, double maxWeight, String networkDataName, TransportationAnalystParameter parameter);

    ClosestFacilityPaths<Point2D> findClosestFacility(Point2D[] facilityPoints, Point2D eventPoint,
            int expectFacilityCount, boolean fromEvent, double maxWeight, String networkDataName,
            TransportationAnalystParameter parameter);

    /**
     * Takes the parameter before the network name, the reverse of the other methods' argument
     * order.
     */
    LocationAnalystResult findLocation(LocationAnalystParameter parameter, String networkDataName);

    /**
     * centerNodeIDs gives the centers, and nodeIDs the nodes the centers' paths reach.
     */
    MTSPPaths<Integer> findMTSPPath(int[] centerNodeIDs, int[] nodeIDs, boolean hasLeastTotalCost,
            String networkDataName, TransportationAnalystParameter parameter);

    MTSPPaths<Point2D> findMTSPPath(Point2D[] centerPoints, Point2D[] points, boolean hasLeastTotalCost,
            String networkDataName, TransportationAnalystParameter parameter);

    Paths findPath(int[] nodeIDs, boolean hasLeastEdgeCount, String networkDataName,
            TransportationAnalystParameter parameter);

    /**
     * Example calls this form with two points and false for hasLeastEdgeCount, then takes the
     * first path from the result.
     */
    Paths findPath(Point2D[] points, boolean hasLeastEdgeCount, String networkDataName,
            TransportationAnalystParameter parameter);

    ServiceAreaResults<Integer> findServiceArea(int[] centerNodeIDs, double[] weights, boolean isFromCenter,
            boolean isCenterMutuallyExclusive, String networkDataName, TransportationAnalystParameter parameter);

    ServiceAreaResults<Point2D> findServiceArea(Point2D[] centerPoints, double[] weights, boolean isFromCenter,
            boolean isCenterMutuallyExclusive, String networkDataName, TransportationAnalystParameter parameter);

    TSPPaths findTSPPath(int[] nodeIDs, boolean endNodeAssigned, String networkDataName,
            TransportationAnalystParameter parameter);

    TSPPaths findTSPPath(Point2D[] points, boolean endNodeAssigned, String networkDataName,
            TransportationAnalystParameter parameter);

    PrjCoordSys getNetworkDataPrj(String networkDataName);

    String[] getNetworkDataNames();

    double updateEdgeWeight(String networkDataName, int edgeID, int fromNodeID, int toNodeID, String weightName,
            double weightValue);

    /**
     * 更新转向结点 nodeID 上从边 fromEdgeID 转到边 toEdgeID 的转向权值。
     */
    double updateTurnNodeWeight(String networkDataName, int nodeID, int fromEdgeID, int toEdgeID,
            String turnWeightField, double weightValue);

    String[] getTurnWeightNames(String networkDataName);

    String[] getWeightNames(String networkDataName);

    /**
     * Reports success as a boolean rather than throwing.
     */
    boolean reloadModel(String networkDataName);
}
