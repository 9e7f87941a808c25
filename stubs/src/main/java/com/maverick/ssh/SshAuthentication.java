// Stand-in for Maverick's SshAuthentication.
package com.maverick.ssh;

public interface SshAuthentication {
}
