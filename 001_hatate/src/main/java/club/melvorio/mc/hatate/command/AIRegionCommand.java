/*
 * Registers /airegion for region work: handing out the camera item, pos1 and pos2 via the region
 * manager's setPos, creating a named region, setting its question, viewing one or all regions, and
 * testing the AI provider. create and set save a fresh snapshot of every region through the data
 * manager after a change. info and list only read from the region manager. test hands the provider
 * check's outcome back to the server thread before replying.
 */
package club.melvorio.mc.hatate.command;

import club.melvorio.mc.hatate.HatateMod;
import club.melvorio.mc.hatate.data.Region;
import club.melvorio.mc.hatate.registry.ModItems;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * 区域管理指令：创建 / 选择点 / 设置问题 / 查看 / 列表。
 */
public class AIRegionCommand {

    /**
     * Limit on the trimmed region name: a 64-character name passes, a 65-character one is rejected
     * and the command returns 0.
     */
    private static final int MAX_LEN = 64;

    /**
     * Instance handler; an instance of this class has to be subscribed on the event bus.
     */
    @SubscribeEvent
    public void register(RegisterCommandsEvent e) {
        CommandDispatcher<CommandSourceStack> dispatcher = e.getDispatcher();
        // Managing regions and testing the AI provider take operator level 2, as selecting with the
        // geta does; camera, info and list stay open to every player.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("airegion")
                .then(Commands.literal("camera")
                        .executes(ctx -> {
                            // getPlayerOrException throws a command error for non-player sources
                            // such as the console, so camera, pos1, pos2 and create need a player.
                            ServerPlayer sp = ctx.getSource().getPlayerOrException();
                            // With silent=false the helper sends its own message when it gives the
                            // camera, so a player who receives one sees two messages.
                            if (!giveCameraIfMissing(sp, false)) {
                                sp.sendSystemMessage(Component.literal("§e你已经拥有相机"));
                            } else {
                                sp.sendSystemMessage(Component.literal("§a已发放相机"));
                            }
                            return 1;
                        }))
                .then(Commands.literal("pos1").requires(src -> src.hasPermission(2))
                        .executes(ctx -> {
                            ServerPlayer sp = ctx.getSource().getPlayerOrException();
                            HatateMod.get().getRegionManager().setPos(sp, true);
                            sp.sendSystemMessage(Component.literal("§a已记录 pos1"));
                            return 1;
                        }))
                .then(Commands.literal("pos2").requires(src -> src.hasPermission(2))
                        .executes(ctx -> {
                            ServerPlayer sp = ctx.getSource().getPlayerOrException();
                            HatateMod.get().getRegionManager().setPos(sp, false);
                            sp.sendSystemMessage(Component.literal("§a已记录 pos2"));
                            return 1;
                        }))
                .then(Commands.literal("create").requires(src -> src.hasPermission(2))
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().getPlayerOrException();
                                    // Greedy and then trimmed, so the name may contain inner
                                    // spaces while leading and trailing spaces are dropped.
                                    String raw = StringArgumentType.getString(ctx, "name").trim();
                                    if (raw.isEmpty()) { sp.sendSystemMessage(Component.literal("§c区域名不能为空")); return 0; }
                                    if (raw.length() > MAX_LEN) { sp.sendSystemMessage(Component.literal("§c区域名过长 (>" + MAX_LEN + ")")); return 0; }
                                    // Regions are saved only when createRegion reports success; a
                                    // return of 0 tells the dispatcher the command failed.
                                    boolean ok = HatateMod.get().getRegionManager().createRegion(sp, raw);
                                    if (ok) {
                                        HatateMod.get().getDataManager().saveRegions(HatateMod.get().getRegionManager().snapshotRegions());
                                    }
                                    return ok ? 1 : 0;
                                })))
                .then(Commands.literal("set").requires(src -> src.hasPermission(2))
                        // 名称不能贪婪匹配，否则后面的问题参数永远无法解析；含空格的名称需加引号
                        .then(Commands.argument("name", StringArgumentType.string())
                                .then(Commands.argument("question", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            CommandSourceStack source = ctx.getSource();
                                            // Names with spaces need quotes here; an unknown name
                                            // sends a failure message but still returns 1.
                                            String name = StringArgumentType.getString(ctx, "name").trim();
                                            String q = StringArgumentType.getString(ctx, "question");
                                            Region r = HatateMod.get().getRegionManager().get(name);
                                            if (r == null) { source.sendFailure(Component.literal("区域不存在: " + name)); return 1; }
                                            // Changes the live Region object first, then saves the
                                            // whole snapshot so the new question survives a
                                            // restart.
                                            r.setQuestion(q);
                                            source.sendSuccess(() -> Component.literal("已设置区域问题: " + name), false);
                                            HatateMod.get().getDataManager().saveRegions(HatateMod.get().getRegionManager().snapshotRegions());
                                            return 1;
                                        }))))
                .then(Commands.literal("info")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    // Greedy here, unlike set, so a name with spaces needs no
                                    // quotes.
                                    String name = StringArgumentType.getString(ctx, "name").trim();
                                    Region r = HatateMod.get().getRegionManager().get(name);
                                    if (r == null) { ctx.getSource().sendFailure(Component.literal("区域不存在: " + name)); return 1; }
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "区域 " + r.getName() + " 维度=" + r.getDimension() + " 体积=" + r.volume() + " 问题=" + (r.getQuestion().isBlank()? "无" : r.getQuestion()) +
                                                    " 边界=(" + r.getMinX() + "," + r.getMinY() + "," + r.getMinZ() + " -> " + r.getMaxX() + "," + r.getMaxY() + "," + r.getMaxZ() + ")"
                                    ), false);
                                    return 1;
                                })))
                .then(Commands.literal("list")
                        .executes(ctx -> {
                            // count only decides whether to print "无区域" when the region manager
                            // returns no regions.
                            int count = 0;
                            for (Region r : HatateMod.get().getRegionManager().getAllRegions()) {
                                // Each loop pass has its own r, so each lambda shows its own
                                // region; "有" or "无" tells whether a question is set.
                                ctx.getSource().sendSuccess(() -> Component.literal(
                                        "- " + r.getName() + " (" + r.getDimension() + ") vol=" + r.volume() +
                                                " 问题=" + (r.getQuestion().isBlank() ? "无" : "有")
                                ), false);
                                count++;
                            }
                            if (count == 0) ctx.getSource().sendSuccess(() -> Component.literal("无区域"), false);
                            return 1;
                        }))
                .then(Commands.literal("test").requires(src -> src.hasPermission(2))
                        .executes(ctx -> {
                            // Same flow as /aikey test: reply at once, then report the async
                            // result on the server thread.
                            CommandSourceStack source = ctx.getSource();
                            source.sendSuccess(() -> Component.literal("[Hatate] 测试 AI provider..."), false);
                            HatateMod.get().getAiManager().testProvider().whenComplete((ok, err) -> source.getServer().execute(() -> {
                                if (err != null) {
                                    source.sendFailure(Component.literal("测试失败: " + err.getMessage()));
                                } else {
                                    source.sendSuccess(() -> Component.literal("测试结果: " + (ok ? "成功" : "失败")), false);
                                }
                            }));
                            return 1;
                        }))
                .executes(ctx -> { ctx.getSource().sendSuccess(() -> Component.literal("/airegion camera | pos1|pos2|create <名>|set <名> <问题>|info <名>|list|test"), false); return 1; });
        dispatcher.register(root);
    }

    /**
     * Checks only the main inventory list, so a camera in the offhand or armour slots doesn't
     * count. Returns true only when a camera was added.
     */
    private boolean giveCameraIfMissing(ServerPlayer sp, boolean silent) {
        boolean has = sp.getInventory().items.stream().anyMatch(stack -> stack.is(ModItems.CAMERA.get()));
        if (!has) {
            sp.getInventory().add(new ItemStack(ModItems.CAMERA.get()));
            if (!silent) sp.sendSystemMessage(Component.literal("§a已给予相机"));
            return true;
        }
        return false;
    }
}
