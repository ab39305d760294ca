// Stand-in for Minecraft's net.minecraft.client.sounds.SoundEngine: opens a real OpenAL device and context (OpenAL Soft through LWJGL) and makes it current for the process.
package net.minecraft.client.sounds;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;

public class SoundEngine {
    private static final Logger LOG = LogManager.getLogger();
    private long device;
    private long context;

    public SoundEngine() {
        // OpenAL Soft picks its backend from ALSOFT_DRIVERS (e.g. "null" on a machine without audio).
        device = ALC10.alcOpenDevice((ByteBuffer) null);
        if (device == 0L) {
            LOG.error("Could not open an OpenAL device (set ALSOFT_DRIVERS=null on a machine without audio)");
            return;
        }
        ALCCapabilities caps = ALC.createCapabilities(device);
        context = ALC10.alcCreateContext(device, (IntBuffer) null);
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(caps);
        LOG.info("OpenAL device open: {}", ALC10.alcGetString(device, ALC10.ALC_DEVICE_SPECIFIER));
    }

    public boolean isLoaded() {
        return context != 0L;
    }

    public void destroy() {
        if (context != 0L) {
            ALC10.alcMakeContextCurrent(0L);
            ALC10.alcDestroyContext(context);
            context = 0L;
        }
        if (device != 0L) {
            ALC10.alcCloseDevice(device);
            device = 0L;
        }
    }
}
