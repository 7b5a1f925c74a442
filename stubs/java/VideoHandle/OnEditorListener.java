// Replaces VideoHandle.OnEditorListener (EpMedia, a native library no registry serves); a replacement written
// from the app's callers.
package VideoHandle;

public interface OnEditorListener {
    void onSuccess();

    void onFailure();

    /** progress 0..1 */
    void onProgress(float progress);
}
