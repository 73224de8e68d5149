/*
 * Lets code under Robolectric open a PDF and read its page count and page size without any native
 * renderer. The constructor reads the whole descriptor as text, counts page objects and keeps the
 * first MediaBox's width and height. openPage then builds a real Page object and copies that size
 * into the page's shadow. The page's render only fills the bitmap with white, and the close calls
 * do nothing.
 */
package com.solrafen.snappii.ui.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in, in the tests only, for the device's PDF renderer, which Robolectric (the host) lacks: it
 * reads a document's page count and first page size from its objects, and renders a page as a
 * plain white sheet of that size. It draws none of the page's content.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /**
     * Matches "/Type /Page" but not "/Type /Pages": the lookahead rejects a following "s" or word
     * character, so the page-tree node is not counted. For example, a two-page file with one
     * /Pages node counts 2.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![s\\w])");
    /**
     * Captures only the third and fourth numbers of the box and uses them directly as width and
     * height, so "[0 0 612 792]" gives 612 by 792. Only digits and dots match, so a box with a
     * minus sign is not read.
     */
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*[\\d.]+\\s+[\\d.]+\\s+([\\d.]+)\\s+([\\d.]+)\\s*\\]");

    /**
     * The renderer this shadow belongs to; openPage passes it as the Page constructor's renderer
     * argument.
     */
    @RealObject
    private PdfRenderer renderer;
    /**
     * Set only by the constructor; if no page object or MediaBox matches, these stay 0.
     */
    private int pageCount;
    private int width;
    private int height;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // the caller closes the descriptor
        byte[] bytes = new byte[(int) input.getStatSize()];
        // readFully reads exactly as many bytes as the stat size reported and throws EOFException
        // if the stream ends sooner.
        new DataInputStream(new FileInputStream(input.getFileDescriptor())).readFully(bytes);
        // ISO-8859-1 maps each byte to one char, so binary streams in the file cannot break
        // decoding and regex positions equal byte positions.
        String document = new String(bytes, StandardCharsets.ISO_8859_1);
        // A file without the PDF header fails here with an IOException, before any counting is
        // done.
        if (!document.startsWith("%PDF-")) {
            throw new IOException("file not in PDF format or corrupted");
        }
        Matcher pages = PAGE.matcher(document);
        while (pages.find()) {
            pageCount++;
        }
        // Only the first MediaBox is read, so every page reports that size. For example, "[0 0
        // 595.28 841.89]" gives 595 by 841, because the cast drops the fractions.
        Matcher box = MEDIA_BOX.matcher(document);
        if (box.find()) {
            width = (int) Float.parseFloat(box.group(1));
            height = (int) Float.parseFloat(box.group(2));
        }
    }

    @Implementation
    protected int getPageCount() {
        return pageCount;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Robolectric routes this constructor call to ShadowPage's empty one, so no native page is
        // opened, and any index yields a page of the same size.
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
        // The size is set after construction because the shadow's constructor receives only the
        // renderer and the index.
        ShadowPage shadow = Shadow.extract(page);
        shadow.width = width;
        shadow.height = height;
        return page;
    }

    /**
     * The constructor keeps nothing open, so close and doClose have nothing to release and can be
     * called more than once.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected void doClose() {
    }

    /**
     * One page of the document: its size, rendered as white.
     */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        /**
         * Left at 0 until openPage copies the renderer's size in.
         */
        private int width;
        private int height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        /**
         * The clip, matrix and mode are not used: the whole destination bitmap becomes white,
         * whatever its size.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }
    }
}
