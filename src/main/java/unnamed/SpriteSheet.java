package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** One image cut into frames of one size, left to right, then top to bottom. */
public final class SpriteSheet {
    private final Image image;
    private final int frameWidth;
    private final int frameHeight;

    public SpriteSheet(String name, int frameWidth, int frameHeight) {
        image = ImageLoader.loadImage(name);
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform) {
        int perRow = image.getWidth() / frameWidth;
        g.drawRegion(image, (frame % perRow) * frameWidth, (frame / perRow) * frameHeight,
                frameWidth, frameHeight, transform, x, y, anchor);
    }
}
