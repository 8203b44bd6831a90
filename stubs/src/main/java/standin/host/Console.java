// Stand-in host: the console — one user action a line (see the README): /commands, chat, and the dot verbs.
// Screen verbs and .key go to the client (ClientSide.console). It also registers the host's own commands.
package standin.host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class Console {
    private static final String VERBS = "verbs: /command, chat text, .use, .useon x y z, .hit [x y z], .entities, .attack N, "
            + ".interact N, .kill <entity>, .pickup <item> [n], .craft <item> [n], .slot 0-8, .swap, .look <yaw> <pitch>, "
            + ".die, .key <name>, .wait <ticks>, .status, .screen, .click, .type, .press, .clickat, .scroll, .quit";

    private final Game game;

    Console(Game game) {
        this.game = game;
    }

    void handle(String raw) {
        String line = raw.strip();
        if (line.isEmpty()) return;
        try {
            if (line.startsWith("/")) {
                ServerPlayer sp = game.player();
                game.server().getCommands().performPrefixedCommand(sp.createCommandSourceStack(), line);
            } else if (!line.startsWith(".")) {
                chat(line);
            } else {
                verb(line);
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            usage(line);
        }
    }

    private void chat(String text) {
        ServerPlayer sp = game.player();
        ServerChatEvent e = NeoForge.EVENT_BUS.post(new ServerChatEvent(sp, text, Component.literal(text)));
        if (!e.isCanceled()) Output.println("[chat] <" + sp.getGameProfile().getName() + "> " + e.getMessage().getString());
    }

    private void verb(String line) {
        String[] a = line.split("\\s+");
        ServerPlayer sp = game.player();
        switch (a[0]) {
            case ".use" -> use(sp);
            case ".useon" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                if (posted(new PlayerInteractEvent.RightClickBlock(game.clientPlayer(), InteractionHand.MAIN_HAND, pos))) return;
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(sp, InteractionHand.MAIN_HAND, pos));
                use(sp);
            }
            case ".hit" -> {
                if (a.length == 1) {
                    NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickEmpty(game.clientPlayer()));
                    return;
                }
                BlockPos pos = new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                if (posted(new PlayerInteractEvent.LeftClickBlock(game.clientPlayer(), pos))) return;
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(sp, pos));
            }
            case ".entities" -> {
                List<Entity> all = sp.serverLevel().getAllEntities();
                if (all.isEmpty()) Output.println("[entities] none");
                for (Entity e : all) {
                    Output.println(String.format(Locale.ROOT, "[entities] #%d %s \"%s\" at %.1f %.1f %.1f", e.getId(),
                            EntityType.getKey(e.getType()), e.getName().getString(), e.getX(), e.getY(), e.getZ()));
                }
            }
            case ".attack" -> {
                Entity target = entity(sp, a[1]);
                if (target == null) return;
                if (posted(new AttackEntityEvent(game.clientPlayer(), target))) return;
                if (posted(new AttackEntityEvent(sp, target))) return;
                target.hurt(new DamageSource(sp), 1.0F);
            }
            case ".interact" -> {
                Entity target = entity(sp, a[1]);
                if (target != null) target.interact(sp, InteractionHand.MAIN_HAND);
            }
            case ".kill" -> {
                EntityType<?> type = entityType(a[1]);
                Entity e = type == null ? null : type.create(sp.serverLevel());
                if (!(e instanceof LivingEntity victim)) {
                    Output.println("usage: .kill <entity type>, e.g. .kill minecraft:zombie (unknown or not a mob: " + a[1] + ")");
                    return;
                }
                victim.setPos(sp.getX() + 2, sp.getY(), sp.getZ());
                sp.serverLevel().addFreshEntity(victim);
                victim.die(new DamageSource(sp));
                victim.discard();
            }
            case ".pickup", ".craft" -> {
                Item item = item(a[1]);
                if (item == null) {
                    Output.println("usage: " + a[0] + " <item> [count] (unknown item: " + a[1] + ")");
                    return;
                }
                ItemStack stack = new ItemStack(item, a.length > 2 ? Integer.parseInt(a[2]) : 1);
                ItemStack original = stack.copy();
                sp.getInventory().add(stack);
                NeoForge.EVENT_BUS.post(a[0].equals(".pickup") ? new ItemEntityPickupEvent.Post(sp, original)
                        : new PlayerEvent.ItemCraftedEvent(sp, original));
            }
            case ".slot" -> {
                int slot = Integer.parseInt(a[1]);
                if (slot < 0 || slot > 8) throw new IndexOutOfBoundsException();
                sp.getInventory().selected = slot;
            }
            case ".swap" -> {
                Inventory inv = sp.getInventory();
                ItemStack main = inv.getSelected();
                inv.items.set(inv.selected, inv.offhand.get(0));
                inv.offhand.set(0, main);
            }
            case ".look" -> {
                sp.setYRot(Float.parseFloat(a[1]));
                sp.setXRot(Math.max(-90F, Math.min(90F, Float.parseFloat(a[2]))));
            }
            case ".die" -> game.dieAndRespawn();
            case ".status" -> status(sp);
            case ".quit" -> game.stop();
            case ".wait" -> {
                for (int i = Integer.parseInt(a[1]); i > 0; i--) game.tick();
            }
            default -> {
                if (!ClientSide.console(line)) Output.println("unknown verb " + a[0] + "; " + VERBS);
            }
        }
    }

    /** Posts a cancellable event (the client side's copy first); true when it was cancelled. */
    private static <E extends Event & ICancellableEvent> boolean posted(E event) {
        return NeoForge.EVENT_BUS.post(event).isCanceled();
    }

    /** Right click with the held item: the main hand, then the off hand unless the main hand's use took the action. */
    private static void use(ServerPlayer sp) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = sp.getItemInHand(hand);
            if (stack.isEmpty()) continue;
            InteractionResultHolder<ItemStack> r = stack.getItem().use(sp.level(), sp, hand);
            if (r.getResult().consumesAction()) return;
        }
    }

    private static Entity entity(ServerPlayer sp, String n) {
        int id = Integer.parseInt(n.startsWith("#") ? n.substring(1) : n);
        for (Entity e : sp.serverLevel().getAllEntities()) if (e.getId() == id) return e;
        Output.println("usage: no entity #" + id + "; .entities lists them");
        return null;
    }

    private static void status(ServerPlayer sp) {
        Inventory inv = sp.getInventory();
        Output.println(String.format(Locale.ROOT, "[status] %s at %.2f %.2f %.2f in %s, yaw %.1f pitch %.1f",
                sp.getGameProfile().getName(), sp.getX(), sp.getY(), sp.getZ(), sp.level().dimension().location(),
                sp.getYRot(), sp.getXRot()));
        Output.println("[status] main hand: " + stack(inv.getSelected()) + " (slot " + inv.selected + "), off hand: "
                + stack(inv.offhand.get(0)));
        StringBuilder sb = new StringBuilder("[status] inventory:");
        for (int i = 0; i < inv.items.size(); i++) {
            if (!inv.items.get(i).isEmpty()) sb.append(' ').append(i).append('=').append(stack(inv.items.get(i)));
        }
        Output.println(inv.items.stream().allMatch(ItemStack::isEmpty) ? "[status] inventory: empty" : sb.toString());
        Output.println(String.format(Locale.ROOT, "[status] fov %.1f, permission %d, xp level %d (total %d)",
                ClientSide.lastFov(), sp.getPermissionLevel(), sp.experienceLevel, sp.totalExperience));
    }

    private static String stack(ItemStack s) {
        return s.isEmpty() ? "empty" : s.getCount() + " " + s.getItem();
    }

    private static void usage(String line) {
        String verb = line.split("\\s+")[0];
        Output.println("usage: " + switch (verb) {
            case ".useon" -> ".useon <x> <y> <z>";
            case ".hit" -> ".hit [<x> <y> <z>]";
            case ".attack", ".interact" -> verb + " <n> (numbers from .entities)";
            case ".kill" -> ".kill <entity type>";
            case ".pickup", ".craft" -> verb + " <item> [count]";
            case ".slot" -> ".slot <0-8>";
            case ".look" -> ".look <yaw> <pitch>";
            case ".wait" -> ".wait <ticks>";
            default -> VERBS;
        });
    }

    // ---- the host's own commands ----

    void registerCommands(CommandDispatcher<CommandSourceStack> d) {
        // /give takes only @s, @p or a player name here, unlike vanilla /give, which takes any
        // entity selector such as @a or @r.
        d.register(Commands.literal("give").requires(s -> s.hasPermission(2))
                .executes(c -> fail(c, "/give <player> <item> [count]"))
                .then(Commands.argument("args", StringArgumentType.greedyString()).executes(this::give)));
        d.register(Commands.literal("summon").requires(s -> s.hasPermission(2))
                .executes(c -> fail(c, "/summon <entity> [x y z]"))
                .then(Commands.argument("args", StringArgumentType.greedyString()).executes(this::summon)));
        d.register(Commands.literal("tp").requires(s -> s.hasPermission(2))
                .executes(c -> fail(c, "/tp <x> <y> <z>"))
                .then(Commands.argument("args", StringArgumentType.greedyString()).executes(this::tp)));
        // /op and /deop carry no permission requirement here, unlike vanilla, where they need
        // level 3.
        d.register(Commands.literal("op")
                .executes(c -> fail(c, "/op <player>"))
                .then(Commands.argument("args", StringArgumentType.greedyString()).executes(c -> op(c, 4))));
        d.register(Commands.literal("deop")
                .executes(c -> fail(c, "/deop <player>"))
                .then(Commands.argument("args", StringArgumentType.greedyString()).executes(c -> op(c, 0))));
        d.register(Commands.literal("gamerule").requires(s -> s.hasPermission(2))
                .executes(c -> fail(c, "/gamerule keepInventory [true|false]"))
                .then(Commands.argument("args", StringArgumentType.greedyString()).executes(this::gamerule)));
    }

    private static String[] args(CommandContext<CommandSourceStack> c) {
        return StringArgumentType.getString(c, "args").trim().split("\\s+");
    }

    private static int fail(CommandContext<CommandSourceStack> c, String usage) {
        c.getSource().sendFailure(Component.literal("Usage: " + usage));
        return 0;
    }

    /** @s or @p (the player running it, else the nearest: the only one), or a player's name. */
    private ServerPlayer target(CommandContext<CommandSourceStack> c, String who) {
        // In this stub, @p is the player running the command, or the local player when the source
        // has none. Vanilla instead picks the player nearest the source's position.
        if (who.equals("@s") || who.equals("@p")) {
            try {
                return c.getSource().getPlayerOrException();
            } catch (CommandSyntaxException e) {
                return game.player();
            }
        }
        return game.server().getPlayerList().getPlayerByName(who);
    }

    private int give(CommandContext<CommandSourceStack> c) {
        String[] a = args(c);
        if (a.length < 2 || a.length > 3) return fail(c, "/give <player> <item> [count]");
        ServerPlayer p = target(c, a[0]);
        if (p == null) return noPlayer(c, a[0]);
        Item item = item(a[1]);
        if (item == null) {
            c.getSource().sendFailure(Component.literal("Unknown item '" + a[1] + "'"));
            return 0;
        }
        int count;
        try {
            count = a.length == 3 ? Integer.parseInt(a[2]) : 1;
        } catch (NumberFormatException e) {
            return fail(c, "/give <player> <item> [count]");
        }
        if (count < 1) return fail(c, "/give <player> <item> [count] (count at least 1)");
        for (int left = count; left > 0; ) {
            int n = Math.min(left, new ItemStack(item).getMaxStackSize());
            // The result of add is ignored, so whatever does not fit in the inventory is lost.
            // Vanilla /give drops it as an item entity at the player.
            p.getInventory().add(new ItemStack(item, n));
            left -= n;
        }
        c.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + item + "] to " + p.getGameProfile().getName()), true);
        return 1;
    }

    private int summon(CommandContext<CommandSourceStack> c) {
        String[] a = args(c);
        if (a.length != 1 && a.length != 4) return fail(c, "/summon <entity> [x y z]");
        EntityType<?> type = entityType(a[0]);
        ServerPlayer p = game.player();
        Entity e = type == null ? null : type.create(p.serverLevel());
        if (e == null) {
            c.getSource().sendFailure(Component.literal("Unknown entity '" + a[0] + "'"));
            return 0;
        }
        try {
            // Only plain numbers are accepted, so relative forms such as ~ end in the usage
            // message, unlike vanilla /summon. Without coordinates, the entity goes to the local
            // player's position rather than the command source's.
            if (a.length == 4) e.setPos(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            else e.setPos(p.getX(), p.getY(), p.getZ());
        } catch (NumberFormatException ex) {
            return fail(c, "/summon <entity> [x y z]");
        }
        p.serverLevel().addFreshEntity(e);
        c.getSource().sendSuccess(() -> Component.literal("Summoned new " + EntityType.getKey(type) + " (#" + e.getId() + ")"), true);
        return 1;
    }

    private int tp(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String[] a = args(c);
        // Only x y z are accepted, and they move the player running the command. Vanilla /tp also
        // takes target entities and relative ~ coordinates.
        if (a.length != 3) return fail(c, "/tp <x> <y> <z>");
        ServerPlayer p = c.getSource().getPlayerOrException();
        double x, y, z;
        try {
            x = Double.parseDouble(a[0]);
            y = Double.parseDouble(a[1]);
            z = Double.parseDouble(a[2]);
        } catch (NumberFormatException e) {
            return fail(c, "/tp <x> <y> <z>");
        }
        p.setPos(x, y, z);
        c.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "Teleported %s to %.2f, %.2f, %.2f",
                p.getGameProfile().getName(), x, y, z)), true);
        return 1;
    }

    private int op(CommandContext<CommandSourceStack> c, int level) {
        String[] a = args(c);
        if (a.length != 1) return fail(c, level > 0 ? "/op <player>" : "/deop <player>");
        ServerPlayer p = target(c, a[0]);
        if (p == null) return noPlayer(c, a[0]);
        p.setPermissionLevel(level);
        String name = p.getGameProfile().getName();
        c.getSource().sendSuccess(() -> Component.literal(level > 0 ? "Made " + name + " a server operator"
                : "Made " + name + " no longer a server operator"), true);
        return 1;
    }

    private int gamerule(CommandContext<CommandSourceStack> c) {
        String[] a = args(c);
        // Only keepInventory is known here, where vanilla /gamerule takes every rule. A query
        // returns 1 or 0, as vanilla does for a boolean rule.
        if (!a[0].equals("keepInventory") || a.length > 2 || (a.length == 2 && !a[1].matches("true|false"))) {
            return fail(c, "/gamerule keepInventory [true|false]");
        }
        GameRules.BooleanValue rule = game.server().getGameRules().getRule(GameRules.RULE_KEEPINVENTORY);
        if (a.length == 1) {
            c.getSource().sendSuccess(() -> Component.literal("Gamerule keepInventory is currently set to: " + rule.get()), false);
            return rule.get() ? 1 : 0;
        }
        rule.set(Boolean.parseBoolean(a[1]), game.server());
        c.getSource().sendSuccess(() -> Component.literal("Gamerule keepInventory is now set to: " + rule.get()), true);
        return 1;
    }

    private static int noPlayer(CommandContext<CommandSourceStack> c, String who) {
        c.getSource().sendFailure(Component.literal("No player was found: " + who));
        return 0;
    }

    /** The item with that id (namespace minecraft when none), or null when there is no such item. */
    private static Item item(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) return null;
        Item item = BuiltInRegistries.ITEM.get(rl);
        return item == Items.AIR && !rl.getPath().equals("air") ? null : item;
    }

    private static EntityType<?> entityType(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) return null;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(rl);
        return type != null && rl.equals(EntityType.getKey(type)) ? type : null;
    }
}
