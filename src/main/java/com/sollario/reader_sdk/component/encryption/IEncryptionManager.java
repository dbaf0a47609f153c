/*
 * Declares two operations: unlocking a page PDFDoc in place for an edition guid, and decrypting
 * image bytes with a key.
 */
package com.sollario.reader_sdk.component.encryption;

import com.pdftron.pdf.PDFDoc;

public interface IEncryptionManager {

    /**
     * Unlocks a page PDF encrypted for the given guid (its edition's); true also when it isn't
     * encrypted.
     */
    boolean decryptPdf(PDFDoc pdfDoc, String guid);

    /**
     * @param key from PSEncryptionManager.getDecryptionKey
     */
    byte[] decryptImage(byte[] content, String key);
}
