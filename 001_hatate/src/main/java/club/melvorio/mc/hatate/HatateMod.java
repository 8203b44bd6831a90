/*
 * Entry point that NeoForge constructs with the mod event bus. It registers the server config,
 * items and network payload handlers, builds the shared managers, and subscribes event handlers
 * and commands on the game-wide NeoForge.EVENT_BUS. Other classes reach the managers through the
 * static get(), which is filled in before anything else in the constructor. AIManager starts with
 * no client. One is built only by reloadClient, which reads the AISecrets held here, so secrets
 * replaced through setAiSecrets are picked up at the next reloadAIConfig.
 */
package club.melvorio.mc.hatate;

import club.melvorio.mc.hatate.ai.AIManager;
import club.melvorio.mc.hatate.ai.AISecrets;
import club.melvorio.mc.hatate.camera.CameraManager;
import club.melvorio.mc.hatate.command.AIKeyCommand;
import club.melvorio.mc.hatate.command.AIRegionCommand;
import club.melvorio.mc.hatate.command.ChatResetCommand;
import club.melvorio.mc.hatate.command.PublicModeCommand;
import club.melvorio.mc.hatate.config.HatateServerConfig;
import club.melvorio.mc.hatate.data.DataManager;
import club.melvorio.mc.hatate.data.PlayerModeManager;
import club.melvorio.mc.hatate.data.RegionManager;
import club.melvorio.mc.hatate.event.CameraEvents;
import club.melvorio.mc.hatate.event.ChatEvents;
import club.melvorio.mc.hatate.event.PlayerJoinEvents;
import club.melvorio.mc.hatate.event.PlayerTickEvents;
import club.melvorio.mc.hatate.event.RegionSelectEvents;
import club.melvorio.mc.hatate.event.ServerLifecycleHandler;
import club.melvorio.mc.hatate.event.ServerTickHandler;
import club.melvorio.mc.hatate.network.PacketHandler;
import club.melvorio.mc.hatate.registry.ModItems;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;

/**
 * Hatate Mod 主类
 * - Mod ID: hatate
 */
@Mod(HatateMod.MOD_ID)
public class HatateMod {
    public static final String MOD_ID = "hatate";
    private static final Logger LOGGER = LogUtils.getLogger();

    // 单例访问
    private static HatateMod INSTANCE;

    // 各个模块管理器
    private final DataManager dataManager;
    private final RegionManager regionManager;
    private final PlayerModeManager playerModeManager;
    private final CameraManager cameraManager;
    private final AIManager aiManager;
    // 全局 AI 机密配置
    private AISecrets aiSecrets;

    /**
     * Registration-time listeners go on modBus, while tick, chat, join and command handlers go on
     * NeoForge.EVENT_BUS. Every manager is assigned before any handler is created, so handlers
     * given this instance can use the getters at once.
     */
    public HatateMod(IEventBus modBus, ModContainer modContainer) {
        // 先保存实例引用，确保其它静态访问可用
        INSTANCE = this;
        LOGGER.info("Hatate Mod init");

        // 注册配置
        modContainer.registerConfig(ModConfig.Type.SERVER, HatateServerConfig.SPEC);

        // 注册物品
        ModItems.register(modBus);

        // 注册网络包（通过 PacketHandler 内部方法，使用 RegisterPayloadHandlersEvent）
        modBus.addListener((RegisterPayloadHandlersEvent event) -> PacketHandler.register(event));

        // 初始化管理器
        this.dataManager = new DataManager();
        this.regionManager = new RegionManager();
        this.playerModeManager = new PlayerModeManager();
        this.cameraManager = new CameraManager();
        // AIManager only stores this reference and creates no client here, so assigning aiSecrets
        // on the next line is still in time for the first reloadClient.
        this.aiManager = new AIManager(this);
        // 初始化 AI 机密配置
        this.aiSecrets = new AISecrets();

        // 注册事件处理器（统一通过 NeoForge 事件总线，注册服务器生命周期与相关 tick）
        NeoForge.EVENT_BUS.register(new ServerLifecycleHandler(this));
        NeoForge.EVENT_BUS.register(new ServerTickHandler(this));
        NeoForge.EVENT_BUS.register(new PlayerTickEvents(this));
        NeoForge.EVENT_BUS.register(new ChatEvents(this));
        NeoForge.EVENT_BUS.register(new CameraEvents());

        // 注册命令
        NeoForge.EVENT_BUS.register(new AIRegionCommand());

        NeoForge.EVENT_BUS.register(new PublicModeCommand());

        NeoForge.EVENT_BUS.register(new PlayerJoinEvents(this));

        // 注册区域选择事件处理器
        NeoForge.EVENT_BUS.register(new RegionSelectEvents());

        // 注册 AI 键配置命令
        NeoForge.EVENT_BUS.register(new AIKeyCommand());

        // 注册 Coze 会话重置命令
        NeoForge.EVENT_BUS.register(new ChatResetCommand());

        LOGGER.info("Hatate Mod initialized.");
    }

    public static HatateMod get() {
        return INSTANCE;
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    // Getter 方法
    public DataManager getDataManager() {
        return dataManager;
    }

    public RegionManager getRegionManager() {
        return regionManager;
    }

    public PlayerModeManager getPlayerModeManager() {
        return playerModeManager;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public AIManager getAiManager() { return aiManager; }

    public AISecrets getAiSecrets() { return aiSecrets; }

    /**
     * 设置（覆盖）当前内存中的 AISecrets，这里仅替换内存引用。
     */
    public void setAiSecrets(AISecrets secrets) {
        this.aiSecrets = secrets;
    }

    /**
     * 重新加载 AI 相关配置并重建内部客户端。
     * 内部捕获异常，不向外抛出。
     */
    public void reloadAIConfig() {
        if (aiManager != null) {
            try {
                // 按当前配置重建客户端
                aiManager.reloadClient();
                LOGGER.info("[Hatate] AI configuration reloaded.");
            } catch (Exception e) {
                LOGGER.error("[Hatate] Failed to reload AI configuration: " + e.getMessage());
            }
        }
    }
}
