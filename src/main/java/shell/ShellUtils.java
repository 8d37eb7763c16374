package shell;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs a command through sh.
 */
public class ShellUtils {
    /**
     * Returns what the command printed (standard output and error together) once it has ended.
     */
    public static String exec(String command) throws IOException, InterruptedException {
        // Errors are merged into standard output, so the one loop below drains both and the
        // command cannot block on a full pipe.
        Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = process.getInputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
        // The exit code is not checked, so a failed command still returns its output.
        process.waitFor();
        return output.toString(StandardCharsets.UTF_8.name());
    }
}
