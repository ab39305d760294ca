package tornezo;

import java.util.List;

import de.maxhenkel.voicechat.VoicechatHost;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.network.PacketDistributor;

import tornezo.init.ModBlocks;
import tornezo.init.ModItems;
import tornezo.item.CassetteItem;
import tornezo.network.RadioNetwork.S2CRadioSignal;
import tornezo.network.RadioNetwork.S2CRadioSignalStop;

/** What the radio job tests share: cassettes, a playing transmitter, a switched-on receiver. */
abstract class RadioGameTest extends GameTest {
    static ItemStack cassette(String name, String url) {
        ItemStack c = new ItemStack(ModItems.CASSETTE.get());
        CassetteItem.setUrl(c, url);
        c.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return c;
    }

    /** Walks up to pos and places the block there. */
    void put(ItemLike block, BlockPos pos) {
        reach(pos);
        place(block, pos);
    }

    /** Walks the player next to pos (in the player's level). */
    void reach(BlockPos pos) {
        player.teleportTo(player.serverLevel(), pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5, 0, 0);
    }

    /** Places a transmitter, files the cassettes in through its playlist screen and presses play. */
    void broadcast(BlockPos pos, ItemStack... cassettes) {
        put(ModBlocks.RADIO_TRANSMITTER.get(), pos);
        use(pos);
        click("Playlist");
        for (int i = 0; i < cassettes.length; i++) {
            player.getInventory().setItem(i, cassettes[i]);
            player.containerMenu.quickMoveStack(player, 54 + i); // shift-click from the hotbar
        }
        click("< Back");
        click("> Play");
    }

    /** Places a receiver block, switches it on in its screen and tunes it up by steps tenths. */
    void receiver(ItemLike block, BlockPos pos, int steps) {
        put(block, pos);
        use(pos);
        click("");
        for (int i = 0; i < steps; i++) click(">");
    }

    /** Presses the left button at (x, y) of the open container screen of that size. */
    void press(int imageW, int imageH, double x, double y) {
        double sx = (mc.screen.width - imageW) / 2 + x, sy = (mc.screen.height - imageH) / 2 + y;
        mc.screen.mouseClicked(sx, sy, 0);
        mc.screen.mouseReleased(sx, sy, 0);
    }

    /** One 20 ms Opus frame of a 440 Hz tone, as a microphone sends it. */
    static byte[] voice() {
        short[] pcm = new short[VoicechatHost.FRAME_SIZE];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / VoicechatHost.SAMPLE_RATE));
        return VoicechatHost.API.createEncoder(OpusEncoderMode.VOIP).encode(pcm);
    }

    /** The frames the voice channel placed at the block was sent (empty when none). */
    static List<byte[]> voiceAt(BlockPos pos) {
        return VoicechatHost.channels().stream()
                .filter(c -> c instanceof VoicechatHost.LocationalChannel l && l.position.getX() == pos.getX() + 0.5
                        && l.position.getY() == pos.getY() + 0.5 && l.position.getZ() == pos.getZ() + 0.5)
                .flatMap(c -> c.sent.stream()).toList();
    }

    int comparator(BlockPos pos) {
        ServerLevel l = player.serverLevel();
        return l.getBlockState(pos).getAnalogOutputSignal(l, pos);
    }

    static <T> T last(ServerPlayer p, Class<T> type) {
        List<T> l = sent(p, type);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** Whether the last play-or-stop the player got for the receiver, after a second, was a play. */
    boolean hearing(ServerPlayer p, BlockPos rx) {
        tick(20);
        boolean on = false;
        for (Object o : PacketDistributor.sentTo(p.getUUID())) {
            if (o instanceof S2CRadioSignal s && s.receiverPos.equals(rx)) on = true;
            if (o instanceof S2CRadioSignalStop s && s.receiverPos.equals(rx)) on = false;
        }
        return on;
    }

    /** The URL the player was last told to play at the receiver, or null. */
    static String heard(ServerPlayer p, BlockPos rx) {
        List<S2CRadioSignal> l = sent(p, S2CRadioSignal.class).stream().filter(s -> s.receiverPos.equals(rx)).toList();
        return l.isEmpty() ? null : l.get(l.size() - 1).url;
    }
}
