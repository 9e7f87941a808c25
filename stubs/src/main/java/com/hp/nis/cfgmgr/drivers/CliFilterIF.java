/*
 * Stand-in for the configuration manager's CLI output filter (host API).
 */
package com.hp.nis.cfgmgr.drivers;

import com.hp.nis.doloader.CfgMgrException;

import java.io.InputStream;
import java.util.regex.Pattern;

public interface CliFilterIF {

    String filterStream(InputStream source, int bufferSize, Pattern[] termPattern,
            String startOfPrompt, int timeout) throws CfgMgrException;
}
