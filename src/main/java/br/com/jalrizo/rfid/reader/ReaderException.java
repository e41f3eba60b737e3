/*
 * Unchecked exception carrying a native RS500 status code, with a message built from the library's
 * text for that code.
 */
package br.com.jalrizo.rfid.reader;

import br.com.jalrizo.rfid.jna.RS500Library;

public class ReaderException extends RuntimeException {

    private final int errorCode;

    public ReaderException(int errorCode) {
        super(buildMessage(errorCode));
        this.errorCode = errorCode;
    }

    public ReaderException(int errorCode, String context) {
        super(context + ": " + buildMessage(errorCode));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    private static String buildMessage(int errorCode) {
        String msg = RS500Library.INSTANCE.rs500_error_to_string(errorCode);
        // Code 5 with context "connect" gives "connect: Error 0x0005: " plus library text; -1
        // prints as FFFFFFFF.
        return String.format("Error 0x%04X: %s", errorCode, msg);
    }
}
