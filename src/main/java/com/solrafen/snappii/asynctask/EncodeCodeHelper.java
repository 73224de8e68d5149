/*
 * Produces a code image from intent data in the background and fills an SCodeValue with its text,
 * file path and QR flag. A fresh PNG file in the app's codes storage is named by the current time
 * in milliseconds. EncodeCodeAsyncTask writes to that file, and its ResultHandler copies the
 * decode result into the value. The handler is only ever given onSuccess here, with null standing
 * for no file or no result.
 */
package com.solrafen.snappii.asynctask;

import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.scanner.DecodeResult;
import com.solrafen.snappii.scanner.EncodeCodeAsyncTask;
import com.solrafen.snappii.scanner.ResultHandler;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.values.SCodeValue;

import java.io.File;

public class EncodeCodeHelper {

    public static void encodeFrom(final Context ctx, final SCodeValue value, Intent data,
                                  final AsyncHandler<SCodeValue> handler) {
        // Passing a null frame makes the task run without an explicit width and height.
        encodeFrom(ctx, value, data, null, handler);
    }

    public static void encodeFrom(final Context ctx, final SCodeValue value, Intent data, SnappiiFrame frame, final AsyncHandler<SCodeValue> handler) {
        File codeFile = InternalStorageProvider.getInstance().getAppStorage().codes()
                .newFile(Long.toString(System.currentTimeMillis()) + ".png");
        // No file could be made, so no task starts and the caller gets null at once.
        if (codeFile == null) {
            handler.onSuccess(null);
            return;
        }
        final String filePath = codeFile.getPath();

        ResultHandler resultHandler = new ResultHandler() {
            @Override
            public void onCompleted(DecodeResult decodeResult) {
                if (decodeResult != null) {
                    value.setEmpty(false);
                    value.setTextValue(decodeResult.getCodeData());
                    value.setPath(filePath);
                    value.setQrCode(decodeResult.isQrCode());
                    handler.onSuccess(value);
                } else {
                    handler.onSuccess(null);
                }
            }
        };
        if (frame == null) {
            new EncodeCodeAsyncTask(ctx, filePath, resultHandler).execute(data);
        } else {
            // Frame dimensions are truncated to int, so a width of 120.7 becomes 120.
            int width = (int) frame.getWidth();
            int height = (int) frame.getHeight();
            new EncodeCodeAsyncTask(ctx, filePath, width, height, resultHandler).execute(data);
        }
    }

}
