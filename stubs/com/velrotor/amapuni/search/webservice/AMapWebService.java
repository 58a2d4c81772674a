/*
 * Every path is answered with status 1 and infocode 10000, never with the error status the real
 * AMap web service gives for a bad key or bad parameters. Paths other than the two handled get
 * only that status block.
 */
package com.velrotor.amapuni.search.webservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for AMap's web service, which the real search SDK calls and which can't be reached
 * here. It answers /v3/distance and /v3/direction/driving from the request's form fields, with
 * great-circle metres and those metres at one fixed speed: there is no road network.
 */
public class AMapWebService {

    private static final double EARTH_RADIUS = 6371000;
    private static final double SPEED = 10; // metres a second

    /**
     * Starts the server on 127.0.0.1 and returns its port.
     */
    public static int start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", AMapWebService::handle);
        server.start();
        return server.getAddress().getPort();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("status", "1");
        answer.put("info", "OK");
        answer.put("infocode", "10000");
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/v3/distance")) {
            JSONArray results = new JSONArray();
            // The type field is ignored, so every request gets great-circle metres. The real
            // /v3/distance gives driving distance for type 1 and straight-line distance only for
            // type 0.
            for (String origin : form.getOrDefault("origins", "").split("\\|")) {
                double metres = metres(origin, form.get("destination"));
                JSONObject result = new JSONObject();
                result.put("origin_id", String.valueOf(results.size() + 1));
                result.put("dest_id", "1");
                result.put("distance", String.valueOf(Math.round(metres)));
                result.put("duration", String.valueOf(Math.round(metres / SPEED)));
                results.add(result);
            }
            answer.put("count", String.valueOf(results.size()));
            answer.put("results", results);
        } else if (path.endsWith("/v3/direction/driving")) {
            String waypoints = form.getOrDefault("waypoints", "");
            String[] points = (form.get("origin") + (waypoints.isEmpty() ? "" : ";" + waypoints)
                    + ";" + form.get("destination")).split(";");
            JSONArray steps = new JSONArray();
            long distance = 0;
            for (int i = 0; i < points.length - 1; i++) {
                long metres = Math.round(metres(points[i], points[i + 1]));
                distance += metres;
                JSONObject step = new JSONObject();
                step.put("instruction", "Drive to " + points[i + 1]);
                step.put("road", "Leg " + (i + 1));
                step.put("distance", String.valueOf(metres));
                step.put("duration", String.valueOf(Math.round(metres / SPEED)));
                step.put("polyline", points[i] + ";" + points[i + 1]);
                steps.add(step);
            }
            JSONObject drivePath = new JSONObject();
            drivePath.put("distance", String.valueOf(distance));
            drivePath.put("duration", String.valueOf(Math.round(distance / SPEED)));
            drivePath.put("strategy", form.get("strategy"));
            drivePath.put("steps", steps);
            JSONObject route = new JSONObject();
            route.put("origin", form.get("origin"));
            route.put("destination", form.get("destination"));
            route.put("paths", new JSONArray().fluentAdd(drivePath));
            answer.put("count", "1");
            answer.put("route", route);
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Great-circle metres between two "lng,lat" points.
     */
    private static double metres(String from, String to) {
        String[] a = from.split(",");
        String[] b = to.split(",");
        double lat1 = Math.toRadians(Double.parseDouble(a[1]));
        double lat2 = Math.toRadians(Double.parseDouble(b[1]));
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(Double.parseDouble(b[0]) - Double.parseDouble(a[0]));
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
    }
}
