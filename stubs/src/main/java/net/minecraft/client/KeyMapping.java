// Stand-in for Minecraft 1.21.1's net.minecraft.client.KeyMapping: each press adds a click that consumeClick()
// takes once (what the host's RegisterKeyMappingsEvent and `.key` need).
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final int keyCode;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
    }

    public String getName() { return name; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Host: one press of the key. */
    public void click() { clickCount++; }
}
