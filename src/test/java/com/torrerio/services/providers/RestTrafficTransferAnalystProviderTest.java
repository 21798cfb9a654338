/*
 * Checks RestTrafficTransferAnalystProvider against a two-line bus network from GisRestServiceStub
 * whose lines meet at Central Square. The provider is configured only through setProviderContext
 * in start and reused by every test. Tests find solutions by stop IDs and by coordinates, rebuild
 * a guide from the lines of a chosen solution, and look up stops by keyword. The parameter helper
 * fixes tactic, preference and walking ratio, so only the solution count varies.
 */
package com.torrerio.services.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.TrafficTransferAnalystParameter;
import com.torrerio.services.components.commontypes.TransferGuide;
import com.torrerio.services.components.commontypes.TransferLine;
import com.torrerio.services.components.commontypes.TransferPreference;
import com.torrerio.services.components.commontypes.TransferSolutions;
import com.torrerio.services.components.commontypes.TransferStopInfo;
import com.torrerio.services.components.commontypes.TransferTactic;
import com.torrerio.services.stubs.GisRestServiceStub;
import com.torrerio.services.stubs.StubContainer;

/**
 * RestTrafficTransferAnalystProvider -> the stand-in's bus network: Line 1 rides stops 1, 2, 3 (North Station (0,200),
 * Central Square (100,100), South Station (200,0)), Line 2 rides stops 4, 2, 5 (West Market (0,100), Central Square,
 * East Harbor (200,100)).
 */
public class RestTrafficTransferAnalystProviderTest {

    /**
     * Tolerance for comparing the computed total distance.
     */
    private static final double DELTA = 1e-6;
    private static GisRestServiceStub stub;
    private static RestTrafficTransferAnalystProvider provider;

    @BeforeClass
    public static void start() throws Exception {
        stub = GisRestServiceStub.start(0);
        RestTrafficTransferAnalystProviderSetting setting = new RestTrafficTransferAnalystProviderSetting();
        setting.restServiceRootURL = stub.getRootUrl() + "/";
        provider = new RestTrafficTransferAnalystProvider();
        provider.setProviderContext(new StubContainer().config(setting));
    }

    @AfterClass
    public static void stop() {
        stub.stop();
    }

    private static TrafficTransferAnalystParameter parameter(int solutionCount) {
        TrafficTransferAnalystParameter parameter = new TrafficTransferAnalystParameter();
        parameter.solutionCount = solutionCount;
        parameter.transferTactic = TransferTactic.LESS_TRANSFER;
        parameter.transferPreference = TransferPreference.NONE;
        // A fractional-free walking ratio of 10 is sent with every request; the locale test relies
        // on it being formatted the same everywhere.
        parameter.walkingRatio = 10;
        return parameter;
    }

    @Test
    public void serviceName() {
        assertEquals("Bus", provider.getName());
    }

    @Test
    public void findTransferSolutionsByStopIDsAndByPoints() {
        // under a locale with a decimal comma: the walking ratio goes with a point all the same
        Locale locale = Locale.getDefault();
        // This changes the JVM-wide default locale, so the finally block must restore it or later
        // tests would run under German number formatting.
        Locale.setDefault(Locale.GERMANY);
        try {
            TransferSolutions direct = provider.findTransferSolutions(1, 3, parameter(3));
            assertEquals(1, direct.solutionItems.length);
            assertEquals("Line 1", direct.solutionItems[0][0].lineName);
            assertEquals("South Station", direct.solutionItems[0][0].endStopName);
            assertEquals(0, direct.defaultGuide.transferCount);

            TransferSolutions changing = provider.findTransferSolutions(new Point2D(10, 190), new Point2D(190, 90),
                    parameter(3));
            TransferLine[] lines = changing.solutionItems[0];
            assertEquals(2, lines.length);
            assertEquals("North Station", lines[0].startStopName);
            assertEquals("Central Square", lines[1].startStopName);
            assertEquals("East Harbor", lines[1].endStopName);
            assertEquals(1, changing.defaultGuide.transferCount);
            // A solution count of zero gives an empty array rather than an error.
            assertEquals(0, provider.findTransferSolutions(1, 3, parameter(0)).solutionItems.length);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void findTransferPathForChosenLines() {
        // Stops 1 and 5 need a change at Central Square, so the chosen solution's lines give a
        // guide of two items.
        TransferLine[] lines = provider.findTransferSolutions(1, 5, parameter(1)).solutionItems[0];
        TransferGuide guide = provider.findTransferPath(1, 5, lines);
        assertEquals(2, guide.items.length);
        assertEquals("Line 2", guide.items[1].lineName);
        // The expected distance sums the legs. North Station (0,200) to Central Square (100,100)
        // is hypot(100,100), about 141.42, and Central Square to East Harbor (200,100) adds 100.
        assertEquals(Math.hypot(100, 100) + 100, guide.totalDistance, DELTA);

        TransferLine line2 = new TransferLine();
        line2.lineID = 2;
        line2.endStopIndex = 2;
        guide = provider.findTransferPath(new Point2D(0, 100), new Point2D(200, 100), new TransferLine[] {line2});
        assertEquals("West Market", guide.items[0].startStopName);
        assertEquals(0, guide.transferCount);
        try {
            // An empty line array must raise IllegalArgumentException; fail() catches the case
            // where it does not.
            provider.findTransferPath(1, 5, new TransferLine[0]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void findStopsByKeyWord() {
        // The lowercase keyword still matches both Station stops. With the flag true each result
        // carries its position, so stops[1] is South Station, ID 3, at (200,0).
        TransferStopInfo[] stops = provider.findStopsByKeyWord("station", true);
        assertEquals(2, stops.length);
        assertEquals(3, stops[1].stopID);
        assertEquals(new Point2D(200, 0), stops[1].position);

        stops = provider.findStopsByKeyWord("Central Square", false);
        assertEquals(1, stops.length);
        assertEquals("Central Square", stops[0].name);
        // With the flag false the stop comes back without a position.
        assertNull(stops[0].position);
        // A keyword matching no stop name gives an empty array, not null.
        assertEquals(0, provider.findStopsByKeyWord("100%", false).length);
    }
}
