// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SignBlockEntity: the front and back text of a sign.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.state.BlockState;
import standin.HostLog;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.SIGN, pos, state);
    }

    // getText(front)
    public SignText m_277157_(boolean front) {
        return front ? frontText : backText;
    }

    // setText(text, front)
    public boolean m_276956_(SignText text, boolean front) {
        SignText old = m_277157_(front);
        if (front) {
            frontText = text;
        } else {
            backText = text;
        }
        if (!text.toString().equals(old.toString())) {
            HostLog.print("sign", f_58858_.m_123341_() + " " + f_58858_.m_123342_() + " " + f_58858_.m_123343_() + " "
                    + (front ? "front" : "back") + ": " + text);
        }
        return true;
    }

    // getTextFacingPlayer
    public SignText m_277176_(Player player) {
        return m_277157_(isFacingFrontText(player));
    }

    // Whether the player stands on the side the sign's front text faces.
    private boolean isFacingFrontText(Player player) {
        BlockState state = m_58900_();
        float yaw;
        if (state.m_61138_(StandingSignBlock.f_56987_)) {
            yaw = state.m_61143_(StandingSignBlock.f_56987_) * 22.5F;
        } else if (state.m_61138_(WallSignBlock.f_58064_)) {
            yaw = state.m_61143_(WallSignBlock.f_58064_).m_122435_();
        } else {
            yaw = Direction.SOUTH.m_122435_();
        }
        double radians = Math.toRadians(yaw);
        double dx = player.m_20185_() - (f_58858_.m_123341_() + 0.5);
        double dz = player.m_20189_() - (f_58858_.m_123343_() + 0.5);
        return dx * -Math.sin(radians) + dz * Math.cos(radians) >= 0.0;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128441_("front_text")) {
            frontText = readText(tag.m_128469_("front_text"));
        }
        if (tag.m_128441_("back_text")) {
            backText = readText(tag.m_128469_("back_text"));
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("front_text", writeText(frontText));
        tag.m_128365_("back_text", writeText(backText));
    }

    @Override
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    private static CompoundTag writeText(SignText text) {
        CompoundTag tag = new CompoundTag();
        Component[] lines = text.m_276945_(false);
        for (int i = 0; i < lines.length; i++) {
            tag.m_128359_("line" + i, lines[i].getString());
        }
        return tag;
    }

    private static SignText readText(CompoundTag tag) {
        SignText text = new SignText();
        for (int i = 0; i < 4; i++) {
            Component line = Component.m_237113_(tag.m_128461_("line" + i));
            text = text.m_276948_(i, line, line);
        }
        return text;
    }
}
