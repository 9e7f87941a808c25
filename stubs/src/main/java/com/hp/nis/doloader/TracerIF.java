/*
 * Stand-in for the configuration manager's tracer interface (host API).
 */
package com.hp.nis.doloader;

public interface TracerIF {

    void trace(int severity, String content);

    void stackTrace(int severity, String msg, Throwable t);
}
