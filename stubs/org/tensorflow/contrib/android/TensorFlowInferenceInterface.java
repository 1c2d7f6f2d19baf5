/*
 * Stand-in for TensorFlow's Android inference interface, whose native runtime does not load on the
 * JVM. It keeps the members that SketchActivity's InferenceTask calls and runs an identity model:
 * each output node gives back the values fed to the input node.
 */
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TensorFlowInferenceInterface {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private float[] fedValues;
    private long[] fedShape;
    private final Map<String, float[]> outputs = new HashMap<>();

    public TensorFlowInferenceInterface(AssetManager assetManager, String model) {
        // The model is opened as the real interface does; its graph is not parsed.
        try {
            assetManager.open(model.substring(ASSET_PREFIX.length())).close();
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from '" + model + "'", e);
        }
    }

    public void feed(String inputName, float[] src, long... dims) {
        fedValues = src.clone();
        fedShape = dims;
    }

    public void run(String[] outputNames, boolean enableStats) {
        long count = 1;
        for (long dim : fedShape)
            count *= dim;
        if (count != fedValues.length)
            throw new IllegalArgumentException("fed " + fedValues.length + " values for " + count);
        for (String name : outputNames)
            outputs.put(name, fedValues.clone());
    }

    public void fetch(String outputName, float[] dst) {
        float[] output = outputs.get(outputName);
        System.arraycopy(output, 0, dst, 0, output.length);
    }

    public void close() {
        // The real interface frees its native session here; the stand-in drops its buffers.
        fedValues = null;
        outputs.clear();
    }
}
