// Stand-in for Minecraft's net.minecraft.ChatFormatting: the chat colours and styles the code uses.
package net.minecraft;

public enum ChatFormatting {
    AQUA('b'),
    RED('c'),
    GOLD('6'),
    GRAY('7'),
    GREEN('a'),
    YELLOW('e'),
    BOLD('l');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
