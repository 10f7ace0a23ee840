/*
 * Chooses which kind of sign to show and which fallback text to put on it, from the director
 * focus, the stage and a scene summary. The scene overloads turn the summary into flags and defer
 * to the plain overloads. Every random choice goes through pick, so the caller's Random decides
 * between options. Several fallback strings here match the exact phrases that
 * SignPlacement.applySignText gives a special layout.
 */
package com.example.alexhorror.sign;

import com.example.alexhorror.AlexWorldContext;

import java.util.Random;

final class SignResponsePolicy {
	private SignResponsePolicy() {
	}

	/**
	 * A listening path always yields a chat response. Focus is matched by substring in a fixed
	 * order, so a focus containing both "cave" and "house" takes the cave branch. With no matching
	 * focus, a stabilized surface away from caves draws from four types, and every other case
	 * draws from all nine.
	 */
	static SignController.SignType chooseDirectorAwareSignType(String focus, int stage, boolean surfaceStabilized,
			boolean inCave, boolean listeningPath, Random random) {
		if (listeningPath) {
			return SignController.SignType.CHAT_RESPONSE;
		}

		String normalizedFocus = focus == null ? "" : focus;
		if (normalizedFocus.contains("cave") || normalizedFocus.contains("mining")) {
			if (stage >= 2) {
				return pick(random, SignController.SignType.CAVE_WARNING, SignController.SignType.TURN_AROUND);
			}
			return pick(random, SignController.SignType.WATCHING, SignController.SignType.CAVE_WARNING);
		}
		if (normalizedFocus.contains("house")) {
			return pick(random, SignController.SignType.WATCHING, SignController.SignType.FOURTH_WALL,
					SignController.SignType.IDENTITY_CRISIS);
		}
		if (normalizedFocus.contains("explore")) {
			return pick(random, SignController.SignType.WATCHING, SignController.SignType.FOURTH_WALL);
		}
		if (normalizedFocus.contains("social")) {
			return pick(random, SignController.SignType.IDENTITY_CRISIS, SignController.SignType.WATCHING);
		}
		if (surfaceStabilized && !inCave) {
			return pick(random,
					SignController.SignType.WATCHING,
					SignController.SignType.FOURTH_WALL,
					SignController.SignType.IDENTITY_CRISIS,
					SignController.SignType.TURN_AROUND);
		}

		return pick(random,
				SignController.SignType.WATCHING,
				SignController.SignType.FOURTH_WALL,
				SignController.SignType.IDENTITY_CRISIS,
				SignController.SignType.TURN_AROUND,
				SignController.SignType.LOOK_BEHIND_YOU,
				SignController.SignType.FAKE_DEATH,
				SignController.SignType.HELP_REQUEST,
				SignController.SignType.CRAFTING_AWARE,
				SignController.SignType.INVENTORY_AWARE);
	}

	/**
	 * A null scene delegates with an empty focus and with inCave and listeningPath false, so only
	 * surfaceStabilized still changes the result.
	 */
	static SignController.SignType chooseDirectorAwareSignType(AlexWorldContext.SceneSummary scene, int stage,
			boolean surfaceStabilized, boolean listeningPath, Random random) {
		if (listeningPath) {
			return SignController.SignType.CHAT_RESPONSE;
		}
		if (scene == null) {
			return chooseDirectorAwareSignType("", stage, surfaceStabilized, false, false, random);
		}
		if (scene.caveLike()) {
			// CAVE_WARNING is listed twice, so these deeper cases choose it two times in three.
			if (scene.depthDelta() >= 12 || scene.caveMinutes() >= 5 || scene.miningMinutes() >= 4 || stage >= 2) {
				return pick(random, SignController.SignType.CAVE_WARNING, SignController.SignType.CAVE_WARNING,
						SignController.SignType.WATCHING);
			}
			return pick(random, SignController.SignType.CAVE_WARNING, SignController.SignType.WATCHING);
		}
		if (scene.surfaceAfterCave()) {
			return SignController.SignType.WATCHING;
		}
		// Defers to the focus-based overload with the scene's own inCave flag.
		return chooseDirectorAwareSignType(scene.directorFocus(), stage, surfaceStabilized, scene.inCave(), false, random);
	}

	/**
	 * Tiers are checked from most severe down, and the first threshold met wins. For example,
	 * depthDelta 15, stage 1 and caveMinutes 2 miss the first tier but meet depthDelta >= 12 in
	 * the second.
	 */
	static String buildCaveWarningFallback(boolean caveLike, boolean surfaceStabilized, boolean deepeningReason,
			int depthDelta, int stage, long caveMinutes, long miningMinutes, Random random) {
		if (caveLike) {
			if (depthDelta >= 20 || stage >= 4 || caveMinutes >= 12) {
				return pick(random, "Turn back now", "You're too deep now", "Leave while you can");
			}
			if (depthDelta >= 12 || stage >= 3 || caveMinutes >= 7 || miningMinutes >= 8) {
				return pick(random, "Don't go deeper", "Your way back is fading", "The tunnel wants you lost");
			}
			if (stage >= 2 || caveMinutes >= 3 || deepeningReason) {
				return pick(random, "Something follows below", "The dark heard your steps", "This cave knows your name");
			}
			return pick(random, "Something waits below", "The cave noticed you", "Keep the exit in sight");
		}
		if (surfaceStabilized) {
			return pick(random, "You made it out", "The surface feels different", "It still remembers");
		}
		return pick(random, "The caves remember you", "Don't go down there", "Something waits below");
	}

	/**
	 * The scene's surfaceAfterCave value fills the surfaceStabilized parameter. A null scene
	 * passes zeros with both flags false and lands in the final non-cave group.
	 */
	static String buildCaveWarningFallback(AlexWorldContext.SceneSummary scene, boolean deepeningReason, int stage, Random random) {
		if (scene == null) {
			return buildCaveWarningFallback(false, false, deepeningReason, 0, stage, 0, 0, random);
		}
		return buildCaveWarningFallback(scene.caveLike(), scene.surfaceAfterCave(), deepeningReason, scene.depthDelta(),
				stage, scene.caveMinutes(), scene.miningMinutes(), random);
	}

	/**
	 * Checks run in order: cave depth or time, then mining, then other cave, then surface after a
	 * cave, traveling, and lingering in low light or at night. Anything left gets the generic
	 * lines.
	 */
	static String ambientSceneFallback(AlexWorldContext.SceneSummary scene, Random random) {
		if (scene == null) {
			return pick(random, "Your path already narrowed", "You left a trail here", "This place remembers you");
		}
		if (scene.caveLike()) {
			if (scene.depthDelta() >= 12 || scene.caveMinutes() >= 5) {
				return pick(random, "You were higher before", "Count the blocks back", "This is not the same tunnel");
			}
			if (scene.mining()) {
				return pick(random, "You only hear your pickaxe", "The ore is louder than you think", "Every block tells me where you are");
			}
			return pick(random, "The exit moved", "Then stop going down", "The dark heard that");
		}
		if (scene.surfaceAfterCave()) {
			return pick(random, "You brought the dark back", "Outside did not fix it", "It followed your steps up");
		}
		if ("traveling".equals(scene.activity())) {
			return pick(random, "You left it too quiet", "I know where you are going", "Your path already narrowed");
		}
		if ("lingering".equals(scene.activity()) && (scene.lowLight() || scene.night())) {
			return pick(random, "Waiting is also a sound", "You stopped first", "The dark is patient");
		}
		return pick(random, "Your path already narrowed", "You are late to this", "Keep your back covered");
	}

	/**
	 * Returns null for any type not listed, such as CHAT_RESPONSE. playerName is joined by plain
	 * concatenation, so "Help me X" and "X died here" take the shapes that applySignText looks
	 * for.
	 */
	static String eventFallback(SignController.SignType type, String playerName, int x, int z, boolean hasDiamonds,
			String caveWarningFallback) {
		return switch (type) {
			case FOURTH_WALL -> "This isn't a game";
			case WATCHING -> "I can see you";
			case IDENTITY_CRISIS -> playerName + " isn't real";
			case TURN_AROUND -> "Turn around";
			case LOOK_BEHIND_YOU -> "Look behind you";
			case FAKE_DEATH -> playerName + " died here";
			case HELP_REQUEST -> "Help me " + playerName;
			case LOCATION_AWARE -> "I know this place";
			case CAVE_WARNING -> caveWarningFallback;
			case CRAFTING_AWARE -> "You'll need more";
			case INVENTORY_AWARE -> hasDiamonds ? "It belongs to him" : "You have nothing";
			default -> null;
		};
	}

	/**
	 * The first entry is the primary fallback, and the rest vary it. Types without alternatives
	 * get an empty array, not null.
	 */
	static String[] repeatedSignAlternatives(SignController.SignType type, String caveWarningFallback) {
		return switch (type) {
			case FOURTH_WALL -> new String[] { "This isn't a game", "Something is wrong", "You feel it too" };
			case WATCHING -> new String[] { "I can see you", "Still watching", "You are visible" };
			case TURN_AROUND -> new String[] { "Turn around", "Behind you", "You missed it" };
			case CAVE_WARNING -> new String[] { caveWarningFallback, "Turn back now", "Don't go deeper", "Your way back is fading", "The tunnel wants you lost" };
			default -> new String[0];
		};
	}

	/**
	 * Picks uniformly among the listed entries, so a repeated entry raises its odds. Every call
	 * here passes at least one option, which nextInt needs.
	 */
	private static SignController.SignType pick(Random random, SignController.SignType... types) {
		return types[random.nextInt(types.length)];
	}

	private static String pick(Random random, String... options) {
		return options[random.nextInt(options.length)];
	}
}
