// Stand-in for Maverick's PasswordAuthentication.
package com.maverick.ssh;

public class PasswordAuthentication implements SshAuthentication {
    String m_password;

    public void setPassword(String password) {
        m_password = password;
    }
}
