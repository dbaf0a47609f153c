// Stand-in for the PDF SDK (not served here): its checked exception.
package com.pdftron.common;

public class PDFNetException extends Exception {

    public PDFNetException(String message) {
        super(message);
    }

    public PDFNetException(Exception cause) {
        super(cause);
    }
}
