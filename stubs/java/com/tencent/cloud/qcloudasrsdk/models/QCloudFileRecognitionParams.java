// Replaces com.tencent.cloud.qcloudasrsdk.models.QCloudFileRecognitionParams (Tencent Cloud ASR, a local AAR no
// registry serves); a replacement written from the app's callers: carries the audio bytes to the recogniser.
package com.tencent.cloud.qcloudasrsdk.models;

import com.tencent.cloud.qcloudasrsdk.common.QCloudSourceType;

public class QCloudFileRecognitionParams {
    private byte[] data;

    public static QCloudFileRecognitionParams defaultRequestParams() {
        return new QCloudFileRecognitionParams();
    }

    /** The whole audio file (any format ffmpeg reads). */
    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    // The options below are the cloud service's (source kind, Chinese text filters, number form, hot words);
    // the local English recogniser has nothing to apply them to.
    public void setSourceType(QCloudSourceType sourceType) {
    }

    public void setFilterDirty(int filterDirty) {
    }

    public void setFilterModal(int filterModal) {
    }

    public void setConvertNumMode(int convertNumMode) {
    }

    public void setHotwordId(String hotwordId) {
    }
}
