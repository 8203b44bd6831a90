// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.AbstractScrollWidget (type only).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractScrollWidget extends AbstractWidget {
    protected AbstractScrollWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }
}
