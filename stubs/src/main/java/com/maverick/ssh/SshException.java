// Stand-in for Maverick's SshException.
package com.maverick.ssh;

import java.io.IOException;

public class SshException extends IOException {
    public SshException(String message) {
        super(message);
    }
}
