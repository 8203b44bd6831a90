// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.AbstractButton: a click, or Enter/Space
// while focused, presses it.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(double mouseX, double mouseY) { onPress(); }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !visible) return false;
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_SPACE || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // Minecraft also plays the button click sound before pressing on these keys; this stub
            // plays no sound.
            onPress();
            return true;
        }
        return false;
    }
}
