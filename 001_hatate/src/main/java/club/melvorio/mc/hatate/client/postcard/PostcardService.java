/*
 * Captures a screenshot without the GUI and then opens a postcard screen for it. requestOpen
 * stores the shot data, hides the GUI and starts a state machine kept in static fields. onGuiPost
 * advances that machine each frame, and PostcardCaptureStageListener passes late render stages to
 * internalOnFinalStage until enough are counted. enqueueCapture then starts an asynchronous
 * capture. When that future is done, onGuiPost restores the GUI flag, builds PostcardScreen from
 * the saved file and sends an acknowledgement packet; failures are logged and the state returns to
 * IDLE.
 */
package club.melvorio.mc.hatate.client.postcard;

import club.melvorio.mc.hatate.HatateMod;
import club.melvorio.mc.hatate.client.screen.PostcardScreen;
import club.melvorio.mc.hatate.network.packet.ClientScreenshotAckPacket;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "hatate", value = Dist.CLIENT)
public class PostcardService {

    // 渲染阶段计数阈值（用于确认进入“最终稳定阶段”）
    private static final int REQUIRED_STAGE_COUNT = 5;
    private static final boolean DEBUG_LOG = false;

    /**
     * CAPTURE_ENQUEUE is set only briefly inside internalOnFinalStage. onGuiPost does nothing in
     * that state or in WAIT_STAGE.
     */
    private enum Phase {
        IDLE,
        PREP_HIDE,        // 已隐藏 GUI，等待下一帧
        WAIT_STAGE,       // 等待连续阶段稳定后排队截图
        CAPTURE_ENQUEUE,  // 已发起截图任务
        CAPTURE_WAIT      // 等待截图完成
    }

    /**
     * Only one request can run at a time: requestOpen does nothing unless this is IDLE.
     */
    private static Phase phase = Phase.IDLE;
    private static long shotId;
    private static String region;
    private static double distance;
    private static String question;
    /**
     * Holds the player's hideGui setting from before the capture so that success, failure and
     * abort can all put it back.
     */
    private static boolean originalHide;
    private static int stageStableCount = 0;
    /**
     * Set by enqueueCapture and polled each frame by onGuiPost, so the game never blocks waiting
     * for the file.
     */
    private static CompletableFuture<Path> captureFuture;

    private static final DateTimeFormatter TS_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

    /**
     * Null region or question arguments are stored as empty strings. The GUI is hidden here so the
     * next frames render without it.
     */
    public static void requestOpen(long sid, String reg, double dist, String q) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        if (phase != Phase.IDLE) return;
        shotId = sid;
        region = (reg == null) ? "" : reg;
        distance = dist;
        question = (q == null) ? "" : q;

        Options opt = mc.options;
        originalHide = opt.hideGui;
        opt.hideGui = true;
        phase = Phase.PREP_HIDE;
        stageStableCount = 0;
    }

    /** A caption for the pending shot that comes before its screen is open becomes the question the screen opens with. */
    public static void keepCaption(long sid, String q) {
        // Unlike requestOpen, this stores q as given, including null.
        if (phase != Phase.IDLE && sid == shotId) question = q;
    }

    @SubscribeEvent
    public static void onGuiPost(RenderGuiEvent.Post e) {
        if (phase == Phase.IDLE) return;
        Minecraft mc = Minecraft.getInstance();
        // A lost player or level cancels the capture and restores the GUI flag.
        if (mc.player == null || mc.level == null) {
            failAndRestore(mc, "no player/level");
            return;
        }

        switch (phase) {
            case PREP_HIDE -> {
                // 进入阶段等待
                phase = Phase.WAIT_STAGE;
            }
            case WAIT_STAGE -> {
                // 阶段监听在 PostcardCaptureStageListener 里进行
            }
            case CAPTURE_WAIT -> {
                if (captureFuture != null && captureFuture.isDone()) {
                    try {
                        Path f = captureFuture.get();
                        // The GUI flag is restored before the screen opens, and the finally block
                        // returns to IDLE on both success and failure.
                        mc.options.hideGui = originalHide;
                        if (f == null || !Files.exists(f)) throw new IOException("file missing");
                        composeAndOpen(mc, f);
                    } catch (Exception ex) {
                        mc.options.hideGui = originalHide;
                        HatateMod.getLogger().warn("[PostcardService] capture failed: " + ex.getMessage());
                    } finally {
                        phase = Phase.IDLE;
                    }
                }
            }
        }
    }

    // 供阶段监听器调用
    public static boolean internalNeedsStageCapture() {
        return phase == Phase.WAIT_STAGE;
    }

    /**
     * Counts stage events, not frames, so several matching stages in one frame each add one; the
     * fifth starts the capture.
     */
    public static synchronized void internalOnFinalStage() {
        if (phase != Phase.WAIT_STAGE) return;
        stageStableCount++;
        if (stageStableCount >= REQUIRED_STAGE_COUNT) {
            phase = Phase.CAPTURE_ENQUEUE;
            enqueueCapture(Minecraft.getInstance());
            phase = Phase.CAPTURE_WAIT;
        }
    }

    /**
     * The capture is written to the game's screenshots folder. It first tries the game's own
     * screenshot method through reflection and otherwise reads the main render target itself.
     */
    private static void enqueueCapture(Minecraft mc) {
        if (mc == null) {
            failAndRestore(null, "mc null");
            return;
        }
        RenderTarget rt = mc.getMainRenderTarget();
        Path dir = mc.gameDirectory.toPath().resolve("screenshots");
        // If the folder cannot be created, the error is ignored here and the later write fails the
        // future instead.
        try { Files.createDirectories(dir); } catch (Exception ignored) {}

        // 方案A：若原版 Screenshot 提供 (Path, RenderTarget) 形式的静态截图方法
        CompletableFuture<Path> vanilla = tryVanilla(rt, dir);
        if (vanilla != null) {
            captureFuture = vanilla;
            return;
        }
        // 方案B：手动读取 framebuffer（最后阶段已经是最终图像）
        CompletableFuture<Path> cf = new CompletableFuture<>();
        // The work runs on the render thread, and the future is completed there either with the
        // written file or with the error.
        RenderSystem.recordRenderCall(() -> {
            try {
                Path out = uniqueScreenshotPath(dir);
                safeResolve(rt);
                try (NativeImage img = new NativeImage(rt.width, rt.height, false)) {
                    rt.bindRead();
                    RenderSystem.bindTexture(rt.getColorTextureId());
                    img.downloadTexture(0, false);
                    // OpenGL returns rows bottom-first, so the image is flipped before it is
                    // written.
                    img.flipY();
                    img.writeToFile(out.toFile());
                }
                cf.complete(out);
            } catch (Throwable t) {
                cf.completeExceptionally(t);
            }
        });
        captureFuture = cf;
    }

    /**
     * Calls the first static two-parameter method whose first parameter is a Path with (dir, rt).
     * A call that returns no CompletableFuture still runs, and the search then goes on. No match,
     * or any exception, gives null, which selects the manual path.
     */
    private static CompletableFuture<Path> tryVanilla(RenderTarget rt, Path dir) {
        try {
            Class<?> sc = Class.forName("net.minecraft.client.Screenshot");
            for (Method m : sc.getDeclaredMethods()) {
                if (!Modifier.isStatic(m.getModifiers())) continue;
                Class<?>[] ps = m.getParameterTypes();
                if (ps.length == 2 && ps[0] == Path.class) {
                    m.setAccessible(true);
                    Object r = m.invoke(null, dir, rt);
                    if (r instanceof CompletableFuture<?> cf) {
                        return cf.thenApply(obj -> extractPath(obj, dir));
                    }
                }
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Uses a returned Path directly, or else the first Path or File field among the listed names.
     * Failing both, it guesses a file named for the current second and returns null if that file
     * is absent, which onGuiPost reports as a missing file.
     */
    private static Path extractPath(Object obj, Path dir) {
        if (obj instanceof Path p) return p;
        for (String name : new String[]{"file","path","resultFile","savedFile"}) {
            // A missing or unreadable field moves on to the next name.
            try {
                Field fld = obj.getClass().getDeclaredField(name);
                fld.setAccessible(true);
                Object v = fld.get(obj);
                if (v instanceof Path path) return path;
                if (v instanceof File file) return file.toPath();
            } catch (Throwable ignored) {}
        }
        Path guess = dir.resolve(TS_FMT.format(LocalDateTime.now()) + ".png");
        return Files.exists(guess) ? guess : null;
    }

    /**
     * Calls a public no-argument resolve method if the render target has one. If it is absent or
     * fails, nothing happens.
     */
    private static void safeResolve(RenderTarget rt) {
        try {
            Method m = rt.getClass().getMethod("resolve");
            m.setAccessible(true);
            m.invoke(rt);
        } catch (Throwable ignored) {}
    }

    /**
     * The screen is built on the calling thread. Setting it and sending the acknowledgement are
     * queued on the client thread, and the packet is sent only when a connection exists.
     */
    private static void composeAndOpen(Minecraft mc, Path file) throws IOException {
        PostcardScreen screen = PostcardScreen.create(shotId, file, region, distance, question);
        mc.execute(() -> {
            mc.setScreen(screen);
            if (mc.getConnection() != null) {
                mc.getConnection().send(new ClientScreenshotAckPacket());
            }
        });
    }

    /**
     * If "<timestamp>.png" exists, it tries "<timestamp>_1.png", "_2" and so on. The timestamp is
     * recomputed on each attempt, so the base name can change between tries.
     */
    private static Path uniqueScreenshotPath(Path dir) {
        Path p = dir.resolve(TS_FMT.format(LocalDateTime.now()) + ".png");
        int i = 1;
        while (Files.exists(p)) {
            p = dir.resolve(TS_FMT.format(LocalDateTime.now()) + "_" + i + ".png");
            i++;
        }
        return p;
    }

    /**
     * With a null Minecraft the GUI flag is left as it is, and only the phase is reset.
     */
    private static void failAndRestore(Minecraft mc, String reason) {
        HatateMod.getLogger().warn("[PostcardService] abort: " + reason);
        if (mc != null) mc.options.hideGui = originalHide;
        phase = Phase.IDLE;
    }
}
