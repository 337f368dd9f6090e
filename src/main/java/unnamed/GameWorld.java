/*
 * Parses one stage's text file from the jar into tile layers, tile attributes, tile and frame
 * definitions, and lists of area and actor records. The constructor reads the whole file and then
 * dispatches on the first word of each line. A size line must come before any floor, object or
 * attr line, because it sets the column count those lines use and allocates their arrays. Rows of
 * each layer fill in the order their lines appear. getTileAttribute answers collision queries,
 * including for positions outside the map.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A stage's map, read from /stageN.txt: each line a keyword, then its values. size columns rows;
 * type stageType mapIndex; floor, object and attr give one row of the layers each ('.' empty, 'a' tile 0, ...;
 * attributes '.' 0, '#' 1 solid, '=' 17 one-way floor, 'H' 10 ladder, 'T' 3 ladder top, '|' 12 rope);
 * floordefs, objectdefs (frame, transform per tile) and floorframes, objectframes (sheet, frame per frame);
 * area left top right bottom; actor typeId objIndex x y id, then pairs key value (16384+n: stats[n], n: extra[n]).
 */
public final class GameWorld {
    /**
     * Tiles are square, so pixelWidth and pixelHeight are the grid size times 16; for example, 40
     * columns give 640 px.
     */
    public static final int tileWidth = 16;
    public static final int tileHeight = 16;
    public static SpriteSheet[] sprites;
    /**
     * Each character's index here selects the value at the same index in attributeValues; for
     * example, 'H' at index 3 gives 10. Any other character makes indexOf return -1, and the array
     * lookup then throws.
     */
    private static final String attributeChars = ".#=HT|";
    private static final byte[] attributeValues = { 0, 1, 17, 10, 3, 12 };

    public byte type;
    public int mapIndex;
    public int columns;
    public int rows;
    public int layerCount = 3;
    public int pixelWidth;
    public int pixelHeight;
    public byte[] floorLayer;
    public byte[] objectLayer;
    public byte[] attributes;
    public byte[] floorTileDefs;
    public byte[] objectTileDefs;
    public byte[] floorFrames;
    public byte[] objectFrames;
    /**
     * areas and actors each hold one short array per matching line, in file order, with the
     * numbers exactly as parsed.
     */
    public short[][] areas;
    public short[][] actors;

    public GameWorld(int stage) {
        String text = read(stage);
        Vector areaList = new Vector();
        Vector actorList = new Vector();
        int floorRow = 0;
        int objectRow = 0;
        int attributeRow = 0;
        int start = 0;
        while (start < text.length()) {
            // A last line with no trailing newline runs to the end of the text.
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            int space = line.indexOf(' ');
            // Blank lines, lines starting with '#', and lines with no space, meaning a keyword
            // with no values, are skipped.
            if (line.length() == 0 || line.charAt(0) == '#' || space < 0) {
                continue;
            }
            String key = line.substring(0, space);
            String rest = line.substring(space + 1).trim();
            // A second size line allocates fresh arrays, but the row counters keep counting from
            // where they were.
            if (key.equals("size")) {
                short[] size = numbers(rest);
                columns = size[0];
                rows = size[1];
                pixelWidth = columns * tileWidth;
                pixelHeight = rows * tileHeight;
                floorLayer = new byte[columns * rows];
                objectLayer = new byte[columns * rows];
                attributes = new byte[columns * rows];
            } else if (key.equals("type")) {
                short[] kind = numbers(rest);
                type = (byte) kind[0];
                mapIndex = kind[1];
            } else if (key.equals("floor")) {
                // Each layer has its own row counter, so floor lines fill rows 0, 1, 2… even when
                // object or attr lines come between them.
                readTiles(rest, floorLayer, floorRow++);
            } else if (key.equals("object")) {
                readTiles(rest, objectLayer, objectRow++);
            } else if (key.equals("attr")) {
                // Exactly columns characters are read: a shorter line throws, and any extra
                // characters are ignored.
                for (int col = 0; col < columns; col++) {
                    attributes[attributeRow * columns + col] = attributeValues[attributeChars.indexOf(rest.charAt(col))];
                }
                attributeRow++;
            } else if (key.equals("floordefs")) {
                floorTileDefs = bytes(rest);
            } else if (key.equals("floorframes")) {
                floorFrames = bytes(rest);
            } else if (key.equals("objectdefs")) {
                objectTileDefs = bytes(rest);
            } else if (key.equals("objectframes")) {
                objectFrames = bytes(rest);
            } else if (key.equals("area")) {
                areaList.addElement(numbers(rest));
            } else if (key.equals("actor")) {
                actorList.addElement(numbers(rest));
            }
        }
        // copyInto turns the gathered records into arrays sized to the number of area and actor
        // lines.
        areas = new short[areaList.size()][];
        areaList.copyInto(areas);
        actors = new short[actorList.size()][];
        actorList.copyInto(actors);
    }

    /** Whether the jar holds stage n. */
    public static boolean exists(int stage) {
        InputStream in = GameWorld.class.getResourceAsStream("/stage" + stage + ".txt");
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        // The stream is only opened to test for the resource and is closed straight away.
        return in != null;
    }

    /** The attribute of a tile; beside the stage is wall, above and below it nothing. */
    public int getTileAttribute(int col, int row) {
        // Columns left or right of the map read as 1 (solid), while rows above or below read as 0
        // (empty). For example, col -1 gives 1 and row == rows gives 0.
        if (col < 0 || col >= columns) {
            return 1;
        }
        if (row < 0 || row >= rows) {
            return 0;
        }
        return attributes[row * columns + col];
    }

    private void readTiles(String line, byte[] layer, int row) {
        for (int col = 0; col < columns; col++) {
            char c = line.charAt(col);
            // '.' becomes -1, meaning no tile; letters count up from 'a', so 'a' is 0 and 'c' is
            // 2.
            layer[row * columns + col] = (byte) (c == '.' ? -1 : c - 'a');
        }
    }

    private static byte[] bytes(String line) {
        short[] values = numbers(line);
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The narrowing cast wraps values above 127; for example, 200 is stored as -56.
            result[i] = (byte) values[i];
        }
        return result;
    }

    /**
     * Splits on single spaces and skips the empty pieces that runs of spaces leave, so "3  7"
     * gives {3, 7}. A word that is not a number throws NumberFormatException, and values beyond
     * the short range wrap.
     */
    private static short[] numbers(String line) {
        Vector words = new Vector();
        int start = 0;
        while (start < line.length()) {
            int end = line.indexOf(' ', start);
            if (end < 0) {
                end = line.length();
            }
            if (end > start) {
                words.addElement(line.substring(start, end));
            }
            start = end + 1;
        }
        short[] result = new short[words.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (short) Integer.parseInt((String) words.elementAt(i));
        }
        return result;
    }

    private static String read(int stage) {
        try {
            InputStream in = GameWorld.class.getResourceAsStream("/stage" + stage + ".txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads in 1024-byte chunks until read no longer returns a positive count.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The bytes are decoded with the platform's default encoding.
            return new String(out.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException("no stage " + stage);
        }
    }
}
