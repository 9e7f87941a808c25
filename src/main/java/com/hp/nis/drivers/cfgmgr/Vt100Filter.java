/*
 * Uses the same prompt-seeking read loop as CliFilter, but after every read it strips terminal
 * control output from the whole accumulated text before matching, so terminator patterns see plain
 * text. Because the full string is stripped each time, an escape sequence whose bytes arrive
 * across two reads is removed once the rest of it is in. Trimming, the prompt-prefix cut and the
 * timeout exception work as in CliFilter.
 */
package com.hp.nis.drivers.cfgmgr;

import com.hp.nis.cfgmgr.drivers.CliFilterIF;
import com.hp.nis.doloader.CfgMgrException;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Vt100Filter implements CliFilterIF {

    public final int FAILED_COMMUNICATION = 0xfffffffe;

    public final int FAILED_LOGIN = 0xfffffffd;

    public final int FAILED_CONNECTION = 0xfffffffc;

    public String filterStream(InputStream source, int bufferSize,
            Pattern[] termPattern, String startOfPrompt, int timeout)
            throws CfgMgrException {
        boolean removeStartOfPrompt = startOfPrompt != null;
        String s = null;

        // List of regexp that will be repeatedly worked through the received
        // text and removed from it.
        Pattern[] pattern = { Pattern.compile("\u001B\\[[0-9;?]*[A-Za-z]"),
                Pattern.compile("\u001B[^\\[]"), Pattern.compile("\r"),
                Pattern.compile(""), Pattern.compile(""),
                Pattern.compile(""), Pattern.compile(""),
                Pattern.compile(""), Pattern.compile(""), Pattern.compile(""),
                Pattern.compile(""), Pattern.compile(""),
                Pattern.compile(""), Pattern.compile(""), Pattern.compile("") };

        Pattern questionPattern = Pattern
                .compile("\\[[Yy]/[Nn]\\]\\??\\s*$");

        byte[] buffer = new byte[bufferSize];
        long total = 0;
        String entireString = "";
        boolean promptFound = false;

        try {
            long start = System.currentTimeMillis();
            while (!promptFound && System.currentTimeMillis() - start < timeout) {
                int bytes = source.read(buffer);
                // Zero or negative reads are skipped, and the loop stops only on a match or on the
                // timeout, which is checked between reads.
                if (bytes <= 0)
                    continue;

                total += bytes;
                s = new String(buffer, 0, bytes);
                entireString = entireString + s;

                for (int index = 0; index < pattern.length; index++) {
                    Matcher matcher = pattern[index].matcher(entireString);
                    entireString = matcher.replaceAll("");
                }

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
                        // A trailing confirmation question ends reading and is returned without
                        // the prefix cut.
                        removeStartOfPrompt = false;
                    }
                }
            }
        } catch (IOException e) {
            throw new CfgMgrException(e.getMessage(), 8);
        }

        entireString = entireString.trim();
        if (promptFound) {
            if (removeStartOfPrompt) {
                // find prompt
                int endStr = entireString.lastIndexOf(startOfPrompt);
                // A prefix that is missing (-1) or at position 0 yields an empty string rather
                // than an exception.
                if (endStr > 0)
                    entireString = entireString.substring(0, endStr);
                else
                    // parse error
                    entireString = "";
            }
        } else {
            throw new CfgMgrException("", 8);
        }
        return entireString;
    }

}
