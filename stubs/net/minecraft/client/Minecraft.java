// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client singleton with its level, player, options, screen, sounds and textures.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import standin.HostLog;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public final Options f_91066_ = new Options();
    public Screen f_91080_;
    public final File f_91069_;
    public final GameRenderer f_91063_ = new GameRenderer(this);

    private final Window window = new Window(1920, 1080, 3);
    private final RenderTarget mainRenderTarget = new RenderTarget(1920, 1080);
    private final SoundManager soundManager = new SoundManager(this.f_91066_);
    private final MusicManager musicManager = new MusicManager();
    private final TextureManager textureManager = new TextureManager();
    private final SkinManager skinManager = new SkinManager();
    private final ResourceManager resourceManager = new ResourceManager() {
    };
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private float frameTime;

    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        instance = this;
    }

    public static Minecraft m_91087_() {
        if (instance == null) {
            new Minecraft(FMLPaths.GAMEDIR.get().toFile());
        }
        return instance;
    }

    public boolean m_91104_() {
        return this.f_91080_ != null && this.f_91080_.m_7043_();
    }

    public void m_91152_(Screen screen) {
        if (screen == null && this.f_91073_ == null) {
            screen = new TitleScreen();
        }
        this.f_91080_ = screen;
        if (screen == null) {
            HostLog.print("screen", "none");
            return;
        }
        screen.m_6575_(this, this.window.m_85445_(), this.window.m_85446_());
        HostLog.print("screen", screen.hostDescribe());
        if (this.f_91080_ == screen) {
            this.renderScreen(screen, new GuiGraphics());
        }
    }

    public SoundManager m_91106_() {
        return this.soundManager;
    }

    public MusicManager m_91397_() {
        return this.musicManager;
    }

    public TextureManager m_91097_() {
        return this.textureManager;
    }

    public ResourceManager m_91098_() {
        return this.resourceManager;
    }

    public RenderTarget m_91385_() {
        return this.mainRenderTarget;
    }

    public Window m_91268_() {
        return this.window;
    }

    public ClientPacketListener m_91403_() {
        return this.connection;
    }

    public SkinManager m_91109_() {
        return this.skinManager;
    }

    public Entity m_91288_() {
        return this.cameraEntity;
    }

    public void m_91118_(Entity entity) {
        this.cameraEntity = entity;
    }

    public float m_91296_() {
        return this.frameTime;
    }

    public void execute(Runnable task) {
        this.tasks.add(task);
    }

    // Host hook: one client tick: queued tasks, the client tick events around the client level's tick, then a frame.
    public void hostTick() {
        this.hostRunTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (this.f_91073_ != null && !this.m_91104_()) {
            this.f_91073_.hostTick();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        this.hostRenderFrame(0.0F);
    }

    // Host hook: runs the tasks queued with execute(), as the client thread does each frame.
    public void hostRunTasks() {
        Runnable task;
        while ((task = this.tasks.poll()) != null) {
            task.run();
        }
    }

    // Host hook: the local player joins a client level; the connection lists the player's own profile.
    public void hostJoin(ClientLevel level, LocalPlayer player) {
        this.f_91073_ = level;
        this.f_91074_ = player;
        this.cameraEntity = player;
        this.connection = new ClientPacketListener();
        this.connection.hostAddPlayer(player.m_36316_());
        this.m_91152_(null);
    }

    // Host hook: another player shows up in the tab list.
    public void hostAddPlayerInfo(GameProfile profile) {
        if (this.connection != null) {
            this.connection.hostAddPlayer(profile);
        }
    }

    // Host hook: the player leaves the world and the client goes back to the title screen.
    public void hostLeave() {
        if (this.f_91074_ != null) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(this.f_91074_));
        }
        this.f_91073_ = null;
        this.f_91074_ = null;
        this.cameraEntity = null;
        this.connection = null;
        this.m_91152_(null);
    }

    // Host hook: one frame: the level (with its render stage events), then the open screen or the in-game GUI.
    public void hostRenderFrame(float partialTick) {
        this.frameTime = partialTick;
        this.hostRunTasks();
        if (this.f_91073_ != null && this.cameraEntity != null) {
            this.f_91063_.m_109089_(partialTick, System.nanoTime(), new PoseStack());
        }
        GuiGraphics graphics = new GuiGraphics();
        if (this.f_91080_ != null) {
            this.renderScreen(this.f_91080_, graphics);
        } else if (this.f_91073_ != null && !this.f_91066_.f_92062_) {
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(this.window, graphics, partialTick));
        }
    }

    private void renderScreen(Screen screen, GuiGraphics graphics) {
        screen.m_88315_(graphics, 0, 0, this.frameTime);
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, 0, 0, this.frameTime));
    }
}
