/*
 * Stand-in for outside code not served here (ML Kit's barcode scanner): decodes every barcode in
 * an input image with ZXing. The task succeeds with the list of decoded values (empty when none
 * is found) and fails on a closed scanner or a decoder error.
 */
package com.google.mlkit.vision.barcode;

import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.List;

import unnamed.PendingTask;
import unnamed.TaskState;

public class BarcodeScanner {
    private volatile boolean closed;

    public PendingTask process(InputImage image) {
        TaskState task = new TaskState();
        if (closed) {
            task.setException(new IllegalStateException("This detector is already closed!"));
            return task;
        }
        List<String> values = new ArrayList<>();
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(image.luminance));
            for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap)) {
                values.add(result.getText());
            }
        } catch (NotFoundException none) {
            // No barcode in the frame: an empty result.
        } catch (Exception e) {
            task.setException(e);
            return task;
        }
        task.setResult(values);
        return task;
    }

    public void close() {
        closed = true;
    }
}
