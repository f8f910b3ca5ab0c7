/*
 * Holds a label and its score as a percentage; for example, 0.87 becomes 87.
 */
package com.seltemex.petphotosaver.main.backup.tensorFlowLite

class TFResult(label: String, probability: Float) {

    var label: String = label
        internal set
    var probability = probability * 100
        internal set

}
