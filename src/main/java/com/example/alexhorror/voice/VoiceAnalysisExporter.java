/*
 * Turns a captured voice clip into files for offline analysis: exportClip decodes its Opus frames
 * to 48 kHz mono 16-bit PCM, writes a WAV file and a grayscale spectrogram PNG, then appends one
 * CSV row of the clip's metrics with both file paths. All mutable state (the enabled flag and the
 * per-session export counter) is static, and the public mutators run under the class lock. The
 * bridge resets the counter when a voice server starts. Decoding needs the voice server API, so an
 * export made while no server is running writes nothing.
 */
package com.example.alexhorror.voice;

import com.example.alexhorror.AlexHorrorMod;

import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraftforge.fml.loading.FMLPaths;

public final class VoiceAnalysisExporter {
	private static final int SAMPLE_RATE = 48_000;
	/**
	 * Windows of 512 samples advance by 128, so neighbouring windows overlap by 384 samples. Each
	 * of the 256 bins spans 48000 / 512 = 93.75 Hz.
	 */
	private static final int FFT_SIZE = 512;
	private static final int HOP_SIZE = 128;
	/**
	 * Counted per server session, not per speaker.
	 */
	private static final int MAX_EXPORTS_PER_SESSION = 250;

	private static final Path ROOT = FMLPaths.GAMEDIR.get().resolve("voice_analysis");
	private static final Path CLIPS_DIR = ROOT.resolve("clips");
	private static final Path SPECTROGRAMS_DIR = ROOT.resolve("spectrograms");
	private static final Path CSV_PATH = ROOT.resolve("metrics.csv");

	/**
	 * Volatile so isEnabled can read it without taking the class lock.
	 */
	private static volatile boolean enabled = false;
	private static int exportsCount = 0;

	private VoiceAnalysisExporter() {
	}

	public static synchronized void setEnabled(boolean value) {
		enabled = value;
		AlexHorrorMod.LOGGER.info("[VoiceAnalysis] Export {}", value ? "enabled" : "disabled");
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static synchronized String getExportPath() {
		return ROOT.toAbsolutePath().toString();
	}

	public static synchronized int getExportsCount() {
		return exportsCount;
	}

	public static synchronized void resetSessionCounter() {
		exportsCount = 0;
	}

	public static synchronized void exportClip(
		UUID speakerId,
		boolean accepted,
		String reason,
		VoiceClipStore.ClipMetrics metrics,
		List<VoiceClipStore.VoiceFrame> frames
	) {
		if (!enabled || frames == null || frames.isEmpty() || metrics == null || speakerId == null) {
			return;
		}
		// The counter keeps growing past the limit, so the warning fires only on the first skipped
		// export, when the count is exactly 250. Later calls see 251 or more and stay silent.
		if (exportsCount >= MAX_EXPORTS_PER_SESSION) {
			if (exportsCount == MAX_EXPORTS_PER_SESSION) {
				VoiceDebug.warn("analysis export limit reached ({}), further exports skipped", MAX_EXPORTS_PER_SESSION);
			}
			exportsCount++;
			return;
		}

		// An empty result means either no server API or no frame decoded, and nothing is written.
		short[] pcm = decodeFramesToPcm(frames);
		if (pcm.length == 0) {
			return;
		}

		// This runs outside the try below, so a directory or header failure reaches the caller as
		// a RuntimeException instead of being logged.
		ensureDirs();
		String stamp = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS", Locale.ROOT)
			.format(Instant.now().atZone(ZoneId.systemDefault()));
		String prefix = accepted ? "accepted" : "rejected";
		String safeReason = sanitize(reason);
		// For example, a rejected clip with reason "Too Quiet!" gets "rejected_too_quiet__"
		// followed by the speaker UUID and a local timestamp with milliseconds.
		String base = prefix + "_" + safeReason + "_" + speakerId + "_" + stamp;

		Path wavPath = CLIPS_DIR.resolve(base + ".wav");
		Path pngPath = SPECTROGRAMS_DIR.resolve(base + ".png");

		// The counter rises only when the WAV, the PNG and the CSV row all succeed. A failure
		// partway can leave files without a matching row.
		try {
			writeWav(pcm, wavPath);
			writeSpectrogram(pcm, pngPath);
			appendCsvRow(speakerId, accepted, reason, metrics, wavPath, pngPath);
			exportsCount++;
		} catch (Exception ex) {
			VoiceDebug.warn("analysis export failed reason={} err={}", reason, ex.toString());
		}
	}

	private static short[] decodeFramesToPcm(List<VoiceClipStore.VoiceFrame> frames) {
		VoicechatServerApi api = VoiceChatPluginBridge.getServerApi();
		if (api == null) {
			return new short[0];
		}
		OpusDecoder decoder = api.createDecoder();
		if (decoder == null) {
			return new short[0];
		}

		// The array is regrown per frame and samples are appended in list order. Frames that are
		// null, empty or decode to nothing are skipped.
		short[] out = new short[0];
		try {
			for (VoiceClipStore.VoiceFrame frame : frames) {
				byte[] data = frame.opusData();
				if (data == null || data.length == 0) {
					continue;
				}
				short[] decoded = decoder.decode(data);
				if (decoded == null || decoded.length == 0) {
					continue;
				}
				int oldLen = out.length;
				out = Arrays.copyOf(out, oldLen + decoded.length);
				System.arraycopy(decoded, 0, out, oldLen, decoded.length);
			}
		} catch (Exception ex) {
			VoiceDebug.warn("analysis decode failed err={}", ex.toString());
		} finally {
			try {
				decoder.close();
			} catch (Exception ignored) {
			}
		}
		return out;
	}

	private static void ensureDirs() {
		try {
			Files.createDirectories(CLIPS_DIR);
			Files.createDirectories(SPECTROGRAMS_DIR);
			// The header is written only when the file is absent, so later appends never repeat
			// it. Its column order must match appendCsvRow.
			if (!Files.exists(CSV_PATH)) {
				try (BufferedWriter writer = new BufferedWriter(new FileWriter(CSV_PATH.toFile(), true))) {
					writer.write("timestamp,speaker,accepted,reason,frames,durationSeconds,speechRatio,speechStreak,clipRms,activeSamples,significantRatio,tinyRatio,avgPacketBytes,wavPath,spectrogramPath");
					writer.newLine();
				}
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	private static void appendCsvRow(
		UUID speakerId,
		boolean accepted,
		String reason,
		VoiceClipStore.ClipMetrics m,
		Path wav,
		Path png
	) throws IOException {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(CSV_PATH.toFile(), true))) {
			String row = String.join(",",
				csv(DateTimeFormatter.ISO_INSTANT.format(Instant.now())),
				csv(speakerId.toString()),
				csv(Boolean.toString(accepted)),
				csv(reason),
				csv(Integer.toString(m.frameCount())),
				csv(fmt(m.durationSeconds())),
				csv(fmt(m.speechRatio())),
				csv(Integer.toString(m.speechStreak())),
				csv(fmt(m.clipRms())),
				csv(Integer.toString(m.activeSamples())),
				csv(fmt(m.significantRatio())),
				csv(fmt(m.tinyRatio())),
				csv(fmt(m.avgPacketBytes())),
				csv(wav.toAbsolutePath().toString()),
				csv(png.toAbsolutePath().toString())
			);
			writer.write(row);
			writer.newLine();
		}
	}

	private static void writeWav(short[] pcm, Path out) throws IOException {
		// For example, 960 samples give a dataSize of 1920 and a 1964-byte buffer including the
		// 44-byte header.
		int dataSize = pcm.length * 2;
		// The RIFF size excludes the 8 bytes of "RIFF" plus the size field itself: 44 - 8 = 36.
		int fileSize = 36 + dataSize;
		ByteBuffer buffer = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);

		buffer.put(new byte[]{'R', 'I', 'F', 'F'});
		buffer.putInt(fileSize);
		buffer.put(new byte[]{'W', 'A', 'V', 'E'});
		buffer.put(new byte[]{'f', 'm', 't', ' '});
		buffer.putInt(16);
		// PCM format 1, one channel, the sample rate, a byte rate of rate × 2, a block align of 2
		// and 16 bits per sample.
		buffer.putShort((short) 1);
		buffer.putShort((short) 1);
		buffer.putInt(SAMPLE_RATE);
		buffer.putInt(SAMPLE_RATE * 2);
		buffer.putShort((short) 2);
		buffer.putShort((short) 16);
		buffer.put(new byte[]{'d', 'a', 't', 'a'});
		buffer.putInt(dataSize);

		for (short sample : pcm) {
			buffer.putShort(sample);
		}
		Files.write(out, buffer.array());
	}

	private static void writeSpectrogram(short[] pcm, Path out) throws IOException {
		// A clip shorter than one window still gets a 1×1 black PNG, so the path recorded in the
		// CSV exists.
		if (pcm.length < FFT_SIZE) {
			BufferedImage tiny = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY);
			tiny.setRGB(0, 0, 0xFF000000);
			ImageIO.write(tiny, "png", out.toFile());
			return;
		}

		// For example, 48000 samples give 1 + 47488 / 128 = 372 columns of 256 bins.
		int frames = 1 + (pcm.length - FFT_SIZE) / HOP_SIZE;
		int bins = FFT_SIZE / 2;
		double[][] spec = new double[frames][bins];
		// Starting at 1.0 rather than 0 keeps quiet clips dark instead of stretching their weak
		// magnitudes to full white.
		double max = 1.0;

		// Naive DFT over Hann-windowed frames, magnitudes log-scaled
		double[] window = hann(FFT_SIZE);
		for (int frame = 0; frame < frames; frame++) {
			int offset = frame * HOP_SIZE;
			for (int k = 0; k < bins; k++) {
				double re = 0.0;
				double im = 0.0;
				for (int n = 0; n < FFT_SIZE; n++) {
					// Dividing by 32768 maps 16-bit samples into [-1, 1).
					double sample = (pcm[offset + n]) / 32768.0;
					double w = window[n] * sample;
					double angle = -2.0 * Math.PI * k * n / FFT_SIZE;
					re += w * Math.cos(angle);
					im += w * Math.sin(angle);
				}
				// log10(1 + |X|) stays at or above zero and compresses loud peaks.
				double mag = Math.log10(1.0 + Math.sqrt(re * re + im * im));
				spec[frame][k] = mag;
				if (mag > max) {
					max = mag;
				}
			}
		}

		BufferedImage image = new BufferedImage(frames, bins, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 0; x < frames; x++) {
			for (int y = 0; y < bins; y++) {
				// Flips rows so bin 0 (lowest frequency) lands at the bottom of the image.
				int yy = bins - 1 - y;
				int gray = (int) Math.round(255.0 * Math.max(0.0, Math.min(1.0, spec[x][y] / max)));
				int rgb = (0xFF << 24) | (gray << 16) | (gray << 8) | gray;
				image.setRGB(x, yy, rgb);
			}
		}

		ImageIO.write(image, "png", out.toFile());
	}

	private static double[] hann(int size) {
		double[] window = new double[size];
		for (int i = 0; i < size; i++) {
			// The size - 1 denominator makes both ends exactly 0 and the window symmetric.
			window[i] = 0.5 - 0.5 * Math.cos((2.0 * Math.PI * i) / (size - 1));
		}
		return window;
	}

	private static String fmt(double value) {
		return String.format(Locale.ROOT, "%.4f", value);
	}

	private static String csv(String value) {
		// Wraps every field in quotes and doubles inner quotes, so commas and quotes in the reason
		// or paths stay in one column.
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	private static String sanitize(String reason) {
		if (reason == null || reason.isBlank()) {
			return "unknown";
		}
		// Each run of other characters collapses to one underscore, e.g. "Too Quiet!" becomes
		// "too_quiet_".
		return reason.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
	}
}
