// Stand-in for the publisher's content server: makes the sample pages' PDFs and JPGs and encrypts flagged pages.
package com.sollario.contentserver;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Pages are A4 (595 x 842 points). Encryption is the one PSEncryptionManager undoes: the key of a
 * guid is the first 16 bytes of SHA-256 of the guid; an encrypted page's PDF is IV + AES/CBC with
 * its edition's key, its JPG is IV + AES/CBC with its page's key.
 */
final class PageRenderer {
    static final float WIDTH = PDRectangle.A4.getWidth();
    static final float HEIGHT = PDRectangle.A4.getHeight();
    private static final float MARGIN = 40;

    private PageRenderer() {
    }

    /**
     * The page's plain PDF: a band with the publication, edition and section, the title, the text,
     * a box for each overlay and the page number.
     */
    @SuppressWarnings("unchecked")
    static byte[] pdf(String publicationName, Map<String, Object> edition, Map<String, Object> page) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDPage pdfPage = new PDPage(PDRectangle.A4);
            document.addPage(pdfPage);
            String section = (String) page.get("section");
            try (PDPageContentStream stream = new PDPageContentStream(document, pdfPage)) {
                stream.setNonStrokingColor(new Color(Color.HSBtoRGB((section.hashCode() & 0xff) / 255f, 0.6f, 0.55f)));
                stream.addRect(0, HEIGHT - 70, WIDTH, 70);
                stream.fill();
                stream.setNonStrokingColor(Color.WHITE);
                text(stream, PDType1Font.HELVETICA_BOLD, 20, MARGIN, HEIGHT - 38, publicationName);
                text(stream, PDType1Font.HELVETICA, 11, MARGIN, HEIGHT - 58,
                        edition.get("label") + "  |  " + section);
                stream.setNonStrokingColor(Color.BLACK);
                float y = HEIGHT - 120;
                for (String line : wrap((String) page.get("title"), PDType1Font.HELVETICA_BOLD, 24)) {
                    text(stream, PDType1Font.HELVETICA_BOLD, 24, MARGIN, y, line);
                    y -= 30;
                }
                y -= 10;
                for (String line : wrap((String) page.get("text"), PDType1Font.HELVETICA, 13)) {
                    text(stream, PDType1Font.HELVETICA, 13, MARGIN, y, line);
                    y -= 18;
                }
                List<Map<String, Object>> overlays = (List<Map<String, Object>>) page.get("overlays");
                if (overlays != null) {
                    for (Map<String, Object> overlay : overlays) {
                        float x = num(overlay, "x");
                        float top = num(overlay, "y");
                        float height = num(overlay, "height");
                        stream.setNonStrokingColor(new Color(0xE3F2FD));
                        stream.addRect(x, HEIGHT - top - height, num(overlay, "width"), height);
                        stream.fill();
                        stream.setNonStrokingColor(new Color(0x0D47A1));
                        text(stream, PDType1Font.HELVETICA_BOLD, 16, x + 12, HEIGHT - top - 28, "Read the full story");
                    }
                }
                stream.setNonStrokingColor(Color.DARK_GRAY);
                text(stream, PDType1Font.HELVETICA, 10, WIDTH / 2 - 20, 24, "Page " + ((Number) page.get("pageNum")).intValue() + " (" + page.get("name") + ")");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /**
     * The first page of a plain PDF as a JPG at the given resolution.
     */
    static byte[] jpg(byte[] pdf, float dpi) throws IOException {
        try (PDDocument document = PDDocument.load(pdf)) {
            BufferedImage image = new PDFRenderer(document).renderImageWithDPI(0, dpi, ImageType.RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        }
    }

    /**
     * 16 random IV bytes followed by the file encrypted with AES/CBC/PKCS5Padding under the guid's key.
     */
    static byte[] encrypt(byte[] file, String guid) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes(guid), "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(file);
        byte[] out = new byte[16 + encrypted.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(encrypted, 0, out, 16, encrypted.length);
        return out;
    }

    private static byte[] keyBytes(String guid) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(guid.getBytes(StandardCharsets.UTF_8));
        byte[] key = new byte[16];
        System.arraycopy(digest, 0, key, 0, 16);
        return key;
    }

    static float num(Map<String, Object> map, String name) {
        return ((Number) map.get(name)).floatValue();
    }

    private static void text(PDPageContentStream stream, PDFont font, float size, float x, float y, String text) throws IOException {
        stream.beginText();
        stream.setFont(font, size);
        stream.newLineAtOffset(x, y);
        stream.showText(text);
        stream.endText();
    }

    private static List<String> wrap(String text, PDFont font, float size) throws IOException {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split("\\s+")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.getStringWidth(candidate) / 1000 * size > WIDTH - 2 * MARGIN) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        lines.add(line.toString());
        return lines;
    }
}
