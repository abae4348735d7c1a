/*
 * Reads Android system properties by reflection on android.os.SystemProperties.get(String), which
 * apps cannot call directly. Each method returns its default (false or "") when reflection throws
 * one of the caught checked exceptions, and logs the failure.
 */
package com.jaltatia.weather.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FeatureUtils {

    /**
     * Compares a build property with "neffos-rom". Failures are logged at error level with a stack
     * trace, unlike the debug logging of the other two methods.
     */
    public static boolean isNeffosRom() {
        boolean result = false;
        try {
            Class<?> classType = Class.forName("android.os.SystemProperties");
            Method getMethod = classType.getMethod("get", String.class);
            // get is static, so invoke ignores the class object passed as receiver.
            String idBase = (String) getMethod.invoke(classType, "ro.com.tplink.clientidbase");
            result =  "neffos-rom".equals(idBase);
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            e.printStackTrace();
            WeatherLog.error("ReflectUtil", "isNeffosRom", e);
        }
        return result;
    }

    public static String getModelDetail(){
        String detail = "";
        try
        {
            Class<?> classType = Class.forName("android.os.SystemProperties");
            Method getMethod = classType.getMethod("get", String.class);
            detail = (String) getMethod.invoke(classType, "persist.sys.model.info");
        }
        catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
        {
            WeatherLog.debug("ReflectUtil","SystemProperties getModelDetail get: ", e);
        }
        return detail;
    }

    /**
     * Returns the distribution channel reported to analytics, or "" when the property is absent or
     * reflection fails.
     */
    public static String getChannel() {
        String channel = "";
        try {
            Class<?> classType = Class.forName("android.os.SystemProperties");
            Method getMethod = classType.getMethod("get", String.class);
            channel = (String) getMethod.invoke(classType, "ro.product.channel");
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            WeatherLog.debug("ReflectUtil", "SystemProperties getChannel get: ", e);
        }
        return channel;
    }
}
