/*
 * Holds the whole race as static state and runs it one 50 ms frame at a time. start must run
 * first: it reads the track through load and the texts resource, then builds placeholder sheets,
 * the player, the rivals, the pickup pool and the marker. Each frame ages the key states and
 * updates the player. It then updates each active rival against the player and the other rivals,
 * then the pickups, and advances the timers and dust before drawing. fillView turns the player's
 * position into a 28-slot view window that sx and sy project from, and draw refills it before
 * painting road, racers and HUD.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class World {
    /**
     * Time step per frame in units where 4096 is one second: 205 is about 4096 / 20, so a 4096
     * timer lasts 20 frames of 50 ms.
     */
    static final int DT = 205;
    static final int CAMERA_HEIGHT = 1000;
    static final String[] LABELS = {"ACE", "BRUNO", "CLEO", "DIXIE", "EDGE"};

    // track, per segment
    static int[] curve;
    static int[] grade;
    static int[] tileType;
    static int[] surfaceType;
    static byte[] ramps;
    static byte[] terrain;
    static short[] trackFlags;
    static int[] zOffsets;
    static int[] groundLeft;
    static int[] groundRight;
    // items and item kinds
    static short[] itemX;
    static byte[] itemType;
    static int[] itemSize;
    static int[][] itemFrames;
    static int[] itemBehavior;
    static int[][] itemStats;
    static int[] itemSpeed;
    static short[][][] shapes;
    static int[] shapeCount;
    static int[][] patterns;
    static int trackLen;
    static int raceLaps;
    static int roadHalfWidth;
    static int laneWidth;
    static int laneMargin;
    /**
     * Indexed by dust kind in drawDust; only kinds 0 to 2 reach it, because kind 3 is handled
     * before the lookup.
     */
    static boolean[] dusty = {false, true, true};

    // view window: slot 0 is the segment behind the player's, slot 1 the player's own
    static final int[] viewSegments = new int[28];
    /**
     * Distance from the camera to the start of each slot's segment; each segment is 256 deep.
     */
    static final int[] segDepth = new int[28];
    static final int[] segDepthStep = new int[28];
    static final int[] segX = new int[28];
    /**
     * Sideways drift per 4096 of depth, summed from the curves; segYStep is the matching rise from
     * the grade.
     */
    static final int[] segXStep = new int[28];
    static final int[] segY = new int[28];
    static final int[] segYStep = new int[28];
    static final int[] leftWall = new int[28];
    static final int[] rightWall = new int[28];
    /**
     * Screen row where world height 0 projects at infinite depth; sy subtracts from it. scale is
     * the factor in screen offset = world offset * scale / depth.
     */
    static int horizon = 110;
    static int scale = 100;

    // race
    static Racer player;
    /**
     * Only the first rivalCount entries take part in a race.
     */
    static Racer[] rivals = new Racer[5];
    static int rivalCount;
    static Racer[] pool = new Racer[5];
    static Racer marker;
    static int playerRank;
    static int engagedCount;
    static int engagedMax = 3;
    static int aggression = 20;
    static int level;
    static int turns;
    static int score;
    static int[] finishOrder = new int[5];
    static long[] finishTimes = new long[5];
    static int finishedCount;
    static long raceTime;
    static long startTime;
    static long targetTime;
    static long penaltyTime;
    static int gameMode;
    static int trackId;
    static boolean gameOver;
    static int frameTick;

    // input and camera
    static final byte[] keys = new byte[11];
    static final boolean[] held = new boolean[11];
    // pressed since the last frame: a tap between two frames still counts as held for one
    static final boolean[] pressed = new boolean[11];
    static int accel;
    static int accelSmoothed;
    static int steerHold;
    static int steerLimit;
    static int steerRecover;
    static int pitch;
    static int sway;
    static int cameraTilt;
    static int shakeDir = 1;
    static int scrollFar;
    static int scrollNear;
    static int curveTotal;
    static int gradeTotal;
    static int sparkTimerAdj;
    static int fallDepth;
    static int screenDelay;

    // drawing
    static Graphics screen;
    static SpriteSheet[] sprites = new SpriteSheet[40];
    static SpriteSheet[] hud = new SpriteSheet[1];
    // rival frames {width, height} by pose: 0 upright, 1 leaning, 2 down, 3 attacking
    static int[][] carFrames = {{20, 36}, {24, 34}, {36, 12}, {30, 36}};
    static final int[] RIVAL_COLORS = {0xd02020, 0x20a020, 0xe0a000, 0x9030c0, 0x00a0a0};
    static int tint;
    static String[] texts = new String[200];
    static String message;
    static int messageTimer;
    static int shakeX;
    static int shakeY;
    /**
     * Ring of 48 particles, each {x, y, vx, vy, frames left}; spawnDust overwrites the oldest.
     */
    static final int[][] dust = new int[48][];
    static int dustNext;

    // flow and sound
    static int screenId = 44;
    static int nextScreen;
    static int afterScreen;
    static int screenTimer;
    static boolean jingle;
    static int landSfx = 3;
    static int boostSfx = 4;
    static int boostGain = 150;

    // flags that nothing in the game sets
    static boolean paused;
    static boolean pauseAi;
    static boolean autoPilot;
    static boolean nitro;
    static boolean itemEquipped;
    static boolean coop;
    static int[] slots = new int[1];
    static int[] flags = new int[1];

    /**
     * The track file is plain text: a key and its numbers on each line. Settings come first, then
     * item kinds, items, shape parts, patterns, runs of segments and the flags of single segments.
     */
    static void load(BufferedReader in) throws IOException {
        // The rows are read in two passes. The first keeps every row and works out the array
        // sizes, so kind, item, part and pattern ids may appear in any order. The second pass can
        // then index straight into the arrays.
        List<String> names = new ArrayList<>();
        List<int[]> rows = new ArrayList<>();
        int len = 0;
        int[] sizes = new int[4];
        List<String> tables = List.of("kind", "item", "part", "pattern");
        for (String line; (line = in.readLine()) != null;) {
            String[] t = line.trim().split("\\s+");
            // Blank lines and lines whose first word starts with # are skipped.
            if (t[0].isEmpty() || t[0].startsWith("#")) {
                continue;
            }
            int[] v = new int[t.length - 1];
            for (int i = 1; i < t.length; i++) {
                // Integer.decode accepts decimal, 0x hex and a leading minus; any other word
                // throws NumberFormatException.
                v[i - 1] = Integer.decode(t[i]);
            }
            names.add(t[0]);
            rows.add(v);
            if (t[0].equals("seg")) {
                // The first number of a seg line is a run length, and the runs add up to the
                // segment count. A seg line needs nine numbers, or the fill below throws.
                len += v[0];
            }
            int table = tables.indexOf(t[0]);
            if (table >= 0) {
                // Each table grows to its highest id plus one. For example, kind lines with ids 0
                // and 3 give 4 entries, and 1 and 2 keep default values.
                sizes[table] = Math.max(sizes[table], v[0] + 1);
            }
        }
        trackLen = len;
        curve = new int[len];
        grade = new int[len];
        tileType = new int[len];
        surfaceType = new int[len];
        ramps = new byte[len];
        terrain = new byte[len];
        trackFlags = new short[len];
        zOffsets = new int[len];
        groundLeft = new int[len];
        groundRight = new int[len];
        itemSize = new int[sizes[0]];
        itemBehavior = new int[sizes[0]];
        itemSpeed = new int[sizes[0]];
        itemStats = new int[sizes[0]][];
        itemFrames = new int[sizes[0]][];
        itemX = new short[sizes[1]];
        itemType = new byte[sizes[1]];
        // Each shape starts with no parts; each part line appends one.
        shapes = new short[sizes[2]][0][];
        shapeCount = new int[sizes[2]];
        patterns = new int[sizes[3]][];
        // s is the next segment to fill, so seg runs are laid down in file order.
        int s = 0;
        for (int n = 0; n < rows.size(); n++) {
            int[] v = rows.get(n);
            // The first number is the id, or the value for a setting; a line with no numbers gives
            // 0.
            int id = v.length > 0 ? v[0] : 0;
            switch (names.get(n)) {
                case "laps" -> raceLaps = id;
                case "halfWidth" -> roadHalfWidth = id;
                case "laneWidth" -> laneWidth = id;
                case "laneMargin" -> laneMargin = id;
                case "targetTime" -> targetTime = id;
                case "kind" -> {
                    // kind id size behavior height pickupType [sheet anim]
                    itemSize[id] = v[1];
                    itemBehavior[id] = v[2];
                    itemSpeed[id] = v[3];
                    itemStats[id] = new int[] {0, v[4]};
                    if (v.length > 6) {
                        itemFrames[id] = new int[] {v[5], v[6]};
                    }
                }
                case "item" -> {
                    itemX[id] = (short) v[1];
                    itemType[id] = (byte) v[2];
                }
                case "part" -> {
                    // A short part line is zero-padded to at least nine entries, so drawShape's
                    // reads of d[0] to d[4] stay in range.
                    short[] part = new short[Math.max(9, v.length - 1)];
                    for (int i = 1; i < v.length; i++) {
                        part[i - 1] = (short) v[i];
                    }
                    // The array grows by one per part line, keeping the parts in file order.
                    shapes[id] = Arrays.copyOf(shapes[id], shapeCount[id] + 1);
                    shapes[id][shapeCount[id]++] = part;
                }
                case "pattern" -> {
                    patterns[id] = v.clone();
                    // Slot 0 is overwritten with the number of entries after it, so "pattern 2 a b
                    // c" becomes {3, a, b, c}.
                    patterns[id][0] = v.length - 1;
                }
                case "seg" -> {
                    for (int i = 0; i < id; i++, s++) {
                        curve[s] = v[1];
                        grade[s] = v[2];
                        tileType[s] = v[3];
                        surfaceType[s] = v[4];
                        ramps[s] = (byte) v[5];
                        terrain[s] = (byte) v[6];
                        groundLeft[s] = v[7];
                        groundRight[s] = v[8];
                    }
                }
                case "flag" -> {
                    // A flag line names a single segment by id. Its optional third number becomes
                    // that segment's x offset for its shape in drawRoad.
                    trackFlags[id] = (short) v[1];
                    if (v.length > 2) {
                        zOffsets[id] = v[2];
                    }
                }
                // An unknown key ends the load with IOException.
                default -> throw new IOException("unknown line: " + names.get(n));
            }
        }
    }

    static BufferedReader resource(String name) {
        // getResourceAsStream returns null for a missing resource, and InputStreamReader then
        // throws NullPointerException.
        return new BufferedReader(new InputStreamReader(World.class.getResourceAsStream(name)));
    }

    /** The bike template that the racers copy: gear 0 brakes, gear 1 rides, 2 to 4 boost. */
    static Racer bike() {
        Racer b = new Racer(0);
        // Indexed by gear: gear 0 gives 0, and each gear above 1 adds 37500 to the one before.
        b.speedTable = new int[] {0, 150000, 187500, 225000, 262500};
        b.gearTable = new int[] {0, 1, 2, 3, 4};
        b.stats = new short[16];
        b.stats[0] = 4096;
        b.stats[1] = 200;
        b.stats[8] = 60;
        b.stats[13] = 180;
        b.accelRate = 3000;
        b.coastRate = 120000;
        b.lateralDrag = 30;
        b.frameCount = 3;
        return b;
    }

    /**
     * start loads the track and sets up the race: the player at the front of the grid, the rivals
     * behind, the pickup pool and the marker at the line.
     */
    static void start(int mode, int track, BufferedReader trackFile) throws IOException {
        load(trackFile);
        try (BufferedReader in = resource("/texts.txt")) {
            for (String line; (line = in.readLine()) != null;) {
                // Each line is an id, one space, then the text; a line with no space throws.
                int space = line.indexOf(' ');
                texts[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1);
            }
        }
        gameMode = mode;
        trackId = track;
        Racer.riderSheet = new SpriteSheet(3, 2, 20, 36, 0x2050e0);
        Racer.flameSheet = new SpriteSheet(4, 1, 8, 10, 0xff8000);
        Racer.markerSheet = new SpriteSheet(1, 1, 6, 70, 0xffffff);
        Racer.rankIcons = new SpriteSheet(2, 4, 8, 8, 0xff00ff);
        hud[0] = new SpriteSheet(1, 1, 6, 8, 0xffffff);
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new SpriteSheet(3, 2, 16, 16, 0xc0c0ff);
        }
        // two (dx, dy, kinds) points a lean: dust and the effect sheet at the wheel, the flame
        // and the ground shadow under the exhaust
        Racer.effectPoints = new byte[10][];
        // Entry 0 stays null. Leans 1 to 9 get a second-point dy running from -12 to -4.
        for (int i = 1; i < 10; i++) {
            Racer.effectPoints[i] = new byte[] {0, 0, 14, (byte) (i - 13), -8, 17};
        }
        // Racer's static fields outlast a race, so each start resets them.
        Racer.launchMin = 100000;
        Racer.launchMax = 240000;
        Racer.slideSpeed = -1;
        Racer.boostCharge = 0;
        Racer.boosting = false;
        Racer.trickReady = false;
        Racer.crashedPasses = 0;
        gameOver = false;
        raceTime = 0;
        startTime = 0;
        finishedCount = 0;
        turns = 0;
        score = 0;
        frameTick = 0;
        accel = 0;
        accelSmoothed = 0;
        steerHold = 0;
        engagedCount = 0;
        playerRank = 0;
        screenId = 44;
        nextScreen = 0;
        messageTimer = 0;
        // Key ages and held flags are cleared so keys from an earlier race do not carry over.
        Arrays.fill(keys, (byte) 0);
        Arrays.fill(held, false);
        Racer template = bike();
        player = new Racer(0);
        player.copyFrom(template);
        // Everyone starts on segment trackLen - 4, a few segments before segment 0, which drawRoad
        // paints white across the road.
        player.reset(0, trackLen - 4, 0, 0);
        player.active = true;
        player.health = player.maxHealth = 100;
        player.stopEffect();
        // Mode 4 has no rivals; modes 1 and 3, or track 50, have one; every other case has five.
        rivalCount = mode == 4 ? 0 : mode == 1 || mode == 3 || track == 50 ? 1 : 5;
        for (int i = 0; i < rivalCount; i++) {
            Racer r = new Racer(1);
            r.copyFrom(template);
            // Each rival's last reset argument steps down by 280: -280, -560 and so on.
            r.reset(0, trackLen - 4, 0, -280 * (i + 1));
            // Rivals alternate sides; with five, slots 0, 2 and 4 start at -300 and slots 1 and 3
            // at 300.
            r.x = i % 2 == 0 ? -300 : 300;
            r.slot = i;
            r.rank = i;
            // Behaviour cycles 0 to 3, so the fifth rival repeats 0. Base speed climbs from 140000
            // to 164000.
            r.behavior = i % 4;
            r.baseSpeed = 140000 + 6000 * i;
            r.health = r.maxHealth = 100;
            r.label = LABELS[i];
            r.active = true;
            r.behindPlayer = true;
            r.stopEffect();
            rivals[i] = r;
        }
        for (int i = 0; i < 5; i++) {
            pool[i] = new Racer(4);
            // a negative timer marks a pickup not yet collected
            pool[i].pickupTimer = -1;
        }
        marker = new Racer(7);
        marker.reset(0, 0, 0, 0);
    }

    /** One 50 ms frame. */
    static void frame() throws Exception {
        for (int i = 1; i < keys.length; i++) {
            // Held or tapped keys count up from 1 and stop at 100; the first frame after release
            // reads -1, then 0. A key held three frames and let go reads 1, 2, 3, -1, 0.
            keys[i] = (byte) (held[i] || pressed[i] ? Math.min(keys[i] <= 0 ? 1 : keys[i] + 1, 100) : keys[i] > 0 ? -1 : 0);
            pressed[i] = false;
        }
        if (screenId == 48) {
            // the crash screen shows for a moment, then the player rides on from the slide position
            if ((screenTimer -= DT) <= 0) {
                player.reset(Racer.slideLap, Racer.slideSegment, Racer.slideOffset, 0);
                screenId = afterScreen;
            }
            draw();
            return;
        }
        // The window is refilled before any update, so it matches where the player stands as the
        // frame begins.
        fillView();
        player.updatePlayer(DT);
        player.checkTrack();
        player.updateCrash(DT);
        // The player moves first, so every rival is tested against its new position. Each pair of
        // rivals is tested twice, once with each as i.
        for (int i = 0; i < rivalCount; i++) {
            Racer r = rivals[i];
            if (!r.active) {
                continue;
            }
            r.updateAi(DT);
            r.checkTrack();
            r.updateCrash(DT);
            r.collideWith(player);
            for (int j = 0; j < rivalCount; j++) {
                if (j != i && rivals[j].active) {
                    r.collideWith(rivals[j]);
                    r.swapRank(rivals[j]);
                }
            }
        }
        // Pickups are only checked against the player.
        for (Racer p : pool) {
            if (p.active) {
                p.updatePickup(DT);
                p.collideWith(player);
            }
        }
        if (!gameOver) {
            raceTime += 50;
            // startTime counts up from 0 each time the lap changes, so it times the current lap.
            // Once gameOver is set, neither clock advances.
            startTime = player.prevLap != player.lap ? 0 : startTime + 50;
            // The race ends when lap passes raceLaps, for example lap 4 of 3.
            gameOver = player.lap > raceLaps;
        }
        // A change queued by changeScreen waits out screenTimer in DT steps, then switches. The
        // new screen gets 6144, about 1.5 s, which the crash screen counts down.
        if (nextScreen != 0 && (screenTimer -= DT) <= 0) {
            screenId = nextScreen;
            nextScreen = 0;
            screenTimer = 6144;
        }
        // Live dust drifts by its velocity until its frame count reaches 0.
        for (int[] d : dust) {
            if (d != null && d[4] > 0) {
                d[0] += d[2];
                d[1] += d[3];
                d[4]--;
            }
        }
        frameTick++;
        draw();
    }

    /** Refills the view window from the player's position. */
    static void fillView() {
        int x = -player.x;
        int xStep = 0;
        int y = 0;
        for (int i = 0; i < 28; i++) {
            // Adding trackLen before the modulo keeps the index non-negative, so on segment 0 slot
            // 0 holds the last segment.
            int seg = (player.segment + trackLen - 1 + i) % trackLen;
            viewSegments[i] = seg;
            // Slot 1 begins 630 - segOffset ahead of the camera, and each later slot 256 further,
            // so slot 2 is at 886 - segOffset.
            segDepth[i] = 630 - player.segOffset + 256 * (i - 1);
            segDepthStep[i] = 4096;
            if (i > 1) {
                // Curves bend the road only from slot 2 on. xStep is cumulative, so x moves by a
                // growing step each slot and a steady curve bends quadratically.
                xStep -= curve[seg] * 32;
            }
            segX[i] = x;
            segXStep[i] = xStep;
            // The table holds 4096 cos, so index 512 - grade gives 4096 sin of the grade angle.
            // Grade 0 reads index 512, value 0, which is flat. The mask wraps negative indices
            // into 0 to 2047.
            segYStep[i] = GameUtil.sinTable[512 - grade[seg] & 0x7ff];
            if (i == 1) {
                // Height is pinned at slot 1 so the road under the player sits CAMERA_HEIGHT below
                // the camera at its own offset. Slot 0 is then placed one segment back from there,
                // replacing the value it got on the first pass.
                y = -CAMERA_HEIGHT - (segYStep[1] * player.segOffset >> 12);
                segY[0] = y - (segYStep[0] * 256 >> 12);
            }
            segY[i] = y;
            leftWall[i] = groundLeft[seg];
            rightWall[i] = groundRight[seg];
            // Moves on one 256-deep segment; step * 256 >> 12 is the change across it.
            x += xStep * 256 >> 12;
            y += segYStep[i] * 256 >> 12;
        }
        for (Racer r : all()) {
            // viewSlot is a racer's distance in segments from slot 0. Values of 28 and up fall
            // outside the window, and draw leaves them out.
            r.viewSlot = (r.segment - viewSegments[0] + trackLen) % trackLen;
        }
    }

    static List<Racer> all() {
        // Builds a fresh list on each call: the player, the marker, the first rivalCount rivals
        // and all five pool entries, whether active or not.
        List<Racer> list = new ArrayList<>(List.of(player, marker));
        list.addAll(Arrays.asList(rivals).subList(0, rivalCount));
        list.addAll(Arrays.asList(pool));
        return list;
    }

    static int edge(int seg, int side) {
        // surfaceType bits 2-3 give a lane count for the left side and bits 4-5 for the right;
        // each lane moves the edge in by laneWidth. With halfWidth 1000, laneWidth 200 and 2 left
        // lanes, edge(seg, -1) is -600.
        int lanes = surfaceType[seg] >> (side < 0 ? 2 : 4) & 3;
        return side * (roadHalfWidth - lanes * laneWidth);
    }

    // screen x and y of a point at view slot i, offset along the segment, across x and up y
    static int sx(int i, int off, int x) {
        // Depth is the slot's start plus off, and the sideways drift grows with off. World x 500
        // at depth 1000 with scale 100 lands 50 px right of 120.
        return 120 + ((segXStep[i] * off >> 12) + segX[i] + x) * scale / (segDepth[i] + off);
    }

    static int sy(int i, int off, int y) {
        // Up on screen is minus: a point 1000 below the camera at depth 1000 with scale 100 is
        // drawn 100 rows under horizon.
        return horizon - ((segYStep[i] * off >> 12) + segY[i] + y) * scale / (segDepth[i] + off);
    }

    static void band(int i, int a, int b, Color c) {
        // slot 0 reaches back to just in front of the camera
        int near = i == 0 ? 100 - segDepth[0] : 0;
        screen.setColor(c);
        // A quad at road height 0, from offset near to the slot's far end at 256, between world x
        // a and b.
        screen.fillPolygon(new int[] {sx(i, near, a), sx(i, near, b), sx(i, 256, b), sx(i, 256, a)},
                new int[] {sy(i, near, 0), sy(i, near, 0), sy(i, 256, 0), sy(i, 256, 0)}, 4);
    }

    static void block(int i, int x0, int x1, int y0, int y1, Color c) {
        screen.setColor(c);
        // Corners are sorted, so either order works. The rectangle sits at the slot's start depth
        // and is at least 1 px each way.
        int left = sx(i, 0, Math.min(x0, x1));
        int top = sy(i, 0, Math.max(y0, y1));
        screen.fillRect(left, top, Math.max(1, sx(i, 0, Math.max(x0, x1)) - left), Math.max(1, sy(i, 0, Math.min(y0, y1)) - top));
    }

    static void drawShape(int i, int id, int offset, boolean mirror) {
        for (int p = 0; p < shapeCount[id]; p++) {
            short[] d = shapes[id][p];
            // Only parts of type 1 are drawn: x from d[1], y from d[2], width from d[3], height
            // from d[4]. mirror negates the x span after offset is added.
            if (d[0] == 1) {
                int m = mirror ? -1 : 1;
                block(i, m * (d[1] + offset), m * (d[1] + offset + d[3]), d[2], d[2] + d[4], Color.ORANGE);
            }
        }
    }

    /** The plain road: each view slot, far to near, as a band between the road's edges. */
    static void drawRoad() {
        screen.setColor(new Color(0x70a0e0));
        screen.fillRect(0, 0, 240, 320);
        screen.setColor(new Color(0x3a7a30));
        screen.fillRect(0, horizon, 240, 320 - horizon);
        // Slots are drawn far to near, so nearer bands paint over farther ones.
        for (int i = 26; i >= 0; i--) {
            int seg = viewSegments[i];
            int left = edge(seg, -1);
            int right = edge(seg, 1);
            // Side strips are black for negative ground, grey for positive and grass colour for
            // zero.
            band(i, left - 400, left, leftWall[i] < 0 ? Color.BLACK : leftWall[i] > 0 ? Color.GRAY : new Color(0x3a7a30));
            band(i, right, right + 400, rightWall[i] < 0 ? Color.BLACK : rightWall[i] > 0 ? Color.GRAY : new Color(0x3a7a30));
            // Colours alternate every two segments.
            boolean light = (seg >> 1 & 1) == 0;
            int tile = tileType[seg] & 0x1c0;
            // Tile class is bits 6-8. Classes 128, 320, 384 and 448 get the dark fill, while 192
            // and 256 do not. Otherwise positive terrain is dirt and the rest is tarmac.
            band(i, left, right, tile >= 128 && tile != 192 && tile != 256 ? new Color(0x502010)
                    : terrain[seg] > 0 ? new Color(light ? 0xb09060 : 0xa08050) : new Color(light ? 0x707070 : 0x686868));
            band(i, left - 40, left, light ? Color.WHITE : Color.RED);
            band(i, right, right + 40, light ? Color.WHITE : Color.RED);
            if (seg == 0) {
                band(i, left, right, Color.WHITE);
            }
            // trackFlags packs a type in bits 12-15, a mirror bit at 0x800 and an id in bits 0-10.
            // Type 1 places item id, and type 3 places shape id.
            int type = trackFlags[seg] & 0xf000;
            int id = trackFlags[seg] & 0x7ff;
            if (type == 0x1000) {
                // The item's kind sets its size: the block is that wide and half as tall.
                int half = itemSize[itemType[id] & 0xff] >> 1;
                block(i, itemX[id] - half, itemX[id] + half, 0, half, Color.YELLOW);
            } else if (type == 0x3000) {
                drawShape(i, id & 0x7ff, zOffsets[seg], (trackFlags[seg] & 0x800) != 0);
                // Tile class 64 also draws a pattern, chosen by tileType's low four bits.
                if ((tileType[seg] & 0x1c0) == 64) {
                    int[] pattern = patterns[tileType[seg] & 0xf];
                    for (int p = 1; p <= pattern[0]; p++) {
                        // Each entry packs a shape id in bits 9-15, a period in bits 5-8, a phase
                        // in bits 2-4 and mirror in bit 1; with bits 0 and 1 both set, the shape
                        // is drawn both ways. Period 4 with phase 1 draws on segments 3, 7, 11 and
                        // so on. A period of 0 throws ArithmeticException.
                        int period = pattern[p] >> 5 & 0xf;
                        if ((seg + (pattern[p] >> 2 & 7)) % period == 0) {
                            drawShape(i, pattern[p] >> 9 & 0x7f, 0, (pattern[p] & 2) != 0);
                            if ((pattern[p] & 3) == 3) {
                                drawShape(i, pattern[p] >> 9 & 0x7f, 0, false);
                            }
                        }
                    }
                }
            }
        }
    }

    static void draw() throws Exception {
        // the racers have moved since the frame began: project from where they are now
        fillView();
        Graphics g = screen;
        // Shake moves only the road, racers and dust; the translate is undone before the HUD.
        g.translate(shakeX, shakeY);
        drawRoad();
        List<Racer> seen = new ArrayList<>();
        for (Racer r : all()) {
            // Inactive racers are skipped unless their kind is 7.
            if ((r.active || r.kind == 7) && r.viewSlot <= 27) {
                seen.add(r);
            }
        }
        // Sorted far to near on slot, then offset. Slot 5 offset 10 (key 1290) draws before slot 3
        // offset 200 (key 968). The packing holds only while offsets stay under 256.
        seen.sort((a, b) -> (b.viewSlot << 8 | b.segOffset) - (a.viewSlot << 8 | a.segOffset));
        for (Racer r : seen) {
            // A racer is drawn only when projectTo returns true.
            if (r.projectTo(r.viewSlot)) {
                r.drawShadow();
                r.draw();
            }
        }
        for (int[] d : dust) {
            if (d != null && d[4] > 0) {
                g.setColor(Color.LIGHT_GRAY);
                g.fillRect(d[0], d[1], 2, 2);
            }
        }
        g.translate(-shakeX, -shakeY);
        // Shake lasts one frame, so shakeScreen must be called every frame to keep it.
        shakeX = 0;
        shakeY = 0;
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 10));
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 240, 13);
        g.setColor(Color.WHITE);
        // Lap is capped at raceLaps, because lap runs one past it at the finish.
        g.drawString(String.format("LAP %d/%d POS %d/%d SC %d KO %d %s", Math.min(player.lap, raceLaps), raceLaps, playerRank + 1, rivalCount + 1,
                score, turns, time(raceTime)), 2, 10);
        if (messageTimer > 0) {
            // The timer runs down here in DT steps, so a 4096 timer shows the message for 20
            // frames.
            messageTimer -= DT;
            text(message, 120, 60);
        }
        if (screenId == 48) {
            text("CRASH!", 120, 150);
        }
        if (gameOver) {
            text("FINISH  POS " + (playerRank + 1) + "  " + time(raceTime), 120, 90);
            for (int k = 0; k < finishedCount; k++) {
                // finishOrder holds rival indices in finishing order, with matching times in
                // finishTimes.
                text((k + 1) + ". " + rivals[finishOrder[k]].label + "  " + time(finishTimes[k]), 120, 108 + 14 * k);
            }
        }
    }

    static String time(long ms) {
        // For example, 83450 ms gives 1:23.4.
        return String.format("%d:%02d.%d", ms / 60000, ms / 1000 % 60, ms / 100 % 10);
    }

    static void text(String s, int x, int y) {
        FontMetrics m = screen.getFontMetrics();
        screen.setColor(Color.BLACK);
        // The string is centred on x over a black box padded by 3 px.
        screen.fillRect(x - m.stringWidth(s) / 2 - 3, y - m.getAscent() - 2, m.stringWidth(s) + 6, m.getHeight() + 3);
        screen.setColor(Color.WHITE);
        screen.drawString(s, x - m.stringWidth(s) / 2, y);
    }

    /** A plain box or, for the shadow ids, a dark oval; pickups use ids from 106 up. */
    static void drawSprite(int id, int sc, int x, int y, int flip) {
        // Ids 28 to 105, and ids from 134 up, are flat shadows. sc is in 4096ths, so 2048 gives a
        // 14 by 3 oval.
        boolean flat = id >= 28 && id < 106 || id >= 134;
        int w = (flat ? 28 : 16) * sc >> 12;
        int h = (flat ? 6 : 16) * sc >> 12;
        // Hue steps by 0.13 per id, so neighbouring ids get different colours.
        screen.setColor(flat ? new Color(0, 0, 0, 90) : new Color(Color.HSBtoRGB(id * 0.13f, 0.8f, 1f)));
        if (flat) {
            screen.fillOval(x - w / 2, y - h / 2, w, h);
        } else {
            screen.fillRect(x - w / 2, y - h, w, h);
        }
    }

    static int drawCar(int slot, int pose, int sc, int x, int y, int flip) {
        // slot picks one of five colours, and the pose picks the carFrames size in 4096ths. The
        // pose is returned unchanged.
        screen.setColor(new Color(RIVAL_COLORS[slot]));
        int w = carFrames[pose][0] * sc >> 12;
        int h = carFrames[pose][1] * sc >> 12;
        screen.fillRect(x - w / 2, y - h, Math.max(w, 1), Math.max(h, 1));
        return pose;
    }

    /** Draws text by id with J2ME anchor bits: 1 hcenter, 2 vcenter, 4 left, 8 right, 16 top, 32 bottom. */
    static void drawText(int id, int font, int x, int y, int anchor) {
        FontMetrics m = screen.getFontMetrics();
        int w = m.stringWidth(texts[id]);
        // Anchor 17 (hcenter plus top) moves x left by half the width and y down by the ascent, so
        // x, y mark the top centre.
        x += hud[font].offsetX - ((anchor & 1) != 0 ? w / 2 : (anchor & 8) != 0 ? w : 0);
        y += (anchor & 16) != 0 ? m.getAscent() : (anchor & 32) != 0 ? -m.getDescent() : (anchor & 2) != 0 ? (m.getAscent() - m.getDescent()) / 2 : 0;
        screen.setColor(Color.WHITE);
        screen.drawString(texts[id], x, y);
    }

    static void drawDust(int id, int size, int x, int y, int flip, byte kind) {
        // size is in 4096ths of 6 px.
        int d = 6 * size >> 12;
        // Kind 3 is a yellow spark. Kinds 0 to 2 go through dusty: tan for 1 and 2, pale grey for
        // 0.
        screen.setColor(kind == 3 ? new Color(255, 200, 60) : dusty[kind] ? new Color(180, 150, 100, 160) : new Color(200, 200, 200, 120));
        screen.fillOval(x - d / 2, y - d / 2, d, d);
    }

    static void drawGroundShadow(int x, int y) {
        screen.setColor(new Color(0, 0, 0, 70));
        screen.fillOval(x - 6, y - 2, 12, 4);
    }

    static void drawTrail(int dx, int length, boolean low) {
        screen.setColor(low ? Color.CYAN : Color.WHITE);
        // A vertical line from the player's stored screen point, shifted dx across.
        screen.drawLine(player.screenX + dx, player.screenY, player.screenX + dx, player.screenY + length);
    }

    static void spawnDust(int x, int y, int vx, int vy) {
        // A particle lives 8 frames, and frame moves it by vx, vy on each.
        dust[dustNext] = new int[] {x, y, vx, vy, 8};
        dustNext = (dustNext + 1) % dust.length;
    }

    static void shakeScreen(int dx, int dy) {
        // The values are set, not added, so the last call in a frame wins.
        shakeX = dx;
        shakeY = dy;
    }

    static void showTrick(int id) {
        // Trick texts start at 150, indexed by id; the 4096 timer shows the message for 20 frames.
        // onBigJump uses the same timer with text 155.
        message = texts[150 + id];
        messageTimer = 4096;
    }

    static void onBigJump() {
        message = texts[155];
        messageTimer = 4096;
    }

    static void changeScreen(int next, int after) {
        // The call is ignored while a change is pending or when already on that screen. after is
        // where the crash screen returns to.
        if (nextScreen == 0 && screenId != next) {
            nextScreen = next;
            afterScreen = after;
            screenTimer = screenDelay;
        }
    }

    /** After a knock-down: in mode 2 the race ends once no rival is left. */
    static void endTurn() {
        if (gameMode != 2) {
            return;
        }
        for (int i = 0; i < rivalCount; i++) {
            // A rival still counts while it is active and its crashType is not 10; with no rivals
            // at all, the race ends at once.
            if (rivals[i].active && rivals[i].crashType != 10) {
                return;
            }
        }
        gameOver = true;
    }

    static void setMood(int mood, int volume) {
    }

    static void fadeMusic(int ms) {
    }

    static void playSound(int a, int b, int c, int d) {
    }
}
