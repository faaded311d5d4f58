/*
 * Replaces the emulator's audio and vibration output with recorders. RecordingDevice, passed to
 * the emulator with --device, logs each vibrate duration. RecordingAudio, a javax.sound
 * MixerProvider, hands out proxy Clips that log open, start and close. The tests play a stage,
 * call Sound and Haptics directly, and toggle vibration in the options, comparing the logged
 * sequences. The @After step stops all sounds and clears both logs, so each test starts from empty
 * lists.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 14: a stage's events sound through MMAPI, one sound at a time; vibration reaches the device only while it is on. */
public class SoundVibrationTest {
    /** The emulator's device, started with --device; MicroEmulator's own vibrate does nothing, this one records it. */
    public static class RecordingDevice extends org.microemu.device.j2se.J2SEDevice {
        /**
         * A CopyOnWriteArrayList, because the emulator's threads add entries while the test thread
         * reads and compares the list.
         */
        static final List<Integer> vibrations = new CopyOnWriteArrayList<>();

        @Override
        public boolean vibrate(int duration) {
            vibrations.add(duration);
            // The call still goes on to the emulator's own vibrate, so the device keeps its normal
            // return value.
            return super.vibrate(duration);
        }
    }

    /**
     * The machine has no audio device, so MMAPI (SampledAudioPlayer, through javax.sound) gets its
     * Clip from this mixer, registered in META-INF/services; each Clip records open, start and close.
     */
    public static class RecordingAudio extends MixerProvider {
        static final List<String> clipEvents = new CopyOnWriteArrayList<>();
        /**
         * The anonymous subclass is needed because Mixer.Info's constructor is protected.
         */
        private static final Mixer.Info INFO = new Mixer.Info("recording", "test", "test", "1") {
        };

        @Override
        public Mixer.Info[] getMixerInfo() {
            return new Mixer.Info[] {INFO};
        }

        @Override
        public Mixer getMixer(Mixer.Info info) {
            // Every Mixer method goes through this handler. getLine returns a new Clip proxy on
            // each call, and every other method falls back to a fixed answer. On the Clip, only
            // open, start and close are logged, and each Clip call then also takes the fallback.
            return (Mixer) proxy(Mixer.class, (p, m, a) -> m.getName().equals("getLine") ? proxy(Clip.class, (c, cm, ca) -> {
                if (cm.getName().matches("open|start|close")) {
                    clipEvents.add(cm.getName());
                }
                return fallback(cm, INFO, c);
            }) : fallback(m, INFO, p));
        }

        private static Object proxy(Class<?> type, InvocationHandler handler) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
        }

        /** Supports every line, any number of them; plain answers for the rest. */
        private static Object fallback(Method m, Mixer.Info info, Object self) {
            Class<?> t = m.getReturnType();
            switch (m.getName()) {
            case "isLineSupported":
                return true;
            case "getMaxLines":
                // NOT_SPECIFIED tells javax.sound that the number of lines has no limit.
                return AudioSystem.NOT_SPECIFIED;
            case "getMixerInfo":
                return info;
            case "hashCode":
                return System.identityHashCode(self);
            case "toString":
                return "recording line";
            }
            // Primitive return types get zero or false and arrays get an empty array of their
            // component type; everything else, void and objects included, gets null. A null for a
            // primitive return type would make the proxy throw.
            return t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : t == long.class ? (Object) 0L
                    : t == float.class ? (Object) 0f : t.isArray() ? Array.newInstance(t.getComponentType(), 0) : null;
        }
    }

    @BeforeClass
    public static void startAtMainMenu() throws Exception {
        // the default Clip comes from RecordingAudio even where the machine has a sound card
        System.setProperty("javax.sound.sampled.Clip", RecordingAudio.class.getName());
        // Starts a fresh emulator that loads the recording device by its class name.
        Emulator.start("game.jad", "--device", RecordingDevice.class.getName());
        Emulator.toMainMenu();
    }

    @After
    public void quiet() {
        Sound.stopAll();
        RecordingDevice.vibrations.clear();
        RecordingAudio.clipEvents.clear();
    }

    @Test
    public void aStagesEventsPlayOneSoundAtATimeThroughMmapi() throws Exception {
        MenuScreen.setScreen(3);
        Emulator.waitFor("the main menu", () -> MenuScreen.screenId == 3 && !Game.screenChangePending);
        Emulator.chooseLevel(1);
        Emulator.waitFor("stage 1 to play", () -> Game.state == 5 && GameScene.gameState == 0);
        // Cleared once the stage plays, so that only the sounds made during play are compared.
        RecordingAudio.clipEvents.clear();
        Game.keyDown(4);
        try {
            long end = System.currentTimeMillis() + 30000;
            // Loops until a start is logged at index 2 or later, that is after a second open, so
            // the first five events show how the second sound took over from the first.
            while (RecordingAudio.clipEvents.lastIndexOf("start") < 2) {
                assertTrue("sounds heard: " + RecordingAudio.clipEvents, System.currentTimeMillis() < end);
                Emulator.press(5);
            }
        } finally {
            Game.keyUp(4);
        }
        // Copied before the game over below can add more events to the log.
        List<String> events = new ArrayList<>(RecordingAudio.clipEvents.subList(0, 5));
        // back to the main menu as a single level's game over leads there
        Game.livesLeft = 0;
        GameScene.hurtPlayer(GameConfig.stageHealthMax[0] + 1);
        Emulator.waitFor("the main menu", () -> Game.state == 1 && MenuScreen.screenId == 3 && !Game.screenChangePending);
        assertEquals("the new sound replaces the playing one", Arrays.asList("open", "start", "close", "open", "start"), events);
    }

    @Test
    public void stopAndStopAllCloseThePlayingSound() throws Exception {
        Sound.play(1);
        Sound.stop();
        // Sound.stop closes the Clip that play opened and started.
        assertEquals(Arrays.asList("open", "start", "close"), RecordingAudio.clipEvents);
        Sound.play(2);
        Sound.stopAll();
        assertEquals("close", RecordingAudio.clipEvents.get(RecordingAudio.clipEvents.size() - 1));
        // Six events in all: open, start and close for each of the two sounds, the second one
        // closed by stopAll.
        assertEquals(6, RecordingAudio.clipEvents.size());
    }

    @Test
    public void vibrateReachesTheDeviceOnlyWhileVibrationIsOn() throws Exception {
        Game.vibrationEnabled = false;
        // Haptics.vibrate(3) must reach the device as 300, so the argument is scaled by 100.
        Haptics.vibrate(3);
        assertTrue(RecordingDevice.vibrations.isEmpty());
        Game.vibrationEnabled = true;
        Haptics.vibrate(3);
        assertEquals(Arrays.asList(300), RecordingDevice.vibrations);
    }

    @Test
    public void stopEndsTheVibrationWhateverTheSetting() throws Exception {
        Game.vibrationEnabled = false;
        Haptics.stop();
        // A stop reaches the device as vibrate(0) and is sent even with vibration off.
        assertEquals(Arrays.asList(0), RecordingDevice.vibrations);
    }

    /** The options' vibration entry (124): on buzzes the device for half a second, off stops it. */
    @Test
    public void optionsVibrationEntryBuzzesWhenTurnedOnAndStopsWhenTurnedOff() throws Exception {
        Game.vibrationEnabled = false;
        MenuScreen.setScreen(3);
        Emulator.waitFor("the main menu", () -> MenuScreen.screenId == 3 && !Game.screenChangePending);
        // Two presses of key 2 move the highlight to index 2, the options entry.
        Emulator.press(2);
        Emulator.press(2);
        Emulator.waitFor("options selected", () -> MenuScreen.selectedIndex == 2);
        Emulator.press(5);
        Emulator.waitFor("the options", () -> MenuScreen.screenId == 5);
        Emulator.press(2);
        Emulator.waitFor("the vibration entry", () -> MenuScreen.selectedIndex == 1);
        Emulator.press(5);
        Emulator.waitFor("vibration on", () -> Game.vibrationEnabled);
        // Turning vibration on buzzes for 500; turning it off appends the 0 of a stop.
        assertEquals(Arrays.asList(500), RecordingDevice.vibrations);
        Emulator.press(5);
        Emulator.waitFor("vibration off", () -> !Game.vibrationEnabled);
        assertEquals(Arrays.asList(500, 0), RecordingDevice.vibrations);
    }
}
