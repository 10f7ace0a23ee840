// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SignText: the four lines on one side of a sign (immutable).
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.network.chat.Component;

public final class SignText {
    private final Component[] messages;
    private final Component[] filteredMessages;

    public SignText() {
        this(emptyLines(), emptyLines());
    }

    private SignText(Component[] messages, Component[] filteredMessages) {
        this.messages = messages;
        this.filteredMessages = filteredMessages;
    }

    private static Component[] emptyLines() {
        Component[] lines = new Component[4];
        Arrays.fill(lines, Component.m_237119_());
        return lines;
    }

    // getMessages(filtered)
    public Component[] m_276945_(boolean filtered) {
        return (filtered ? filteredMessages : messages).clone();
    }

    // setMessage(line, raw, filtered)
    public SignText m_276948_(int line, Component message, Component filteredMessage) {
        Component[] newMessages = messages.clone();
        Component[] newFiltered = filteredMessages.clone();
        newMessages[line] = message;
        newFiltered[line] = filteredMessage;
        return new SignText(newMessages, newFiltered);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Component line : messages) {
            if (text.length() > 0) {
                text.append(" | ");
            }
            text.append(line.getString());
        }
        return text.toString();
    }
}
