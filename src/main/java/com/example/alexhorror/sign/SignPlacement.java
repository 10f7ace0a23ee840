/*
 * Places a standing sign near a player and writes its text one tick later. spawnBehindPlayer takes
 * the player's position and facing and passes them to spawnBehindAt. That method checks the height
 * and chunk loading, and searches around a spot two blocks along facing.m_122424_() for a valid
 * position. It then lets the Finalizer settle the event and sets the block. SignLookBehindFollowUp
 * is told about the placement right away. A scheduled TickTask later runs updateSignText and
 * applySignText, which pick a SignTextWriter layout from the event text and then register the sign
 * with SignObservationTracker.
 */
package com.example.alexhorror.sign;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class SignPlacement {
	private SignPlacement() {
	}

	/**
	 * Receives patterns with {} placeholders followed by their arguments, as in the calls below.
	 */
	interface DebugLogger {
		void log(String pattern, Object... args);
	}

	interface SpawnObserver {
		void onSpawned(ServerPlayer player, SignController.SignEvent event);
	}

	/**
	 * Returns the event that is actually placed and written. It runs after a position is found, so
	 * it is not called when no spot exists, but it can run before the recheck at the validity test
	 * still aborts.
	 */
	interface Finalizer {
		SignController.SignEvent finalize(ServerPlayer player, SignController.SignEvent event);
	}

	/**
	 * Returns false for a null player, or when m_9236_ gives null. Otherwise all the work happens
	 * in spawnBehindAt.
	 */
	static boolean spawnBehindPlayer(ServerLevel level, ServerPlayer player, SignController.SignEvent event,
			Finalizer finalizer, SpawnObserver spawnObserver, DebugLogger debugLogger) {
		if (player == null || player.m_9236_() == null)
			return false;

		BlockPos basePos = player.m_20183_();
		Direction facing = player.m_6350_();
		return spawnBehindAt(level, player, basePos, facing, event, finalizer, spawnObserver, debugLogger);
	}

	/**
	 * Returns true only once the block is set and the text task is scheduled. Any exception inside
	 * the main try block is logged and turned into false, even when it comes after the block was
	 * already set. Each rejection before that returns false without logging.
	 */
	static boolean spawnBehindAt(ServerLevel level, ServerPlayer player, BlockPos basePos, Direction facing,
			SignController.SignEvent event, Finalizer finalizer, SpawnObserver spawnObserver, DebugLogger debugLogger) {
		if (basePos.m_123342_() < -64 || basePos.m_123342_() > 320)
			return false;

		// When m_46749_ reports false, m_46865_ is tried. An exception aborts placement instead of
		// letting it reach the caller.
		if (!level.m_46749_(basePos)) {
			try {
				level.m_46865_(basePos);
			} catch (Exception e) {
				return false;
			}
		}

		// The search starts two blocks from the base along facing.m_122424_(). That second
		// position gets the same load attempt as the base.
		BlockPos behindPos = basePos.m_5484_(facing.m_122424_(), 2);
		if (!level.m_46749_(behindPos)) {
			try {
				level.m_46865_(behindPos);
			} catch (Exception e) {
				return false;
			}
		}

		BlockPos signPos = findSuitableSignPosition(level, behindPos);
		if (signPos == null)
			return false;

		// Runs before the block is chosen and before the recheck. A Finalizer with side effects
		// may therefore run for a sign that is never placed.
		SignController.SignEvent finalEvent = finalizer.finalize(player, event);

		Registry<Block> blockRegistry = level.m_9598_().m_175515_(Registries.f_256747_);
		Block signBlock = blockRegistry
				.m_6612_(ResourceLocation.fromNamespaceAndPath("ecologics", "flowering_azalea_sign")).orElse(Blocks.f_50016_);

		// Fall back to a vanilla sign when the modded sign is not registered
		if (signBlock == Blocks.f_50016_) {
			signBlock = Blocks.f_50095_;
		}

		try {
			// Rounds the value divided by 22.5 to one of 16 steps. For example 90 gives 4.5 and
			// truncates to 4, 270 gives 12.5 and becomes 12, and 360 gives 16.5, which becomes 16
			// and is masked back to 0.
			int rotation = (int) ((facing.m_122435_() / 22.5f) + 0.5f) & 15;
			BlockState signState = signBlock.m_49966_().m_61124_(StandingSignBlock.f_56987_, rotation);

			// Checks the spot again right before setting it, because the finalizer and the
			// registry lookup ran after the search.
			if (!isValidSignPosition(level, signPos)) {
				debugLogger.log("sign_spawn_aborted_invalid_position pos={}", signPos);
				return false;
			}

			level.m_7731_(signPos, signState, 3);
			level.m_186460_(signPos, signState.m_60734_(), 1);

			// The text is written on a later tick through the server task queue, not inline. The
			// block entity is looked up at that point, so if it is gone then, updateSignText only
			// logs and stops.
			level.m_7654_().m_6937_(new TickTask(
					level.m_7654_().m_129921_() + 1, () -> updateSignText(level, player, signPos, signState, finalEvent, debugLogger)));

			// Only chat-response signs with non-blank first-line text reach the observer. Other
			// types and empty replies are placed silently.
			if (player != null && finalEvent.type == SignController.SignType.CHAT_RESPONSE && finalEvent.text1 != null
					&& !finalEvent.text1.isBlank()) {
				spawnObserver.onSpawned(player, finalEvent);
			}

			debugLogger.log("spawned sign player={} type={} text='{}'",
					player == null ? "unknown" : player.m_36316_().getName(), finalEvent.type,
					truncateMessage(finalEvent.text1 == null ? "" : finalEvent.text1, 80));

			if (player != null) {
				SignLookBehindFollowUp.registerIfPrompt(level, player, finalEvent, signPos);
			}

			return true;
		} catch (Exception e) {
			debugLogger.log("sign_spawn_failed err={}", e.toString());
			return false;
		}
	}

	/**
	 * Registers the sign with SignObservationTracker only when applySignText reports success and a
	 * player is known.
	 */
	private static void updateSignText(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state, SignController.SignEvent event,
			DebugLogger debugLogger) {
		BlockEntity blockEntity = level.m_7702_(pos);
		if (!(blockEntity instanceof SignBlockEntity sign)) {
			debugLogger.log("missing_sign_entity pos={}", pos);
			return;
		}
		boolean appliedRender = applySignText(level, pos, state, sign, event, debugLogger);
		if (appliedRender && player != null) {
			SignObservationTracker.registerRenderedSign(level, player, pos, event, sign);
		}
	}

	/**
	 * Exact phrases are checked first, then substring and prefix matches, and last a general
	 * wrapped layout. A text such as "Turn around" therefore never reaches the wrapping branch.
	 * This method currently always returns true.
	 */
	private static boolean applySignText(ServerLevel level, BlockPos pos, BlockState state, SignBlockEntity sign, SignController.SignEvent event,
			DebugLogger debugLogger) {
		int red = 0xAA0000;
		if ("He's here.".equals(event.text1)) {
			SignTextWriter.setColoredSingleLineAndSync(level, pos, state, sign, "He's here.", red);
		} else if ("He's not nice...".equals(event.text1)) {
			SignTextWriter.setTwoColorLineAndSync(level, pos, state, sign, "He's", red, " not nice...", 0);
		} else if (event.text1.contains(" died here")) {
			String fullText = event.text1;
			List<String> wrapped = SignTextLayout.wrapLines(fullText, 15, 4);
			SignTextWriter.setLinesWithColoredTokenAndSync(level, pos, state, sign, wrapped, "died", 0xFF0000);
		} else if (event.text1.startsWith("Help me ")) {
			// substring(8) drops the eight characters of "Help me ", so "Help me X" gives the
			// suffix "X".
			SignTextWriter.setColoredPrefixLineAndSync(level, pos, state, sign, "Help me ", 0xFF69B4, event.text1.substring(8));
		} else if ("Turn around".equals(event.text1)) {
			SignTextWriter.setColoredSingleLineAndSync(level, pos, state, sign, "Turn around", 0xFF0000);
		} else if ("Look behind you".equals(event.text1)) {
			SignTextWriter.setColoredSingleLineAndSync(level, pos, state, sign, "Look behind you", 0xFF0000);
		} else {
			// text2 is appended straight after text1 with no separator before wrapping. A null
			// text2 adds nothing.
			String lines = event.text1 + (event.text2 != null ? event.text2 : "");
			List<String> wrapped = SignTextLayout.wrapLines(lines, 15, 4);
			SignTextWriter.setPlainLinesWithGlowAndSync(level, pos, state, sign, wrapped);
			debugLogger.log("sign_text_applied pos={} text='{}'", pos, truncateMessage(lines, 100));
		}
		return true;
	}

	/**
	 * Search order: the preferred spot first, then its eight neighbours on the same level, from
	 * (-1,-1) through (1,1) with dz varying fastest. Then one block up, then one block down.
	 * Returns null if none passes.
	 */
	private static BlockPos findSuitableSignPosition(ServerLevel level, BlockPos preferred) {
		if (isValidSignPosition(level, preferred)) {
			return preferred;
		}

		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				if (dx == 0 && dz == 0)
					continue;
				BlockPos alternative = preferred.m_7918_(dx, 0, dz);
				if (isValidSignPosition(level, alternative)) {
					return alternative;
				}
			}
		}

		BlockPos higher = preferred.m_7494_();
		if (isValidSignPosition(level, higher)) {
			return higher;
		}

		BlockPos lower = preferred.m_7495_();
		if (isValidSignPosition(level, lower)) {
			return lower;
		}

		return null;
	}

	/**
	 * Each spot gets the same load attempt as spawnBehindAt. It must lie between -64 and 319, must
	 * pass m_60795_ or m_247087_, and the block below must fail m_60795_ and pass m_60804_. Any
	 * exception counts as invalid.
	 */
	private static boolean isValidSignPosition(ServerLevel level, BlockPos pos) {
		if (!level.m_46749_(pos)) {
			try {
				level.m_46865_(pos);
			} catch (Exception e) {
				return false;
			}
		}

		if (pos.m_123342_() < -64 || pos.m_123342_() > 319) {
			return false;
		}

		try {
			BlockState currentState = level.m_8055_(pos);
			BlockState belowState = level.m_8055_(pos.m_7495_());

			boolean canPlace = currentState.m_60795_() || currentState.m_247087_();
			boolean hasSolidGround = !belowState.m_60795_() && belowState.m_60804_(level, pos.m_7495_());

			return canPlace && hasSolidGround;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Keeps the result at exactly maxLength characters when cut. With 80, a 100-character message
	 * becomes its first 77 characters plus "...". maxLength must be at least 3.
	 */
	private static String truncateMessage(String message, int maxLength) {
		if (message.length() <= maxLength) {
			return message;
		}
		return message.substring(0, maxLength - 3) + "...";
	}
}
