/*
 * Records, per external provider, the latest HTTP failure that looks like a rejected key, an
 * exhausted quota or a rate limit, keeps it as server saved data, and warns players about it when
 * they log in. Failure reports go through classify, and only non-NONE results are written into the
 * shared State, on the server thread through runOnServer. Success reports reset that provider's
 * fields. At login, each stored failure becomes a chat warning only for players who have a key
 * configured for that provider.
 */
package com.example.alexhorror;

import com.example.alexhorror.sign.SignController;
import com.example.alexhorror.voice.VoiceAssemblyAiTranscriptionService;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ApiServiceHealth {
    /**
     * Name under which State is saved; changing it leaves warnings saved under the old name
     * unread.
     */
    private static final String SAVE_DATA_NAME = "alexhorror_api_service_health";

    private ApiServiceHealth() {
    }

    /**
     * Callers pass the HTTP status, the response body and a short label for the request stage; a
     * failure that classifies as NONE is ignored and leaves any earlier warning in place.
     */
    public static void recordAssemblyAiHttpFailure(int statusCode, String body, String phase) {
        recordHttpFailure(Provider.ASSEMBLYAI, statusCode, body, phase);
    }

    public static void recordGroqHttpFailure(int statusCode, String body, String phase) {
        recordHttpFailure(Provider.GROQ, statusCode, body, phase);
    }

    /**
     * A success wipes the stored failure, so later logins show no AssemblyAI warning until a new
     * failure is recorded.
     */
    public static void recordAssemblyAiSuccess() {
        clearProviderWarning(Provider.ASSEMBLYAI);
    }

    public static void recordGroqSuccess() {
        clearProviderWarning(Provider.GROQ);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only a ServerPlayer reaches the server object and the chat call used below.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }

        State state = getState(server.m_129783_());
        // A warning needs both a stored failure and a key for this player according to hasApiKey,
        // so players without their own AssemblyAI key see nothing.
        if (state.assemblyAiKind != FailureKind.NONE && VoiceAssemblyAiTranscriptionService.hasApiKey(player.m_20148_())) {
            player.m_213846_(formatWarning(Provider.ASSEMBLYAI, state.assemblyAiKind));
        }
        if (state.groqKind != FailureKind.NONE && SignController.hasGroqApiKeyConfigured(player)) {
            player.m_213846_(formatWarning(Provider.GROQ, state.groqKind));
        }
    }

    private static void recordHttpFailure(Provider provider, int statusCode, String body, String phase) {
        // Classifying first keeps unrelated errors out of saved state: a 500 with body "internal
        // error" gives NONE and returns, while a 400 whose body contains "Insufficient credits"
        // becomes QUOTA.
        FailureKind kind = classify(statusCode, body);
        if (kind == FailureKind.NONE) {
            return;
        }

        // The write is queued rather than done on the calling thread; if no server is running, the
        // failure is dropped.
        runOnServer(server -> {
            State state = getState(server.m_129783_());
            long nowMs = System.currentTimeMillis();
            if (provider == Provider.ASSEMBLYAI) {
                state.assemblyAiKind = kind;
                state.assemblyAiStatusCode = statusCode;
                state.assemblyAiPhase = cleanPhase(phase);
                state.assemblyAiLastFailureMs = nowMs;
            } else {
                state.groqKind = kind;
                state.groqStatusCode = statusCode;
                state.groqPhase = cleanPhase(phase);
                state.groqLastFailureMs = nowMs;
            }
            state.m_77762_();
        });
    }

    private static void clearProviderWarning(Provider provider) {
        runOnServer(server -> {
            State state = getState(server.m_129783_());
            // changed is true only when a warning existed, so m_77762_ runs only then, although
            // the fields are reset every time.
            boolean changed;
            if (provider == Provider.ASSEMBLYAI) {
                changed = state.assemblyAiKind != FailureKind.NONE;
                state.assemblyAiKind = FailureKind.NONE;
                state.assemblyAiStatusCode = 0;
                state.assemblyAiPhase = "";
                state.assemblyAiLastFailureMs = 0L;
            } else {
                changed = state.groqKind != FailureKind.NONE;
                state.groqKind = FailureKind.NONE;
                state.groqStatusCode = 0;
                state.groqPhase = "";
                state.groqLastFailureMs = 0L;
            }
            if (changed) {
                state.m_77762_();
            }
        });
    }

    /**
     * Returns silently when there is no current server. server.execute hands the task to the
     * server's executor, so reports arriving from other threads are applied there instead of
     * racing with the login handler's reads.
     */
    private static void runOnServer(ServerTask task) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        server.execute(() -> task.run(server));
    }

    /**
     * Order decides overlaps: a 403 whose body mentions "quota" is AUTH, and a 429 whose body says
     * "rate limit exceeded" is RATE_LIMIT, because both checks run before the quota phrases. Body
     * checks ignore case through Locale.ROOT lowercasing, and a null body counts as empty, so only
     * the status code matters then.
     */
    private static FailureKind classify(int statusCode, String body) {
        String lower = body == null ? "" : body.toLowerCase(Locale.ROOT);
        if (statusCode == 401 || statusCode == 403
                || lower.contains("invalid api key")
                || lower.contains("unauthorized")) {
            return FailureKind.AUTH;
        }
        if (statusCode == 429) {
            return FailureKind.RATE_LIMIT;
        }
        if (statusCode == 402
                || lower.contains("quota")
                || lower.contains("billing")
                || lower.contains("credits")
                || lower.contains("credit")
                || lower.contains("insufficient")
                || lower.contains("spend limit")
                || lower.contains("limit exceeded")) {
            return FailureKind.QUOTA;
        }
        return FailureKind.NONE;
    }

    private static String cleanPhase(String phase) {
        if (phase == null || phase.isBlank()) {
            return "";
        }
        // Null or blank becomes empty, and longer labels keep only their first 48 characters, so a
        // 60-character phase is cut to 48.
        return phase.length() > 48 ? phase.substring(0, 48) : phase;
    }

    private static Component formatWarning(Provider provider, FailureKind kind) {
        String message = provider == Provider.ASSEMBLYAI ? assemblyAiWarning(kind) : groqWarning(kind);
        // A gold "[Alex Horror] " prefix with the provider message appended in yellow.
        return Component.m_237113_("[Alex Horror] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(message).m_130940_(ChatFormatting.YELLOW));
    }

    private static String assemblyAiWarning(FailureKind kind) {
        return switch (kind) {
            case AUTH -> "AssemblyAI transcription is unavailable. The configured key was rejected. Voice transcription will stay disabled until the key is replaced or corrected.";
            case QUOTA -> "AssemblyAI transcription is unavailable. The configured key appears to be out of quota or blocked by billing limits. Update the key or check the AssemblyAI account.";
            case RATE_LIMIT -> "AssemblyAI transcription is temporarily rate limited. Voice transcription may resume after the provider limit window resets.";
            // NONE gives empty text; onPlayerLogin only formats kinds other than NONE.
            case NONE -> "";
        };
    }

    private static String groqWarning(FailureKind kind) {
        return switch (kind) {
            case AUTH -> "Groq AI responses are unavailable. The configured key was rejected, so Alex will use built-in sign lines until the key is replaced or corrected.";
            case QUOTA -> "Groq AI responses are unavailable. The configured key appears to have hit a billing, spend, or quota limit. Alex will use built-in sign lines until the account or key is fixed.";
            case RATE_LIMIT -> "Groq AI responses are temporarily rate limited. Alex will use built-in sign lines for now; try again after the provider limit window resets.";
            case NONE -> "";
        };
    }

    private static State getState(ServerLevel level) {
        // Returns the State saved under SAVE_DATA_NAME on the level from m_129783_, built with
        // State::load when saved data is found and with State::new otherwise.
        return level.m_8895_().m_164861_(State::load, State::new, SAVE_DATA_NAME);
    }

    private enum Provider {
        ASSEMBLYAI,
        GROQ
    }

    private enum FailureKind {
        NONE,
        AUTH,
        QUOTA,
        RATE_LIMIT
    }

    private interface ServerTask {
        void run(MinecraftServer server);
    }

    /**
     * Holds the same four values for each provider: kind, status code, phase and last failure
     * time. NONE, 0 and "" mean that provider has no warning.
     */
    private static final class State extends SavedData {
        private FailureKind assemblyAiKind = FailureKind.NONE;
        private int assemblyAiStatusCode;
        private String assemblyAiPhase = "";
        private long assemblyAiLastFailureMs;

        private FailureKind groqKind = FailureKind.NONE;
        private int groqStatusCode;
        private String groqPhase = "";
        private long groqLastFailureMs;

        private static State load(CompoundTag tag) {
            State state = new State();
            // readKind turns a blank or unknown stored name into NONE, so renaming a FailureKind
            // constant discards old saved warnings instead of failing the load.
            state.assemblyAiKind = readKind(tag.m_128461_("assemblyAiKind"));
            state.assemblyAiStatusCode = tag.m_128451_("assemblyAiStatusCode");
            state.assemblyAiPhase = tag.m_128461_("assemblyAiPhase");
            state.assemblyAiLastFailureMs = tag.m_128454_("assemblyAiLastFailureMs");
            state.groqKind = readKind(tag.m_128461_("groqKind"));
            state.groqStatusCode = tag.m_128451_("groqStatusCode");
            state.groqPhase = tag.m_128461_("groqPhase");
            state.groqLastFailureMs = tag.m_128454_("groqLastFailureMs");
            return state;
        }

        /**
         * Both the blank check and the caught IllegalArgumentException from valueOf fall back to
         * NONE, so bad text never stops the state from loading.
         */
        private static FailureKind readKind(String value) {
            if (value == null || value.isBlank()) {
                return FailureKind.NONE;
            }
            try {
                return FailureKind.valueOf(value);
            } catch (IllegalArgumentException ignored) {
                return FailureKind.NONE;
            }
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // Kinds are saved by enum name to match valueOf in readKind, and every key here must
            // match the key read in load.
            tag.m_128359_("assemblyAiKind", assemblyAiKind.name());
            tag.m_128405_("assemblyAiStatusCode", assemblyAiStatusCode);
            tag.m_128359_("assemblyAiPhase", assemblyAiPhase);
            tag.m_128356_("assemblyAiLastFailureMs", assemblyAiLastFailureMs);
            tag.m_128359_("groqKind", groqKind.name());
            tag.m_128405_("groqStatusCode", groqStatusCode);
            tag.m_128359_("groqPhase", groqPhase);
            tag.m_128356_("groqLastFailureMs", groqLastFailureMs);
            return tag;
        }
    }
}
