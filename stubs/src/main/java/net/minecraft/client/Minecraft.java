// Stand-in for Minecraft 1.21.1's net.minecraft.client.Minecraft (only what the mods and the host call).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import standin.host.GameThread;
import standin.host.Output;

public class Minecraft {
    private static volatile Minecraft instance;

    public Options options = new Options();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final File gameDirectory;
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Font font = new Font();
    /** Host: the GUI-scaled size screens get. */
    public final int guiWidth;
    public final int guiHeight;
    private final RenderTarget mainRenderTarget;
    private final TextureManager textureManager = new TextureManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ClientPacketListener connection = new ClientPacketListener();

    /** Host: the client of a window of the given size and GUI scale; becomes the instance. */
    public Minecraft(File gameDirectory, int windowWidth, int windowHeight, int guiScale) {
        this.gameDirectory = gameDirectory;
        this.mainRenderTarget = new MainTarget(windowWidth, windowHeight);
        this.guiWidth = windowWidth / guiScale;
        this.guiHeight = windowHeight / guiScale;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    /** removed() on the old screen; the new one (if any) gets its fields set, its widgets cleared and init() run. */
    public void setScreen(Screen newScreen) {
        Screen old = screen;
        if (old != null) old.removed();
        screen = newScreen;
        if (newScreen != null) {
            Output.println("[screen] " + newScreen.getTitle().getString());
            newScreen.init(this, guiWidth, guiHeight);
        } else if (old != null) {
            Output.println("[screen] closed");
        }
    }

    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    /** Runs at once on the game thread, else queues the task for it. */
    public void execute(Runnable task) {
        if (GameThread.isGameThread()) task.run();
        else GameThread.submit(task);
    }

    /** Null while not in a world. */
    public ClientPacketListener getConnection() { return player == null ? null : connection; }

    public TextureManager getTextureManager() { return textureManager; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    public RenderBuffers renderBuffers() { return renderBuffers; }
}
