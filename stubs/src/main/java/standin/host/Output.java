// Stand-in host hub: every line the player sees is printed here and kept for tests.
package standin.host;

import java.util.ArrayList;
import java.util.List;

public final class Output {
    private static final List<String> LINES = new ArrayList<>();
    /** The action bar line on screen and the tick it was last set: the same text set again on the next tick only keeps it up. */
    private static String actionBar;
    private static long actionBarTick = -2;
    private static long tick;

    private Output() {}

    public static void println(String line) {
        synchronized (LINES) {
            if (line.startsWith("[actionbar] ")) {
                boolean kept = line.equals(actionBar) && tick - actionBarTick == 1;
                actionBar = line;
                actionBarTick = tick;
                if (kept) return;
            }
            LINES.add(line);
        }
        System.out.println(line);
    }

    public static List<String> lines() {
        synchronized (LINES) {
            return new ArrayList<>(LINES);
        }
    }

    /** The game ticked once. */
    public static void tick() {
        synchronized (LINES) {
            tick++;
        }
    }

    public static void clear() {
        synchronized (LINES) {
            LINES.clear();
            actionBar = null;
        }
    }
}
