/*
 * Carries objects a Bundle can't hold: passObjectViaBundle stores the object in a
 * ConcurrentHashMap under uniqueId and writes that id into the bundle, and obtainObjectFromBundle
 * reads the id back and looks it up. Reads don't remove entries, so an object can be obtained many
 * times, and a second pass under the same id replaces the first.
 */
package com.sollario.reader_sdk.component.content;

import android.app.Application;
import android.os.Bundle;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the objects in memory for the life of the process.
 */
public class PSCourierManager implements ICourierManager {
    private static final String TAG = "PS_" + PSCourierManager.class.getSimpleName();
    private static final String ARG_COURIER_ID = "arg_courierId";

    private final Map<String, Object> mObjects = new ConcurrentHashMap<>();

    public PSCourierManager(Application application) {
    }

    @Override
    public void passObjectViaBundle(Bundle bundle, Object object, String uniqueId) {
        try {
            // Put happens before the bundle write, so any bundle carrying the id finds its object;
            // a null id or object makes ConcurrentHashMap throw, and then the bundle is left
            // unwritten.
            mObjects.put(uniqueId, object);
            bundle.putString(ARG_COURIER_ID, uniqueId);
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    @Override
    public Object obtainObjectFromBundle(Bundle bundle) {
        String uniqueId = bundle.getString(ARG_COURIER_ID);
        // A bundle without the id gives null.
        return uniqueId == null ? null : mObjects.get(uniqueId);
    }
}
