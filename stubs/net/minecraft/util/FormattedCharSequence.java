// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: a line of styled text ready for drawing.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    // The plain text of the line (host form of accept(FormattedCharSink)).
    String text();
}
