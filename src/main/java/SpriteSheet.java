/*
 * Each sheet keeps its frame count, frame time, box size and colour. Every draw method ends in
 * box, which ignores the anim, frame and flip arguments and shifts the box right by offsetX.
 */
import java.awt.Color;
import java.awt.Graphics;

/**
 * No art ships: a sheet is built from its numbers and draws each frame as a plain placeholder box
 * anchored at its bottom centre.
 */
final class SpriteSheet {
    final int frames;
    final int frameTime;
    final int width;
    final int height;
    final Color color;
    int offsetX;

    SpriteSheet(int frames, int frameTime, int width, int height, int rgb) {
        this.frames = frames;
        this.frameTime = frameTime;
        this.width = width;
        this.height = height;
        color = new Color(rgb);
    }

    int count(int anim) {
        return frames;
    }

    int frameTime(int anim, int frame) {
        return frameTime;
    }

    void draw(Graphics g, int anim, int x, int y, int flip) {
        drawFrame(g, anim, 0, x, y, flip);
    }

    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flip) {
        box(g, color, width, height, x, y);
    }

    /**
     * scale is in 4096ths, so 2048 halves a 20 by 36 box to 10 by 18. A non-zero tint replaces the
     * colour, and this draws on World.screen rather than on a passed Graphics.
     */
    void drawScaled(int anim, int frame, int scale, int x, int y, int flip, int tint) {
        box(World.screen, tint != 0 ? new Color(tint) : color, width * scale >> 12, height * scale >> 12, x, y);
    }

    private void box(Graphics g, Color c, int w, int h, int x, int y) {
        g.setColor(c);
        // Sizes below 1 are raised to 1, so a far sprite still shows as a pixel.
        g.fillRect(x + offsetX - w / 2, y - h, Math.max(w, 1), Math.max(h, 1));
    }
}
