/*
 * Turns a player's position, light, time, speed and session size, plus optional director data,
 * into an immutable SceneSummary of flags, numbers and an activity label. summarize takes its
 * readings from the public helpers below and passes them to inferActivity, which returns the first
 * label that matches in a fixed order. The helpers are static and keep no state, and a null player
 * yields false or a neutral summary instead of an exception.
 */
package com.example.alexhorror;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AlexWorldContext {

    /**
     * Input from a caller's director: focus text, a depth change, per-context minute counts and a
     * mining flag, with none() as the empty default.
     */
    public record DirectorScene(
            String focus,
            int depthDelta,
            long caveMinutes,
            long miningMinutes,
            long surfaceMinutes,
            boolean mining) {
        public static DirectorScene none() {
            return new DirectorScene("", 0, 0L, 0L, 0L, false);
        }
    }

    /**
     * Snapshot returned by summarize; the methods below only combine its fields.
     */
    public record SceneSummary(
            boolean inCave,
            boolean night,
            boolean lowLight,
            boolean isolated,
            boolean multiplayer,
            boolean overworldSurvival,
            boolean mining,
            boolean canSeeSky,
            int y,
            int skyLight,
            int blockLight,
            int depthDelta,
            long caveMinutes,
            long miningMinutes,
            long surfaceMinutes,
            double horizontalSpeed,
            String directorFocus,
            String activity) {
        public boolean inCaveOrNight() {
            return inCave || night;
        }

        /**
         * Cave-like if the player is in a cave, the director focus contains cave or mining (so
         * "deep_mining" counts), or y is below 60 without sky.
         */
        public boolean caveLike() {
            String focus = directorFocus == null ? "" : directorFocus;
            return inCave
                    || focus.contains("cave")
                    || focus.contains("mining")
                    || (y < 60 && !canSeeSky);
        }

        public boolean tense() {
            return caveLike()
                    || night
                    || lowLight
                    || mining
                    || "fleeing".equals(activity);
        }

        /**
         * True only off-cave with at least one surface minute and no cave minutes, for example
         * surfaceMinutes 2 with caveMinutes 0.
         */
        public boolean surfaceAfterCave() {
            return !inCave && surfaceMinutes >= 1L && caveMinutes <= 0L;
        }
    }

    private AlexWorldContext() {
    }

    public static SceneSummary summarize(ServerPlayer player) {
        return summarize(player, DirectorScene.none());
    }

    public static SceneSummary summarize(ServerPlayer player, DirectorScene directorScene) {
        // A null director is replaced by none(), so the later director accessor calls never meet
        // null.
        DirectorScene director = directorScene == null ? DirectorScene.none() : directorScene;
        // Without a player, every world reading is false or 0 and activity is "unknown"; director
        // values are copied here without the clamping used below.
        if (player == null) {
            return new SceneSummary(
                    false, false, false, false, false, false, director.mining(),
                    false,
                    0, 0, 0,
                    director.depthDelta(), director.caveMinutes(), director.miningMinutes(),
                    director.surfaceMinutes(), 0.0D, AlexWorldContext.normalizeFocus(director.focus()),
                    "unknown");
        }

        BlockPos pos = player.m_20183_();
        Level level = player.m_9236_();
        boolean canSeeSky = level.m_45527_(pos);
        int skyLight = level.m_45517_(LightLayer.SKY, pos);
        int blockLight = level.m_45517_(LightLayer.BLOCK, pos);
        boolean inCave = isInCave(player);
        boolean night = isNight(player);
        // Low light needs both values at 7 or less, so block light 8 alone clears it.
        boolean lowLight = blockLight <= 7 && skyLight <= 7;
        // A session of at most one player counts as isolated outright; otherwise no other player
        // failing m_5833_ may be inside the radius-32 box.
        boolean isolated = isSingleplayerSession(player) || isPlayerIsolatedInBox(player.m_284548_(), player, 32d);
        boolean multiplayer = isMultiplayerSession(player);
        boolean survival = isOverworldSurvivalPlayer(player);
        Vec3 movement = player.m_20184_();
        // Speed uses only f_82479_ and f_82481_: components 0.12 and 0.16 give 0.2.
        double horizontalSpeed = Math.sqrt(movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_);
        boolean mining = director.mining();

        // Negative director numbers are clamped to 0 here, so a depthDelta of -5 is stored as 0;
        // the activity label is computed last from the same readings.
        return new SceneSummary(
                inCave,
                night,
                lowLight,
                isolated,
                multiplayer,
                survival,
                mining,
                canSeeSky,
                pos.m_123342_(),
                skyLight,
                blockLight,
                Math.max(0, director.depthDelta()),
                Math.max(0L, director.caveMinutes()),
                Math.max(0L, director.miningMinutes()),
                Math.max(0L, director.surfaceMinutes()),
                horizontalSpeed,
                AlexWorldContext.normalizeFocus(director.focus()),
                inferActivity(inCave, night, lowLight, mining, player.m_20142_(), horizontalSpeed, canSeeSky));
    }

    public static boolean isInCave(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        BlockPos pos = player.m_20183_();
        // A position where m_45527_ is true is never a cave; otherwise y below 70 or sky light of
        // 7 or less counts, so y 80 with sky light 5 is a cave.
        if (player.m_9236_().m_45527_(pos)) {
            return false;
        }
        int sky = player.m_9236_().m_45517_(LightLayer.SKY, pos);
        return pos.m_123342_() < 70 || sky <= 7;
    }

    public static boolean isPlayerIsolated(ServerPlayer player, double radius) {
        if (player == null) {
            return false;
        }
        // The squared radius is used, so m_20280_ is compared as a squared distance: radius 32
        // gives 1024.
        double radiusSqr = radius * radius;
        for (ServerPlayer other : player.m_284548_().m_6907_()) {
            // The player itself and anyone for whom m_5833_ is true are skipped, so they never
            // break isolation.
            if (other.m_20148_().equals(player.m_20148_()) || other.m_5833_()) {
                continue;
            }
            if (other.m_20280_(player) <= radiusSqr) {
                return false;
            }
        }
        return true;
    }

    public static boolean isPlayerIsolatedInBox(ServerLevel level, ServerPlayer player, double radius) {
        // Null inputs return false, which reads as not isolated.
        if (level == null || player == null) {
            return false;
        }
        // Unlike isPlayerIsolated, this asks the level for players inside an AABB built from the
        // block position with m_82400_(radius), not for a distance per player.
        AABB checkBox = new AABB(player.m_20183_()).m_82400_(radius);

        List<ServerPlayer> nearbyPlayers = level.m_6443_(
                ServerPlayer.class,
                checkBox,
                other -> other != player && !other.m_5833_());

        return nearbyPlayers.isEmpty();
    }

    public static boolean isOverworldSurvivalPlayer(ServerPlayer player) {
        return isSurvivalPlayer(player)
                && player.m_9236_().m_46472_().equals(Level.f_46428_);
    }

    public static boolean isSurvivalPlayer(ServerPlayer player) {
        return player != null && !player.m_5833_() && !player.m_7500_();
    }

    public static boolean isEligibleIsolatedOverworldTarget(
            ServerLevel level,
            ServerPlayer player,
            double isolationRadius) {
        if (level == null || level.m_7654_() == null) {
            return false;
        }
        if (!isOverworldSurvivalPlayer(player)) {
            return false;
        }
        // At most one player on the server makes any overworld survival player eligible; otherwise
        // the box check decides.
        return level.m_7654_().m_7416_() <= 1
                || isPlayerIsolatedInBox(level, player, isolationRadius);
    }

    public static boolean isSingleplayerSession(ServerPlayer player) {
        return player != null && player.m_20194_() != null && player.m_20194_().m_7416_() <= 1;
    }

    public static boolean isMultiplayerSession(ServerPlayer player) {
        return player != null && player.m_20194_() != null && player.m_20194_().m_7416_() > 1;
    }

    public static boolean isNight(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        // Time wraps at 24000: 37500 gives 13500, which is night, and any value from 13000 to
        // 23999 counts.
        long timeOfDay = player.m_284548_().m_46468_() % 24000L;
        return timeOfDay >= 13000L;
    }

    private static String inferActivity(
            boolean inCave,
            boolean night,
            boolean lowLight,
            boolean mining,
            boolean sprinting,
            double horizontalSpeed,
            boolean canSeeSky) {
        // Checks run in priority order, so mining beats everything. Fleeing needs sprinting, speed
        // of 0.18 or more and a cave, night or low light: sprinting at 0.2 at night gives fleeing.
        // The same speed by day on a bright surface gives traveling, and 0.1 there gives
        // lingering.
        if (mining && inCave) {
            return "mining_underground";
        }
        if (mining) {
            return "mining";
        }
        if (sprinting && horizontalSpeed >= 0.18D && (inCave || night || lowLight)) {
            return "fleeing";
        }
        if (inCave && lowLight) {
            return "deep_caving";
        }
        if (inCave) {
            return "caving";
        }
        if (night && !canSeeSky) {
            return "sheltered_at_night";
        }
        if (night) {
            return "outside_at_night";
        }
        if (horizontalSpeed >= 0.12D) {
            return "traveling";
        }
        return "lingering";
    }

    private static String normalizeFocus(String focus) {
        // Null becomes empty, and trimming plus Locale.ROOT lower-casing make " Cave " match
        // "cave" in caveLike.
        return focus == null ? "" : focus.trim().toLowerCase(Locale.ROOT);
    }
}
