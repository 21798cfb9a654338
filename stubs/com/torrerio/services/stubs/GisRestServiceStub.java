package com.torrerio.services.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the remote GIS REST service that the REST providers call (a host program that is not rebuilt here).
 * One JDK HttpServer on localhost; the service root is http://localhost:PORT/rest. It keeps in memory what clients
 * send and answers from that. Usage: {@code java ... GisRestServiceStub PORT}.
 */
public class GisRestServiceStub {

    private final HttpServer server;
    public final StubStore store = new StubStore();

    private GisRestServiceStub(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the stand-in on the given port (0 for an ephemeral one).
     */
    public static GisRestServiceStub start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        GisRestServiceStub stub = new GisRestServiceStub(server);
        server.createContext("/rest/data", new DataEndpoints(stub.store));
        server.createContext("/rest/maps", new MapEndpoints(stub.store));
        server.createContext("/rest/realspace", new RealspaceEndpoints());
        server.createContext("/rest/spatialanalyst", new SpatialAnalystEndpoints(stub.store));
        server.createContext("/rest/networkanalyst", new NetworkEndpoints());
        server.createContext("/rest/traffictransferanalyst", new TrafficTransferEndpoints());
        server.start();
        return stub;
    }

    public String getRootUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/rest";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GisRestServiceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("GIS REST service stand-in at " + stub.getRootUrl());
    }
}
