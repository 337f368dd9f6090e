/*
 * Draws the tile map by using a 256×352 off-screen image as a wrap-around cache, placing each tile
 * at its map pixel position modulo the buffer size. updateViewport redraws only the tile columns
 * and rows that the camera newly reveals, and drawMap copies the 240×320 screen window out of the
 * cache in up to four pieces where it wraps. For stage types 2 and 4, loadLevel turns on
 * scrolling. The camera is then scaled into a smaller map extent, a background image is drawn, and
 * object tiles are drawn straight to the screen each frame. Two debug settings swap in a colored
 * attribute grid or tag squares. initBuffer and loadLevel must run before drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {


    public GameWorld world;

    public MapRenderer(GameWorld world) {
        this.world = world;
    }

    public static int viewWidth;
    public static int viewHeight;

    public static Image buffer;
    public static Graphics bufferGraphics;
 
    /**
     * Has to run before updateViewport or drawTiles, which draw through bufferGraphics.
     */
    public static final void initBuffer() {
        viewWidth = 256;
        viewHeight = 352;
        buffer = Image.createImage(viewWidth, viewHeight);
        bufferGraphics = buffer.getGraphics();
    }

    /**
     * The tile rectangle already present in the buffer, compared against the new one to find
     * strips to redraw.
     */
    public static int lastTileStartX, lastTileEndX, lastTileStartY, lastTileEndY;

    public final void updateViewport(int cameraX, int cameraY, boolean forceRedraw) {
        if (Settings.showCollisionGrid) {
            return;
        }
        
        int tileCameraX, tileCameraY;
        if (!scrolling) {
            tileCameraX = cameraX;
            tileCameraY = cameraY;
        } else {
            // When scrolling, the camera range of the world is mapped linearly onto the range of
            // the smaller map. For example, with mapWidthPx 448 and world.pixelWidth 720, cameraX
            // 240 gives 240 × 208 / 480 = 104.
            tileCameraX = (cameraX * (mapWidthPx - 240)) / (world.pixelWidth - 240);
            tileCameraY = (cameraY * (mapHeightPx - 320)) / (world.pixelHeight - 320);
        }
        int tileStartX = tileCameraX / GameWorld.tileWidth;
        // 16 columns and 22 rows are covered, one more than the visible window in each direction.
        int tileEndX = tileStartX + 15;
        int tileStartY = tileCameraY / GameWorld.tileHeight;
        int tileEndY = tileStartY + 20+1;
        // After a forced redraw the last range equals the new one, so the strip checks below draw
        // nothing more.
        if (forceRedraw) {
            drawTiles(tileStartX, tileStartY, tileEndX, tileEndY);
            lastTileStartX = tileStartX;
            lastTileStartY = tileStartY;
            lastTileEndX = tileEndX;
            lastTileEndY = tileEndY;
        }
        if (lastTileStartX != tileStartX || lastTileEndX != tileEndX) {
            int startX, endX;
            // Moving right draws from one past the old end to the new end, and moving left from
            // the new start to one before the old start. For example, old 3..18 and new 5..20 draw
            // columns 19..20.
            if (lastTileStartX < tileStartX) {
                startX = lastTileEndX + 1;
                endX = tileEndX;
            } else {
                startX = tileStartX;
                endX = lastTileStartX - 1;
            }
            drawTiles(startX, tileStartY, endX, tileEndY);
            lastTileStartX = tileStartX;
            lastTileEndX = tileEndX;
        }
        if (lastTileStartY != tileStartY || lastTileEndY != tileEndY) {
            int startY, endY;
            if (lastTileStartY < tileStartY) {
                startY = lastTileEndY + 1;
                endY = tileEndY;
            } else {
                startY = tileStartY;
                endY = lastTileStartY - 1;
            }
            // Uses the already updated column range, so a diagonal move also fills the corner
            // where the new row strip and the new column strip meet.
            drawTiles(tileStartX, startY, tileEndX, endY);
            lastTileStartY = tileStartY;
            lastTileEndY = tileEndY;
        }
    }

    /**
     * Bounds are clamped to the map, so strips that reach past an edge are cut short.
     */
    public final void drawTiles(int startX, int startY, int endX, int endY) {
        int tileType = 0;
        int dx = 0;
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }
        if (endX >= world.columns) {
            endX = world.columns - 1;
        }
        if (endY >= world.rows) {
            endY = world.rows - 1;
        }
        // The buffer wraps around, so tile positions are taken modulo its size
        int dy = ((startY * GameWorld.tileHeight) % viewHeight);
        for (int row = startY; row <= endY; row++) {
            dx = ((startX * GameWorld.tileWidth) % viewWidth);
            for (int col = startX; col <= endX; col++) {
                for (int layer = 0; layer < world.layerCount; layer++) {
                    int tileIndex = row * world.columns + col;
                    if (layer == layerFloor) {
                        tileType = world.floorLayer[tileIndex];
                        // Layers hold signed bytes, where -1 means empty, and lower values are
                        // masked back to tile numbers 128 to 255.
                        if (tileType < -1) {
                            tileType &= 255;
                        }
                    } else if (layer == layerObject) {
                        tileType = world.objectLayer[tileIndex];
                        if (tileType < -1) {
                            tileType &= 255;
                        }
                    } else if (layer == layerOverlay) {
                        tileType = world.getTileAttribute(col, row);
                    }
                    if (tileType < 0) {
                        continue;
                    }
                    if (layer == 0) {
                        try {
                            // Each tile type has two bytes, a frame number and a transform. The
                            // frame number doubled indexes a pair in the frames array: an image id
                            // and the animation frame to draw. Anchor 20 is TOP|LEFT.
                            int frame = world.floorTileDefs[tileType << 1] & 255;
                            byte transform = world.floorTileDefs[(tileType << 1) + 1];
                            tileType = (frame << 1);
                            byte imageId = world.floorFrames[tileType++];
                            int animIndex = world.floorFrames[tileType] & 255;
                            GameWorld.sprites[imageId].drawFrame(bufferGraphics, animIndex, dx, dy, 20, transform);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (layer == 1) {
                        // When scrolling, object tiles are left out of the cache because
                        // drawLayerTiles draws them on the screen every frame.
                        if (!scrolling) {
                            int frame = world.objectTileDefs[tileType << 1] & 255;
                            byte transform = world.objectTileDefs[(tileType << 1) + 1];
                            tileType = (frame << 1);
                            byte imageId = world.objectFrames[tileType++];
                            int animIndex = world.objectFrames[tileType] & 255;
                            GameWorld.sprites[imageId].drawFrame(bufferGraphics, animIndex, dx, dy, 20, transform);
                        }
                    } else if (layer == 2) {
                        if (Settings.showTileTags) {
                            drawTileTag(tileType, dx, dy, row);
                        }
                    }
                }
                dx += GameWorld.tileWidth;
                // One subtraction is enough as long as a tile is no wider than the buffer.
                if (dx >= viewWidth) {
                    dx -= viewWidth;
                }
            }
            dy += GameWorld.tileHeight;
            if (dy >= viewHeight) {
                dy -= viewHeight;
            }
        }
    }

    /**
     * Debug overlay in the buffer: marks tiles with certain attributes by a 15×15 square in a
     * color chosen per value. Values 10 and 3 also print the row number.
     */
    public final void drawTileTag(int tileType, int dx, int dy, int row) {
        bufferGraphics.setClip(0, 0, viewWidth, viewHeight);
        switch (tileType) {
            case 4:
            case 5:
            case 6:
                bufferGraphics.setColor(291);
                bufferGraphics.fillRect(dx, dy, 15, 15);
                break;
            case 17:
                bufferGraphics.setColor(255);
                bufferGraphics.fillRect(dx, dy, 15, 15);
                break;
            case 8:
            case 9:
                bufferGraphics.setColor(16715270);
                bufferGraphics.fillRect(dx, dy, 15, 15);
                break;
            case 10:
                bufferGraphics.setColor(65280);
                bufferGraphics.fillRect(dx, dy, 15, 15);
                bufferGraphics.setColor(0);
                bufferGraphics.drawString(String.valueOf(row), dx, dy, 20);
                break;
            case 3:
                bufferGraphics.setColor(255);
                bufferGraphics.fillRect(dx, dy, 15, 15);
                bufferGraphics.setColor(0);
                bufferGraphics.drawString(String.valueOf(row), dx, dy, 20);
                break;
            case 1:
                bufferGraphics.setColor(1193046);
                bufferGraphics.fillRect(dx, dy, 15, 15);
                break;
            case 12:
                bufferGraphics.setColor(16776966);
                bufferGraphics.fillRect(dx, dy, 15, 15);
        }
    }

    /**
     * Width and height in pixels, stored as a pair per level and read at levelIndex * 2 by
     * loadLevel.
     */
    public static short[] levelSizes = new short[]{
        448, 320, 448, 320, 0, 0, 384, 384,
        608, 320, 384, 384, 384, 384, 0, 0,
        608, 320, 0, 0, 384, 480, 384, 384,
        0, 0, 384, 480, 384, 480, 0, 0};

    /**
     * levelOffsetsY and levelNames have one entry per level index. They give the background's
     * vertical anchor and the image name passed to ImageLoader.loadImage.
     */
    public static short[] levelOffsetsY = new short[]{
        320, 256, 0, 288,
        320, 288, 288, 0,
        320, 0, 560, 304,
        0, 560, 400, 0};

    public static String[] levelNames = new String[]{
        "level_1", "wall", "", "grass",
        "tree", "grass", "grass", "",
        "tree", "", "wall", "tree",
        "", "wall", "wall", ""};

    public static boolean scrolling = false;
    public static int mapWidthPx;
    public static int mapHeightPx;

    public final void drawMap(Graphics g, int x, int y) {
        if (Settings.showCollisionGrid) {
            g.setClip(0, 0, 240, 320);
            g.setColor(10461087);
            g.fillRect(0, 0, 240, 320);
            drawDebugGrid(x, y, g);
            return;
        }

        int bufferX0 = 0;
        int bufferX1 = 0;
        int bufferY0 = 0;
        int bufferY1 = 0;

        if (!scrolling) {
            // The window's start and end in buffer coordinates. If the end is not greater than the
            // start, the window wraps. For example, x 100 gives 100 and 340 % 256 = 84.
            bufferX0 = x % viewWidth;
            bufferX1 = (x + 240) % viewWidth;
            bufferY0 = y % viewHeight;
            bufferY1 = (y + 320) % viewHeight;
        } else {
            // Scale the camera into the range of the scrolling map
            int scaledX = (x * (mapWidthPx - 240)) / (world.pixelWidth - 240);
            int scaledY = (y * (mapHeightPx - 320)) / (world.pixelHeight - 320);

            bufferX0 = scaledX % viewWidth;
            bufferX1 = (scaledX + 240) % viewWidth;

            // Near the map bottom the window is clamped to the last 320 pixels of the map.
            if (scaledY >= mapHeightPx - 320) {
                bufferY0 = ((mapHeightPx - 320) % viewHeight);
                bufferY1 = (mapHeightPx % viewHeight);
            } else {
                bufferY0 = scaledY % viewHeight;
                bufferY1 = (scaledY + 320) % viewHeight;
            }
        }
        // With tiled off, the cache is bypassed and tiles are drawn straight from the map.
        if (!tiled) {
            int tileY = y / GameWorld.tileHeight;
            int tileX = x / GameWorld.tileWidth;
            int offsetX = x % GameWorld.tileWidth;
            int offsetY = y % GameWorld.tileHeight;
            drawLayerTiles(g, tileX, tileY, offsetX, offsetY);
        } else {
            if (bufferX1 > bufferX0) {
                if (bufferY1 > bufferY0) {
                    drawBufferRegion(g, bufferX0, bufferY0, 240, 320, 0, 0);
                } else {
                    drawBufferRegion(g, bufferX0, bufferY0, 240, 320 - bufferY1, 0, 0);
                    drawBufferRegion(g, bufferX0, 0, 240, bufferY1, 0, 320 - bufferY1);
                }
            } else {
                if (bufferY1 > bufferY0) {
                    // In the x-wrap example, the first copy takes buffer columns 100 to 255 (width
                    // 156) to screen x 0, and the second takes columns 0 to 83 to screen x 156.
                    drawBufferRegion(g, bufferX0, bufferY0, 240 - bufferX1, 320, 0, 0);
                    drawBufferRegion(g, 0, bufferY0, bufferX1, 320, 240 - bufferX1, 0);
                } else {
                    drawBufferRegion(g, bufferX0, bufferY0, 240 - bufferX1, 320 - bufferY1, 0, 0);
                    drawBufferRegion(g, bufferX0, 0, 240 - bufferX1, bufferY1, 0, 320 - bufferY1);
                    drawBufferRegion(g, 0, bufferY0, bufferX1, 320 - bufferY1, 240 - bufferX1, 0);
                    drawBufferRegion(g, 0, 0, bufferX1, bufferY1, 240 - bufferX1, 320 - bufferY1);
                }
            }
        }

        // Drawn after the cached tiles and before the directly drawn object tiles, so those
        // objects appear above the background.
        drawBackground(g);
        
        if (scrolling) {
            int tileY = y / GameWorld.tileHeight;
            int tileX = x / GameWorld.tileWidth;
            int offsetX = x % GameWorld.tileWidth;
            int offsetY = y % GameWorld.tileHeight;
            drawLayerTiles(g, tileX, tileY, offsetX, offsetY);
        }
    }

    /**
     * Draws a 16×21 tile window straight to g, with each tile shifted up and left by the camera's
     * pixel offset inside its tile. Tiles outside the map are skipped. Floor tiles are drawn only
     * when not scrolling.
     */
    private void drawLayerTiles(Graphics g, int baseTileX, int baseTileY, int offsetX, int offsetY) {
        
        int tileType = 0;
        
        int tileStartY = baseTileY;
        int tileEndY = baseTileY + 20;
        int tileStartX = baseTileX;
        int tileEndX = baseTileX + 15;
        
        for (int ty = tileStartY; ty <= tileEndY; ty++) {
            if (ty < 0) {
                continue;
            }
            if (ty >= world.rows) {
                break;
            }
            for (int tx = tileStartX; tx <= tileEndX; tx++) {
                if (tx < 0) {
                    continue;
                }
                if (tx >= world.columns) {
                    break;
                }
                
                int screenX = ((tx - baseTileX) * GameWorld.tileWidth) - offsetX;
                int screenY = ((ty - baseTileY) * GameWorld.tileHeight) - offsetY;
                
                int index = ty * world.columns + tx;
                
                tileType = world.floorLayer[index];
                
                // -1 is kept as empty, since masking it would turn it into 255.
                if (tileType != -1) {
                    tileType = tileType & 255;
                }
                if ((!scrolling) && tileType > -1) {
                    byte frame = world.floorTileDefs[tileType << 1];
                    byte transform = world.floorTileDefs[(tileType << 1) + 1];
                    tileType = ((frame & 255) << 1);
                    byte imageId = world.floorFrames[tileType++];
                    int animIndex = world.floorFrames[tileType] & 255;
                    GameWorld.sprites[imageId].drawFrame(g, animIndex, screenX, screenY, 20, transform);
                }
                
                tileType = world.objectLayer[index];
                
                if (tileType != -1) {
                    tileType = tileType & 255;
                }
                if (tileType > -1) {
                    byte frame = world.objectTileDefs[tileType << 1];
                    byte transform = world.objectTileDefs[(tileType << 1) + 1];
                    tileType = ((frame & 255) << 1);
                    byte imageId = world.objectFrames[tileType++];
                    int animIndex = world.objectFrames[tileType] & 255;
                    GameWorld.sprites[imageId].drawFrame(g, animIndex, screenX, screenY, 20, transform);
                }
            }
        }
    }

    /**
     * Covers every tile from the camera's tile up to the one at the far screen edge, filling a
     * square per attribute. Each case labels the square with the attribute number, except case 10,
     * which prints the column, and case 17, which prints nothing.
     */
    public final void drawDebugGrid(int x, int y, Graphics g) {
        int tileStartX = x / GameWorld.tileWidth;
        int tileEndX = (x + 240) / GameWorld.tileWidth;
        int tileStartY = y / GameWorld.tileHeight;
        int tileEndY = (y + 320) / GameWorld.tileHeight;
        for (int row = tileStartY; row <= tileEndY; row++) {
            for (int col = tileStartX; col <= tileEndX; col++) {
                int tileX = col * GameWorld.tileWidth;
                int tileY = row * GameWorld.tileHeight;
                g.setClip(0, 0, viewWidth, viewHeight);
                switch (world.getTileAttribute(col, row)) {
                    case 4:
                        g.setColor(16777184);
                        g.fillRect(tileX - x, tileY - y, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(4), tileX - x, tileY - y, 20);
                        break;
                    case 5:
                        g.setColor(16773120);
                        g.fillRect(tileX - x, tileY - y, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(5), tileX - x, tileY - y, 20);
                        break;
                    case 6:
                        g.setColor(1044704);
                        g.fillRect(tileX - x, tileY - y, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(6), tileX - x, tileY - y, 20);
                        break;
                    case 7:
                        g.setColor(61632);
                        g.fillRect(tileX - x, tileY - y, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(7), tileX - x, tileY - y, 20);
                        break;
                    case 8:
                        g.setColor(65504);
                        g.fillRect(tileX - x, tileY - y, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(8), tileX - x, tileY - y, 20);
                        break;
                    case 9:
                        g.setColor(65472);
                        g.fillRect(tileX - x, tileY - y, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(9), tileX - x, tileY - y, 20);
                        break;
                    case 10:
                        if ((EvilHunterCanvas.mapRenderer.world.getTileAttribute(col, row) & 0x40) == 64) {
                            g.setColor(11141290);
                            g.fillRect(tileX - x, tileY - y, 15, 15);
                        } else {
                            g.setColor(11141120);
                            g.fillRect(tileX - x, tileY - y, 15, 15);
                        }
                        g.setColor(0);
                        g.drawString(String.valueOf(col), tileX - x, tileY - y, 20);
                        break;
                    case 17:
                        g.setColor(65262);
                        g.fillRect(tileX - x, tileY - y, 15, 15);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static Image background;
    public static short backgroundY;
    public static short backgroundX;
    public static int backgroundOffset;
    
    public static byte layerFloor = 0;
    public static byte layerObject = 1;
    public static byte layerOverlay = 2;
    public static boolean tiled = true;
    
    public static final void drawBackground(Graphics g) {
        if (!EvilHunterCanvas.isStageType((byte) 2) && !EvilHunterCanvas.isStageType((byte) 4)) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        int offset = 0;
        // Stage type 4 keeps the background fixed vertically, while type 2 moves it with the
        // camera. Anchor 36 is BOTTOM|LEFT.
        if (EvilHunterCanvas.isStageType((byte) 4)) {
            offset = 0;
        } else {
            offset = Hero.cameraY;
        }
        g.drawImage(background, backgroundX + backgroundOffset, backgroundY - offset, 36);
        
        // Second copy on the side the background is moving towards
        int imageWidth = background.getWidth();
        // For example, with offset -30 and image width 240, the copies start at backgroundX - 30
        // and backgroundX + 210.
        if (backgroundOffset < 0) {
            imageWidth = -imageWidth;
        }
        g.drawImage(background, backgroundX + backgroundOffset - imageWidth, backgroundY - offset, 36);
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer shifted so that buffer point
     * srcX, srcY lands on destX, destY.
     */
    public static final void drawBufferRegion(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        g.setClip(destX, destY, width, height);
        g.drawImage(buffer, destX - srcX, destY - srcY, 20);
    }

    /**
     * Sets scrolling, which updateViewport, drawTiles and drawMap all read, so it must run before
     * the level is drawn.
     */
    public static final void loadLevel(int levelIndex) {
        if (EvilHunterCanvas.isStageType((byte) 2) || EvilHunterCanvas.isStageType((byte) 4)) {
            scrolling = true;
            mapWidthPx = levelSizes[levelIndex * 2];
            mapHeightPx = levelSizes[levelIndex * 2 + 1];
            loadBackground(levelIndex);
            backgroundY = levelOffsetsY[levelIndex];
        } else {
            scrolling = false;
            background = null;
        }
    }

    private static void loadBackground(int levelIndex) {
        background = ImageLoader.loadImage(levelNames[levelIndex]);
    }
}
