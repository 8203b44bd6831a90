package club.melvorio.mc.mamizou.client;

import club.melvorio.mc.mamizou.client.render.NPCEntityRenderer;
import club.melvorio.mc.mamizou.registry.ModEntities;

import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-side registrations.
 */
public final class MamizouClient {
  private MamizouClient() {
  }

  public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
    // NPC is resolved with get() when the event fires, so it must be registered by then.
    event.registerEntityRenderer(ModEntities.NPC.get(), NPCEntityRenderer::new);
  }
}
