/*
 * Writes text onto sign block entities and, in the ...AndSync variants, asks the level to send the
 * change out. Every variant builds up to four Component lines, some given an int color through
 * m_130938_ and m_178520_, and passes them to setLines, which pads the missing slots and stores
 * the result on the sign. setPlainLinesWithGlowAndSync also sets a glowing_text block-state
 * property before syncing, and sync is kept separate so that text, glow and notification happen in
 * that order.
 */
package com.example.alexhorror.sign;

import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public final class SignTextWriter {

	private SignTextWriter() {
	}

	/**
	 * Always writes exactly four slots: entries past index 3 are ignored, and missing or null
	 * entries become Component.m_237119_(). Each slot passes the same component twice to
	 * m_276948_, and the returned SignText is reassigned and carried into the next iteration, so
	 * all four edits build on each other before the text is stored back once with m_276956_.
	 */
	static void setLines(SignBlockEntity sign, Component... lines) {
		// Reading and storing both pass true, so they address the same side of the sign.
		SignText text = sign.m_277157_(true);

		for (int lineIndex = 0; lineIndex < 4; lineIndex++) {
			Component line = lineIndex < lines.length && lines[lineIndex] != null ? lines[lineIndex] : Component.m_237119_();
			text = text.m_276948_(lineIndex, line, line);
		}

		sign.m_276956_(text, true);
		sign.m_6596_();
	}

	/**
	 * Each string becomes unstyled literal text via m_237113_; list entries past the fourth are
	 * dropped, and a shorter list leaves the remaining slots as m_237119_().
	 */
	static void setPlainLines(SignBlockEntity sign, List<String> lines) {
		Component[] components = new Component[4];
		for (int lineIndex = 0; lineIndex < components.length; lineIndex++) {
			components[lineIndex] = lineIndex < lines.size()
					? Component.m_237113_(lines.get(lineIndex))
					: Component.m_237119_();
		}
		setLines(sign, components);
	}

	/**
	 * The caller's state is passed to sync unchanged, while enableGlowingText reads its own copy
	 * from the level.
	 */
	static void setPlainLinesWithGlowAndSync(ServerLevel level, BlockPos pos, BlockState state, SignBlockEntity sign, List<String> lines) {
		setPlainLines(sign, lines);
		enableGlowingText(level, pos);
		sync(level, pos, state);
	}

	/**
	 * Lines without the token stay plain, and on lines that have it only the first occurrence is
	 * colored.
	 */
	static void setLinesWithColoredTokenAndSync(ServerLevel level, BlockPos pos, BlockState state, SignBlockEntity sign,
			List<String> lines, String token, int color) {
		Component[] components = new Component[4];
		for (int lineIndex = 0; lineIndex < components.length; lineIndex++) {
			components[lineIndex] = lineIndex < lines.size()
					? lineWithColoredToken(lines.get(lineIndex), token, color)
					: Component.m_237119_();
		}
		setLinesAndSync(level, pos, state, sign, components);
	}

	/**
	 * Pattern.quote makes regex characters in the token match literally, and the split limit of 2
	 * styles only the first occurrence. Example: "Steve sees Steve" with token "Steve" splits into
	 * "" and " sees Steve", giving an empty plain part, a colored "Steve", and " sees Steve" left
	 * plain. The parts are appended to an m_237119_() root so each keeps its own style.
	 */
	private static Component lineWithColoredToken(String line, String token, int color) {
		if (!line.contains(token)) {
			return Component.m_237113_(line);
		}

		String[] parts = line.split(Pattern.quote(token), 2);
		Component before = Component.m_237113_(parts[0]);
		Component colored = Component.m_237113_(token).m_130938_(style -> style.m_178520_(color));
		Component after = parts.length > 1 ? Component.m_237113_(parts[1]) : Component.m_237119_();

		return Component.m_237119_().m_7220_(before).m_7220_(colored).m_7220_(after);
	}

	/**
	 * Only the first line is given; setLines pads the other three.
	 */
	static void setColoredSingleLineAndSync(ServerLevel level, BlockPos pos, BlockState state, SignBlockEntity sign,
			String line, int color) {
		Component component = Component.m_237113_(line).m_130938_(style -> style.m_178520_(color));
		setLinesAndSync(level, pos, state, sign, component);
	}

	/**
	 * Prefix and suffix share the first line, and only the prefix gets a color.
	 */
	static void setColoredPrefixLineAndSync(ServerLevel level, BlockPos pos, BlockState state, SignBlockEntity sign,
			String prefix, int prefixColor, String suffix) {
		Component coloredPrefix = Component.m_237113_(prefix).m_130938_(style -> style.m_178520_(prefixColor));
		Component component = Component.m_237119_()
				.m_7220_(coloredPrefix)
				.m_7220_(Component.m_237113_(suffix));
		setLinesAndSync(level, pos, state, sign, component);
	}

	/**
	 * Both colored pieces are joined on the first line, each keeping its own color.
	 */
	static void setTwoColorLineAndSync(ServerLevel level, BlockPos pos, BlockState state, SignBlockEntity sign,
			String first, int firstColor, String second, int secondColor) {
		Component firstComponent = Component.m_237113_(first).m_130938_(style -> style.m_178520_(firstColor));
		Component secondComponent = Component.m_237113_(second).m_130938_(style -> style.m_178520_(secondColor));
		setLinesAndSync(level, pos, state, sign, Component.m_237119_()
				.m_7220_(firstComponent)
				.m_7220_(secondComponent));
	}

	public static void setLinesAndSync(ServerLevel level, BlockPos pos, BlockState state, SignBlockEntity sign, Component... lines) {
		setLines(sign, lines);
		sync(level, pos, state);
	}

	/**
	 * Passes the same state as both the old and new value with flag 3, so the block itself is not
	 * changed here.
	 */
	static void sync(ServerLevel level, BlockPos pos, BlockState state) {
		level.m_7260_(pos, state, state, 3);
	}

	/**
	 * Looks the property up by the name "glowing_text", so a block without it, or where it is not
	 * a BooleanProperty, is left untouched. Otherwise it is set to true and written back with flag
	 * 3.
	 */
	static void enableGlowingText(ServerLevel level, BlockPos pos) {
		BlockState currentState = level.m_8055_(pos);
		// Returns early if the block now at pos is not a SignBlock, for example after the sign was
		// replaced.
		if (!(currentState.m_60734_() instanceof SignBlock)) {
			return;
		}

		net.minecraft.world.level.block.state.properties.Property<? extends Comparable<?>> glowingProp = currentState.m_60734_().m_49965_().m_61081_("glowing_text");
		if (!(glowingProp instanceof BooleanProperty glowProp)) {
			return;
		}

		level.m_7731_(pos, currentState.m_61124_(glowProp, true), 3);
	}
}
