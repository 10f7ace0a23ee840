/*
 * Decides whether a sign reply may go out and records the ones that did. evaluate reads per-player
 * timestamps, the sets of spent event instances and echoed scenes, and a world-wide last-reply
 * time. recordSuccess writes to those same caller-owned maps and sets. evaluate changes nothing
 * itself, so callers must call recordSuccess after a reply succeeds, or the budgets never fill.
 */
package com.example.alexhorror.sign;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class SignReplyBudgetPolicy {
	private SignReplyBudgetPolicy() {
	}

	/**
	 * reason is a short code naming the rule that blocked the reply, or "allowed".
	 */
	record BudgetDecision(boolean allowed, String reason) {
		static BudgetDecision permit() {
			return new BudgetDecision(true, "allowed");
		}

		static BudgetDecision blocked(String reason) {
			return new BudgetDecision(false, reason);
		}
	}

	/**
	 * A timestamp of 0 means never, so the first reply is never held by a cooldown. Direct
	 * invocations and direct replies tied to an event instance return before the world cooldown is
	 * checked. Other direct replies, echoes and other modes all must also pass it. For example,
	 * with a 30000 ms cooldown, a last reply at 100000 and now at 120000, the gap of 20000 blocks
	 * the reply.
	 */
	static BudgetDecision evaluate(SignGroundingBrief brief,
			Map<UUID, Long> lastDirectReplyAtMs,
			Map<UUID, Long> lastDirectInvocationAtMs,
			Set<String> eventReplyInstancesWithReply,
			Set<Long> scenesWithEcho,
			long nowMs,
			long directReplyCooldownMs,
			long directInvocationCooldownMs,
			long worldLastReplyAtMs,
			long worldCooldownMs) {
		if (brief == null || brief.responseMode() == SignResponseMode.NONE) {
			return BudgetDecision.blocked("none_mode");
		}
		if (brief.responseMode() == SignResponseMode.DIRECT_INVOCATION) {
			long last = lastDirectInvocationAtMs.getOrDefault(brief.targetPlayerId(), 0L);
			if (last > 0L && (nowMs - last) < directInvocationCooldownMs) {
				return BudgetDecision.blocked("direct_invocation_cooldown");
			}
			return BudgetDecision.permit();
		}
		if (brief.responseMode() == SignResponseMode.DIRECT_REPLY) {
			String eid = eventInstanceId(brief);
			// A reply tied to an observed event is allowed once per instance id, whatever time has
			// passed.
			if (eid != null) {
				if (eventReplyInstancesWithReply.contains(eid)) {
					return BudgetDecision.blocked("event_reply_spent");
				}
				return BudgetDecision.permit();
			} else {
				long last = lastDirectReplyAtMs.getOrDefault(brief.targetPlayerId(), 0L);
				if (last > 0L && (nowMs - last) < directReplyCooldownMs) {
					return BudgetDecision.blocked("direct_reply_cooldown");
				}
			}
		}
		// An echo is allowed once per scene id. A brief with no scene skips this check and only
		// faces the world cooldown.
		if (brief.responseMode() == SignResponseMode.CONVERSATION_ECHO
				&& brief.scene() != null
				&& scenesWithEcho.contains(brief.scene().sceneId())) {
			return BudgetDecision.blocked("scene_echo_spent");
		}
		if (worldLastReplyAtMs > 0L && (nowMs - worldLastReplyAtMs) < worldCooldownMs) {
			return BudgetDecision.blocked("world_conversation_cooldown");
		}
		return BudgetDecision.permit();
	}

	/**
	 * A direct reply with an event instance id records both the player's reply time and the spent
	 * id. Null target players are not stamped.
	 */
	static void recordSuccess(SignGroundingBrief brief,
			Map<UUID, Long> lastDirectReplyAtMs,
			Map<UUID, Long> lastDirectInvocationAtMs,
			Set<String> eventReplyInstancesWithReply,
			Set<Long> scenesWithEcho,
			long nowMs) {
		if (brief == null) {
			return;
		}
		if (brief.responseMode() == SignResponseMode.DIRECT_INVOCATION && brief.targetPlayerId() != null) {
			lastDirectInvocationAtMs.put(brief.targetPlayerId(), nowMs);
		}
		if (brief.responseMode() == SignResponseMode.DIRECT_REPLY && brief.targetPlayerId() != null) {
			lastDirectReplyAtMs.put(brief.targetPlayerId(), nowMs);
			String eid = eventInstanceId(brief);
			if (eid != null) {
				eventReplyInstancesWithReply.add(eid);
			}
		}
		if (brief.responseMode() == SignResponseMode.CONVERSATION_ECHO && brief.scene() != null) {
			scenesWithEcho.add(brief.scene().sceneId());
		}
	}

	/**
	 * A blank or missing id is treated as no id. This sends the reply down the per-player cooldown
	 * path.
	 */
	private static String eventInstanceId(SignGroundingBrief brief) {
		if (brief == null || brief.selectedObservedEvent() == null) {
			return null;
		}
		String id = brief.selectedObservedEvent().eventInstanceId();
		return (id == null || id.isBlank()) ? null : id;
	}

	/**
	 * Fresh mutable sets for the caller to keep and pass into evaluate and recordSuccess.
	 */
	static Set<Long> newSceneEchoSet() {
		return new HashSet<>();
	}

	static Set<String> newEventReplyInstanceSet() {
		return new HashSet<>();
	}
}
