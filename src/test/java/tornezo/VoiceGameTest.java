package tornezo;

import java.util.List;

import de.maxhenkel.voicechat.VoicechatHost;
import de.maxhenkel.voicechat.VoicechatHost.Channel;
import de.maxhenkel.voicechat.VoicechatHost.LocationalChannel;
import de.maxhenkel.voicechat.VoicechatHost.StaticChannel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import tornezo.block.RadioTransmitterBlockEntity;
import tornezo.block.TelephoneBlockEntity;
import tornezo.init.ModBlocks;
import tornezo.init.ModItems;
import tornezo.item.CassetteItem;
import tornezo.item.CellphoneItem;
import tornezo.item.WalkieTalkieItem;
import tornezo.network.RadioNetwork.C2STransmitterFreq;
import tornezo.network.RadioNetwork.C2STransmitterPlay;

/** The game with the voice chat stand-in running the mod's plugin: players speak, channels keep what they were sent. */
abstract class VoiceGameTest extends GameTest {
    static final String SONG = "http://127.0.0.1/song.ogg";

    @BeforeEach
    void startVoice() throws ReflectiveOperationException {
        VoicechatHost.start("tornezo.voice.RadioVoicechatPlugin");
    }

    @AfterEach
    void stopVoice() {
        VoicechatHost.stop();
    }

    /** One 20 ms frame of a 440 Hz tone (amplitude a) spoken by p. */
    static void speak(ServerPlayer p, int a) {
        short[] pcm = new short[VoicechatHost.FRAME_SIZE];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (a * Math.sin(2 * Math.PI * 440 * i / VoicechatHost.SAMPLE_RATE));
        VoicechatHost.microphone(p, pcm);
    }

    static void speak(ServerPlayer p) {
        speak(p, 8000);
    }

    /** Frames sent on positional channels placed within a block of pos's centre. */
    static int heardAt(BlockPos pos) {
        Vec3 c = Vec3.atCenterOf(pos);
        return frames(VoicechatHost.channels().stream().filter(ch -> ch instanceof LocationalChannel l
                && c.distanceTo(new Vec3(l.position.getX(), l.position.getY(), l.position.getZ())) < 1).toList());
    }

    /** Frames sent on channels that only p hears. */
    static int heardBy(ServerPlayer p) {
        return frames(VoicechatHost.channels().stream().filter(ch -> ch instanceof StaticChannel s && s.target.equals(p.getUUID())).toList());
    }

    private static int frames(List<Channel> channels) {
        return channels.stream().mapToInt(ch -> ch.sent.size()).sum();
    }

    /** A transmitter with one cassette, tuned and started from its screen. */
    void playingTransmitter(BlockPos pos, float freq) {
        place(ModBlocks.RADIO_TRANSMITTER.get(), pos);
        ((RadioTransmitterBlockEntity) server.overworld().getBlockEntity(pos)).getInventory()
                .setStackInSlot(0, cassette(SONG));
        PacketDistributor.sendToServer(new C2STransmitterFreq(pos, freq));
        PacketDistributor.sendToServer(new C2STransmitterPlay(pos, true));
    }

    TelephoneBlockEntity phone(BlockPos pos) {
        return (TelephoneBlockEntity) server.overworld().getBlockEntity(pos);
    }

    /** Sneak-use with an empty hand opens the telephone's screen. */
    void sneakUse(BlockPos pos) {
        hold(ItemStack.EMPTY);
        sneak(true);
        use(pos);
        sneak(false);
    }

    static ItemStack cassette(String url) {
        ItemStack s = new ItemStack(ModItems.CASSETTE.get());
        CassetteItem.setUrl(s, url);
        return s;
    }

    /** p takes out a cellphone with this number. */
    static ServerPlayer withCell(ServerPlayer p, String number) {
        ItemStack phone = new ItemStack(ModItems.CELLPHONE.get());
        CellphoneItem.setNumber(phone, number);
        p.setItemInHand(InteractionHand.MAIN_HAND, phone);
        return p;
    }

    /** p takes out a walkie-talkie tuned to freq. */
    static ServerPlayer withWalkie(ServerPlayer p, float freq) {
        ItemStack w = new ItemStack(ModItems.WALKIE_TALKIE.get());
        WalkieTalkieItem.setFrequency(w, freq);
        p.setItemInHand(InteractionHand.MAIN_HAND, w);
        return p;
    }

    /** Whether sound played near pos in the overworld. */
    boolean played(SoundEvent sound, BlockPos pos) {
        Vec3 c = Vec3.atCenterOf(pos);
        ServerLevel l = server.overworld();
        synchronized (l.sounds) {
            return l.sounds.stream().anyMatch(s -> s.sound() == sound && c.distanceTo(new Vec3(s.x(), s.y(), s.z())) < 1.5);
        }
    }

    /** Types number on the open phone screen's keypad and presses call. */
    void dial(String number) {
        for (char c : number.toCharArray()) click(String.valueOf(c));
        click("\u260E");
    }

    /** Another player right-clicks the block at pos with what it holds. */
    static void useAs(ServerPlayer p, BlockPos pos) {
        p.gameMode.useItemOn(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** The text of one of the mod's messages, as the player reads it. */
    static String msg(String key, Object... args) {
        return Component.translatable("message.glaidens_radio_mod." + key, args).getString();
    }

    static String myNumber(String n) {
        return Component.translatable("gui.glaidens_radio_mod.telephone.own_number", n).getString();
    }

    static String lastMessage(ServerPlayer p) {
        return p.messages.isEmpty() ? "" : p.messages.get(p.messages.size() - 1).getString();
    }
}
