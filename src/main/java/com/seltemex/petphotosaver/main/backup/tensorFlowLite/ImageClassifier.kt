/*
 * Runs a TensorFlow Lite model from the app's assets on a bitmap and returns the highest-scoring
 * labels. The constructor memory-maps the model and reads the label list. classifyFrame packs the
 * bitmap through ByteBufferHelper, runs the interpreter into labelProbArray, keeps the top
 * RESULTS_TO_SHOW scores in a min-heap and drains it into TFResult objects. After close, the
 * interpreter is null and classifyFrame returns an empty list.
 */
package com.seltemex.petphotosaver.main.backup.tensorFlowLite

import android.app.Activity
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log

import java.io.BufferedReader
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.AbstractMap
import java.util.Comparator
import java.util.PriorityQueue

import org.tensorflow.lite.Interpreter

/**
 * Construction throws IOException if the model or label asset cannot be opened.
 */
class ImageClassifier
/**
 * Initializes an {@code ImageClassifier}.
 *
 * @param activity
 */
@Throws(IOException::class) constructor(activity: Activity) {

    private val TAG = "TfImageClassifier"
    // Cleared at the start of classifyFrame and set back on both return paths; an exception from
    // the interpreter leaves it false.
    var isAvailable = true

    private var tflite: Interpreter?
    private val labelList: List<String>
    private val labelProbArray: Array<FloatArray>
    // A min-heap on probability, so poll always removes the lowest score held.
    private val sortedLabels = PriorityQueue<Map.Entry<String, Float>>(
        RESULTS_TO_SHOW,
        Comparator { (_, value1), (_, value2) -> value1.compareTo(value2) }
    )

    private val byteBufferHelper = ByteBufferHelper()

    init {
        val tfliteOptions = Interpreter.Options()
        tflite = Interpreter(loadModelFile(activity), tfliteOptions)
        labelList = loadLabelList(activity)
        // Holds one row for the single batch, with one score per label line; the model output must
        // have the same number of classes.
        labelProbArray = Array(1) { FloatArray(labelList.size) }

        Log.d(TAG, "Created a Tensorflow Lite Image Classifier.")
    }

    /**
     * Classifies a bitmap and returns the most probable labels.
     */
    fun classifyFrame(bitmap: Bitmap): ArrayList<TFResult> {

        isAvailable = false

        val results = ArrayList<TFResult>()

        if (tflite == null) {
            Log.e(TAG, "Image classifier has not been initialized; Skipped.")
            isAvailable = true
            return results
        }

        byteBufferHelper.convertBitmapToByteBuffer(bitmap)

        // Here's where the magic happens!!!
        val inferenceStartTime = SystemClock.uptimeMillis()
        // The interpreter writes the scores into labelProbArray[0] in place.
        tflite!!.run(byteBufferHelper.imgData, labelProbArray)
        val inferenceEndTime = SystemClock.uptimeMillis()
        Log.d(TAG, "Timecost to run model inference: " + (inferenceEndTime - inferenceStartTime))

        for (i in labelList.indices) {
            val label = labelList[i]
            sortedLabels.add(AbstractMap.SimpleEntry(label, labelProbArray[0][i]))
            // Trimming after each add keeps only the best two. For example, scores 0.1, 0.7, 0.2
            // leave 0.2 and 0.7 after 0.1 is polled.
            if (sortedLabels.size > RESULTS_TO_SHOW) {
                sortedLabels.poll()
            }
        }
        // The size is read once, so the heap is fully drained and starts empty on the next call.
        // Results come out in ascending order, so the most probable label is last.
        for (i in 0 until sortedLabels.size) {
            val (key, value) = sortedLabels.poll()
            results.add(TFResult(key, value))
        }
        val readResultsEndTime = SystemClock.uptimeMillis()
        Log.d(TAG, "Timecost to read results: " + (readResultsEndTime - inferenceEndTime))

        isAvailable = true

        return results

    }

    fun close() {
        tflite!!.close()
        tflite = null
    }

    /**
     * Reads label list from Assets.
     */
    @Throws(IOException::class)
    private fun loadLabelList(activity: Activity): List<String> {
        val labelList = ArrayList<String>()
        val reader = BufferedReader(
            InputStreamReader(activity.assets.open(LABEL_PATH))
        )
        // Each line is one label, and line order must match the model's output index order.
        reader.forEachLine { labelList.add(it) }
        reader.close()
        return labelList
    }

    /**
     * Memory-map the model file in Assets.
     */
    @Throws(IOException::class)
    private fun loadModelFile(activity: Activity): MappedByteBuffer {
        val fileDescriptor = activity.assets.openFd(MODEL_PATH)
        val inputStream = FileInputStream(fileDescriptor.fileDescriptor)
        val fileChannel = inputStream.channel
        val startOffset = fileDescriptor.startOffset
        val declaredLength = fileDescriptor.declaredLength

        // The mapping stays valid once the stream and descriptor that made it are closed.
        val model = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength)
        inputStream.close()
        fileDescriptor.close()
        return model
    }


    companion object {

        /**
         * Asset names opened by loadModelFile and loadLabelList.
         */
        private const val MODEL_PATH = "output_graph.tflite"
        private const val LABEL_PATH = "output_labels.txt"
        private val RESULTS_TO_SHOW = 2
    }
}
