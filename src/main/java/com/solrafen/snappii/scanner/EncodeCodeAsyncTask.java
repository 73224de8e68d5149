/*
 * Runs off the UI thread: it takes the scanned text and format from a scanner's answer intent,
 * encodes them with ZXing into a bit matrix, and paints the matrix into a bitmap. The bitmap is
 * saved as a PNG at filePath. onPostExecute then hands the handler a DecodeResult, or null when
 * there was no text or any step failed.
 */
package com.solrafen.snappii.scanner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * Makes the PNG image of the code that a scanner's answer holds: a QR code, or the bar code of the
 * format it names (Code 128 when that format can't be written).
 */
public class EncodeCodeAsyncTask extends AsyncTask<Intent, Void, DecodeResult> {
    /**
     * Pixel sizes used when the constructor's width or height is 0.
     */
    private static final int QR_SIZE = 300;
    private static final int BAR_WIDTH = 600;
    private static final int BAR_HEIGHT = 200;

    private final String filePath;
    private final int width;
    private final int height;
    private final ResultHandler handler;

    public EncodeCodeAsyncTask(Context context, String filePath, ResultHandler handler) {
        this(context, filePath, 0, 0, handler);
    }

    /**
     * A width or height of 0 takes the code's usual size.
     */
    public EncodeCodeAsyncTask(Context context, String filePath, int width, int height, ResultHandler handler) {
        this.filePath = filePath;
        this.width = width;
        this.height = height;
        this.handler = handler;
    }

    @Override
    protected DecodeResult doInBackground(Intent... data) {
        // An empty intent array, a null intent or a missing extra all end with a null result.
        String text = data.length > 0 && data[0] != null ? data[0].getStringExtra("SCAN_RESULT") : null;
        if (text == null || text.isEmpty()) {
            return null;
        }
        String format = data[0].getStringExtra("SCAN_RESULT_FORMAT");
        // An answer with no format is treated as a QR code.
        boolean qrCode = format == null || BarcodeFormat.QR_CODE.name().equals(format);
        try {
            BitMatrix matrix;
            if (qrCode) {
                matrix = encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
            } else {
                try {
                    // valueOf throws IllegalArgumentException for a name that isn't a ZXing
                    // format. The writer throws WriterException for text the format can't hold,
                    // and Code 128 is tried instead. If Code 128 also fails, the outer catch
                    // returns null.
                    matrix = encode(text, BarcodeFormat.valueOf(format), BAR_WIDTH, BAR_HEIGHT);
                } catch (IllegalArgumentException | WriterException e) {
                    matrix = encode(text, BarcodeFormat.CODE_128, BAR_WIDTH, BAR_HEIGHT);
                }
            }
            // The image takes the matrix's own size, which can differ from the size asked for.
            Bitmap image = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    image.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            try (OutputStream out = new FileOutputStream(filePath)) {
                // PNG is lossless, so the quality argument of 100 has no effect. Any existing file
                // at filePath is overwritten.
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return new DecodeResult(text, qrCode);
        } catch (WriterException | IllegalArgumentException | IOException e) {
            Timber.e(e, "Can't make the code's image");
            return null;
        }
    }

    private BitMatrix encode(String text, BarcodeFormat format, int defaultWidth, int defaultHeight) throws WriterException {
        return new MultiFormatWriter().encode(text, format, width > 0 ? width : defaultWidth, height > 0 ? height : defaultHeight);
    }

    @Override
    protected void onPostExecute(DecodeResult result) {
        // Runs on the UI thread; a null result means no image was written.
        handler.onCompleted(result);
    }
}
