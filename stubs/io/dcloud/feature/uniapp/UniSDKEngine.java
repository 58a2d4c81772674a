package io.dcloud.feature.uniapp;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the uni-app runtime's engine, which no registry serves: it keeps each registered
 * module class under its script name so that the host can find it again.
 */
public class UniSDKEngine {

    private static final Map<String, Class<?>> modules = new HashMap<>();

    public static void registerUniModule(String moduleName, Class<?> moduleClass) {
        modules.put(moduleName, moduleClass);
    }

    public static Class<?> getUniModule(String moduleName) {
        return modules.get(moduleName);
    }
}
