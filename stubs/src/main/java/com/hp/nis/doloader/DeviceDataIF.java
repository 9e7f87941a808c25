/*
 * Stand-in for the configuration manager's device data marker (host API).
 */
package com.hp.nis.doloader;

public interface DeviceDataIF {
}
