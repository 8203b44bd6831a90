// Stand-in for Minecraft 1.21.1's net.minecraft.client.KeyboardHandler: the clipboard is the last string set.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) { clipboard = text; }

    public String getClipboard() { return clipboard; }
}
