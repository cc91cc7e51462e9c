/*
 * Stand-in for the course content host (content.example, ContentDownloadManager's
 * CONTENT_BASE_URL), which can't be had. It serves plain placeholder media for every level, in the
 * layout ContentDownloadManager asks for and unpacks:
 * - images/<course>/<alphabet|words|phrases>/Level_N.zip: a grey PNG <ImageID>.png for each item
 *   of the level, and sounds/<course>/<category>/<voice>/Level_N.zip: a silent MP3 <AudioID>.mp3
 *   for each; the level's items are read from the course data the app is built with
 *   (<dir>/sql/FEL_Words.db.sql, FEL_Phrases.db.sql); the alphabet's are the letters and example
 *   words (MediaID) of <dir>/sql/Courses.db.sql, its images archive also holding shapes.json: for
 *   each letter a plain placeholder drawing, one outline ("strokes") and one solid square ("fills"),
 *   as path data on a 100 x 100 grid; a level the data names no items for (a level past the data)
 *   gets one placeholder Level_N.png / Level_N.mp3;
 * - databases/<course>/<name>: the course database <dir>/assets/<name> (404 when missing);
 * - patches/<course>/patch_<version>.json: no corrections, {}.
 * <dir> is system property content.data.dir, else src/main. System property content.delay.ms makes
 * each answer start that many milliseconds late, as over a slow connection.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class ContentServer implements HttpHandler {
    private static final Pattern LEVEL = Pattern.compile("(images|sounds)/\\d+/(alphabet|words|phrases)/(?:[^/]+/)?Level_(\\d+)\\.zip");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Thread.sleep(Long.getLong("content.delay.ms", 0));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String path = LocalServers.path(exchange);
        Matcher level = LEVEL.matcher(path);
        if (level.matches()) {
            boolean images = level.group(1).equals("images");
            LocalServers.answer(exchange, 200, "application/zip",
                    levelArchive(images, level.group(2), Integer.parseInt(level.group(3))));
        } else if (path.matches("databases/\\d+/[A-Za-z0-9_]+\\.db")) {
            File database = new File(dataDir(), "assets/" + path.substring(path.lastIndexOf('/') + 1));
            if (database.isFile()) {
                LocalServers.answer(exchange, 200, "application/octet-stream", Files.readAllBytes(database.toPath()));
            } else {
                LocalServers.answer(exchange, 404, "");
            }
        } else if (path.matches("patches/\\d+/patch_\\d+\\.json")) {
            LocalServers.answer(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else {
            LocalServers.answer(exchange, 404, "");
        }
    }

    private static File dataDir() {
        return new File(System.getProperty("content.data.dir", "src/main"));
    }

    private static byte[] levelArchive(boolean images, String category, int level) throws IOException {
        Set<Integer> letters = new LinkedHashSet<>();
        Set<Integer> ids = category.equals("alphabet") ? alphabetMedia(level, letters) : levelMedia(category, level, images);
        String ending = images ? ".png" : ".mp3";
        byte[] placeholder = images ? greyPng() : silentMp3();
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            if (ids.isEmpty()) {
                zip.putNextEntry(new ZipEntry("Level_" + level + ending));
                zip.write(placeholder);
            }
            for (int id : ids) {
                zip.putNextEntry(new ZipEntry(id + ending));
                zip.write(placeholder);
            }
            if (images && !letters.isEmpty()) {
                StringBuilder shapes = new StringBuilder("{");
                for (int id : letters) {
                    shapes.append(shapes.length() > 1 ? "," : "").append('"').append(id).append("\":{\"strokes\":[\"M10,10 L90,10 L90,90 L10,90 Z\"],\"fills\":[\"M35,35 L65,35 L65,65 L35,65 Z\"]}");
                }
                zip.putNextEntry(new ZipEntry("shapes.json"));
                zip.write(shapes.append('}').toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return archive.toByteArray();
    }

    /**
     * Level 1 of the alphabet: the MediaIDs of its letters (TypeID 9, also put in letters) and
     * example words (TypeID 14) in Courses.db's Media (MediaID, ParentMediaID, LanguageID, TypeID, ...).
     */
    private static Set<Integer> alphabetMedia(int level, Set<Integer> letters) throws IOException {
        Set<Integer> ids = new LinkedHashSet<>();
        File sql = new File(dataDir(), "sql/Courses.db.sql");
        if (level != 1 || !sql.isFile()) return ids;
        for (int[] row : rows(new String(Files.readAllBytes(sql.toPath()), StandardCharsets.UTF_8), "Media", 4)) {
            if (row[3] == 9) letters.add(row[0]);
            if (row[3] == 9 || row[3] == 14) ids.add(row[0]);
        }
        return ids;
    }

    /**
     * The ImageIDs (or AudioIDs) of the level's items in the course data: Groups (GroupID,
     * LevelID, ...), GroupRelations (GroupID, PresentationID, ...), Presentations (PresentationID,
     * WordID or PhraseID, translation, AudioID, ImageID); 0 is no media.
     */
    private static Set<Integer> levelMedia(String category, int level, boolean images) throws IOException {
        Set<Integer> ids = new LinkedHashSet<>();
        File sql = new File(dataDir(), "sql/" + (category.equals("words") ? "FEL_Words" : "FEL_Phrases") + ".db.sql");
        if (!sql.isFile()) return ids;
        String data = new String(Files.readAllBytes(sql.toPath()), StandardCharsets.UTF_8);
        Set<Integer> groups = new LinkedHashSet<>();
        for (int[] row : rows(data, "Groups", 2)) {
            if (row[1] == level) groups.add(row[0]);
        }
        Map<Integer, int[]> presentations = new HashMap<>();
        for (int[] row : rows(data, "Presentations", 5)) {
            presentations.put(row[0], row);
        }
        for (int[] row : rows(data, "GroupRelations", 2)) {
            int[] presentation = presentations.get(row[1]);
            if (groups.contains(row[0]) && presentation != null && presentation[images ? 4 : 3] != 0) {
                ids.add(presentation[images ? 4 : 3]);
            }
        }
        return ids;
    }

    /** The first count numbers of each "INSERT INTO table VALUES (...)" row. */
    private static Iterable<int[]> rows(String data, String table, int count) {
        java.util.List<int[]> rows = new java.util.ArrayList<>();
        Matcher row = Pattern.compile("INSERT INTO " + table + " VALUES \\(([^)]*)\\)").matcher(data);
        while (row.find()) {
            String[] values = row.group(1).split(",");
            int[] numbers = new int[count];
            for (int i = 0; i < count; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
            rows.add(numbers);
        }
        return rows;
    }

    private static byte[] greyPng() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.LIGHT_GRAY);
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** Ten silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono, 417 bytes each). */
    private static byte[] silentMp3() {
        byte[] mp3 = new byte[417 * 10];
        for (int frame = 0; frame < 10; frame++) {
            mp3[frame * 417] = (byte) 0xFF;
            mp3[frame * 417 + 1] = (byte) 0xFB;
            mp3[frame * 417 + 2] = (byte) 0x90;
            mp3[frame * 417 + 3] = (byte) 0xC4;
        }
        return mp3;
    }
}
