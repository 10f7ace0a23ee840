/*
 * Ranks how threatening sign text is and works out the highest rank the current context permits.
 * ceilingFor combines a scene's ceiling with a confirmed event's ceiling and intensity,
 * estimateLineThreat classifies text by keyword phrases, and ThreatLevel.allows compares the two.
 */
package com.example.alexhorror.sign;

import java.util.Locale;

final class SignThreatIntensityPolicy {
	/**
	 * Declaration order defines the ranking through ordinal(), LOW < MEDIUM < HIGH. Both allows
	 * and max depend on it.
	 */
	enum ThreatLevel {
		LOW,
		MEDIUM,
		HIGH;

		/**
		 * True when the candidate is at or below this level: MEDIUM.allows(LOW) is true and
		 * MEDIUM.allows(HIGH) is false.
		 */
		boolean allows(ThreatLevel candidate) {
			return candidate.ordinal() <= this.ordinal();
		}
	}

	private SignThreatIntensityPolicy() {
	}

	/**
	 * Starts at LOW and can only rise. A null scene adds nothing, and an event counts only when
	 * confirmed. Example: a LOW scene plus a confirmed event with a LOW ceiling and HIGH intensity
	 * yields HIGH.
	 */
	static ThreatLevel ceilingFor(ObservedAlexEventContext event, AlexConversationScene scene) {
		ThreatLevel ceiling = ThreatLevel.LOW;
		if (scene != null) {
			ceiling = max(ceiling, scene.threatCeiling());
		}
		if (event != null && event.confirmed()) {
			ceiling = max(ceiling, event.threatCeiling());
			if (event.eventIntensity() == ObservedAlexEventContext.EventIntensity.HIGH) {
				ceiling = max(ceiling, ThreatLevel.HIGH);
			} else if (event.eventIntensity() == ObservedAlexEventContext.EventIntensity.MEDIUM) {
				ceiling = max(ceiling, ThreatLevel.MEDIUM);
			}
		}
		return ceiling;
	}

	static ThreatLevel estimateLineThreat(String text) {
		if (text == null || text.isBlank()) {
			return ThreatLevel.LOW;
		}
		String lower = text.toLowerCase(java.util.Locale.ROOT);
		if (lower.contains("die")
				|| lower.contains("death")
				|| lower.contains("kill")
				|| lower.contains("can't escape")
				|| lower.contains("cannot escape")
				|| lower.contains("nightmare")
				|| lower.contains("i'm watching")
				|| lower.contains("im watching")
				|| lower.contains("i am watching")) {
			return ThreatLevel.HIGH;
		}
		if (lower.contains("behind you")
				|| lower.contains("heard you")
				|| lower.contains("don't turn")
				|| lower.contains("dont turn")
				|| lower.contains("stay home")
				|| lower.contains("too late")) {
			return ThreatLevel.MEDIUM;
		}
		return ThreatLevel.LOW;
	}

	private static ThreatLevel max(ThreatLevel a, ThreatLevel b) {
		return a.ordinal() >= b.ordinal() ? a : b;
	}
}
