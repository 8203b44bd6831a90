// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.MultiLineEditBox: unlimited text, typed chars
// and Enter insert at the cursor while focused (only what the mods and host call).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class MultiLineEditBox extends AbstractScrollWidget {
    private final Component placeholder;
    private String value = "";
    private int cursor;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.placeholder = placeholder;
    }

    /** Host: the text shown while the box is empty. */
    public Component getPlaceholder() { return placeholder; }

    public void setValue(String text) {
        value = text;
        cursor = value.length();
    }

    public String getValue() { return value; }

    private void insert(String text) {
        value = value.substring(0, cursor) + text + value.substring(cursor);
        cursor += text.length();
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!visible || !isFocused() || !EditBox.isAllowedChar(c)) return false;
        insert(Character.toString(c));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused()) return false;
        // Only single-character edits and Left/Right/Home/End here, with Home/End going to the
        // ends of the whole text; Minecraft's box also handles Up/Down, selection and clipboard,
        // and sends Home/End to the line's ends without Ctrl.
        switch (keyCode) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> insert("\n");
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < value.length()) value = value.substring(0, cursor) + value.substring(cursor + 1);
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }
}
