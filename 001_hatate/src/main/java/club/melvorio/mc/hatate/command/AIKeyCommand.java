/*
 * Registers /aikey for operator level 2 to show, change and test the AI provider settings held in
 * the mod's AISecrets. Each set branch writes one field and then calls persistAndReload, which
 * saves the secrets and rebuilds the AI client so later requests use the new value. show masks the
 * key and token and prints "(config)" for blank fields. test runs the provider check
 * asynchronously and reports the outcome on the server thread.
 */
package club.melvorio.mc.hatate.command;

import club.melvorio.mc.hatate.HatateMod;
import club.melvorio.mc.hatate.ai.AISecrets;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * register is an instance method, so an instance of this class has to be subscribed on the event
 * bus.
 */
public class AIKeyCommand {
    @SubscribeEvent
    public void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The permission check sits on the root, so every branch needs level 2, including bare
        // /aikey help. greedyString takes the rest of the line, so values may contain spaces and
        // must be the last argument.
        dispatcher.register(Commands.literal("aikey")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("show").executes(ctx -> show(ctx.getSource())))
                .then(Commands.literal("set")
                        .then(Commands.literal("openai").then(Commands.argument("key", StringArgumentType.greedyString()).executes(c -> { sec().setOpenaiKey(StringArgumentType.getString(c, "key")); persistAndReload(c.getSource()); return 1; })))
                        .then(Commands.literal("openai_base").then(Commands.argument("url", StringArgumentType.greedyString()).executes(c -> { sec().setOpenaiBaseUrl(StringArgumentType.getString(c, "url")); persistAndReload(c.getSource()); return 1; })))
                        .then(Commands.literal("openai_model").then(Commands.argument("model", StringArgumentType.greedyString()).executes(c -> { sec().setOpenaiModel(StringArgumentType.getString(c, "model")); persistAndReload(c.getSource()); return 1; })))
                        .then(Commands.literal("coze").then(Commands.argument("token", StringArgumentType.greedyString()).executes(c -> { sec().setCozeToken(StringArgumentType.getString(c, "token")); persistAndReload(c.getSource()); return 1; })))
                        .then(Commands.literal("coze_base").then(Commands.argument("url", StringArgumentType.greedyString()).executes(c -> { sec().setCozeBaseUrl(StringArgumentType.getString(c, "url")); persistAndReload(c.getSource()); return 1; })))
                        .then(Commands.literal("coze_bot").then(Commands.argument("botId", StringArgumentType.greedyString()).executes(c -> { sec().setCozeBotId(StringArgumentType.getString(c, "botId")); persistAndReload(c.getSource()); return 1; })))
                        .then(Commands.literal("coze_user").then(Commands.argument("userId", StringArgumentType.greedyString()).executes(c -> { sec().setCozeUserId(StringArgumentType.getString(c, "userId")); persistAndReload(c.getSource()); return 1; }))))
                .then(Commands.literal("test").executes(ctx -> test(ctx.getSource())))
                .executes(ctx -> help(ctx.getSource()))
        );
    }

    /**
     * Fetched from the mod on every call instead of cached, so all branches see the same live
     * object.
     */
    private AISecrets sec() { return HatateMod.get().getAiSecrets(); }

    /**
     * Saving comes before reloading, so the rebuilt client and the stored file hold the same
     * values when the success message is sent.
     */
    private void persistAndReload(CommandSourceStack s) {
        HatateMod.get().getDataManager().saveAISecrets(sec());
        HatateMod.get().getAiManager().reloadClient();
        s.sendSuccess(() -> Component.literal("§a已保存并重载 AI 客户端"), false);
    }

    /**
     * Runs for bare /aikey and lists every subcommand in one line.
     */
    private int help(CommandSourceStack s) {
        s.sendSuccess(() -> Component.literal("/aikey show | set openai <key> | set openai_base <url> | set openai_model <m> | set coze <token> | set coze_base <url> | set coze_bot <id> | set coze_user <id> | test"), false);
        return 1;
    }

    /**
     * Key and token go through AISecrets.mask. Other fields print as-is, or "(config)" when blank,
     * meaning the configured default applies.
     */
    private int show(CommandSourceStack s) {
        AISecrets secrets = sec();
        s.sendSuccess(() -> Component.literal("OpenAI Key: " + AISecrets.mask(secrets.getOpenaiKey())), false);
        s.sendSuccess(() -> Component.literal("OpenAI Base: " + (secrets.getOpenaiBaseUrl().isBlank()? "(config)" : secrets.getOpenaiBaseUrl())), false);
        s.sendSuccess(() -> Component.literal("OpenAI Model: " + (secrets.getOpenaiModel().isBlank()? "(config)" : secrets.getOpenaiModel())), false);
        s.sendSuccess(() -> Component.literal("Coze Token: " + AISecrets.mask(secrets.getCozeToken())), false);
        s.sendSuccess(() -> Component.literal("Coze Base: " + (secrets.getCozeBaseUrl().isBlank()? "(config)" : secrets.getCozeBaseUrl())), false);
        s.sendSuccess(() -> Component.literal("Coze Bot: " + (secrets.getCozeBotId().isBlank()? "(config)" : secrets.getCozeBotId())), false);
        s.sendSuccess(() -> Component.literal("Coze User: " + (secrets.getCozeUserId().isBlank()? "(config)" : secrets.getCozeUserId())), false);
        return 1;
    }

    /**
     * Returns 1 at once; the completion can fire on another thread, so the reply is handed to
     * server.execute and sent on the server thread. An error prints its message, otherwise the
     * boolean becomes success or failure.
     */
    private int test(CommandSourceStack s) {
        s.sendSuccess(() -> Component.literal("测试 AI 配置中..."), false);
        HatateMod.get().getAiManager().testProvider().whenComplete((ok, err) -> s.getServer().execute(() -> {
            if (err != null) s.sendFailure(Component.literal("测试失败: " + err.getMessage()));
            else s.sendSuccess(() -> Component.literal("测试结果: " + (ok ? "成功" : "失败")), false);
        }));
        return 1;
    }
}
