// Stand-in host hub: every line the player sees is printed here and kept for tests.
package standin.host;

import java.util.ArrayList;
import java.util.List;

public final class Output {
    private static final List<String> LINES = new ArrayList<>();

    private Output() {}

    public static void println(String line) {
        synchronized (LINES) {
            LINES.add(line);
        }
        System.out.println(line);
    }

    public static List<String> lines() {
        synchronized (LINES) {
            return new ArrayList<>(LINES);
        }
    }

    public static void clear() {
        synchronized (LINES) {
            LINES.clear();
        }
    }
}
