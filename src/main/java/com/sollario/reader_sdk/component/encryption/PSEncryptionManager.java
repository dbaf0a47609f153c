/*
 * Derives an AES key from a guid, finds the guid in a content URL, and decrypts page PDFs in place
 * and page images as byte arrays. A caller usually gets the guid from getPageGuidFromUri.
 * decryptPdf takes that guid and derives the key itself, while decryptImage wants the hex key
 * already made by getDecryptionKey. Every failure is reported through ReaderManager and turned
 * into a null, false or unchanged result, so no public method passes an Exception to its caller.
 */
package com.sollario.reader_sdk.component.encryption;

import android.net.Uri;

import com.pdftron.pdf.PDFDoc;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted page files: 16 bytes of IV followed by AES/CBC/PKCS5Padding of the file, with the
 * first 16 bytes of SHA-256 of a guid as key (written as 32 lowercase hex digits). A page PDF is
 * keyed by its edition's guid, a page image by the page's guid.
 */
public class PSEncryptionManager implements IEncryptionManager {
    private static final String TAG = "PS_" + PSEncryptionManager.class.getSimpleName();
    /**
     * Not anchored, so it also finds a guid inside a longer segment such as "p_" + guid + ".jpg".
     * Either letter case matches, and the match is returned as written; since the key hashes the
     * exact string, an upper-case guid gives a different key from its lower-case form.
     */
    private static final Pattern GUID = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /**
     * Hashes the guid's UTF-8 bytes and keeps the first 16 of the 32 digest bytes, which makes an
     * AES-128 key. A null guid throws at getBytes, and the error is reported and null returned.
     */
    public static String getDecryptionKey(String pageGuid) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(pageGuid.getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                // For a Byte, %02x adds 256 to negative values, so a byte of -89 prints as "a7"
                // rather than a long run of f digits. Every byte therefore gives exactly two
                // digits and the key is always 32 characters.
                key.append(String.format("%02x", hash[i]));
            }
            return key.toString();
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
            return null;
        }
    }

    /**
     * The last guid in the URL's path, or else its last segment without extension.
     */
    public static String getPageGuidFromUri(String url) {
        try {
            Uri uri = Uri.parse(url);
            String guid = null;
            Matcher matcher = GUID.matcher(uri.getPath());
            // Keeps overwriting guid, so the last match wins: in a path holding an edition guid
            // and then a page guid, the page guid is returned.
            while (matcher.find()) {
                guid = matcher.group();
            }
            if (guid == null) {
                List<String> segments = uri.getPathSegments();
                // Removes only the final extension, so "cover.v2.jpg" becomes "cover.v2" and a
                // name with no dot is kept whole. An empty path such as Uri.parse("") has no
                // segments, so get(-1) throws, and the catch below reports it and returns null.
                guid = segments.get(segments.size() - 1).replaceFirst("\\.[^.]*$", "");
            }
            return guid;
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
            return null;
        }
    }

    @Override
    public boolean decryptPdf(PDFDoc pdfDoc, String guid) {
        try {
            // Runs decrypt only when the document's own security handler fails to initialise;
            // otherwise the document is left as loaded and true is still returned.
            if (!pdfDoc.initSecurityHandler()) {
                // If getDecryptionKey returned null, decrypt throws. That reports a second error,
                // DECRYPTION_FAILED, after the one from the key step, and this method returns
                // false.
                pdfDoc.reload(decrypt(pdfDoc.getSourceBytes(), getDecryptionKey(guid)));
            }
            return true;
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.DECRYPTION_FAILED, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
            return false;
        }
    }

    /**
     * The content unchanged when it can't be decrypted.
     */
    @Override
    public byte[] decryptImage(byte[] content, String key) {
        try {
            // key must be the 32-digit hex string, not a guid, because decrypt parses it as hex;
            // pass getDecryptionKey(pageGuid).
            return decrypt(content, key);
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.DECRYPTION_FAILED, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
            return content;
        }
    }

    /**
     * Turns the hex key back into bytes, takes the first 16 content bytes as the IV and decrypts
     * the rest. A 1040-byte file gives a 16-byte IV and 1024 ciphertext bytes. Because of PKCS5
     * padding, that yields between 1008 and 1023 plaintext bytes.
     */
    private static byte[] decrypt(byte[] content, String key) throws Exception {
        byte[] keyBytes = new byte[16];
        for (int i = 0; i < 16; i++) {
            // Reads two hex digits per byte: "ff" parses to 255 and the cast gives -1, the same
            // byte getDecryptionKey formatted. A key shorter than 32 characters throws
            // StringIndexOutOfBoundsException, non-hex text throws NumberFormatException, and both
            // reach the calling method's catch.
            keyBytes[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
        }
        // A new Cipher on every call means concurrent decryptions never share one cipher's state.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(Arrays.copyOf(content, 16)));
        // Content shorter than 16 bytes gives a negative length here, so doFinal throws
        // IllegalArgumentException instead of decrypting.
        return cipher.doFinal(content, 16, content.length - 16);
    }
}
