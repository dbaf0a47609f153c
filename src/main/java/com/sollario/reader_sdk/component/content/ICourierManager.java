package com.sollario.reader_sdk.component.content;

import android.os.Bundle;

/**
 * Hands objects that a Bundle cannot carry to the screen the Bundle goes to.
 */
public interface ICourierManager {

    /**
     * Keeps object under uniqueId and writes that id into bundle.
     */
    void passObjectViaBundle(Bundle bundle, Object object, String uniqueId);

    /**
     * The object kept for the id in bundle; null when none.
     */
    Object obtainObjectFromBundle(Bundle bundle);
}
