/*
 * Supplies Java Sound with a single made-up mixer whose lines are counting clips. The mixer and
 * each clip are dynamic proxies. The mixer answers the few queries that decide whether a clip can
 * be obtained. Each clip adds to the shared starts counter when started and answers every other
 * call with an empty default.
 */
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * An audio device for the tests' JVM, which has none: it hands out clips that count how often
 * they are started, so a test can hear whether the game played its sound.
 */
public class TestMixer extends MixerProvider {
    /**
     * Volatile, so a test thread sees counts made on whatever thread plays the sound.
     */
    static volatile int starts;

    /**
     * An anonymous subclass, because the Mixer.Info constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("test", "tests", "counts clip starts", "1") {
    };

    private static final Mixer MIXER = (Mixer) Proxy.newProxyInstance(TestMixer.class.getClassLoader(),
            new Class<?>[] {Mixer.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getMixerInfo":
                        return INFO;
                    case "isLineSupported":
                        // Only clip lines are offered, so requests for any other kind of line are
                        // turned down.
                        return ((Line.Info) args[0]).getLineClass() == Clip.class;
                    case "getMaxLines":
                        return AudioSystem.NOT_SPECIFIED;
                    case "getLine":
                        // Each request gets a fresh clip, and all clips feed one counter.
                        return clip();
                    default:
                        return nothing(method.getReturnType());
                }
            });

    private static Clip clip() {
        return (Clip) Proxy.newProxyInstance(TestMixer.class.getClassLoader(), new Class<?>[] {Clip.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("start")) {
                        starts++;
                    }
                    return nothing(method.getReturnType());
                });
    }

    /**
     * A proxy handler that returns null for a primitive return type throws, so booleans, ints,
     * longs and floats get false or zero. Strings get a name, arrays get an empty array, and
     * everything else gets null.
     */
    private static Object nothing(Class<?> type) {
        if (type == boolean.class) {
            return false;
        } else if (type == int.class) {
            return 0;
        } else if (type == long.class) {
            return 0L;
        } else if (type == float.class) {
            return 0f;
        } else if (type == String.class) {
            return "test";
        } else if (type.isArray()) {
            return java.lang.reflect.Array.newInstance(type.getComponentType(), 0);
        }
        return null;
    }

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    /**
     * Returns the same mixer whatever info is asked for.
     */
    public Mixer getMixer(Mixer.Info info) {
        return MIXER;
    }
}
