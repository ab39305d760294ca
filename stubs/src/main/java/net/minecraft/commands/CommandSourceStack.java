// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command, where, with what permission; keeps its feedback.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;


import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final int permissionLevel;
    private final String textName;
    // Feedback of the commands run with this source (successes and failures), kept so a run can read it.
    public final List<Component> feedback = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity, int permissionLevel, String textName) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer sp ? sp : null;
    }

    /**
     * broadcastToAdmins is ignored here, while Minecraft can forward the message to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component c = message.get();
        feedback.add(c);
        if (entity instanceof ServerPlayer sp) sp.sendSystemMessage(c);
    }

    /**
     * The message is sent as given, while Minecraft shows a failure in red.
     */
    public void sendFailure(Component message) {
        feedback.add(message);
        if (entity instanceof ServerPlayer sp) sp.sendSystemMessage(message);
    }

    public void sendSystemMessage(Component message) {
        sendSuccess(() -> message, false);
    }
}
