/*
 * Two flags for the top and bottom bar adverts; both are false on a new instance.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

/**
 * Which banner adverts the reader shows.
 */
public class PSAdvert implements Serializable {

    public boolean showTopBarAd;
    public boolean showBottomBarAd;
}
