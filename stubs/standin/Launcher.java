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
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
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
        if ("on".equals(System.getProperty("standin.groq"))) {
            GroqServer.install();
        }
        CurseForgeWidgetServer.startIfAsked();
        FMLPaths.setGameDir(gameDir);
        String toml = resource("META-INF/mods.toml");
        String modId = tomlValue(toml, "modId");
        ModList.get().setLoaded(modId, tomlValue(toml, "version"));
        Mixins.apply();
        // The other mods of this run (-Dstandin.mods=id,id,...): loaded and registered before the mod is constructed
        for (String other : System.getProperty("standin.mods", "").split(",")) {
            if (!other.isBlank()) {
                ModList.get().setLoaded(other.strip(), "1.0");
                standin.mods.StandInMods.register(other.strip());
            }
        }
        VoiceChatHost.declare();
        boolean assemblyAi = AssemblyAiServer.startIfAsked();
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
        player = new ServerPlayer(server, server.m_129783_(), profile(playerName));
        player.setPermissionLevel(4);
        player.setGameMode(ServerPlayerGameMode.Mode.SURVIVAL);
        SimpleChannel.setLocalPlayer(() -> player);
        ClientLevel clientLevel = new ClientLevel(Level.f_46428_);
        Minecraft.m_91087_().hostJoin(clientLevel, new LocalPlayer(clientLevel, player.m_36316_()));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        server.m_6846_().placeNewPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        VoiceChatHost.start(classes, player);
        if (assemblyAi) {
            com.example.alexhorror.voice.VoiceAssemblyAiTranscriptionService.setApiKey(AssemblyAiServer.KEY);
        }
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
        line(player, text);
    }

    private void line(ServerPlayer who, String text) {
        String[] w = text.split("\\s+");
        ServerLevel level = who.m_284548_();
        switch (text.startsWith("/") ? "/" : w[0]) {
            case "/" -> server.getCommands().performPrefixedCommand(CommandSourceStack.forPlayer(who), text);
            case "tick" -> tick(Integer.parseInt(w[1]));
            case "player" -> join(w[1]);
            case "as" -> line(server.m_6846_().getPlayerByName(w[1]), text.substring(text.indexOf(w[1]) + w[1].length()).strip());
            case "tp" -> {
                who.m_6021_(coord(w[1], who.m_20185_()), coord(w[2], who.m_20186_()), coord(w[3], who.m_20189_()));
                if (w.length > 5) {
                    look(who, w[4], w[5]);
                }
            }
            case "look" -> look(who, w[1], w[2]);
            case "seed" -> level.f_46441_.m_188584_(Long.parseLong(w[1]));
            case "mic" -> VoiceChatHost.mic(who, w[1]);
            case "use" -> who.f_8941_.hostUseBlock(BlockPos.m_274561_(coord(w[1], who.m_20185_()), coord(w[2], who.m_20186_()), coord(w[3], who.m_20189_())));
            // right-click with the held item (after selecting hotbar slot N): an entity in reach, else the air
            case "useitem" -> {
                if (w.length > 1) {
                    who.m_150109_().f_35977_ = Integer.parseInt(w[1]);
                }
                who.f_8941_.hostUseItem();
            }
            // vanilla's /tag: the nearest entity of that type gets a scoreboard tag
            case "tag" -> level.m_6249_(who, who.m_20191_().m_82400_(64.0), e -> e.m_6095_().hostId().equals(w[1])).stream()
                    .min(java.util.Comparator.comparingDouble(e -> e.m_20280_(who))).ifPresent(e -> e.m_20049_(w[2]));
            case "mine" -> who.f_8941_.m_9280_(BlockPos.m_274561_(coord(w[1], who.m_20185_()), coord(w[2], who.m_20186_()), coord(w[3], who.m_20189_())));
            case "fill" -> {
                BlockState state = blockState(w[7]);
                for (int x = (int) Math.floor(Math.min(coord(w[1], who.m_20185_()), coord(w[4], who.m_20185_()))); x <= Math.max(coord(w[1], who.m_20185_()), coord(w[4], who.m_20185_())); x++) {
                    for (int y = (int) Math.floor(Math.min(coord(w[2], who.m_20186_()), coord(w[5], who.m_20186_()))); y <= Math.max(coord(w[2], who.m_20186_()), coord(w[5], who.m_20186_())); y++) {
                        for (int z = (int) Math.floor(Math.min(coord(w[3], who.m_20189_()), coord(w[6], who.m_20189_()))); z <= Math.max(coord(w[3], who.m_20189_()), coord(w[6], who.m_20189_())); z++) {
                            level.m_7731_(new BlockPos(x, y, z), state, 3);
                        }
                    }
                }
            }
            case "spawn" -> {
                Entity entity = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(w[1])).m_20615_(level);
                entity.m_7678_(coord(w[2], who.m_20185_()), coord(w[3], who.m_20186_()), coord(w[4], who.m_20189_()), 0.0F, 0.0F);
                level.m_7967_(entity);
            }
            case "give" -> who.m_150109_().m_36054_(new ItemStack(BuiltInRegistries.ITEM.m_7745_(new ResourceLocation(w[1])), w.length > 2 ? Integer.parseInt(w[2]) : 1));
            case "time" -> level.hostSetDayTime(Long.parseLong(w[1]));
            case "weather" -> level.hostSetWeather(!w[1].equals("clear"), w[1].equals("thunder"));
            // Forge's config watcher: the edited config files are read again
            case "config" -> ModLoadingContext.get().getConfigs().forEach(config -> HostLog.print("load", "config " + config.load(FMLPaths.CONFIGDIR.get())));
            case "groq" -> GroqServer.failNext(Integer.parseInt(w[2]));
            case "leave" -> {
                ServerPlayer gone = server.m_6846_().getPlayerByName(w[1]);
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(gone));
                server.m_6846_().remove(gone);
            }
            // the client's screens: the title screen, the mods list's config screen (the mod's registered factory), a click on a widget by its label
            case "screen" -> Minecraft.m_91087_().m_91152_(w[1].equals("config") ? ModLoadingContext.get().getExtensionPoint(net.minecraftforge.client.ConfigScreenHandler.ConfigScreenFactory.class)
                    .orElseThrow().screenFunction().apply(Minecraft.m_91087_(), Minecraft.m_91087_().f_91080_) : new net.minecraft.client.gui.screens.TitleScreen());
            case "press" -> {
                if (Minecraft.m_91087_().f_91080_ == null || !Minecraft.m_91087_().f_91080_.hostPress(text.substring(6).strip())) {
                    HostLog.print("screen", "no widget \"" + text.substring(6).strip() + "\"");
                }
            }
            // a chest opened for the first time: its loot table's (here empty) loot, through the global loot modifiers
            case "loot" -> {
                it.unimi.dsi.fastutil.objects.ObjectArrayList<ItemStack> loot = new it.unimi.dsi.fastutil.objects.ObjectArrayList<>();
                net.minecraft.world.level.storage.loot.LootContext context = new net.minecraft.world.level.storage.loot.LootContext(level.f_46441_, new ResourceLocation(w[1]));
                for (IGlobalLootModifier modifier : lootModifiers) {
                    loot = modifier.apply(loot, context);
                }
                HostLog.print("loot", w[1] + ": " + loot.stream().map(s -> s.m_41613_() + " " + BuiltInRegistries.ITEM.m_7981_(s.m_41720_())).toList());
            }
            case "wait" -> java.util.concurrent.locks.LockSupport.parkNanos((long) (Double.parseDouble(w[1]) * 1.0E9));
            default -> {
                if (!MinecraftForge.EVENT_BUS.post(new ServerChatEvent(who, text))) {
                    server.m_6846_().broadcastChatMessage(who, text);
                }
            }
        }
    }

    /** A second (or further) player joins, as from another client. */
    public ServerPlayer join(String name) {
        ServerPlayer other = new ServerPlayer(server, server.m_129783_(), profile(name));
        other.setGameMode(ServerPlayerGameMode.Mode.SURVIVAL);
        server.m_6846_().placeNewPlayer(other);
        Minecraft.m_91087_().hostAddPlayerInfo(other.m_36316_());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(other));
        VoiceChatHost.connect(other);
        return other;
    }

    private static void look(ServerPlayer who, String yaw, String pitch) {
        who.m_146922_(Float.parseFloat(yaw));
        who.m_5616_(Float.parseFloat(yaw));
        who.m_146926_(Float.parseFloat(pitch));
    }

    private static double coord(String word, double base) {
        return word.startsWith("~") ? base + (word.length() > 1 ? Double.parseDouble(word.substring(1)) : 0.0D) : Double.parseDouble(word);
    }

    /** `namespace:block[prop=value,...]`, as Minecraft's own commands write a block state. */
    private static BlockState blockState(String text) {
        String id = text.contains("[") ? text.substring(0, text.indexOf('[')) : text;
        Block block = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(id));
        BlockState state = block.m_49966_();
        if (text.contains("[")) {
            for (String pair : text.substring(text.indexOf('[') + 1, text.length() - 1).split(",")) {
                String[] kv = pair.split("=");
                state = withValue(state, block.m_49965_().m_61081_(kv[0]), kv[1]);
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        return state.m_61124_(property, property.m_6215_(value).orElseThrow());
    }

    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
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
                if (type.isAnnotationPresent(Mod.class) || type.isAnnotationPresent(Mod.EventBusSubscriber.class) || type.isAnnotationPresent(de.maxhenkel.voicechat.api.ForgeVoicechatPlugin.class)) {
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
            try {
                launcher.line(line);
            } catch (RuntimeException e) {
                HostLog.print("console", "cannot run \"" + line.strip() + "\": " + e);
            }
        }
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerStoppingEvent(launcher.server));
        VoiceChatHost.stop();
        launcher.server.saveAll();
        // The game ends its JVM on quit, whatever threads a mod left behind (the sky teleport's Timer)
        System.exit(0);
    }
}
