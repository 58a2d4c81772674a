/*
 * Drives the search plug-in the way the uni-app host would, through the module registry and the
 * script methods. The SDK's HTTP requests go through a proxy port that points at the local
 * web-service server. Distance answers are compared with route totals to check that both agree on
 * the same metres, and callbacks are checked to reach only the request that made them.
 */
package com.velrotor.amapuni.search;

import static com.velrotor.amapuni.search.AMapSearchPluginExample.await;
import static com.velrotor.amapuni.search.AMapSearchPluginExample.createModule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.ServiceSettings;
import com.velrotor.amapuni.search.distance.AMapDistanceSearchManager;
import com.velrotor.amapuni.search.distance.AMapDistanceSearchModule;
import com.velrotor.amapuni.search.route.AMapRouteSearchModule;

import io.dcloud.feature.uniapp.UniSDKEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each job as the host reaches it: initPlugin, the class registered under a script name, its
 * script method. The SDK searches against the web-service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AMapSearchPluginTest {

    /**
     * B lies between A and C in both latitude and longitude, so A to B to C makes a route with two
     * legs.
     */
    private static final String A = "{\"latitude\":39.90,\"longitude\":116.40}";
    private static final String B = "{\"latitude\":39.92,\"longitude\":116.41}";
    private static final String C = "{\"latitude\":39.95,\"longitude\":116.45}";

    private Application application;
    /**
     * Shared by the helpers. await returns as soon as this holds anything, so a test making a
     * second request must clear it first.
     */
    private final AtomicReference<Object> answer = new AtomicReference<>();

    @Before
    public void start() throws Exception {
        // Runs before each test and starts a new server, which also resets http.proxyPort after
        // totalDistanceReportsAFailedLeg points it at a closed port.
        application = AMapSearchPluginExample.start();
    }

    private JSONObject distance(String options) throws Exception {
        AMapDistanceSearchModule module = (AMapDistanceSearchModule) createModule("AMap-Search-Distance", application);
        module.calculateRouteDistance(JSON.parseObject(options), answer::set);
        return (JSONObject) await(answer);
    }

    private JSONObject totalDistance(String points) throws Exception {
        AMapDistanceSearchModule module = (AMapDistanceSearchModule) createModule("AMap-Search-Distance", application);
        // The type 1 is passed unchanged to the manager. The result comes back synchronously, so
        // no await is needed.
        return module.calculateRouteTotalDistance(JSON.parseArray(points), 1);
    }

    @Test
    public void initPluginRegistersBothModules() {
        assertEquals(AMapRouteSearchModule.class, UniSDKEngine.getUniModule("AMap-Search-Route"));
        assertEquals(AMapDistanceSearchModule.class, UniSDKEngine.getUniModule("AMap-Search-Distance"));
    }

    @Test
    public void eachDistanceRequestIsMeasuredFromEachOrigin() throws Exception {
        // An invalid request goes first, on its own module, so the test can check that it gets its
        // own 1901 and not the valid request's answer.
        AtomicReference<Object> first = new AtomicReference<>();
        ((AMapDistanceSearchModule) createModule("AMap-Search-Distance", application)).calculateRouteDistance(JSON.parseObject("{}"), first::set);
        JSONObject result = distance("{\"origins\":[" + C + "," + A + "],\"destination\":" + C + ",\"type\":1}");
        assertEquals(1000, result.getIntValue("errorCode"));
        assertEquals(1901, ((JSONObject) await(first)).getIntValue("errorCode"));
        JSONArray items = result.getJSONArray("distanceResults");
        assertEquals(2, items.size());
        // The first origin is C itself, so its distance is 0.
        assertEquals(0, items.getJSONObject(0).getFloatValue("distance"), 0);
        // A to C measured by the distance search must equal the route total for the same two
        // points.
        assertEquals(totalDistance("[" + A + "," + C + "]").getFloatValue("totalDistance"),
                items.getJSONObject(1).getFloatValue("distance"), 0);
    }

    @Test
    public void distanceIsRefusedWithoutPrivacyOrDestination() throws Exception {
        // Clearing the manager singleton keeps the next call from reusing a manager built while
        // privacy was agreed.
        Field instance = AMapDistanceSearchManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ServiceSettings.updatePrivacyAgree(application, false);
        assertEquals(10001, distance("{}").getIntValue("errorCode"));
        ServiceSettings.updatePrivacyAgree(application, true);
        // Without this, await would return the 10001 answer at once.
        answer.set(null);
        JSONObject result = distance("{\"origins\":[" + A + "],\"type\":1}");
        // A request with no destination is refused with 1901 and no results list.
        assertEquals(1901, result.getIntValue("errorCode"));
        assertFalse(result.containsKey("distanceResults"));
    }

    @Test
    public void totalDistanceAddsTheLegs() throws Exception {
        float first = totalDistance("[" + A + "," + B + "]").getFloatValue("totalDistance");
        float second = totalDistance("[" + B + "," + C + "]").getFloatValue("totalDistance");
        assertTrue(first > 0 && second > 0);
        // A delta of 0 requires the three-point total to equal the two two-point totals exactly.
        assertEquals(first + second, totalDistance("[" + A + "," + B + "," + C + "]").getFloatValue("totalDistance"), 0);
        JSONObject single = totalDistance("[" + A + "]");
        assertEquals(0, single.getFloatValue("totalDistance"), 0);
        assertEquals(0, single.getFloatValue("totalDuration"), 0);
    }

    @Test
    public void totalDistanceReportsAFailedLeg() throws Exception {
        // Binding port 0 and then closing the socket yields a port nothing listens on, so the
        // proxied request fails to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        JSONObject result = totalDistance("[" + A + "," + B + "]");
        assertEquals(1806, result.getIntValue("errorCode"));
        // The failure gives no totalDistance key at all.
        assertFalse(result.containsKey("totalDistance"));
    }

    @Test
    public void driveRouteGoesThroughThePassedByPoint() throws Exception {
        AMapRouteSearchModule module = (AMapRouteSearchModule) createModule("AMap-Search-Route", application);
        AtomicReference<Object> first = new AtomicReference<>();
        module.calculateDriveRoute(JSON.parseObject("{\"fromAndTo\":{\"from\":" + A + ",\"to\":" + B + "}}"), first::set);
        // Both searches run on the same module, and each must reach its own callback.
        module.calculateDriveRoute(JSON.parseObject("{\"fromAndTo\":{\"from\":" + A + ",\"to\":" + C + "},\"passedByPoints\":[" + B + "]}"), answer::set);
        JSONObject result = (JSONObject) await(answer);
        assertEquals(1000, result.getIntValue("errorCode"));
        JSONObject route = result.getJSONObject("driveRouteResult");
        // The start is A and the target is C, read back through the converter's JSON.
        assertEquals(39.90, route.getJSONObject("startPos").getDoubleValue("latitude"), 1e-9);
        assertEquals(116.45, route.getJSONObject("targetPos").getDoubleValue("longitude"), 1e-9);
        JSONArray paths = route.getJSONArray("paths");
        assertEquals(1, paths.size());
        assertEquals(1000, ((JSONObject) await(first)).getIntValue("errorCode"));
        JSONArray steps = paths.getJSONObject(0).getJSONArray("steps");
        // The server makes one step per leg, A to B and then B to C, so the passed-by point shows
        // up as a second step.
        assertEquals(2, steps.size());
        assertEquals(steps.getJSONObject(0).getFloatValue("distance") + steps.getJSONObject(1).getFloatValue("distance"),
                paths.getJSONObject(0).getFloatValue("distance"), 0);
    }

    @Test
    public void driveRouteWithoutTargetIsRefusedAtOnce() throws Exception {
        AMapRouteSearchModule module = (AMapRouteSearchModule) createModule("AMap-Search-Route", application);
        module.calculateDriveRoute(JSON.parseObject("{\"fromAndTo\":{\"from\":" + A + "}}"), answer::set);
        // Read without await: the refusal must arrive before calculateDriveRoute returns.
        assertEquals(1901, ((JSONObject) answer.get()).getIntValue("errorCode"));
    }
}
