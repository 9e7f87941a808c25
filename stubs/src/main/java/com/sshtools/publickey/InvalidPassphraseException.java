// Stand-in for Maverick's InvalidPassphraseException.
package com.sshtools.publickey;

public class InvalidPassphraseException extends Exception {
    public InvalidPassphraseException(String message) {
        super(message);
    }
}
