// Stand-in for Forge's net.minecraftforge.common.loot.LootModifier: a global loot modifier gated by loot conditions, with the codec of its "conditions" field.
package net.minecraftforge.common.loot;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public abstract class LootModifier implements IGlobalLootModifier {
    /** The stand-in has no loot condition types: it reads an empty "conditions" list and rejects any condition. */
    public static final Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<LootItemCondition[], T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStream(input).flatMap(stream -> {
                long count = stream.count();
                if (count > 0) {
                    return DataResult.error(() -> "Unsupported loot conditions (the stand-in knows none): " + input);
                }
                return DataResult.success(Pair.of(new LootItemCondition[0], ops.empty()));
            });
        }

        @Override
        public <T> DataResult<T> encode(LootItemCondition[] input, DynamicOps<T> ops, T prefix) {
            if (input.length > 0) {
                return DataResult.error(() -> "Unsupported loot conditions (the stand-in knows none)");
            }
            return DataResult.success(ops.createList(Stream.empty()));
        }
    };

    protected final LootItemCondition[] conditions;

    protected LootModifier(LootItemCondition[] conditionsIn) {
        this.conditions = conditionsIn;
    }

    protected static <T extends LootModifier> Products.P1<RecordCodecBuilder.Mu<T>, LootItemCondition[]> codecStart(
            RecordCodecBuilder.Instance<T> instance) {
        return instance.group(LOOT_CONDITIONS_CODEC.fieldOf("conditions").forGetter(lm -> lm.conditions));
    }

    @Override
    public final ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        for (LootItemCondition condition : conditions) {
            if (!condition.test(context)) {
                return generatedLoot;
            }
        }
        return doApply(generatedLoot, context);
    }

    protected abstract ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);
}
