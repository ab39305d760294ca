package tornezo.command;

import java.util.Collection;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import tornezo.network.RadioNetwork;

/**
 * /radio: plays a URL at a block or on players, and stops those sounds.
 * <pre>
 *   /radio play &lt;pos&gt; &lt;url&gt; [volume]        every player in the level hears it at pos
 *   /radio playglobal &lt;targets&gt; &lt;url&gt; [volume] each target hears it on itself
 *   /radio stop [targets]                 stops both kinds (all players without targets)
 * </pre>
 * A URL holds ':' and '/', so it must be quoted. Level 2, so command blocks can use it.
 */
public final class RadioCommand {
    private RadioCommand() {}

    /** The client's AudioPlayer clamps volume to the same 0..3 range. */
    private static final float MAX_VOLUME = 3.0f;

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("radio")
            .requires(src -> src.hasPermission(2))
            .then(Commands.literal("play")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .then(Commands.argument("url", StringArgumentType.string())
                        .executes(ctx -> playBlock(ctx, 1.0f))
                        .then(Commands.argument("volume", FloatArgumentType.floatArg(0f, MAX_VOLUME))
                            .executes(ctx -> playBlock(ctx, FloatArgumentType.getFloat(ctx, "volume")))))))
            .then(Commands.literal("playglobal")
                .then(Commands.argument("targets", EntityArgument.players())
                    .then(Commands.argument("url", StringArgumentType.string())
                        .executes(ctx -> playGlobal(ctx, 1.0f))
                        .then(Commands.argument("volume", FloatArgumentType.floatArg(0f, MAX_VOLUME))
                            .executes(ctx -> playGlobal(ctx, FloatArgumentType.getFloat(ctx, "volume")))))))
            .then(Commands.literal("stop")
                .executes(RadioCommand::stopAll)
                .then(Commands.argument("targets", EntityArgument.players())
                    .executes(RadioCommand::stopTargets))));
    }

    private static int playBlock(CommandContext<CommandSourceStack> ctx, float volume) {
        CommandSourceStack src = ctx.getSource();
        BlockPos pos = BlockPosArgument.getBlockPos(ctx, "pos");
        String url = StringArgumentType.getString(ctx, "url");
        PacketDistributor.sendToPlayersInDimension(src.getLevel(),
                new RadioNetwork.S2CCommandPlayBlock(pos, url, volume));
        src.sendSuccess(() -> Component.literal("Playing " + url + " at " + pos.toShortString()), true);
        return 1;
    }

    private static int playGlobal(CommandContext<CommandSourceStack> ctx, float volume) throws CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
        String url = StringArgumentType.getString(ctx, "url");
        // Each target gets its own entity id, so the sound plays on itself without spatial falloff.
        for (ServerPlayer sp : targets) {
            PacketDistributor.sendToPlayer(sp, new RadioNetwork.S2CCommandPlayGlobal(sp.getId(), url, volume));
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Playing " + url + " for " + targets.size() + " player(s)"), true);
        return targets.size();
    }

    private static int stopAll(CommandContext<CommandSourceStack> ctx) {
        PacketDistributor.sendToAllPlayers(new RadioNetwork.S2CCommandStopAll());
        ctx.getSource().sendSuccess(() -> Component.literal("Stopped all radio command sounds"), true);
        return 1;
    }

    private static int stopTargets(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
        for (ServerPlayer sp : targets) {
            PacketDistributor.sendToPlayer(sp, new RadioNetwork.S2CCommandStopAll());
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Stopped radio command sounds for " + targets.size() + " player(s)"), true);
        return targets.size();
    }
}
