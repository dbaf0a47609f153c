// Stand-in for the PDF SDK (not served here): only the save modes are used.
package com.pdftron.sdf;

public class SDFDoc {

    /** Both modes write the whole document; unused objects are never written. */
    public enum SaveMode {
        INCREMENTAL,
        REMOVE_UNUSED
    }
}
