// Stand-in for Minecraft's net.minecraft.client.gui.screens.options.SoundOptionsScreen: the Sound settings, one volume row per sound source.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;

public class SoundOptionsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;

    public SoundOptionsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("options.sounds.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        OptionsList list = addRenderableWidget(new OptionsList());
        // Each source gets a full-width row; the game shows master alone and pairs the others.
        for (SoundSource s : SoundSource.values()) list.addBig(options.getSoundSourceOptionInstance(s));
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
