/*
 * Turns a Bitmap into a reusable direct ByteBuffer of normalised RGB floats that the TensorFlow
 * Lite interpreter reads as input. The buffer is allocated once for a 1×224×224×3 float input and
 * is overwritten on each conversion. ImageClassifier calls convertBitmapToByteBuffer and then
 * passes imgData to the interpreter.
 */
package com.seltemex.petphotosaver.main.backup.tensorFlowLite

import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log

import java.nio.ByteBuffer
import java.nio.ByteOrder

// This class converts Bitmap instances to ByteBuffer instances methods for
// processing by the Tensorflow Lite Interpreter
class ByteBufferHelper {

    companion object {
        /**
         * Together these give the model input shape: batch 1, 224×224 pixels, 3 colour channels.
         */
        private var DIM_BATCH_SIZE = 1
        private var DIM_PIXEL_SIZE = 3
        private var DIM_IMG_SIZE_X = 224
        private var DIM_IMG_SIZE_Y = 224
    }


    // int:  32 bits;       float:    32 bits;    byte:      8 bits
    // char: 16 bits;       double:  64 bits;     short:    16 bits;
    // long: 64 bits

    private val intValues: IntArray = IntArray(DIM_IMG_SIZE_X * DIM_IMG_SIZE_Y)
    /**
     * 4 bytes per float × 1 × 224 × 224 × 3 = 602,112 bytes.
     */
    var imgData: ByteBuffer = ByteBuffer.allocateDirect(4 * DIM_BATCH_SIZE * DIM_IMG_SIZE_X * DIM_IMG_SIZE_Y * DIM_PIXEL_SIZE)


    init {
        // Native order makes putFloat write floats in the device's byte order.
        imgData.order(ByteOrder.nativeOrder())
    }


    fun convertBitmapToByteBuffer(bitmap: Bitmap) {

        val startTime = SystemClock.uptimeMillis()

        // The bitmap is expected to be exactly 224×224. A larger one overflows intValues, and a
        // smaller one leaves the previous call's pixels in the tail.
        bitmap.getPixels(intValues, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

        // Resetting the position to 0 makes the putFloat calls below fill the buffer from the
        // start.
        imgData.clear()
        imgData.asFloatBuffer().clear()
        var pixel = 0
        for (i in 0 until DIM_IMG_SIZE_X) {
            for (j in 0 until DIM_IMG_SIZE_Y) {
                val value = intValues[pixel++]
                // The alpha byte is dropped and channels are written as R, G, B. For example,
                // 0xFF8040C0 gives 128/255≈0.502, 64/255≈0.251 and 192/255≈0.753.
                imgData.putFloat(((value shr 16 and 0xFF) / 255.0f))
                imgData.putFloat(((value shr 8 and 0xFF) / 255.0f))
                imgData.putFloat(((value and 0xFF) / 255.0f))
            }
        }

        val endTime = SystemClock.uptimeMillis()
        Log.d("ByteBufferHelper", "Timecost to put values into ByteBuffer: " + (endTime - startTime))
    }

    @SuppressWarnings("unused")
    private fun convertBitmapToByteBufferDebug(bitmap: Bitmap) {

        val imageValues = FloatArray(DIM_IMG_SIZE_X * DIM_IMG_SIZE_Y * DIM_PIXEL_SIZE)
        bitmap.getPixels(intValues, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

        imgData.clear()
        imgData.asFloatBuffer().clear()
        var pixel = 0
        var index = 0
        for (i in 0 until DIM_IMG_SIZE_X) {
            for (j in 0 until DIM_IMG_SIZE_Y) {
                val value = intValues[pixel++]
                imageValues[index] = ((value shr 16 and 0xFF) / 255.0f)
                imageValues[index + 1] = ((value shr 8 and 0xFF) / 255.0f)
                imageValues[index + 2] = ((value and 0xFF) / 255.0f)
                index += 3
            }
        }
        // Writing through a FloatBuffer view leaves imgData's own position at 0.
        imgData.asFloatBuffer().put(imageValues)
    }

}
