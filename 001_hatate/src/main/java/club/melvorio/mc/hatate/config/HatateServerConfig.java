/*
 * Defines the mod's server config schema as static final ConfigValue handles, all assigned once in
 * a static initializer. The initializer groups keys into the chat, ai, ai.openai, ai.coze, regions
 * and camera sections and then builds SPEC, the spec that owns every handle. Other code reads
 * settings through these handles. Keys created with defineInRange carry bounds that the spec
 * checks, while plain define keys accept any value of the default's type.
 */
package club.melvorio.mc.hatate.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public class HatateServerConfig {
    /**
     * Assigned last, after every key is defined, because build fixes the set of keys; a define
     * after it would not belong to the spec.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.ConfigValue<String> CHAT_TRIGGER_KEYWORD;
    public static final ModConfigSpec.ConfigValue<Boolean> DEFAULT_PUBLIC_MODE;
    public static final ModConfigSpec.ConfigValue<Boolean> CHAT_PUBLIC_REPLY_BROADCAST;
    // 速率限制
    public static final ModConfigSpec.ConfigValue<Integer> CHAT_RATE_PER_PLAYER_PER_MINUTE;
    public static final ModConfigSpec.ConfigValue<Integer> CHAT_RATE_GLOBAL_PER_MINUTE;

    // AI 通用
    public static final ModConfigSpec.ConfigValue<String> AI_PROVIDER;

    public static final ModConfigSpec.ConfigValue<Integer> AI_MAX_CONCURRENT;
    public static final ModConfigSpec.ConfigValue<Integer> AI_TIMEOUT_SECONDS;

    // Prompt Templates
    public static final ModConfigSpec.ConfigValue<String> PROMPT_SYSTEM_CHAT;
    public static final ModConfigSpec.ConfigValue<String> PROMPT_REGION_ENTER;
    public static final ModConfigSpec.ConfigValue<String> PROMPT_CAMERA_SHOT;
    public static final ModConfigSpec.ConfigValue<String> PROMPT_PLAYER_JOIN;
    public static final ModConfigSpec.ConfigValue<String> PROMPT_REGION_BUILD_DESC;

    // OpenAI provider
    public static final ModConfigSpec.ConfigValue<String> OPENAI_BASE_URL;
    public static final ModConfigSpec.ConfigValue<String> OPENAI_API_KEY;
    public static final ModConfigSpec.ConfigValue<String> OPENAI_MODEL;
    public static final ModConfigSpec.ConfigValue<Integer> OPENAI_MAX_TOKENS;
    public static final ModConfigSpec.ConfigValue<Double> OPENAI_TEMPERATURE;

    // Coze provider
    public static final ModConfigSpec.ConfigValue<String> COZE_BASE_URL;
    public static final ModConfigSpec.ConfigValue<String> COZE_TOKEN;
    public static final ModConfigSpec.ConfigValue<String> COZE_BOT_ID;
    public static final ModConfigSpec.ConfigValue<String> COZE_USER_ID;

    // Region feature
    public static final ModConfigSpec.ConfigValue<Boolean> ENABLE_REGION_COOLDOWN;
    public static final ModConfigSpec.ConfigValue<Integer> REGION_ENTER_COOLDOWN_SECONDS;
    public static final ModConfigSpec.ConfigValue<Boolean> REGION_AI_ENABLED;

    // Camera feature
    public static final ModConfigSpec.ConfigValue<Boolean> CAMERA_AI_ENABLED;
    public static final ModConfigSpec.ConfigValue<Integer> CAMERA_AI_COOLDOWN_SECONDS;
    public static final ModConfigSpec.ConfigValue<Double> CAMERA_MAX_DETECT_DISTANCE;
    public static final ModConfigSpec.ConfigValue<Integer> CAMERA_ZOOM_LEVEL_COUNT;
    public static final ModConfigSpec.ConfigValue<Boolean> CAMERA_RESET_ZOOM_AFTER_SHOT;

    static {
        // Each push opens a config section, one per dotted part, and the matching pop closes them.
        // Keys defined between them are stored under that section.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("chat");
        // Both the default keyword and the prompt defaults below are literal Chinese text; any
        // string is accepted here.
        CHAT_TRIGGER_KEYWORD = b.define("trigger_keyword", "南姬");
        DEFAULT_PUBLIC_MODE = b.define("default_public_mode", false);
        CHAT_PUBLIC_REPLY_BROADCAST = b
                .comment("If true, AI reply in public mode is broadcast to all")
                .define("public_reply_broadcast", false);
        // Bounded to 0–1000 per player; the global key below allows up to 10000.
        CHAT_RATE_PER_PLAYER_PER_MINUTE = b
                .comment("Per player AI requests per minute (0=unlimited)")
                .defineInRange("rate_per_player_per_minute", 6, 0, 1000);
        CHAT_RATE_GLOBAL_PER_MINUTE = b
                .comment("Global AI requests per minute (0=unlimited)")
                .defineInRange("rate_global_per_minute", 60, 0, 10000);

        b.pop();

        b.push("ai");
        // Plain define with no allowed-values list, so a misspelt provider name passes validation
        // and is left for the reading code to handle.
        AI_PROVIDER = b.comment("openai / coze").define("provider", "openai");
        // At least 1 concurrent request and at least 1 second of timeout, so neither setting can
        // be zero.
        AI_MAX_CONCURRENT = b.defineInRange("max_concurrent", 4, 1, 100);
        AI_TIMEOUT_SECONDS = b.defineInRange("timeout_seconds", 15, 1, 120);

        // Prompt templates are free-form strings; the defaults embed braced tokens such as
        // {player}, {region}, {distance}, {filename} and {time}.
        PROMPT_SYSTEM_CHAT = b.define("prompt_system_chat", "你是南姬，一个友好可爱的 Minecraft 助手，请用中文简洁回答。");
        PROMPT_REGION_ENTER = b.define("prompt_region_enter", "玩家 {player} 进入了区域 {region}，请做一个简短中文介绍。");
        PROMPT_CAMERA_SHOT = b.define("prompt_camera_shot", "玩家 {player} 拍摄了区域 {region} (距 {distance}m)，文件 {filename} 时间 {time}，请用中文描述与摄影点评。");
        PROMPT_PLAYER_JOIN = b.define("prompt_player_join", "欢迎玩家 {player} 进入服务器，请用一句亲切可爱的中文欢迎语。");
        PROMPT_REGION_BUILD_DESC = b.define("prompt_region_build_desc",
                "请用不超过50字的中文，生动描述此 Minecraft 区域/建筑的特色，区域名：{region}。不要客套，不要加多余符号。");

        b.pop();

        // The dotted path pushes two levels, ai then openai, so these keys live under ai.openai.
        b.push("ai.openai");
        OPENAI_BASE_URL = b.define("base_url", "https://api.openai.com/v1/chat/completions");
        OPENAI_API_KEY = b.define("api_key", "");
        OPENAI_MODEL = b.define("model", "gpt-3.5-turbo");
        OPENAI_MAX_TOKENS = b.defineInRange("max_tokens", 256, 32, 8192);
        // Because the default 0.7 is a double literal, the double overload of defineInRange is
        // chosen, giving a Double value bounded to 0.0–2.0.
        OPENAI_TEMPERATURE = b.defineInRange("temperature", 0.7, 0.0, 2.0);
        // pop(2) undoes both levels: the path goes from [ai, openai] back to the root, so the next
        // push of ai.coze starts cleanly.
        b.pop(2);

        b.push("ai.coze");
        COZE_BASE_URL = b.define("base_url", "https://api.coze.cn");
        COZE_TOKEN = b.define("token", "");
        COZE_BOT_ID = b.define("bot_id", "");
        // Unlike the Coze token and bot id, the user id has a non-empty default, hatate_user.
        COZE_USER_ID = b.define("user_id", "hatate_user");
        b.pop(2);

        b.push("regions");
        ENABLE_REGION_COOLDOWN = b.define("enable_cooldown", true);
        // Defaults to 300 seconds (5 minutes); the upper bound 86400 equals one day in seconds,
        // and 0 is allowed.
        REGION_ENTER_COOLDOWN_SECONDS = b.defineInRange("enter_cooldown_seconds", 300, 0, 86400);
        REGION_AI_ENABLED = b.define("region_ai_enabled", true);
        b.pop();

        b.push("camera");
        CAMERA_AI_ENABLED = b.define("camera_ai_enabled", true);
        CAMERA_AI_COOLDOWN_SECONDS = b.defineInRange("camera_ai_cooldown_seconds", 120, 0, 86400);
        // Double bounds of 10.0 to 1000.0, with a default of 250.0.
        CAMERA_MAX_DETECT_DISTANCE = b.defineInRange("max_detect_distance", 250.0, 10.0, 1000.0);
        // At least one zoom level and at most 10, with 4 by default.
        CAMERA_ZOOM_LEVEL_COUNT = b.defineInRange("zoom_level_count", 4, 1, 10);
        CAMERA_RESET_ZOOM_AFTER_SHOT = b.define("reset_zoom_after_shot", true);
        b.pop();

        // Freezes all sections defined above into the spec that SPEC exposes.
        SPEC = b.build();
    }
}
