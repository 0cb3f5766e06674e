// Stand-in for bravobit's ExecuteBinaryResponseHandler (nl.bravobit:android-ffmpeg), which no
// registry here serves: the callbacks of one FFmpeg.execute, each called on the main thread.
package nl.bravobit.ffmpeg;

public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
