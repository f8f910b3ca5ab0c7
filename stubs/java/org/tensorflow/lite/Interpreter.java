/*
 * Stand-in for TensorFlow Lite's org.tensorflow.lite.Interpreter (org.tensorflow:tensorflow-lite;
 * its native library cannot be loaded on the JVM that runs Robolectric). Only the members the app
 * calls: Interpreter(ByteBuffer model, Options) (the app passes a MappedByteBuffer of the asset),
 * Interpreter.Options(), run(Object input, Object output) and close(). It does not run TensorFlow
 * graphs: it reads a model in the small text format defined here and computes its output from the
 * input image.
 *
 * Model format "PPSM1" (Pet Photo Saver mean-colour model), UTF-8 text, one item per line; blank
 * lines and lines starting with '#' are ignored:
 *     PPSM1                                  first line, the format's magic
 *     input <height> <width> 3 <float32|uint8>   the input image tensor [1][height][width][3]
 *     label <name> <wR> <wG> <wB> <bias>     one line per output class, in output order
 * For a float32 input the buffer holds height*width*3 floats (R, G, B per pixel, row by row, each
 * 0..1, in the buffer's byte order); for uint8 it holds height*width*3 bytes (0..255, read as
 * value/255). The input is read from index 0 whatever the buffer's position. With m = the mean
 * (R, G, B) over all pixels, each class k gets the logit z_k = wR_k*mR + wG_k*mG + wB_k*mB + bias_k,
 * and the output is the softmax over the classes: out[0][k] = exp(z_k) / sum_j exp(z_j). The output
 * must be a float[1][number of labels] array. (The label names in the model are for the reader;
 * the app reads its labels from output_labels.txt, in the same order.)
 */
package org.tensorflow.lite;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Interpreter implements AutoCloseable {

    static final String MAGIC = "PPSM1";

    /** Interpreter settings; the stand-in has none that change its result. */
    public static class Options {
        public Options() {
        }
    }

    private final int inputHeight;
    private final int inputWidth;
    private final boolean floatInput;
    private final List<float[]> labelWeights = new ArrayList<>();
    private boolean closed;

    /**
     * @param byteBuffer the model file's bytes (e.g. memory-mapped from the asset)
     * @throws IllegalArgumentException when the bytes are not a PPSM1 model
     */
    public Interpreter(@NonNull ByteBuffer byteBuffer, Options options) {
        if (byteBuffer == null) {
            throw new IllegalArgumentException("Model ByteBuffer is null");
        }
        ByteBuffer model = byteBuffer.duplicate();
        model.clear();
        byte[] bytes = new byte[model.remaining()];
        model.get(bytes);
        String[] lines = new String(bytes, StandardCharsets.UTF_8).split("\r?\n");

        boolean sawMagic = false;
        int height = 0;
        int width = 0;
        Boolean isFloat = null;
        for (String rawLine : lines) {
            String line = rawLine.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (!sawMagic) {
                if (!line.equals(MAGIC)) {
                    throw new IllegalArgumentException("The model is not a " + MAGIC + " model (first line: " + line + ")");
                }
                sawMagic = true;
                continue;
            }
            String[] parts = line.split("\\s+");
            try {
                if (parts[0].equals("input") && parts.length == 5) {
                    height = Integer.parseInt(parts[1]);
                    width = Integer.parseInt(parts[2]);
                    if (!parts[3].equals("3")) {
                        throw new IllegalArgumentException("Only 3-channel input is supported: " + line);
                    }
                    if (parts[4].equals("float32")) {
                        isFloat = true;
                    } else if (parts[4].equals("uint8")) {
                        isFloat = false;
                    } else {
                        throw new IllegalArgumentException("Unknown input type: " + line);
                    }
                } else if (parts[0].equals("label") && parts.length == 6) {
                    float[] weights = new float[4];
                    for (int i = 0; i < 4; i++) {
                        weights[i] = Float.parseFloat(parts[2 + i]);
                    }
                    labelWeights.add(weights);
                } else {
                    throw new IllegalArgumentException("Bad model line: " + line);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad number in model line: " + line, e);
            }
        }
        if (!sawMagic || isFloat == null || height <= 0 || width <= 0 || labelWeights.isEmpty()) {
            throw new IllegalArgumentException("Incomplete " + MAGIC + " model: it needs the magic line, an input line and at least one label line");
        }
        inputHeight = height;
        inputWidth = width;
        floatInput = isFloat;
    }

    /**
     * Classifies one image.
     *
     * @param input  a ByteBuffer holding the image as the model's input line describes
     * @param output a float[1][number of labels] array that receives the class probabilities
     */
    public void run(Object input, Object output) {
        if (closed) {
            throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        }
        if (!(input instanceof ByteBuffer)) {
            throw new IllegalArgumentException("Input must be a ByteBuffer, was " + (input == null ? "null" : input.getClass().getName()));
        }
        if (!(output instanceof float[][]) || ((float[][]) output).length != 1
                || ((float[][]) output)[0].length != labelWeights.size()) {
            throw new IllegalArgumentException("Output must be a float[1][" + labelWeights.size() + "] array");
        }
        float[] mean = meanColour((ByteBuffer) input);

        int classes = labelWeights.size();
        double[] logits = new double[classes];
        double max = Double.NEGATIVE_INFINITY;
        for (int k = 0; k < classes; k++) {
            float[] w = labelWeights.get(k);
            logits[k] = w[0] * mean[0] + w[1] * mean[1] + w[2] * mean[2] + w[3];
            max = Math.max(max, logits[k]);
        }
        double sum = 0;
        for (int k = 0; k < classes; k++) {
            logits[k] = Math.exp(logits[k] - max);
            sum += logits[k];
        }
        float[] out = ((float[][]) output)[0];
        for (int k = 0; k < classes; k++) {
            out[k] = (float) (logits[k] / sum);
        }
    }

    /** Mean R, G and B (each 0..1) of the input image. */
    private float[] meanColour(ByteBuffer input) {
        int pixels = inputHeight * inputWidth;
        int needed = pixels * 3 * (floatInput ? 4 : 1);
        if (input.capacity() < needed) {
            throw new IllegalArgumentException("Input buffer holds " + input.capacity() + " bytes; the model needs "
                    + needed + " (" + inputHeight + "x" + inputWidth + "x3 " + (floatInput ? "float32" : "uint8") + ")");
        }
        ByteBuffer data = input.duplicate();
        data.order(input.order());
        double r = 0;
        double g = 0;
        double b = 0;
        for (int p = 0; p < pixels; p++) {
            if (floatInput) {
                int index = p * 12;
                r += data.getFloat(index);
                g += data.getFloat(index + 4);
                b += data.getFloat(index + 8);
            } else {
                int index = p * 3;
                r += (data.get(index) & 0xFF) / 255.0;
                g += (data.get(index + 1) & 0xFF) / 255.0;
                b += (data.get(index + 2) & 0xFF) / 255.0;
            }
        }
        return new float[]{(float) (r / pixels), (float) (g / pixels), (float) (b / pixels)};
    }

    @Override
    public void close() {
        closed = true;
    }
}
