package com.example.alexhorror.sign;

import com.example.alexhorror.commands.AlexCommandRegistration;
import com.example.alexhorror.config.DiscLootConfig;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Admin commands for test signs, chat state and the Groq key. Each returns 1 on success and 0
 * after it has reported an error.
 */
public final class SignCommands {
    /**
     * How many of the newest chat messages /chatinfo lists.
     */
    private static final int CHAT_INFO_LINES = 5;

    private SignCommands() {
    }

    /**
     * Three forms: none targets the sender, one names a player, and one adds a sign type. A null
     * type leaves the choice to SignController.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> testSignCommand() {
        return AlexCommandRegistration.adminCommand("testsign")
                .executes(ctx -> testSign(ctx.getSource(), null, null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> testSign(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"), null))
                        .then(Commands.m_82129_("type", StringArgumentType.word())
                                .executes(ctx -> testSign(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"),
                                        StringArgumentType.getString(ctx, "type")))));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> clearChatCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("clearchat", SignCommands::clearChat);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> chatInfoCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("chatinfo", SignCommands::chatInfo);
    }

    /**
     * The key arguments are greedy, so they take the rest of the line and must stay the last
     * argument.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> alexLlmCommand() {
        return AlexCommandRegistration.adminCommand("alexllm")
                .executes(SignCommands::llmStatus)
                .then(Commands.m_82127_("status")
                        .executes(SignCommands::llmStatus))
                .then(Commands.m_82127_("key")
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("key", StringArgumentType.greedyString())
                                        .executes(ctx -> setGroqKey(ctx, StringArgumentType.getString(ctx, "key")))))
                        .then(Commands.m_82127_("clear")
                                .executes(SignCommands::clearGroqKey))
                        .then(Commands.m_82127_("setplayer")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("key", StringArgumentType.greedyString())
                                                .executes(ctx -> setGroqPlayerKey(ctx,
                                                        EntityArgument.m_91474_(ctx, "player"),
                                                        StringArgumentType.getString(ctx, "key"))))))
                        .then(Commands.m_82127_("clearplayer")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> clearGroqPlayerKey(ctx, EntityArgument.m_91474_(ctx, "player"))))))
                .then(Commands.m_82127_("trace")
                        .then(Commands.m_82127_("on")
                                .executes(ctx -> setTrace(ctx.getSource(), null, true))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> setTrace(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"), true))))
                        .then(Commands.m_82127_("off")
                                .executes(ctx -> setTrace(ctx.getSource(), null, false))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> setTrace(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"), false)))));
    }

    private static int testSign(CommandSourceStack source, @Nullable ServerPlayer explicitTarget, @Nullable String typeName) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }
        SignController.SignType type = null;
        if (typeName != null) {
            try {
                // Matches SignType names case-insensitively. Locale.ROOT keeps the upper-casing
                // the same whatever the server locale is.
                type = SignController.SignType.valueOf(typeName.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                source.m_81352_(Component.m_237113_("Unknown sign type: " + typeName + ". Types: "
                        + Arrays.toString(SignController.SignType.values())));
                return 0;
            }
        }
        String text = SignController.spawnTestSign(player, type);
        // A null text means no sign could be placed.
        if (text == null) {
            source.m_81352_(Component.m_237113_("Failed to place a test sign behind " + player.m_6302_()));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Test sign placed behind " + player.m_6302_() + ": \"" + text + "\""), true);
        return 1;
    }

    private static int clearChat(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }
        int cleared = SignController.clearChatState(player);
        source.m_288197_(() -> Component.m_237113_("Cleared " + cleared + " chat messages and listening state for "
                + player.m_6302_()), true);
        return 1;
    }

    private static int chatInfo(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }
        List<SignController.ChatMessage> history = SignController.getChatHistory(player);
        // One clock reading serves every line, so the ages agree with each other.
        long nowMs = System.currentTimeMillis();
        source.m_288197_(() -> Component.m_237113_("Chat info for " + player.m_6302_() + ": messages=" + history.size()
                + ", " + SignController.getRecentSignStats(player)), false);
        // Lists only the last CHAT_INFO_LINES, oldest first. With 12 messages that is indexes 7 to
        // 11.
        for (int i = Math.max(0, history.size() - CHAT_INFO_LINES); i < history.size(); i++) {
            SignController.ChatMessage message = history.get(i);
            // Clamped at zero, so a time stamp later than nowMs shows as 0s rather than a negative
            // age.
            long ageSeconds = Math.max(0L, nowMs - message.realTimeMs) / 1000L;
            source.m_288197_(() -> Component.m_237113_("  " + ageSeconds + "s ago: " + message.message)
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        source.m_288197_(() -> Component.m_237113_("Sign listening: " + SignController.getListeningDebugStatus(player))
                .m_130940_(ChatFormatting.GRAY), false);
        return 1;
    }

    private static int llmStatus(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        // Senders that are not players get no per-player lines.
        ServerPlayer player = source.m_81373_() instanceof ServerPlayer p ? p : null;
        // Which sources hold a Groq key (yes/no only: the key itself is never shown).
        String shared = SignLlmKeys.getGroqApiKey();
        String configKey = DiscLootConfig.groqApiKeyOverride();
        String propertyKey = System.getProperty("alexhorror.groq.apiKey");
        String envKey = System.getenv("ALEX_GROQ_API_KEY");
        // The persistent key is the first non-blank of config, system property and environment, in
        // that order.
        String persistent = firstPresent(configKey, propertyKey, envKey);
        // A shared key other than the persistent one is reported as set at runtime.
        boolean runtimeKey = shared != null && !shared.equals(persistent);
        StringBuilder keys = new StringBuilder()
                .append("runtime=").append(yesNo(runtimeKey))
                .append(", config=").append(yesNo(isPresent(configKey)))
                .append(", property=").append(yesNo(isPresent(propertyKey)))
                .append(", env=").append(yesNo(isPresent(envKey)));
        if (player != null) {
            // A player's key counts as runtime only when it differs from the shared one.
            String playerResolved = SignLlmKeys.getGroqApiKey(player);
            keys.append(", playerRuntime=").append(yesNo(playerResolved != null && !playerResolved.equals(shared)))
                    .append(", effectiveFor").append(player.m_6302_()).append('=')
                    .append(yesNo(SignController.hasGroqApiKeyConfigured(player)));
        }
        source.m_288197_(() -> Component.m_237113_("Alex LLM: model=" + GroqChatModelSettings.modelId()
                + ", keyConfigured=" + yesNo(SignLlmKeys.hasGroqApiKeyConfigured())), false);
        source.m_288197_(() -> Component.m_237113_("Groq key sources: " + keys), false);
        source.m_288197_(() -> Component.m_237113_("Groq API: " + SignLlmResponsePolicy.statusLine())
                .m_130940_(ChatFormatting.GRAY), false);
        if (player != null) {
            source.m_288197_(() -> Component.m_237113_("Trace: " + (SignController.isTraceDebugTarget(player) ? "on" : "off"))
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    private static int setGroqKey(CommandContext<CommandSourceStack> ctx, String key) {
        CommandSourceStack source = ctx.getSource();
        // A blank key is refused before it reaches SignLlmResponsePolicy.
        if (key == null || key.isBlank()) {
            source.m_81352_(Component.m_237113_("Groq key cannot be empty"));
            return 0;
        }
        SignLlmResponsePolicy.setTemporaryGroqApiKey(key);
        source.m_288197_(() -> Component.m_237113_("Groq key set for this server runtime session"), true);
        return 1;
    }

    private static int clearGroqKey(CommandContext<CommandSourceStack> ctx) {
        SignLlmResponsePolicy.clearTemporaryGroqApiKey();
        ctx.getSource().m_288197_(() -> Component.m_237113_("Cleared Groq key"), true);
        return 1;
    }

    private static int setGroqPlayerKey(CommandContext<CommandSourceStack> ctx, ServerPlayer player, String key) {
        CommandSourceStack source = ctx.getSource();
        if (player == null) {
            source.m_81352_(Component.m_237113_("Player is required"));
            return 0;
        }
        if (key == null || key.isBlank()) {
            source.m_81352_(Component.m_237113_("Groq key cannot be empty"));
            return 0;
        }
        // Stored under the same player id that clearGroqPlayerKey removes.
        SignLlmResponsePolicy.setTemporaryGroqApiKey(player.m_20148_(), key);
        source.m_288197_(() -> Component.m_237113_("Groq key set for " + player.m_6302_()
                + " for this server session"), true);
        return 1;
    }

    private static int clearGroqPlayerKey(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        CommandSourceStack source = ctx.getSource();
        if (player == null) {
            source.m_81352_(Component.m_237113_("Player is required"));
            return 0;
        }
        SignLlmResponsePolicy.clearTemporaryGroqApiKey(player.m_20148_());
        source.m_288197_(() -> Component.m_237113_("Cleared Groq key for " + player.m_6302_()), true);
        return 1;
    }

    private static int setTrace(CommandSourceStack source, @Nullable ServerPlayer explicitTarget, boolean enabled) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }
        SignController.setTraceDebugTarget(player, enabled);
        source.m_288197_(() -> Component.m_237113_("Alex LLM trace " + (enabled ? "enabled" : "disabled")
                + " for " + player.m_6302_()), true);
        return 1;
    }

    /**
     * Returns null when every value is null or blank.
     */
    private static String firstPresent(String... values) {
        for (String value : values) {
            if (isPresent(value)) {
                return value;
            }
        }
        return null;
    }

    private static boolean isPresent(String value) {
        return value != null && !value.isBlank();
    }

    private static String yesNo(boolean value) {
        return value ? "yes" : "no";
    }
}
