// Stand-in for Minecraft 1.21.1's net.minecraft.client.Options (only what the mods call).
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0);

    public OptionInstance<Double> screenEffectScale() { return screenEffectScale; }
}
