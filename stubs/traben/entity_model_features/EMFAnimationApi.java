// Stand-in for Entity Model Features' traben.entity_model_features.EMFAnimationApi: conditions under which an entity keeps its vanilla model; asked once per entity kind as entities appear.
package traben.entity_model_features;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.fml.ModList;

import standin.HostLog;
import traben.entity_model_features.models.IEMFEntity;

public final class EMFAnimationApi {
    static {
        // Without the mod, first use throws ExceptionInInitializerError, not the
        // NoClassDefFoundError an absent class gives; later uses give NoClassDefFoundError.
        if (!ModList.get().isLoaded("entity_model_features")) {
            throw new IllegalStateException("Entity Model Features is not installed");
        }
    }

    private static final List<Function<IEMFEntity, Boolean>> VANILLA_MODEL_CONDITIONS = new ArrayList<>();
    private static final Set<String> DECIDED = new HashSet<>();

    private EMFAnimationApi() {
    }

    public static void registerVanillaModelCondition(Function<IEMFEntity, Boolean> condition) {
        if (VANILLA_MODEL_CONDITIONS.isEmpty()) {
            MinecraftForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, event -> decide(event.getEntity()));
        }
        VANILLA_MODEL_CONDITIONS.add(condition);
        HostLog.print("emf", "vanilla model condition registered");
    }

    // The first entity of each kind to appear: EMF asks the conditions whether to leave it its vanilla model.
    private static void decide(Entity entity) {
        EntityView view = new EntityView(entity);
        if (DECIDED.add(view.emf$getTypeString())
                && VANILLA_MODEL_CONDITIONS.stream().anyMatch(condition -> Boolean.TRUE.equals(condition.apply(view)))) {
            HostLog.print("emf", entity.m_6095_().hostId() + " keeps its vanilla model");
        }
    }

    public static final class EntityView implements IEMFEntity {
        private final Entity entity;
        private boolean animationSuppressed;
        private boolean modelSuppressed;

        EntityView(Entity entity) {
            this.entity = entity;
        }

        @Override
        public String emf$getTypeString() {
            return entity.m_6095_().m_20675_();
        }

        @Override
        public void emf$setAnimationSuppressed(boolean suppressed) {
            this.animationSuppressed = suppressed;
        }

        @Override
        public void emf$setModelSuppressed(boolean suppressed) {
            this.modelSuppressed = suppressed;
        }
    }
}
