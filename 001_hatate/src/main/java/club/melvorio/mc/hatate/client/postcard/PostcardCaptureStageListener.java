/*
 * Forwards late level-render stages to PostcardService while it waits for a stable frame to
 * capture. Each event is skipped unless the service reports it is waiting.
 */
package club.melvorio.mc.hatate.client.postcard;

/**
 * 监听最终渲染阶段，调取 PostcardService 的 internalOnFinalStage
 */
@net.neoforged.fml.common.EventBusSubscriber(modid = "hatate", value = net.neoforged.api.distmarker.Dist.CLIENT)
public class PostcardCaptureStageListener {

    private static final boolean DEBUG = false;

    @net.neoforged.bus.api.SubscribeEvent
    public static void onStage(net.neoforged.neoforge.client.event.RenderLevelStageEvent e) {
        if (!PostcardService.internalNeedsStageCapture()) return;

        String stageName = String.valueOf(e.getStage());
        String upper = stageName.toUpperCase(java.util.Locale.ROOT);
        // Stages are matched by the text of their names rather than by constant, so any stage
        // whose name has AFTER_LEVEL, AFTER_TRANSLUCENT or FINAL, or equals END, counts as late.
        boolean isLate = upper.contains("AFTER_LEVEL")
                || upper.contains("AFTER_TRANSLUCENT")
                || upper.equals("END")
                || upper.contains("FINAL");

        if (isLate) {
            PostcardService.internalOnFinalStage();
        }
    }
}
