/*
 * Shows an objective map as JSON in a centred multi-line box drawn over a parent screen, and
 * returns to that parent when closed. The text is built from the supplier during init, so it
 * reflects the map at the time the screen is laid out.
 */
package club.melvorio.mc.mamizou.client.gui.taskeditor;

import club.melvorio.mc.mamizou.storage.JsonUtils;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class RawJsonPopupScreen extends Screen {
  private final Screen parent;
  private final Supplier<Map<String,Object>> jsonSupplier;
  private MultiLineEditBox textBox;

  public RawJsonPopupScreen(Screen parent, String title, Supplier<Map<String,Object>> jsonSupplier) {
    super(Component.literal(title));
    this.parent = parent;
    this.jsonSupplier = jsonSupplier;
  }

  @Override
  protected void init() {
    // Width is capped at 500 with at least 20 px on each side; for example, a 400-wide screen
    // gives w = 360 and x = 20.
    int w = Math.min(500, width - 40);
    int h = Math.min(280, height - 60);
    int x = (width - w) / 2;
    int y = (height - h) / 2;
    // The bottom 30 px are left free for the Close button.
    textBox = new MultiLineEditBox(font, x, y, w, h - 30, Component.literal("Raw JSON"), Component.literal(""));
    textBox.setValue(buildJson());
    addRenderableWidget(textBox);
    // Close button
    addRenderableWidget(Button.builder(Component.literal("Close"), b -> onClose()).pos(x + w - 80, y + h - 24).size(70, 20).build());
  }

  private String buildJson() {
    try {
      Map<String,Object> map = jsonSupplier.get();
      // Null or empty maps show as "{}".
      if (map == null || map.isEmpty()) return "{}";
      return JsonUtils.GSON.toJson(map);
    } catch (Exception e) {
      return "{/* error building JSON */}";
    }
  }

  @Override
  public void onClose() { Minecraft.getInstance().setScreen(parent); }

  @Override
  public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
    renderBackground(gfx, mouseX, mouseY, partialTick);
    super.render(gfx, mouseX, mouseY, partialTick);
    // header
    gfx.drawString(font, this.getTitle().getString(), textBox.getX(), textBox.getY() - 12, 0xFFFFFF, false);
  }
}
