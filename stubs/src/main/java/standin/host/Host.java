// Stand-in host for tests: the same game as Main, driven in-process without a clock. The calling thread is the
// game thread.
package standin.host;

import java.nio.file.Path;
import java.util.List;

public final class Host {
    private final Game game;
    private int mark;

    private Host(Game game) {
        this.game = game;
    }

    /** Loads the mods from the classpath, starts the server and logs the player in; no ticks run. */
    public static Host start(Path gameDir) {
        Output.clear();
        return new Host(Game.start(gameDir));
    }

    /** The console line as typed, then the work it queued. Output since this call is what waitFor and output see. */
    public void run(String consoleLine) {
        mark = Output.lines().size();
        game.console(consoleLine);
        GameThread.runQueued();
    }

    public void ticks(int n) {
        for (int i = 0; i < n; i++) game.tick();
    }

    /** Ticks, sleeping a few ms between ticks so replies from other threads arrive, until a line since the last run() contains the text. */
    public boolean waitFor(String substring, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (String line : output()) if (line.contains(substring)) return true;
            if (System.currentTimeMillis() > deadline || game.isStopped()) return false;
            game.tick();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The lines printed since the last run() (since the start when run() was not called yet). */
    public List<String> output() {
        List<String> all = Output.lines();
        return all.subList(Math.min(mark, all.size()), all.size());
    }

    /** ServerStoppingEvent and the end of the server; another Host may start afterwards in this JVM. */
    public void stop() {
        game.stop();
    }

    public Game game() { return game; }
}
