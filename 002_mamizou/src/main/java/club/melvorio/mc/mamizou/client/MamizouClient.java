/*
 * Wires client-side NeoForge events: one handler registers the task-log key mapping, one polls
 * that key every client tick and opens the task log, and one binds the NPC entity type to its
 * renderer.
 */
package club.melvorio.mc.mamizou.client;

import club.melvorio.mc.mamizou.client.render.NPCEntityRenderer;
import club.melvorio.mc.mamizou.client.task.TaskLogClient;
import club.melvorio.mc.mamizou.registry.ModEntities;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side registrations.
 */
public final class MamizouClient {
  private MamizouClient() {
  }

  /** Opens the task log (J by default). */
  public static final KeyMapping TASK_LOG_KEY = new KeyMapping("key.mamizou.task_log", GLFW.GLFW_KEY_J, "key.categories.mamizou");

  public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
    event.register(TASK_LOG_KEY);
  }

  /**
   * consumeClick returns true once per queued press, so the loop drains every press since the last
   * tick and opens the log for each.
   */
  public static void onClientTick(ClientTickEvent.Post event) {
    while (TASK_LOG_KEY.consumeClick()) TaskLogClient.requestAndOpen();
  }

  public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
    event.registerEntityRenderer(ModEntities.NPC.get(), NPCEntityRenderer::new);
  }
}
