/*
 * Stand-in for HP's nmtftp NmTftpException, handing on to commons-net's
 * TFTPClient: a transfer could not be started.
 */
package com.hp.nis.nmtftp;

public class NmTftpException extends Exception {

    public NmTftpException(String message) {
        super(message);
    }
}
