// Stand-in host: the physical client's part (not a Minecraft class). It makes the Minecraft instance, posts the
// client's mod-bus events, mirrors the logged-in player, runs the client tick and the frame, and serves the console's
// screen verbs.
package standin.host;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public final class ClientSide {
    /**
     * This FOV is fixed, whereas in Minecraft the base FOV comes from the player's field-of-view
     * option, which defaults to 70.
     */
    private static final double BASE_FOV = 70.0;
    private static final Map<EntityType<?>, EntityRendererProvider<?>> RENDERER_PROVIDERS = new LinkedHashMap<>();
    private static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    private static final List<KeyMapping> PENDING_PRESSES = new ArrayList<>();
    private static ServerPlayer serverPlayer;
    private static double lastFov = BASE_FOV;
    private static List<GuiGraphics.DrawnString> lastDrawn = List.of();
    private static int mouseX;
    private static int mouseY;

    private ClientSide() {}

    /** Makes the Minecraft instance: a window of 854x480 at GUI scale 2 (screens get 427x240). */
    public static void start(Path gameDir) {
        RENDERER_PROVIDERS.clear();
        KEY_MAPPINGS.clear();
        PENDING_PRESSES.clear();
        serverPlayer = null;
        lastFov = BASE_FOV;
        lastDrawn = List.of();
        new Minecraft(gameDir.toFile(), 854, 480, 2);
    }

    /** Posts the client's registration events on a mod bus, then makes the renderers registered so far. */
    public static void postModBusEvents(IEventBus modBus) {
        modBus.post(new EntityRenderersEvent.RegisterRenderers(RENDERER_PROVIDERS));
        modBus.post(new RegisterKeyMappingsEvent(KEY_MAPPINGS));
        Minecraft.getInstance().getEntityRenderDispatcher().createRenderers(RENDERER_PROVIDERS);
    }

    /** The client joins: its level and LocalPlayer (same UUID and profile as sp). */
    public static void login(ServerPlayer sp) {
        Minecraft mc = Minecraft.getInstance();
        serverPlayer = sp;
        ClientLevel level = new ClientLevel(sp.level().dimension(), new GameRules());
        mc.level = level;
        mc.player = new LocalPlayer(level, sp.getGameProfile());
        mirrorPlayer();
        Net.clientPlayer = () -> Minecraft.getInstance().player;
    }

    /** The client tick: key presses become clicks, the player follows the server's, screen.tick(), then ClientTickEvent.Post. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        for (KeyMapping k : PENDING_PRESSES) k.click();
        PENDING_PRESSES.clear();
        mirrorPlayer();
        if (mc.screen != null) mc.screen.tick();
        // Only Post is posted here; NeoForge also posts ClientTickEvent.Pre before the client tick
        // runs.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One frame: FOV, the level stages, the GUI event (all only in a world), then the open screen. */
    public static void frame() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.player != null) {
            lastFov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(BASE_FOV)).getFOV();
            // Only these two stages are posted; Minecraft's renderer posts RenderLevelStageEvent
            // at many more, such as after the sky and after the solid blocks.
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS));
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL));
            // Only Post is posted; NeoForge also posts RenderGuiEvent.Pre before the GUI is drawn.
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post());
        }
        renderScreen();
    }

    public static double lastFov() { return lastFov; }

    /** The screen verbs of the console; false for any other line. */
    public static boolean console(String line) {
        String[] parts = line.strip().split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case ".screen" -> withScreen(ClientSide::printScreen);
            case ".click" -> {
                if (arg.isEmpty()) Output.println("usage: .click <label or #n>");
                else withScreen(s -> click(s, arg));
            }
            case ".type" -> {
                String[] a = arg.split(" ", 2);
                if (!a[0].startsWith("#")) Output.println("usage: .type #n <text>");
                else withScreen(s -> type(s, a[0], a.length > 1 ? a[1] : ""));
            }
            case ".press" -> {
                // The key reaches keyPressed with scancode 0, whereas GLFW input gives the key's
                // real scancode.
                int[] key = parseKey(arg);
                if (key == null) Output.println("usage: .press <escape|enter|tab|backspace|delete|up|down|left|right|home|end|space|a-z|0-9>, with ctrl+/shift+/alt+");
                else withScreen(s -> s.keyPressed(key[0], 0, key[1]));
            }
            case ".clickat" -> {
                double[] p = numbers(arg, 2);
                if (p == null) Output.println("usage: .clickat <x> <y>");
                else withScreen(s -> clickAt(s, p[0], p[1]));
            }
            case ".scroll" -> {
                double[] p = numbers(arg, 3);
                if (p == null) Output.println("usage: .scroll <x> <y> <amount>");
                else withScreen(s -> s.mouseScrolled(p[0], p[1], 0, p[2]));
            }
            case ".key" -> {
                if (arg.isEmpty()) Output.println("usage: .key <name>");
                else pressKeyMapping(arg);
            }
            default -> { return false; }
        }
        return true;
    }

    /** Presses the key mapping with that name (or translated name); the next client tick turns it into a click. */
    public static void pressKeyMapping(String name) {
        for (KeyMapping k : KEY_MAPPINGS) {
            if (k.getName().equals(name) || Component.translatable(k.getName()).getString().equalsIgnoreCase(name)) {
                PENDING_PRESSES.add(k);
                return;
            }
        }
        Output.println("[key] no key mapping named " + name);
    }

    /** The LocalPlayer follows the server's player: position, rotation and inventory (as the server syncs it). */
    static void mirrorPlayer() {
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer sp = Net.serverPlayer != null ? Net.serverPlayer : serverPlayer;
        LocalPlayer p = mc.player;
        if (sp == null || p == null) return;
        if (!sp.level().dimension().equals(mc.level.dimension())) {
            mc.level = new ClientLevel(sp.level().dimension(), new GameRules());
            p.setLevel(mc.level);
        }
        p.setPos(sp.getX(), sp.getY(), sp.getZ());
        p.setYRot(sp.getYRot());
        p.setXRot(sp.getXRot());
        // The inventory is read from the server player every tick with no packets; in Minecraft,
        // the server sends slot changes to the client.
        for (int i = 0; i < sp.getInventory().items.size(); i++) p.getInventory().items.set(i, sp.getInventory().items.get(i));
        p.getInventory().offhand.set(0, sp.getInventory().offhand.get(0));
        p.getInventory().selected = sp.getInventory().selected;
    }

    private static void renderScreen() {
        Screen s = Minecraft.getInstance().screen;
        if (s == null) {
            lastDrawn = List.of();
            return;
        }
        GuiGraphics g = new GuiGraphics();
        // The partial tick is always 0 here, whereas Minecraft passes the fraction of a tick that
        // has elapsed for the frame.
        s.render(g, mouseX, mouseY, 0.0F);
        lastDrawn = g.drawnStrings();
    }

    /** Runs a screen verb on the open screen, drawn once first so its layout is current. */
    private static void withScreen(java.util.function.Consumer<Screen> action) {
        if (Minecraft.getInstance().screen == null) {
            Output.println("[gui] no screen open");
            return;
        }
        renderScreen();
        Screen s = Minecraft.getInstance().screen;
        if (s != null) action.accept(s);
    }

    private static void printScreen(Screen s) {
        Output.println("[gui] screen " + quote(s.getTitle().getString()) + " (" + s.getClass().getSimpleName() + ")");
        int n = 1;
        for (GuiEventListener c : s.children()) Output.println("[gui] #" + n++ + " " + describe(s, c));
        for (GuiGraphics.DrawnString d : lastDrawn) Output.println("[gui] text " + d.x() + "," + d.y() + " " + quote(d.text()));
    }

    private static String describe(Screen s, GuiEventListener c) {
        Class<?> k = c.getClass();
        while (k.getSimpleName().isEmpty()) k = k.getSuperclass();
        StringBuilder b = new StringBuilder(k.getSimpleName()).append(' ').append(quote(label(c)));
        if (c instanceof EditBox e) b.append(" value=").append(quote(e.getValue()));
        if (c instanceof MultiLineEditBox m) b.append(" value=").append(quote(m.getValue()));
        if (c instanceof CycleButton<?> cb) b.append(" value=").append(quote(String.valueOf(cb.getValue())));
        if (c instanceof AbstractWidget w) {
            b.append(w.active ? " active" : " inactive").append(w.visible ? " visible" : " hidden");
            b.append(" at ").append(w.getX()).append(',').append(w.getY())
             .append(" size ").append(w.getWidth()).append('x').append(w.getHeight());
        }
        if (s.getFocused() == c) b.append(" focused");
        return b.toString();
    }

    private static String label(GuiEventListener c) {
        if (!(c instanceof AbstractWidget w)) return "";
        String text = w.getMessage().getString();
        if (text.isEmpty() && c instanceof MultiLineEditBox m) text = m.getPlaceholder().getString();
        return text;
    }

    /**
     * "#n" (from 1, in the order .screen lists), else a visible widget by label: exact, then any case, then
     * "label: value"; at each step a button before any other widget.
     */
    private static GuiEventListener find(Screen s, String ref) {
        List<? extends GuiEventListener> all = s.children();
        if (ref.startsWith("#")) {
            try {
                int n = Integer.parseInt(ref.substring(1));
                return n >= 1 && n <= all.size() ? all.get(n - 1) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        for (int pass = 0; pass < 6; pass++) {
            for (GuiEventListener c : all) {
                if (!(c instanceof AbstractWidget w) || !w.visible || (c instanceof AbstractButton) != (pass % 2 == 0)) continue;
                String l = label(c);
                boolean hit = switch (pass / 2) {
                    case 0 -> l.equals(ref);
                    case 1 -> l.equalsIgnoreCase(ref);
                    default -> l.toLowerCase().startsWith(ref.toLowerCase() + ": ");
                };
                if (hit) return c;
            }
        }
        return null;
    }

    private static AbstractWidget widget(Screen s, String ref) {
        GuiEventListener c = find(s, ref);
        if (c instanceof AbstractWidget w) return w;
        Output.println("[gui] no widget " + ref);
        return null;
    }

    /** A mouse click at the widget's centre. */
    private static void click(Screen s, String ref) {
        AbstractWidget w = widget(s, ref);
        if (w != null) clickAt(s, w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2);
    }

    private static void clickAt(Screen s, double x, double y) {
        mouseX = (int) x;
        mouseY = (int) y;
        s.mouseClicked(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        Screen now = Minecraft.getInstance().screen;
        if (now != null) now.mouseReleased(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT);
    }

    /** Focuses the widget, then types each char into the screen. */
    private static void type(Screen s, String ref, String text) {
        AbstractWidget w = widget(s, ref);
        if (w == null) return;
        s.setFocused(w);
        for (char c : text.toCharArray()) s.charTyped(c, 0);
    }

    /** {keyCode, modifiers} for names like "escape", "ctrl+s", "shift+tab"; null if unknown. */
    private static int[] parseKey(String spec) {
        if (spec.isEmpty()) return null;
        String[] parts = spec.toLowerCase().split("\\+");
        int mods = 0;
        for (int i = 0; i < parts.length - 1; i++) {
            switch (parts[i]) {
                case "ctrl", "control" -> mods |= GLFW.GLFW_MOD_CONTROL;
                case "shift" -> mods |= GLFW.GLFW_MOD_SHIFT;
                case "alt" -> mods |= GLFW.GLFW_MOD_ALT;
                default -> { return null; }
            }
        }
        String name = parts[parts.length - 1];
        int code = switch (name) {
            case "escape", "esc" -> GLFW.GLFW_KEY_ESCAPE;
            case "enter", "return" -> GLFW.GLFW_KEY_ENTER;
            case "kp_enter" -> GLFW.GLFW_KEY_KP_ENTER;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            case "delete", "del" -> GLFW.GLFW_KEY_DELETE;
            case "up" -> GLFW.GLFW_KEY_UP;
            case "down" -> GLFW.GLFW_KEY_DOWN;
            case "left" -> GLFW.GLFW_KEY_LEFT;
            case "right" -> GLFW.GLFW_KEY_RIGHT;
            case "home" -> GLFW.GLFW_KEY_HOME;
            case "end" -> GLFW.GLFW_KEY_END;
            case "pageup", "page_up" -> GLFW.GLFW_KEY_PAGE_UP;
            case "pagedown", "page_down" -> GLFW.GLFW_KEY_PAGE_DOWN;
            case "space" -> GLFW.GLFW_KEY_SPACE;
            default -> {
                if (name.length() != 1) yield -1;
                char c = name.charAt(0);
                if (c >= 'a' && c <= 'z') yield GLFW.GLFW_KEY_A + (c - 'a');
                if (c >= '0' && c <= '9') yield GLFW.GLFW_KEY_0 + (c - '0');
                yield -1;
            }
        };
        return code < 0 ? null : new int[] {code, mods};
    }

    private static double[] numbers(String arg, int count) {
        String[] a = arg.isEmpty() ? new String[0] : arg.split("\\s+");
        if (a.length != count) return null;
        double[] out = new double[count];
        try {
            for (int i = 0; i < count; i++) out[i] = Double.parseDouble(a[i]);
        } catch (NumberFormatException e) {
            return null;
        }
        return out;
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\n", "\\n").replace("\"", "\\\"") + '"';
    }
}
