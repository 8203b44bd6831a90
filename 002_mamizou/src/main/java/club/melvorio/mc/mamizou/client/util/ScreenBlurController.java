/*
 * Sets the screen effect scale option to 0 while nested screens are open and restores the earlier
 * value when the last one closes, using a depth counter.
 */
package club.melvorio.mc.mamizou.client.util;

import net.minecraft.client.Minecraft;

/**
 * 控制游戏内背景模糊（使用 screenEffectScale 作为近似替代）。
 * 用引用计数保证多层对话关闭顺序正确，仅在第一次压栈时保存原值，最后一次弹栈时恢复。
 */
public final class ScreenBlurController {
    private static int depth = 0;
    /**
     * -1 means no value is saved; a value is stored only when depth was 0.
     */
    private static Double original = -1d;

    private ScreenBlurController() {}

    public static void pushDisable() {
        var mc = Minecraft.getInstance();
        if (mc == null || mc.options == null) return;
        if (depth == 0) {
            original = mc.options.screenEffectScale().get();
            if (original != 0.0) {
                mc.options.screenEffectScale().set(0.0);
            }
        }
        depth++;
    }

    public static void popRestore() {
        var mc = Minecraft.getInstance();
        if (mc == null || mc.options == null) return;
        if (depth > 0) {
            depth--;
            // Example: push, push gives depth 2; the first pop keeps 0, the second restores.
            if (depth == 0 && original >= 0) {
                mc.options.screenEffectScale().set(original);
                original = -1d;
            }
        }
    }

    // 紧急重置
    public static void forceRestore() {
        // Collapses any nesting so the single pop restores a saved value.
        depth = 1; popRestore();
    }
}
