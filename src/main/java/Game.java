/*
 * Runs the race at about 20 frames a second. main opens the track and starts World, then draws
 * into a 240 by 320 off-screen image whose Graphics becomes World.screen. Key events from the AWT
 * thread pass through press into World.held and World.pressed, which World.frame reads. Each loop
 * pass runs one frame and copies the image to the canvas. Closing the window clears running, which
 * ends the loop, releases every racer and disposes the window.
 */
import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;

/** The start: java -jar racer.jar [mode] [trackId] [trackFile] */
final class Game {
    // key code to action: arrows 1-4, space 5, Z/X hard steer 7/8, A/S attack left/right 9/10
    static final int[][] KEYS = {{KeyEvent.VK_UP, 1}, {KeyEvent.VK_DOWN, 2}, {KeyEvent.VK_LEFT, 3}, {KeyEvent.VK_RIGHT, 4},
        {KeyEvent.VK_SPACE, 5}, {KeyEvent.VK_Z, 7}, {KeyEvent.VK_X, 8}, {KeyEvent.VK_A, 9}, {KeyEvent.VK_S, 10}};
    /**
     * Volatile because the AWT event thread writes it and the main loop reads it.
     */
    static volatile boolean running = true;

    /**
     * Every KEYS row with a matching code is updated. pressed is only ever set here and only
     * cleared by World.frame, so a press and release between two frames still leaves it true for
     * one frame.
     */
    static void press(int code, boolean down) {
        for (int[] k : KEYS) {
            if (k[0] == code) {
                World.held[k[1]] = down;
                World.pressed[k[1]] |= down;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // The third argument names a track file; without it the bundled /track.txt is read. Mode
        // and track id must be integers, or parseInt throws.
        BufferedReader track = args.length > 2 ? Files.newBufferedReader(Path.of(args[2])) : World.resource("/track.txt");
        World.start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0, track);
        BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        World.screen = image.getGraphics();
        Frame frame = new Frame("Racer");
        Canvas canvas = new Canvas();
        canvas.setSize(240, 320);
        frame.add(canvas);
        frame.pack();
        frame.setResizable(false);
        KeyAdapter keys = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                press(e.getKeyCode(), true);
            }

            @Override
            public void keyReleased(KeyEvent e) {
                press(e.getKeyCode(), false);
            }
        };
        frame.addKeyListener(keys);
        canvas.addKeyListener(keys);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                running = false;
            }
        });
        frame.setVisible(true);
        canvas.requestFocus();
        while (running) {
            // The deadline is taken before the frame, so frame and drawing time count against the
            // 50 ms. An overrun sleeps 0 and is not made up.
            long next = System.currentTimeMillis() + 50;
            World.frame();
            Graphics g = canvas.getGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
        for (Racer r : World.all()) {
            r.release();
        }
        frame.dispose();
    }
}
