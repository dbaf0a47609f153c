/*
 * Reads whole UTF-8 text from app assets or from a file path. Read failures are logged under TAG
 * and returned as null, so callers must null-check the result.
 */
package com.sollario.utilities;

import android.content.Context;
import android.util.Log;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileManipUtils
{
    private static final String TAG = "PS_" + FileManipUtils.class.getSimpleName();

    /**
     * @return the asset's text (UTF-8), or null when it can't be read
     */
    public static String loadAssetTextAsString(Context context, String assetName)
    {
        // The try-with-resources closes the asset stream even when decoding fails partway through.
        try (InputStream in = context.getAssets().open(assetName))
        {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            Log.e(TAG, "loadAssetTextAsString: " + assetName, e);
            return null;
        }
    }

    /**
     * @return the file's text (UTF-8), or null when it can't be read
     */
    public static String loadFileAsString(Context context, String path)
    {
        try
        {
            // The path is used exactly as given. A missing or unreadable file raises an
            // IOException, which becomes null.
            return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            Log.e(TAG, "loadFileAsString: " + path, e);
            return null;
        }
    }
}
