/*
 * Feeds byte pieces to Vt100Filter and CliFilter and checks what filterStream returns. The text
 * ends before the prompt, or runs up to and including a yes/no question. Code 8 comes when neither
 * arrives within the limit. Vt100Filter also strips escape sequences and turns CRLF into LF, while
 * CliFilter keeps the bytes as received.
 */
package com.hp.nis.drivers.cfgmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hp.nis.cfgmgr.drivers.CliFilterIF;
import com.hp.nis.doloader.CfgMgrException;

import java.io.InputStream;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The CLI filters read a device's answer, arriving in pieces, up to its
 * prompt or a yes/no question.
 */
public class FilterTest {

    private static final Pattern[] PROMPT = { Pattern.compile("Switch#\\s*$") };

    private static final String QUESTION = "Device will be rebooted, do you want to continue [y/n]? ";

    /** A stream that gives one piece per read, then nothing. */
    private static InputStream pieces(String... parts) {
        // Only read(byte[]) is served, and the single-byte read throws, so a filter reading byte
        // by byte errors out. Each call copies one whole piece, which must fit the caller's buffer
        // (256 here).
        return new InputStream() {
            private int m_next = 0;

            public int read() {
                throw new UnsupportedOperationException();
            }

            public int read(byte[] b) {
                // -1 after the last piece marks the end of the stream.
                if (m_next == parts.length)
                    return -1;
                byte[] piece = parts[m_next++].getBytes();
                System.arraycopy(piece, 0, b, 0, piece.length);
                return piece.length;
            }
        };
    }

    private static void assertTimesOut(CliFilterIF filter) {
        try {
            // The answer stops at "Image" with no prompt. Within the 300 ms limit, filterStream
            // must throw rather than return the partial text.
            filter.filterStream(pieces("show flash\r\n", "Image"), 256, PROMPT, "Switch", 300);
            fail("no prompt came");
        } catch (CfgMgrException e) {
            assertEquals(8, e.getExceptionCode());
        }
    }

    @Test
    public void vt100FilterCleansAndCutsBeforePrompt() throws Exception {
        // The prompt is split across reads ("Sw", then "itch# ") and follows cursor and scroll
        // escapes. The match therefore has to work on accumulated, cleaned text; the echoed
        // command stays and the prompt is cut.
        String res = new Vt100Filter().filterStream(pieces("show flash\r\n",
                "\u001B[2KImage K.15\r\n\u001B7\u001B[1;24r\u001B[24;1HSw", "itch# "),
                256, PROMPT, "Switch", 5000);
        assertEquals("show flash\nImage K.15\n", res);
    }

    @Test
    public void vt100FilterEndsAtQuestion() throws Exception {
        String res = new Vt100Filter().filterStream(pieces("copy tftp\r\n", QUESTION),
                256, PROMPT, "Switch", 5000);
        // The question ends the read although PROMPT never matches, and it is returned trimmed of
        // its trailing space.
        assertEquals("copy tftp\n" + QUESTION.trim(), res);
        assertTimesOut(new Vt100Filter());
    }

    @Test
    public void cliFilterCutsBeforePromptWithoutCleaning() throws Exception {
        String res = new CliFilter().filterStream(pieces("show flash\r\n",
                "\u001B[2KImage K.15\r\nSw", "itch# "), 256, PROMPT, "Switch", 5000);
        // CRs and the escape sequence stay, yet the prompt is still cut off.
        assertEquals("show flash\r\n\u001B[2KImage K.15\r\n", res);
    }

    @Test
    public void cliFilterEndsAtQuestion() throws Exception {
        String res = new CliFilter().filterStream(pieces("copy tftp\r\n", QUESTION),
                256, PROMPT, "Switch", 5000);
        assertEquals("copy tftp\r\n" + QUESTION.trim(), res);
        assertTimesOut(new CliFilter());
    }
}
