// The host's part of Mixin: reads the mod's mixin config, hands each listed mixin to the host classes that run injectors, and runs an injector.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.mortuusars.exposure.client.render.photograph.PhotographRenderer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.renderer.LevelRenderer;

public final class Mixins {
    // The mod's mixin config (Forge hands it to Mixin, which applies each listed mixin to its target).
    private static final String CONFIG = "alexhorror.mixins.json";

    private Mixins() {
    }

    static void apply() {
        try (InputStream in = Mixins.class.getClassLoader().getResourceAsStream(CONFIG)) {
            JsonObject config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (String side : new String[] {"mixins", "client"}) {
                if (config.has(side)) {
                    for (JsonElement name : config.getAsJsonArray(side)) {
                        Class<?> mixin = Class.forName(config.get("package").getAsString() + "." + name.getAsString());
                        LevelRenderer.applyMixin(mixin);
                        PhotographRenderer.applyMixin(mixin);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + CONFIG, e);
        }
    }

    /** Runs an injector (a handler method of a mixin class) on a fresh instance of its class. */
    public static Object invoke(Method injector, Object... args) {
        try {
            Constructor<?> constructor = injector.getDeclaringClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            return injector.invoke(constructor.newInstance(), args);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot run injector " + injector, e);
        }
    }
}
