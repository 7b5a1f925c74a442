// Replaces com.tencent.cloud.qcloudasrsdk.recognizer.QCloudFileRecognizerListener (Tencent Cloud ASR, a local
// AAR no registry serves); a replacement written from the app's callers.
package com.tencent.cloud.qcloudasrsdk.recognizer;

public interface QCloudFileRecognizerListener {
    /** status 2: result is "[0:0.000,0:<seconds>]  <text>"; status 3: failed, exception says why. */
    void recognizeResult(QCloudFileRecognizer recognizer, long requestId, String result, int status, Exception exception);
}
