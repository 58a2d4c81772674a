package com.velrotor.amapuni.search;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.amap.api.services.core.ServiceSettings;
import com.velrotor.amapuni.search.webservice.AMapWebService;

import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays the uni-app host's part under Robolectric: starts the plug-in, creates the module
 * registered under -Dmodule and calls its script method -Dmethod with the -Dargs JSON array.
 */
@RunWith(RobolectricTestRunner.class)
public class AMapSearchPluginExample {

    /**
     * Points the SDK at the web-service stand-in, agrees to the SDK's privacy terms as the host
     * app does once its user has agreed, and starts the plug-in.
     */
    static Application start() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(AMapWebService.start()));
        ServiceSettings.getInstance().setProtocol(ServiceSettings.HTTP);
        Application application = RuntimeEnvironment.getApplication();
        ServiceSettings.updatePrivacyShow(application, true, true);
        ServiceSettings.updatePrivacyAgree(application, true);
        AMapSearchPlugin.initPlugin(application);
        return application;
    }

    /**
     * Creates the module registered under the script name, handing it the application's Context.
     */
    static UniModule createModule(String name, Application application) throws Exception {
        UniModule module = (UniModule) UniSDKEngine.getUniModule(name).getDeclaredConstructor().newInstance();
        module.mUniSDKInstance = new UniSDKInstance(application);
        return module;
    }

    /**
     * Runs the main looper until the callback has answered or a few seconds have passed.
     */
    static Object await(AtomicReference<Object> answer) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return answer.get();
    }

    @Test
    public void run() throws Exception {
        UniModule module = createModule(System.getProperty("module"), start());
        JSONArray args = JSON.parseArray(System.getProperty("args", "[]"));
        AtomicReference<Object> answer = new AtomicReference<>();
        UniJSCallback callback = data -> {
            System.out.println("callback: " + data);
            answer.set(data);
        };
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(System.getProperty("method")) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = types[i] == UniJSCallback.class ? callback : args.getObject(i, types[i]);
                }
                Object returned = method.invoke(module, values);
                if (returned != null) {
                    System.out.println("returned: " + returned);
                } else {
                    await(answer);
                }
            }
        }
    }
}
