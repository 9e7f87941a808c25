// Stand-in for Maverick's Ssh1Client. MINA sshd has no SSH1, so nothing returns one.
package com.maverick.ssh1;

import com.maverick.ssh.SshClient;

public interface Ssh1Client extends SshClient {
}
