// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.narration.NarratableEntry (marker type only).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
