/*
 * Collects Brigadier command trees from many command-family classes during Forge's
 * command-registration event and registers them on the server's command dispatcher. The static
 * handler calls one factory per root command to get an unregistered builder, and grafts three
 * extra branches onto the director root. It then passes the event and all the builders to
 * AlexCommandRegistration.registerAll in a single call. Last, it registers two camera-related
 * roots directly on the dispatcher, but only when the Exposure compatibility check allows it. The
 * class has no fields, so nothing is shared between events beyond what the factory classes
 * themselves hold.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.integration.ExposureIntegrationCompat;
import com.example.alexhorror.sign.SignCommands;
import com.example.alexhorror.skyteleport.SkyTeleportCommands;
import com.example.alexhorror.voice.VoiceCommands;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Thin entrypoint for Forge command registration. Command definitions live in dedicated families.
 */
@Mod.EventBusSubscriber(modid = "alexhorror")
public class CommandEvents {
    /**
     * The class-level EventBusSubscriber annotation registers this static method on the Forge
     * event bus, so it runs whenever Forge fires RegisterCommandsEvent, which happens each time
     * the server builds its command tree (on start and on reload). Everything it builds must reach
     * the event's dispatcher within this call.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Each factory call only returns a root literal builder; nothing is added to the
        // dispatcher until registerAll below receives it together with the event.
        LiteralArgumentBuilder<CommandSourceStack> spawn = AlexEntityCommands.spawnCommand();
        LiteralArgumentBuilder<CommandSourceStack> summonHorror = AlexEntityCommands.summonHorrorCommand();
        LiteralArgumentBuilder<CommandSourceStack> poppy = AlexEntityCommands.poppyCommand();
        LiteralArgumentBuilder<CommandSourceStack> stalker = AlexEntityCommands.stalkerCommand();
        // Three roots come from the behind-you family, including one that resets a chance value
        // kept by that family, not by this class.
        LiteralArgumentBuilder<CommandSourceStack> testBehind = BehindYouCommands.testBehindCommand();
        LiteralArgumentBuilder<CommandSourceStack> testRightBehind = BehindYouCommands.testRightBehindCommand();
        LiteralArgumentBuilder<CommandSourceStack> resetChance = BehindYouCommands.resetChanceCommand();
        LiteralArgumentBuilder<CommandSourceStack> testLightning = PlayerScareCommands.lightningCommand();
        LiteralArgumentBuilder<CommandSourceStack> testSpirits = IntegrationCommands.spiritsCommand();
        // The mining family supplies four builders here, and a fifth (caveFindCommand) further
        // down.
        LiteralArgumentBuilder<CommandSourceStack> testGhostMining = MiningCommands.ghostMiningCommand();
        LiteralArgumentBuilder<CommandSourceStack> testMirroredMining = MiningCommands.mirroredMiningCommand();
        LiteralArgumentBuilder<CommandSourceStack> testStripMiningTrap = MiningCommands.stripMiningTrapCommand();
        LiteralArgumentBuilder<CommandSourceStack> testCrawlingTunnel = MiningCommands.crawlingTunnelCommand();
        // This builder comes from the voice package, which also supplies the branch attached under
        // the director root below.
        LiteralArgumentBuilder<CommandSourceStack> testVoiceEcho = VoiceCommands.testVoiceEchoCommand();
        LiteralArgumentBuilder<CommandSourceStack> testDoorKnock = DoorKnockingCommands.testDoorKnockCommand();
        LiteralArgumentBuilder<CommandSourceStack> resetDoorChance = DoorKnockingCommands.resetDoorChanceCommand();
        // The staring family exposes a random variant and two fixed-animal variants as separate
        // roots, not as subcommands of one root.
        LiteralArgumentBuilder<CommandSourceStack> testStaring = StaringEntityCommands.randomCommand();
        LiteralArgumentBuilder<CommandSourceStack> testStaringCat = StaringEntityCommands.catCommand();
        LiteralArgumentBuilder<CommandSourceStack> testStaringChicken = StaringEntityCommands.chickenCommand();
        LiteralArgumentBuilder<CommandSourceStack> testTheyAreWatching = PlayerScareCommands.theyAreWatchingCommand();
        LiteralArgumentBuilder<CommandSourceStack> testMassiveNull = MassiveNullCommands.command();
        LiteralArgumentBuilder<CommandSourceStack> testHerobreeCow = MimicEntityCommands.herobreeCowCommand();
        LiteralArgumentBuilder<CommandSourceStack> testFakePlayer = MimicEntityCommands.fakePlayerCommand();
        // Four separate roots come from the sign package, so removing that family means removing
        // all four locals and their arguments below.
        LiteralArgumentBuilder<CommandSourceStack> testSign = SignCommands.testSignCommand();
        LiteralArgumentBuilder<CommandSourceStack> clearChat = SignCommands.clearChatCommand();
        LiteralArgumentBuilder<CommandSourceStack> chatInfo = SignCommands.chatInfoCommand();
        LiteralArgumentBuilder<CommandSourceStack> alexLlm = SignCommands.alexLlmCommand();
        LiteralArgumentBuilder<CommandSourceStack> testStalker = MimicEntityCommands.stalkerCommand();
        LiteralArgumentBuilder<CommandSourceStack> testBolt = PlayerScareCommands.boltCommand();
        LiteralArgumentBuilder<CommandSourceStack> testClimbBolt = ClimbTransitionBoltCommands.command();
        LiteralArgumentBuilder<CommandSourceStack> testNeckSnap = PlayerScareCommands.neckSnapCommand();
        LiteralArgumentBuilder<CommandSourceStack> testInvisiblePush = PlayerScareCommands.invisiblePushCommand();
        LiteralArgumentBuilder<CommandSourceStack> testFootstepsBehind = PlayerScareCommands.footstepsBehindCommand();
        LiteralArgumentBuilder<CommandSourceStack> testMobAlert = PlayerScareCommands.mobAlertCommand();
        LiteralArgumentBuilder<CommandSourceStack> testTunnelPassBy = PlayerScareCommands.tunnelPassByCommand();
        LiteralArgumentBuilder<CommandSourceStack> testWindowPeek = PlayerScareCommands.windowPeekCommand();
        LiteralArgumentBuilder<CommandSourceStack> testCaveSilhouette = PlayerScareCommands.caveSilhouetteCommand();
        LiteralArgumentBuilder<CommandSourceStack> testShesWatching = PlayerScareCommands.shesWatchingCommand();
        LiteralArgumentBuilder<CommandSourceStack> testLogPlayer = LogPlayerSightingCommands.command();
        LiteralArgumentBuilder<CommandSourceStack> testCaveCry = CaveCryingCommands.command();
        LiteralArgumentBuilder<CommandSourceStack> testCaveFind = MiningCommands.caveFindCommand();
        LiteralArgumentBuilder<CommandSourceStack> alexSpot = StandaloneAlexSpottingCommands.command();
        LiteralArgumentBuilder<CommandSourceStack> moogCity = MoogCityCommands.command();
        // ArgumentBuilder.then adds each branch as a child node and returns the same builder, so
        // alexDirector holds the director root with the bed, favourite-item and voice subtrees
        // beneath it. If a branch's literal name matches a child the director already defines,
        // Brigadier merges the two nodes rather than replacing one.
        LiteralArgumentBuilder<CommandSourceStack> alexDirector = DirectorCommands.command()
                .then(BedOccupiedCommands.branch())
                .then(MissingFavoriteItemCommands.branch())
                .then(VoiceCommands.alexVoiceBranch());
        // Declared after alexDirector but passed before it in the registerAll call, so the
        // argument order, not the declaration order, is what registerAll sees.
        LiteralArgumentBuilder<CommandSourceStack> skyTeleport = SkyTeleportCommands.command();
        // The integration family contributes this builder and the six anomaly and cave-mod
        // builders that follow, alongside the spirits builder declared earlier.
        LiteralArgumentBuilder<CommandSourceStack> testLeaflessGrove = IntegrationCommands.leaflessGroveCommand();
        LiteralArgumentBuilder<CommandSourceStack> testAbandonedBase = WorldScareCommands.abandonedBaseCommand();
        LiteralArgumentBuilder<CommandSourceStack> testHauntedGolem = WorldScareCommands.hauntedGolemCommand();
        LiteralArgumentBuilder<CommandSourceStack> testAnomalyBridge = IntegrationCommands.anomalyBridgeCommand();
        LiteralArgumentBuilder<CommandSourceStack> testAnomalyRunWarning = IntegrationCommands.anomalyRunWarningCommand();
        LiteralArgumentBuilder<CommandSourceStack> testAnomalyTreePeek = IntegrationCommands.anomalyTreePeekCommand();
        LiteralArgumentBuilder<CommandSourceStack> testAnomalyVoidStairway = IntegrationCommands.anomalyVoidStairwayCommand();
        LiteralArgumentBuilder<CommandSourceStack> testFromTheCavesBillySleep = IntegrationCommands.fromTheCavesBillySleepCommand();
        LiteralArgumentBuilder<CommandSourceStack> testFromTheCavesIntegrations = IntegrationCommands.fromTheCavesIntegrationsCommand();
        // Two more roots from the entity family, separate from the spawn, summon, poppy and
        // stalker roots built at the top.
        LiteralArgumentBuilder<CommandSourceStack> testDarkAlex = AlexEntityCommands.darkAlexCommand();
        LiteralArgumentBuilder<CommandSourceStack> testAlexCompare = AlexEntityCommands.alexCompareCommand();
        LiteralArgumentBuilder<CommandSourceStack> invitationTrail = InvitationTrailCommands.command();
        LiteralArgumentBuilder<CommandSourceStack> homeReplica = HomeReplicaCommands.command();
        LiteralArgumentBuilder<CommandSourceStack> theOneWhoStayed = TheOneWhoStayedCommands.command();
        LiteralArgumentBuilder<CommandSourceStack> photoMemory = PhotoMemoryCommands.command();

        // The event and exactly the sixty builders declared above go through this one helper call,
        // each local once, so a new command family needs both a local and a matching argument here
        // or it will not be registered by this path.
        AlexCommandRegistration.registerAll(
                event,
                spawn,
                summonHorror,
                poppy,
                stalker,
                testBehind,
                testRightBehind,
                resetChance,
                testLightning,
                testSpirits,
                testGhostMining,
                testMirroredMining,
                testStripMiningTrap,
                testCrawlingTunnel,
                testVoiceEcho,
                testDoorKnock,
                resetDoorChance,
                testStaring,
                testStaringCat,
                testStaringChicken,
                testTheyAreWatching,
                testMassiveNull,
                testHerobreeCow,
                testFakePlayer,
                testSign,
                clearChat,
                chatInfo,
                alexLlm,
                testStalker,
                testBolt,
                testClimbBolt,
                testNeckSnap,
                testInvisiblePush,
                testFootstepsBehind,
                testMobAlert,
                testTunnelPassBy,
                testWindowPeek,
                testCaveSilhouette,
                testShesWatching,
                testLogPlayer,
                testCaveCry,
                testCaveFind,
                alexSpot,
                moogCity,
                skyTeleport,
                alexDirector,
                testLeaflessGrove,
                testAbandonedBase,
                testHauntedGolem,
                testAnomalyBridge,
                testAnomalyRunWarning,
                testAnomalyTreePeek,
                testAnomalyVoidStairway,
                testFromTheCavesBillySleep,
                testFromTheCavesIntegrations,
                testDarkAlex,
                testAlexCompare,
                invitationTrail,
                homeReplica,
                theOneWhoStayed,
                photoMemory
        );
        // Runs after registerAll, so these two roots are added last. When the compatibility check
        // returns false, neither command exists in the dispatcher for that server run, and because
        // the check is repeated on every event, a reload re-evaluates it.
        if (ExposureIntegrationCompat.canUseCameraExtraDataHooks()) {
            // CommandDispatcher.register builds the literal and attaches it under the dispatcher
            // root; if a root with the same name is already present, the new nodes are merged into
            // it.
            event.getDispatcher().register(ExposureDebugCommands.cameraAlexCommand());
            // Registered under the same condition as the camera command, so the two are always
            // present or absent together.
            event.getDispatcher().register(ExposureDebugCommands.photoAlexCommand());
        }
    }
}
