/*
 * Reads CLI output from a stream into one growing string until one of the caller's terminator
 * patterns or a yes/no question matches, or the timeout runs out. Each chunk is appended before
 * matching, so a prompt split across two reads is still found. On success the text is trimmed and,
 * when a prompt prefix was given, cut at that prefix's last occurrence. A timeout raises
 * CfgMgrException.
 */
package com.hp.nis.drivers.cfgmgr;

import com.hp.nis.cfgmgr.drivers.CliFilterIF;
import com.hp.nis.doloader.CfgMgrException;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generic interface to be used to clean out results from CLI
 * commands.<br> There are some codes which this filter 
 * defines. They are:
 * <ul> 
 * <li> FAILED_COMMUNICATION
 * <li> FAILED_LOGIN 
 * <li> FAILED_CONNECTION
 * </ul>
 */

public class CliFilter implements CliFilterIF {

    /**
     * These codes are instance fields, not static. As signed ints they are -2, -3 and -4.
     */
    public final int FAILED_COMMUNICATION = 0xfffffffe;

    public final int FAILED_LOGIN = 0xfffffffd;

    public final int FAILED_CONNECTION = 0xfffffffc;

    public String filterStream(InputStream source, int bufferSize,
            Pattern[] termPattern, String startOfPrompt, int timeout)
            throws CfgMgrException {
        boolean removeStartOfPrompt = startOfPrompt != null;
        String s = null;

        Pattern[] pattern =
                { Pattern.compile(""), Pattern.compile(""),
                  Pattern.compile(""), Pattern.compile(""),
                  Pattern.compile(""), Pattern.compile(""),
                  Pattern.compile(""), Pattern.compile(""),
                  Pattern.compile(""), Pattern.compile(""), Pattern.compile(""),
                  Pattern.compile(""), Pattern.compile(""),
                  Pattern.compile(""), Pattern.compile(""), Pattern.compile("") };

        // Matches a [y/n] or [Y/N] confirmation, optionally followed by ? and whitespace, only at
        // the very end of the text received so far.
        Pattern questionPattern = Pattern.compile("\\[[Yy]/[Nn]\\]\\??\\s*$");

        byte[] buffer = new byte[bufferSize];
        long total = 0;
        String entireString = "";
        boolean promptFound = false;

        try {
            long start = System.currentTimeMillis();
            while (!promptFound && System.currentTimeMillis() - start < timeout) {
                int bytes = source.read(buffer);
                // A read that returns no data does not end the loop; only a match or the timeout
                // does. The timeout is checked only between reads.
                if (bytes <= 0) continue;

                total += bytes;
                s = new String(buffer, 0, bytes);
                entireString = entireString + s;

                for (int index = 0; index < termPattern.length; index++) {
                    Matcher matcher = termPattern[index]
                            .matcher(entireString);
                    if (matcher.find()) {
                        promptFound = true;
                        break;
                    }
                }

                if (!promptFound) {
                    Matcher matcher = questionPattern.matcher(entireString);
                    if (matcher.find()) {
                        promptFound = true;
                        // A question is kept whole in the result, so prefix removal is turned off
                        // for it.
                        removeStartOfPrompt = false;
                    }
                }
            }
        } catch (IOException e) {
            System.err.println("" + total + "" + entireString
                    + "");
            throw new CfgMgrException(e.getMessage(), 8);
        }

        entireString = entireString.trim();
        if (promptFound) {
            if (removeStartOfPrompt) {
                // find prompt
                int endStr = entireString.lastIndexOf(startOfPrompt);
                // lastIndexOf gives -1 when the prefix is absent and 0 when it starts the text,
                // and both give an empty result. With prefix "sw" and text "ver 1.2\nsw#", the cut
                // at 8 leaves "ver 1.2\n".
                if (endStr > 0)
                    entireString = entireString.substring(0, endStr);
                else // parse error
                    entireString = "";
            }
        } else {
            throw new CfgMgrException("", 8);
        }
        return entireString;
    }

}
