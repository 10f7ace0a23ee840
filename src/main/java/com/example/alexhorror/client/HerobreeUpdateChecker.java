/*
 * Checks a remote release API for a newer build of the mod without blocking the caller. checkAsync
 * sends a single GET, and on a 2xx response parseUpdateApiResponse takes the listed download's
 * file name and pulls a version out of it with RELEASE_FILE_PATTERN. That version is offered only
 * if isNewerVersion rates it above the installed version and it differs from the version saved by
 * skipVersion. skipVersion and skippedVersion share a small properties file in the game
 * directory's config folder. HTTP errors, bad JSON and other failures are logged and become an
 * empty result.
 */
package com.example.alexhorror.client;

import com.example.alexhorror.AlexHorrorMod;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.ModList;

final class HerobreeUpdateChecker {
    /**
     * The alexhorror.updatecheck.url system property can replace this endpoint; it is read once,
     * when the class initializes.
     */
    private static final URI UPDATE_API_URI =
            URI.create(System.getProperty("alexhorror.updatecheck.url", "https://api.cfwidget.com/1500035?version=1.20.1&loader=forge"));
    /**
     * Install link used when the response gives no usable url.
     */
    private static final URI CURSEFORGE_FILES_URI =
            URI.create("https://www.curseforge.com/minecraft/mc-mods/the-other-alex/files/all?page=1&pageSize=20&showAlphaFiles=show");
    /**
     * Example: a name ending in "Herobree(TheOtherAlex)-1.4.2.jar" yields "1.4.2". The greedy
     * group first swallows ".jar" too, then backtracks so the literal .jar can match. Spaces or
     * hyphens may separate the name from the version.
     */
    private static final Pattern RELEASE_FILE_PATTERN =
            Pattern.compile("Herobree\\(TheOtherAlex\\)[\\s-]+([0-9][0-9A-Za-z._+-]*)\\.jar");
    private static final String SKIP_STATE_FILE = "alexhorror-update-checker.properties";
    private static final String SKIPPED_VERSION_KEY = "skippedVersion";
    /**
     * One client is shared by every check; connecting is capped at 6 seconds, and each request
     * adds its own 8-second limit.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6))
            .build();

    private HerobreeUpdateChecker() {
    }

    /**
     * The installed and game versions are read on the calling thread before sending, but the
     * skipped version is read only when the response arrives, so a skip saved during the request
     * is still honored. Because exceptionally follows thenApply, errors thrown while parsing are
     * caught too, and the future ends with empty instead of failing.
     */
    static CompletableFuture<Optional<UpdateInfo>> checkAsync(Minecraft minecraft) {
        String currentVersion = currentModVersion();
        String minecraftVersion = SharedConstants.m_183709_().m_132493_();

        HttpRequest request = HttpRequest.newBuilder(UPDATE_API_URI)
                .timeout(Duration.ofSeconds(8))
                .header("Accept", "application/json")
                .GET()
                .build();

        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> {
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        AlexHorrorMod.LOGGER.warn("Herobree update check failed with HTTP {}", response.statusCode());
                        return Optional.<UpdateInfo>empty();
                    }
                    return parseUpdateApiResponse(response.body(), minecraftVersion, currentVersion, skippedVersion(minecraft));
                })
                .exceptionally(error -> {
                    AlexHorrorMod.LOGGER.warn("Herobree update check failed", error);
                    return Optional.empty();
                });
    }

    /**
     * Rewrites the state file with only this key and creates the config folder if needed. A write
     * failure is only logged, so the next check will not see the skip.
     */
    static void skipVersion(Minecraft minecraft, String version) {
        Properties properties = new Properties();
        properties.setProperty(SKIPPED_VERSION_KEY, version);

        Path stateFile = stateFile(minecraft);
        try {
            Files.createDirectories(stateFile.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(stateFile, StandardCharsets.UTF_8)) {
                properties.store(writer, "Herobree update checker");
            }
        } catch (IOException e) {
            AlexHorrorMod.LOGGER.warn("Failed to persist skipped Herobree update version", e);
        }
    }

    /**
     * Errors here propagate (invalid JSON, a non-object root, a non-string name) and end in
     * checkAsync's exceptionally handler. name is preferred over display; if neither is present,
     * the empty file name yields a blank version and no update.
     */
    private static Optional<UpdateInfo> parseUpdateApiResponse(String body,
                                                               String minecraftVersion,
                                                               String currentVersion,
                                                               String skippedVersion) {
        JsonObject root = JsonParser.parseString(body).getAsJsonObject();
        if (!root.has("download") || !root.get("download").isJsonObject()) {
            return Optional.empty();
        }

        JsonObject download = root.getAsJsonObject("download");
        String fileName = stringValue(download, "name").orElseGet(() -> stringValue(download, "display").orElse(""));
        String latestVersion = latestVersionFromFileName(fileName);
        if (latestVersion.isBlank() || !isNewerVersion(latestVersion, currentVersion) || latestVersion.equals(skippedVersion)) {
            return Optional.empty();
        }

        // A url that is missing, null or rejected by URI.create falls back to the release-files
        // page.
        URI installUri = uriValue(download, "url").orElse(CURSEFORGE_FILES_URI);
        return Optional.of(new UpdateInfo(
                currentVersion,
                latestVersion,
                "Herobree update available",
                "Oh, there is an update. Go back to The Other Alex and be sure to install it.",
                "Latest CurseForge release for Minecraft " + minecraftVersion + ".",
                installUri
        ));
    }

    /**
     * Returns "" when there is no match, which the caller treats as no update.
     */
    private static String latestVersionFromFileName(String fileName) {
        Matcher matcher = RELEASE_FILE_PATTERN.matcher(fileName);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * Treats an absent key and a JSON null alike as empty.
     */
    private static Optional<String> stringValue(JsonObject object, String key) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return Optional.empty();
        }
        return Optional.of(object.get(key).getAsString());
    }

    private static Optional<URI> uriValue(JsonObject object, String key) {
        return stringValue(object, key)
                .flatMap(value -> {
                    try {
                        return Optional.of(URI.create(value));
                    } catch (IllegalArgumentException e) {
                        AlexHorrorMod.LOGGER.warn("Ignoring invalid Herobree update URI: {}", value);
                        return Optional.empty();
                    }
                });
    }

    /**
     * If the mod container is not found, "0.0.0" makes any parsed release count as newer.
     */
    private static String currentModVersion() {
        return ModList.get().getModContainerById("alexhorror")
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("0.0.0");
    }

    /**
     * A missing or unreadable file means nothing is skipped.
     */
    private static String skippedVersion(Minecraft minecraft) {
        Path stateFile = stateFile(minecraft);
        if (!Files.exists(stateFile)) {
            return "";
        }

        Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(stateFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
            return properties.getProperty(SKIPPED_VERSION_KEY, "");
        } catch (IOException e) {
            AlexHorrorMod.LOGGER.warn("Failed to read skipped Herobree update version", e);
            return "";
        }
    }

    /**
     * Resolves config/alexhorror-update-checker.properties inside the directory held in f_91069_.
     */
    private static Path stateFile(Minecraft minecraft) {
        return minecraft.f_91069_.toPath().resolve("config").resolve(SKIP_STATE_FILE);
    }

    /**
     * Compares piece by piece after splitting on dots, hyphens, underscores and plus signs,
     * padding the shorter version with "0". For example, 1.10 against 1.9 compares 10 with 9 and
     * is newer, while 1.2 against 1.2.0 is equal and returns false.
     */
    private static boolean isNewerVersion(String candidate, String current) {
        String[] candidateParts = candidate.split("[.\\-_+]");
        String[] currentParts = current.split("[.\\-_+]");
        int length = Math.max(candidateParts.length, currentParts.length);

        for (int i = 0; i < length; i++) {
            String left = i < candidateParts.length ? candidateParts[i] : "0";
            String right = i < currentParts.length ? currentParts[i] : "0";
            int comparison = compareVersionPart(left, right);
            if (comparison != 0) {
                return comparison > 0;
            }
        }

        return false;
    }

    /**
     * Numeric pieces compare by value, so 10 beats 9. If either side has letters, both compare as
     * text ignoring case, so "beta" against a padded "0" counts as greater. A digit run too long
     * for int makes parseInt throw, and the check then ends empty.
     */
    private static int compareVersionPart(String left, String right) {
        boolean leftNumber = left.matches("\\d+");
        boolean rightNumber = right.matches("\\d+");
        if (leftNumber && rightNumber) {
            return Integer.compare(Integer.parseInt(left), Integer.parseInt(right));
        }
        return left.compareToIgnoreCase(right);
    }

    /**
     * What HerobreeUpdateScreen receives; title, message and changelog are fixed text filled in by
     * parseUpdateApiResponse.
     */
    record UpdateInfo(String currentVersion,
                      String latestVersion,
                      String title,
                      String message,
                      String changelog,
                      URI installUri) {
    }
}
