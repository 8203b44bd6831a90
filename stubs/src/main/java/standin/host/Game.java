// Stand-in host: one game — a physical client with its integrated server — started in the order NeoForge and
// Minecraft use, and ticked on the game thread. Main (console, 20 ticks a second) and Host (tests) drive it.
package standin.host;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import standin.services.LocalServices;

public final class Game {
    public static final String PLAYER_NAME = "Dev";

    private final LocalServices services;
    private final MinecraftServer server;
    private final Console console;
    private long tickCount;
    private volatile boolean stopped;

    /** Starts everything on the calling thread, which becomes the game thread. */
    public static Game start(Path gameDir) {
        try {
            return new Game(gameDir.toAbsolutePath());
        } catch (IOException e) {
            throw new IllegalStateException("the game could not start: " + e, e);
        }
    }

    private Game(Path gameDir) throws IOException {
        GameThread.bind();
        FMLPaths.setGameDir(gameDir);
        NeoForge.reset();
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("player"), EntityType.PLAYER);
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("item"), EntityType.ITEM);
        BuiltInRegistries.ENTITY_TYPE.setAutoCreate(id -> EntityType.Builder.of(VanillaMob::new, MobCategory.MONSTER).sized(0.6F, 1.95F).build(id.getPath()));
        services = LocalServices.start();
        ClientSide.start(gameDir);

        // Mods: constructors, then the mod-bus events, each posted to every mod before the next.
        List<Loader.LoadedMod> mods = Loader.load(Dist.CLIENT);
        for (Loader.LoadedMod m : mods) m.modBus().post(new RegisterEvent());
        for (Loader.LoadedMod m : mods) m.modBus().post(new EntityAttributeCreationEvent());
        for (Loader.LoadedMod m : mods) m.modBus().post(new RegisterPayloadHandlersEvent());
        for (Loader.LoadedMod m : mods) ClientSide.postModBusEvents(m.modBus());

        // The integrated server: commands, SERVER configs, start events.
        server = new MinecraftServer(new Commands());
        console = new Console(this);
        console.registerCommands(server.getCommands().getDispatcher());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        for (Loader.LoadedMod m : mods) {
            for (ModConfig c : m.container().getConfigs(ModConfig.Type.SERVER)) {
                c.getSpec().loadOrCreate(gameDir.resolve("world").resolve("serverconfig").resolve(c.getFileName()));
            }
        }
        ServerLifecycleHooks.setCurrentServer(server);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());
        NeoForge.EVENT_BUS.post(new ServerStartedEvent());
        Output.println("[server] Started integrated server in " + gameDir);

        // The player logs in at the overworld spawn, op level 4 as in single player with cheats.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
        ServerPlayer sp = newPlayer(new GameProfile(id, PLAYER_NAME));
        sp.setPermissionLevel(4);
        join(sp);
        Output.println("[server] " + PLAYER_NAME + " joined the game");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(sp));
        GameThread.runQueued();
    }

    private ServerPlayer newPlayer(GameProfile profile) {
        ServerLevel level = server.overworld();
        ServerPlayer sp = new ServerPlayer(server, level, profile);
        sp.setPos(0.5, 64.0, 0.5);
        return sp;
    }

    /** The player enters the world: on the player list and in the level; the client logs in with it. */
    private void join(ServerPlayer sp) {
        server.getPlayerList().getPlayers().add(sp);
        sp.serverLevel().addFreshEntity(sp);
        Net.serverPlayer = sp;
        ClientSide.login(sp);
    }

    /** One game tick: queued tasks, the server (levels, ServerTickEvent, players), then the client tick and a frame. */
    public void tick() {
        if (stopped) return;
        GameThread.runQueued();
        if (stopped) return;
        for (ServerLevel level : server.getAllLevels()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
        for (ServerPlayer sp : List.copyOf(server.getPlayerList().getPlayers())) {
            sp.tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(sp));
        }
        ClientSide.tick();
        ClientSide.frame();
        tickCount++;
        Output.tick();
    }

    /** A console line, on the game thread. */
    public void console(String line) {
        if (!stopped) console.handle(line);
    }

    /**
     * The player dies and respawns at the spawn: LivingDeathEvent, the inventory lost unless keepInventory, then a
     * new player object (PlayerEvent.Clone with wasDeath) that the client logs in with.
     */
    void dieAndRespawn() {
        ServerPlayer old = player();
        Output.println("[chat] " + PLAYER_NAME + " died");
        old.die(new DamageSource(null));
        boolean keep = server.getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY);
        ServerPlayer sp = newPlayer(old.getGameProfile());
        sp.setPermissionLevel(old.getPermissionLevel());
        if (keep) {
            for (int i = 0; i < 36; i++) sp.getInventory().items.set(i, old.getInventory().items.get(i));
            sp.getInventory().offhand.set(0, old.getInventory().offhand.get(0));
            sp.getInventory().selected = old.getInventory().selected;
            sp.experienceLevel = old.experienceLevel;
            sp.totalExperience = old.totalExperience;
            sp.experienceProgress = old.experienceProgress;
        }
        server.getPlayerList().getPlayers().remove(old);
        old.discard();
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(sp, old, true));
        join(sp);
    }

    /** Quit: ServerStoppingEvent, no current server, local services stopped. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
        ServerLifecycleHooks.setCurrentServer(null);
        Net.serverPlayer = null;
        services.stop();
        Output.println("[server] Stopped");
    }

    public boolean isStopped() { return stopped; }

    public long tickCount() { return tickCount; }

    public MinecraftServer server() { return server; }

    public LocalServices services() { return services; }

    /** The local player's server side (a new object after each respawn). */
    public ServerPlayer player() { return server.getPlayerList().getPlayers().get(0); }

    /** The local client's player (the LocalPlayer), or the server player while the client has none. */
    Player clientPlayer() {
        ClientSide.mirrorPlayer();
        java.util.function.Supplier<Player> cp = Net.clientPlayer;
        Player p = cp == null ? null : cp.get();
        return p != null ? p : player();
    }

    /** A vanilla mob (an id in the minecraft namespace summoned or killed): no behaviour of its own. */
    static final class VanillaMob extends PathfinderMob {
        VanillaMob(EntityType<? extends PathfinderMob> type, Level level) {
            super(type, level);
        }
    }
}
