/*
 * Renders an activity's whole window into a bitmap, saves it as a PNG and writes the texts of its
 * visible text views beside it as a .txt file, returning those texts. write drives both steps, and
 * collectTexts walks the view tree depth first in child-index order, so the lines follow the order
 * of the hierarchy.
 */
package com.sollario.reader_sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes what a screen shows: a PNG of its window (real pixels under @GraphicsMode(NATIVE)) and the
 * texts visible in it, one per line, beside it as .txt.
 */
public final class ScreenCapture {

    private ScreenCapture() {
    }

    public static String write(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the activity must already have been
        // laid out; createBitmap throws on a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // getAbsoluteFile keeps getParentFile non-null for a bare name such as "shot.png"; missing
        // folders are created before the stream opens.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        // Only a trailing ".png" is dropped before ".txt" is added: "out/home.png" and "out/home"
        // both give "out/home.txt".
        Files.write(new File(png.getPath().replaceAll("\\.png$", "") + ".txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is not visible skips its whole subtree, since none of its children are shown
        // either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so they add no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
