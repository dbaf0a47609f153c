// Stand-in for the PDF SDK (not served here); documents are handled by Apache PDFBox.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

public class PDFNet {

    /** The stand-in's own version. */
    public static double getVersion() throws PDFNetException {
        return 1.0;
    }
}
