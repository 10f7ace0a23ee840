// Stand-in for Exposure's loading: its items and its drawing of the photograph a player holds (standin.Mixins applies the mixins aimed at its renderer).
package standin.mods;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.client.render.photograph.PhotographRenderer;
import io.github.mortuusars.exposure.world.item.PhotographItem;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import standin.HostLog;

final class ExposureStandIn {
    private static String shownInHand;

    private ExposureStandIn() {
    }

    static void register() {
        Exposure.register();
        MinecraftForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, ExposureStandIn::renderHeldPhotograph);
    }

    // Each frame Exposure draws the photograph in the player's hand; the host prints what was drawn when it changes.
    private static void renderHeldPhotograph(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || minecraft.f_91074_ == null || ServerLifecycleHooks.getCurrentServer() == null) {
            return;
        }
        // Single-player: the client's inventory is the integrated server's copy of the same player.
        ServerPlayer holder = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(minecraft.f_91074_.m_20148_());
        ItemStack stack = holder == null ? ItemStack.f_41583_ : holder.m_21205_();
        if (!(stack.m_41720_() instanceof PhotographItem photograph)) {
            shownInHand = null;
            return;
        }
        Map<String, Integer> drawn = new TreeMap<>();
        boolean rendered = PhotographRenderer.renderPhotograph(new PoseStack(), type -> counter(drawn, type.toString()), photograph, stack,
                true, false, 0xF000F0, 255, 255, 255, 255);
        String frame = rendered ? stack.m_41783_().m_128469_("photograph_frame").m_128461_("id") : "(blank)";
        String shown = "photograph " + frame + (drawn.isEmpty() ? "" : " with " + drawn);
        if (!shown.equals(shownInHand)) {
            shownInHand = shown;
            HostLog.print("render", "in hand: " + shown);
        }
    }

    // Counts the vertices drawn with each render type.
    private static VertexConsumer counter(Map<String, Integer> drawn, String type) {
        return new VertexConsumer() {
            public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
                return this;
            }

            public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
                return this;
            }

            public VertexConsumer m_7421_(float u, float v) {
                return this;
            }

            public VertexConsumer m_86008_(int overlay) {
                return this;
            }

            public VertexConsumer m_85969_(int light) {
                return this;
            }

            public VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) {
                return this;
            }

            public void m_5752_() {
                drawn.merge(type + " vertices", 1, Integer::sum);
            }
        };
    }
}
