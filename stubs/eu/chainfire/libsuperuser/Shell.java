// Stand-in for libsuperuser's eu.chainfire.libsuperuser.Shell (the library is not served here):
// runs commands through the machine's own shell.
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Shell {

    /**
     * Starts shell (such as "sh" or "su") and feeds it the commands, one a line.
     * @return its standard output lines (with its standard error if wantSTDERR), or null if the
     * shell could not be run
     */
    public static List<String> run(String shell, String[] commands, boolean wantSTDERR) {
        try {
            final Process process = new ProcessBuilder(shell).redirectErrorStream(wantSTDERR).start();
            try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
                if (!wantSTDERR) {
                    in.write("exec 2>/dev/null\n");
                }
                for (String command : commands) {
                    in.write(command + "\n");
                }
                in.write("exit\n");
            }
            final List<String> lines = new ArrayList<>();
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    lines.add(line);
                }
            }
            process.waitFor();
            return lines;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public static class SU {

        /** @return whether su gives a root shell: id run through it answers uid=0 */
        public static boolean available() {
            final List<String> out = run("su", new String[] {"id"}, false);
            if (out != null) {
                for (String line : out) {
                    if (line.contains("uid=0")) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
