// Stand-in launcher: does Forge's and Minecraft's part of starting the mod (single-player: server and client in one JVM), then reads the console.
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class Launcher {
    public final MinecraftServer server;
    public final ServerPlayer player;
    public final List<IGlobalLootModifier> lootModifiers = new ArrayList<>();

    private Launcher(Path gameDir, String playerName) throws Exception {
        FMLPaths.setGameDir(gameDir);
        String toml = resource("META-INF/mods.toml");
        String modId = tomlValue(toml, "modId");
        ModList.get().setLoaded(modId, tomlValue(toml, "version"));
        HostLog.print("load", "mod " + modId + " (" + tomlValue(toml, "displayName") + ")");

        List<Class<?>> classes = modClasses();
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                type.getConstructor().newInstance();
            }
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && List.of(subscriber.value()).contains(Dist.CLIENT)) {
                subscriber.bus().bus().register(type);
            }
        }
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            HostLog.print("load", "config " + config.load(FMLPaths.CONFIGDIR.get()));
        }
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        RegisterEvent.postAll(modBus);
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        loadLootModifiers();

        server = new MinecraftServer(gameDir.resolve("world"));
        ServerLifecycleHooks.setCurrentServer(server);
        player = new ServerPlayer(server, server.m_129783_(),
                new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8)), playerName));
        player.setPermissionLevel(4);
        player.setGameMode(ServerPlayerGameMode.Mode.SURVIVAL);
        SimpleChannel.setLocalPlayer(() -> player);
        ClientLevel clientLevel = new ClientLevel(Level.f_46428_);
        Minecraft.m_91087_().hostJoin(clientLevel, new LocalPlayer(clientLevel, player.m_36316_()));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        server.m_6846_().placeNewPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public static Launcher start(Path gameDir, String playerName) throws Exception {
        return new Launcher(gameDir, playerName);
    }

    /** One console line: `/command`, `tick N`, or chat from the player. */
    public void line(String line) {
        String text = line.strip();
        if (text.isEmpty()) {
            return;
        }
        HostLog.print("input", text);
        String[] words = text.split("\\s+");
        if (text.startsWith("/")) {
            server.getCommands().performPrefixedCommand(CommandSourceStack.forPlayer(player), text);
        } else if (words[0].equals("tick") && words.length == 2) {
            tick(Integer.parseInt(words[1]));
        } else if (!MinecraftForge.EVENT_BUS.post(new ServerChatEvent(player, text))) {
            server.m_6846_().broadcastChatMessage(player, text);
        }
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            server.tickServer();
            Minecraft.m_91087_().hostTick();
        }
    }

    private void loadLootModifiers() throws Exception {
        JsonObject global = JsonParser.parseString(resource("data/forge/loot_modifiers/global_loot_modifiers.json")).getAsJsonObject();
        for (JsonElement entry : global.getAsJsonArray("entries")) {
            ResourceLocation id = new ResourceLocation(entry.getAsString());
            JsonObject json = JsonParser.parseString(resource("data/" + id.m_135827_() + "/loot_modifiers/" + id.m_135815_() + ".json")).getAsJsonObject();
            IGlobalLootModifier modifier = ForgeRegistries.lootModifierSerializer(new ResourceLocation(json.get("type").getAsString()))
                    .parse(JsonOps.INSTANCE, json).getOrThrow(false, error -> HostLog.print("load", "loot modifier " + id + ": " + error));
            lootModifiers.add(modifier);
            HostLog.print("load", "loot modifier " + id);
        }
    }

    private static List<Class<?>> modClasses() throws Exception {
        Path root = Paths.get(URI.create(Launcher.class.getClassLoader().getResource("META-INF/mods.toml").toString())).getParent().getParent();
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace(".class", "").replace('/', '.');
                Class<?> type = Class.forName(name, false, Launcher.class.getClassLoader());
                if (type.isAnnotationPresent(Mod.class) || type.isAnnotationPresent(Mod.EventBusSubscriber.class)) {
                    classes.add(type);
                }
            }
        }
        return classes;
    }

    private static String resource(String path) throws Exception {
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String tomlValue(String toml, String key) {
        Matcher matcher = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        return matcher.find() ? matcher.group(1) : "";
    }

    public static void main(String[] args) throws Exception {
        Launcher launcher = start(Paths.get(System.getProperty("standin.gameDir", "run")), System.getProperty("standin.player", "Dev"));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null && !line.strip().equals("stop"); line = console.readLine()) {
            launcher.line(line);
        }
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerStoppingEvent(launcher.server));
        launcher.server.saveAll();
    }
}
