// Stand-in for bravobit's FFmpeg (nl.bravobit:android-ffmpeg), which no registry here serves.
// Instead of the bundled binary it runs Debian's /usr/bin/ffmpeg with the same arguments on a
// background thread. onStart is called at once; each output line goes to onProgress, then
// onSuccess (exit 0) or onFailure with the whole output, then onFinish, all posted to the main
// thread.
package nl.bravobit.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static final File BINARY = new File("/usr/bin/ffmpeg");
    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FFmpeg() {
    }

    public static FFmpeg getInstance(Context context) {
        if (instance == null) instance = new FFmpeg();
        return instance;
    }

    public boolean isSupported() {
        return BINARY.canExecute();
    }

    public void execute(String[] cmd, final ExecuteBinaryResponseHandler handler) {
        if (cmd.length == 0) throw new IllegalArgumentException("shell command cannot be empty");
        final List<String> command = new ArrayList<>();
        command.add(BINARY.getPath());
        command.addAll(Arrays.asList(cmd));

        handler.onStart();
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            boolean success;
            try {
                Process process = new ProcessBuilder(command)
                        .redirectErrorStream(true)
                        .redirectInput(new File("/dev/null"))
                        .start();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        final String message = line;
                        output.append(line).append('\n');
                        mainHandler.post(() -> handler.onProgress(message));
                    }
                }
                success = process.waitFor() == 0;
            } catch (IOException | InterruptedException e) {
                output.append(e.getMessage());
                success = false;
            }
            final String result = output.toString();
            final boolean ok = success;
            mainHandler.post(() -> {
                if (ok) handler.onSuccess(result);
                else handler.onFailure(result);
                handler.onFinish();
            });
        }, "ffmpeg").start();
    }
}
