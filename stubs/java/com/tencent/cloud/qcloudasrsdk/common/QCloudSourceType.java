// Replaces com.tencent.cloud.qcloudasrsdk.common.QCloudSourceType (Tencent Cloud ASR, a local AAR no registry
// serves); a replacement written from the app's callers, which send the audio as in-memory data.
package com.tencent.cloud.qcloudasrsdk.common;

public enum QCloudSourceType {
    QCloudSourceTypeData
}
