package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** Voice jobs with Simple Voice Chat and the AssemblyAI stand-in present; speech from espeak-ng, spoken with `mic`. */
class VoiceJobsTest {
    @TempDir
    static Path gameDir;
    static Launcher host;
    static String speech;

    @BeforeAll
    static void boot() throws Exception {
        System.setProperty("standin.voicechat", "on");
        System.setProperty("standin.assemblyai", "on");
        speech = gameDir.resolve("where.wav").toString();
        // espeak-ng must be on the path and exit with 0. It writes the clip whose transcript the
        // tests expect: "where are you".
        assertEquals(0, new ProcessBuilder("espeak-ng", "-s", "140", "-w", speech, "where are you").start().waitFor());
        host = TestHost.start(gameDir);
    }

    @Test
    void speechBecomesAClipThatTheEchoReplaysToThePlayer() {
        // The waits let each clip finish. Both the echo debug trigger and the Alex voice trigger
        // should replay it, giving two static lines.
        List<String> lines = TestHost.run(host, "player Eve", "as Eve mic " + speech, "wait 1.5", "/testvoiceecho Eve",
                "/testvoiceecho logs on", "/testvoiceecho status", "/testvoiceecho logs off", "wait 2", "/alex voice trigger Eve", "wait 2.5");
        assertTrue(TestHost.printed(lines, "[voice] microphone Eve frames="), String.join("\n", lines));
        assertTrue(TestHost.printed(lines, "Voice echo debug triggered. clips="), String.join("\n", lines));
        assertTrue(TestHost.printed(lines, "Voice echo status: logs=on, clips="), String.join("\n", lines));
        // Exactly two, so a missing or an extra playback both fail.
        assertEquals(2, lines.stream().filter(line -> line.matches("\\[voice] static .* targets=\\[Eve] frames=\\d+")).count(), String.join("\n", lines));
    }

    @Test
    void transcriptionStoresTheApprovedTranscriptForMemoryAndTheOneWhoStayed() {
        // Batch transcription gets 6 s before its status and the copied data are read.
        List<String> lines = TestHost.run(host, "player Ann", "as Ann mic " + speech, "wait 6", "tick 5",
                "/alex voice transcription status", "/theonewhostayed data Ann", "/alex voice transcription strict on",
                "/alex voice transcription strict status", "/alex voice trigger Ann", "/alex voice transcription strict off", "wait 2");
        assertTrue(TestHost.printed(lines, "[assemblyai] transcript completed: 'where are you'"), String.join("\n", lines));
        assertTrue(TestHost.printed(lines, "lastStatus=approved"), String.join("\n", lines));
        assertTrue(TestHost.printed(lines, "Ann samples=1 chat=0 voiceText=1 approvedClips=1"), String.join("\n", lines));
        assertTrue(TestHost.printed(lines, "Voice transcript strict playback is enabled"), String.join("\n", lines));
        assertTrue(TestHost.printed(lines, "targets=[Ann] frames="), String.join("\n", lines));
    }

    @Test
    void liveTranscriptionLetsTheOneWhoStayedAnswerTheSpeakerOnce() {
        // Batch transcription stays on: its transcript of the same clip goes to memory, not to the scene a second time
        List<String> lines = TestHost.run(host, "/theonewhostayed selftest", "tick 20", "mic " + speech, "wait 5", "tick 300",
                "wait 4", "tick 300", "/alex voice transcription live status", "/theonewhostayed stop");
        assertTrue(TestHost.printed(lines, "[assemblyai] realtime turn: 'where are you'"), String.join("\n", lines));
        assertTrue(TestHost.printed(lines, "[assemblyai] transcript completed: 'where are you'"), String.join("\n", lines));
        assertTrue(TestHost.printed(lines, "finalTurns=1"), String.join("\n", lines));
        assertEquals(1, whispers(lines), String.join("\n", lines));

        // With live transcription off, the approved transcript is what the scene answers
        lines = TestHost.run(host, "/alex voice transcription live off", "/theonewhostayed selftest", "tick 20", "mic " + speech,
                "wait 5", "tick 300", "/theonewhostayed stop", "/alex voice transcription live on");
        assertEquals(1, whispers(lines), String.join("\n", lines));
    }

    private static long whispers(List<String> lines) {
        // Counts only the scene's whispers to Dev.
        return lines.stream().filter(line -> line.startsWith("[system] to Dev: Dev whispers to you: ")).count();
    }

    @Test
    void analysisExportsWavSpectrogramAndCsvRowPerCapture() throws Exception {
        // The offline-mode UUID for the name: a name-based UUID of "OfflinePlayer:Ivy", which
        // names the exported files.
        String ivy = UUID.nameUUIDFromBytes("OfflinePlayer:Ivy".getBytes(StandardCharsets.UTF_8)).toString();
        List<String> lines = TestHost.run(host, "player Ivy", "/testvoiceecho analysis on", "as Ivy mic " + speech, "wait 3",
                "/testvoiceecho analysis status", "/testvoiceecho analysis off");
        assertTrue(TestHost.printed(lines, "Voice analysis: enabled=true, exports="), String.join("\n", lines));
        Path root = gameDir.resolve("voice_analysis");
        try (Stream<Path> wavs = Files.list(root.resolve("clips")); Stream<Path> pngs = Files.list(root.resolve("spectrograms"))) {
            // Accepted segments are saved as accepted_accepted_segment_<uuid>_….
            Path wav = wavs.filter(f -> f.getFileName().toString().startsWith("accepted_accepted_segment_" + ivy + "_")).findFirst().orElseThrow();
            // A WAV file begins with the four ASCII bytes "RIFF".
            assertEquals("RIFF", new String(Files.readAllBytes(wav), 0, 4, StandardCharsets.US_ASCII));
            // Each clip's spectrogram has the same name ending in .png.
            assertTrue(pngs.anyMatch(f -> f.getFileName().toString().equals(wav.getFileName().toString().replace(".wav", ".png"))));
        }
        // Ivy's row holds the quoted kind ACCEPTED_SEGMENT, then an integer, then a number with
        // four decimals.
        assertTrue(Files.readAllLines(root.resolve("metrics.csv")).stream().anyMatch(row -> row.contains(ivy) && row.matches(".*\"ACCEPTED_SEGMENT\",\"\\d+\",\"\\d+\\.\\d{4}\".*")));
    }

    @Test
    void clipGateDropsSilenceAndTooShortSound() throws Exception {
        List<String> before = TestHost.run(host, "player Gus", "/testvoiceecho status");
        // One second of silence, then a 0.2 s tone at 440 Hz.
        List<String> after = TestHost.run(host, "as Gus mic " + tone("silence.wav", 1.0, 0.0), "as Gus mic " + tone("blip.wav", 0.2, 440.0),
                "wait 1.5", "/testvoiceecho status");
        // Counters add up across tests on the shared host, so only growth since "before" is
        // checked.
        assertTrue(counter(after, "stageANonSpeechDropped") > counter(before, "stageANonSpeechDropped"), String.join("\n", after));
        assertTrue(counter(after, "shortClipsRejected") > counter(before, "shortClipsRejected"), String.join("\n", after));
    }

    @Test
    void keyLookupFailuresFailOrRejectTheTranscription() {
        // Order matters. A wrong player key fails the upload with 401. Once both keys are cleared,
        // the transcription is rejected. The last two lines put the key and transcription back for
        // the other tests.
        List<String> lines = TestHost.run(host, "player Kim", "/alex voice transcription off", "/alex voice transcription key setplayer Kim wrong-key",
                "as Kim mic " + speech, "wait 1.5", "/alex voice transcription runonce", "wait 1", "/alex voice transcription status",
                "/alex voice transcription key clearplayer Kim", "/alex voice transcription key clear",
                "/alex voice transcription runonce", "wait 1", "/alex voice transcription status",
                "/alex voice transcription key set standin-assemblyai-key", "/alex voice transcription on");
        assertTrue(TestHost.printed(lines, "[assemblyai] POST /v2/upload -> 401 (wrong key)"), String.join("\n", lines));
        assertTrue(TestHost.printed(lines, "lastError=upload_http_401"), String.join("\n", lines));
        assertTrue(TestHost.printed(lines, "lastStatus=rejected_no_api_key"), String.join("\n", lines));
    }

    private static long counter(List<String> lines, String name) {
        Matcher matcher = Pattern.compile(name + "=(\\d+)").matcher(String.join("\n", lines));
        // -1 when the counter is missing, so a missing "after" value fails the comparison.
        return matcher.find() ? Long.parseLong(matcher.group(1)) : -1L;
    }

    /** A 48 kHz mono 16-bit WAV of a sine tone (silence at 0 Hz). */
    private static String tone(String name, double seconds, double hz) throws Exception {
        // Two bytes per sample at 48 000 samples per second; 0.2 s gives 9 600 samples and 19 200
        // bytes.
        byte[] pcm = new byte[(int) (48000 * seconds) * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            // Amplitude 8000 of 32767. At 0 Hz, sin is 0 throughout, so every sample is zero.
            short sample = (short) (8000 * Math.sin(2 * Math.PI * hz * i / 48000));
            // Low byte first, matching the little-endian format given to AudioFormat.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        Path file = gameDir.resolve(name);
        // The stream length is in frames: one 2-byte sample each for 16-bit mono.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(48000, 16, 1, true, false), pcm.length / 2),
                AudioFileFormat.Type.WAVE, file.toFile());
        return file.toString();
    }
}
