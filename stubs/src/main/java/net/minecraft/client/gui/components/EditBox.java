// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.EditBox: max length 32 by default (longer text
// is cut), setValue and every edit fire the responder, setValue(null) is ignored (only what the mods and host call).
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private boolean editable = true;
    private Consumer<String> responder;
    /**
     * Fixed to a non-null check in this stub, while Minecraft's EditBox lets setFilter replace
     * this default.
     */
    private final Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        onValueChange(value);
    }

    public String getValue() { return value; }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
        cursorPos = Math.min(cursorPos, value.length());
        highlightPos = Math.min(highlightPos, value.length());
    }

    public void setEditable(boolean editable) { this.editable = editable; }

    public void moveCursorToEnd(boolean select) {
        cursorPos = value.length();
        if (!select) highlightPos = cursorPos;
    }

    private void onValueChange(String newValue) {
        if (responder != null) responder.accept(newValue);
    }

    private boolean canConsumeInput() { return visible && isFocused() && editable; }

    private String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    /** Replaces the selection with text, cut to what maxLength leaves room for. */
    private void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        StringBuilder ok = new StringBuilder();
        for (char c : text.toCharArray()) if (isAllowedChar(c)) ok.append(c);
        String add = ok.length() > room ? ok.substring(0, Math.max(0, room)) : ok.toString();
        String newValue = value.substring(0, start) + add + value.substring(end);
        if (!filter.test(newValue)) return;
        value = newValue;
        cursorPos = highlightPos = start + add.length();
        onValueChange(value);
    }

    private void deleteChars(int direction) {
        if (cursorPos != highlightPos) {
            insertText("");
            return;
        }
        int to = Math.max(0, Math.min(value.length(), cursorPos + direction));
        highlightPos = to;
        if (to != cursorPos) insertText("");
    }

    private void moveCursor(int to, boolean select) {
        cursorPos = Math.max(0, Math.min(value.length(), to));
        if (!select) highlightPos = cursorPos;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput() || !isAllowedChar(c)) return false;
        insertText(Character.toString(c));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        var keyboard = Minecraft.getInstance().keyboardHandler;
        if (ctrl && keyCode == GLFW.GLFW_KEY_A) {
            cursorPos = value.length();
            highlightPos = 0;
            return true;
        }
        if (ctrl && keyCode == GLFW.GLFW_KEY_C) {
            keyboard.setClipboard(getHighlighted());
            return true;
        }
        if (ctrl && keyCode == GLFW.GLFW_KEY_V) {
            insertText(keyboard.getClipboard());
            return true;
        }
        if (ctrl && keyCode == GLFW.GLFW_KEY_X) {
            keyboard.setClipboard(getHighlighted());
            insertText("");
            return true;
        }
        switch (keyCode) {
            // Ctrl changes nothing in this stub, while in Minecraft's EditBox
            // Ctrl+Backspace/Delete remove whole words and Ctrl+Left/Right skip them.
            case GLFW.GLFW_KEY_BACKSPACE -> deleteChars(-1);
            case GLFW.GLFW_KEY_DELETE -> deleteChars(1);
            case GLFW.GLFW_KEY_LEFT -> moveCursor(cursorPos - 1, shift);
            case GLFW.GLFW_KEY_RIGHT -> moveCursor(cursorPos + 1, shift);
            case GLFW.GLFW_KEY_HOME -> moveCursor(0, shift);
            case GLFW.GLFW_KEY_END -> moveCursor(value.length(), shift);
            default -> { return false; }
        }
        return true;
    }

    /** Places the cursor at the clicked char (text starts 4 px in). */
    @Override
    public void onClick(double mouseX, double mouseY) {
        // Ignores the scroll offset, which Minecraft's EditBox adds, so the cursor lands
        // differently once the text has scrolled.
        moveCursor(font.plainSubstrByWidth(value, (int) mouseX - getX() - 4).length(), false);
    }

    static boolean isAllowedChar(char c) { return c != '\u00a7' && c >= ' ' && c != 127; }
}
