// Stand-in host: the start of the program. `java ... standin.host.Main [gameDir]` (default run/): the game runs at
// 20 ticks a second on the main thread; standard input is read line by line on its own thread, each line handed to
// the game thread. `.wait <ticks>` holds the following lines back for that many ticks; `.quit` or the end of input quits.
package standin.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws InterruptedException {
        Game game = Game.start(Path.of(args.length > 0 ? args[0] : "run"));
        Thread reader = new Thread(() -> read(game), "console");
        reader.setDaemon(true);
        reader.start();
        while (!game.isStopped()) {
            long next = System.nanoTime() + 50_000_000L;
            game.tick();
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
        System.exit(0);
    }

    private static void read(Game game) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String l = line.strip();
                if (l.startsWith(".wait")) {
                    waitTicks(game, l);
                } else {
                    GameThread.submit(() -> game.console(l));
                    if (l.equals(".quit")) return;
                }
            }
        } catch (IOException e) {
            System.err.println("[host] console input failed: " + e);
        }
        GameThread.submit(game::stop);
    }

    private static void waitTicks(Game game, String line) {
        String[] a = line.split("\\s+");
        try {
            long until = game.tickCount() + Long.parseLong(a[1]);
            while (game.tickCount() < until && !game.isStopped()) Thread.sleep(5);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            Output.println("usage: .wait <ticks>");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
