// Replaces tech.oom.idealrecorder.StatusListener (IdealRecorder, a library no registry serves); a replacement
// written from the app's callers, which implement it with `object : StatusListener` and leave methods out.
package tech.oom.idealrecorder;

public interface StatusListener {
    default void onStartRecording() {
    }

    default void onStopRecording() {
    }

    default void onFileSaveFailed(String error) {
    }

    default void onFileSaveSuccess(String fileUri) {
    }

    /** Each chunk of 16-bit samples as it is recorded. */
    default void onRecordData(short[] data, int length) {
    }
}
