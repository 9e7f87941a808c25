/*
 * Stand-in for the host's device class registry (host API): which driver
 * class serves a sysObjectID for a given driver type, read from
 * DevClass.properties (<sysObjId>.<type>=class).
 */
package com.hp.nis.doloader.tornado;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DevClass {

    public static Object getDriver(String sysObjId, String type) {
        Properties registry = new Properties();
        try (InputStream in = DevClass.class.getResourceAsStream("DevClass.properties")) {
            registry.load(in);
            String className = registry.getProperty(sysObjId + "." + type);
            if (className == null)
                return null;
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (IOException | ReflectiveOperationException e) {
            return null;
        }
    }
}
