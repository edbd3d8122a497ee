/**
 * Holds the state and per-frame rules for every entity that moves along the segmented track: the
 * kind 0 racer drawn by drawPlayer, rivals (kind 1), pickups (kind 4) and markers (kind 7), told
 * apart by kind. A position is a lap, a segment and a 0..255 offset inside it, plus a lateral x;
 * move and moveBy advance it, and trackDistance compares two positions in 1/256-segment units.
 * Contacts found by checkTrack, checkShape and collideWith all go through setState, which sets
 * hit, crashed and hitTimer for updateCrash to count down. projectTo turns the track position into
 * screen fields that draw, drawShadow and the effect routines read. Many static fields (boost
 * charge, flame, dust trail, wobble, slide marker) and World's globals are shared by every
 * instance.
 */
final class Racer {
    /**
     * Selects the behaviour branches: draw() handles kinds 0, 1, 4 and 7 and ignores the rest, and
     * many methods test kind 0, 1 or 4 to choose player, rival or pickup rules.
     */
    int kind;
    boolean active;
    /**
     * Distance band to World.player, chosen each call of updateAi (values 0 to 9), or -1 after
     * reset; nearestAttack only aims at rivals in band 4 or 7.
     */
    int aiState;
    /**
     * Index used for World.drawCar and World.finishOrder, and to stagger thinkFrame so rivals do
     * not all run their one-in-four checks on the same frame.
     */
    int slot;
    /**
     * Whether this rival is racing near the player; in the normal race path updateAi and
     * updateCrash raise or lower World.engagedCount together with it, capped by World.engagedMax
     * when engaging.
     */
    boolean engaged;
    /**
     * Lateral position updateAi steers toward through steerTo; collisions also set it to dodge 100
     * sideways or to a point 150 beside the other racer.
     */
    int targetX;
    /**
     * How an engaged rival reacts in updateAi: 1 chases the player in bands 3, 4 and 5, 3 chases
     * in band 4, both may attack in band 7, and 2 moves beside the player in band 4.
     */
    int behavior;
    /**
     * Cruise speed that updateAi scales from; targetSpeed is kept between a quarter of it and,
     * outside game mode 1, 170 percent of it.
     */
    int baseSpeed;
    /**
     * Wait before the next attack; updateAi lowers it by dt each call, and autopilot in
     * updatePlayer uses it the same way.
     */
    int attackTimer;
    /**
     * Race position among rivals; swapRank exchanges it so that the racer further along holds the
     * smaller number.
     */
    int rank;
    /**
     * A side attack by a racer holding a weapon takes all of the target's health and spends one
     * charge; move drops the level back to 0 once the charges are gone and no attack is running.
     */
    int weaponLevel;
    int weaponCharges;
    /**
     * Set per contact by collideWith; setState uses it to lengthen a state 0 or 10 crash from
     * 12288 to 20480.
     */
    boolean hitByWeapon;
    int health;
    int maxHealth;
    /**
     * Both timers grow by dt each updateAi call and are zeroed whenever the rival passes or is
     * passed by the player; beyond 16384 and 40960 they scale the catch-up and slow-down speeds.
     */
    int behindTimer;
    int aheadTimer;
    /**
     * Set to 12288 by a stun; while positive, move counts it down and rivals aim for only a fifth
     * of their target speed, and updatePlayer halves the steering step.
     */
    int stunTimer;
    /**
     * While positive, move zeroes stunTimer on every call so stuns have no effect; any crash
     * clears it.
     */
    int shieldTimer;
    String label;
    int finishFlag;
    /**
     * Whether this rival is level with or behind the player on the same lap; updateOvertake flips
     * it and moves World.playerRank by one at each flip.
     */
    boolean behindPlayer = false;
    /**
     * Vehicle tuning of at least 16 values: index 0 divides steering response and 1 divides
     * lateral friction in move, 8 is the half-width and 13 the length used in collisions.
     */
    short[] stats;
    int frameCount;
    /**
     * accelRate sets how fast move closes the gap to targetSpeed; coastRate is the slowdown per
     * 4096 of dt when targetSpeed is 0.
     */
    int accelRate;
    int coastRate;
    /**
     * Target speed per gear; updatePlayer reads speedTable[gear] on the ground, with gear 0 while
     * World.keys[2] is held, 1 normally and 2 or more while boosting.
     */
    int[] speedTable;
    int[] gearTable;
    /**
     * Set by the big launches in move; while true, rivals hold launchMin, lateralSpeed no longer
     * moves x, and landing clears it.
     */
    boolean flying;
    /**
     * True when the latest hop started on a rising ramp; updateAnimation then skips the landing
     * and airborne poses.
     */
    boolean rampJump;
    /**
     * -1 when no trick runs; trickPhase goes 0 (start), 1 (hold), 2 (finish) and selects rider
     * animation 34 + 3 * trickId + phase.
     */
    int trickId;
    int trickPhase;
    int trickTimer;
    /**
     * Signed attack counter: set to -8 or 8 and stepped one toward 0 per move call, so an attack
     * lasts eight calls; in side contacts the reach grows by 110 on the side of its sign, negative
     * being the smaller x.
     */
    int attack;
    /**
     * When set, updatePlayer skips the dust-state changes and, after the race, stops the rider in
     * gear 0 and clears the trail.
     */
    boolean ghost;
    /**
     * -1 or 1 while a spin animation plays; updateAnimation sets it back to 0 when the animation
     * ends, and while it is nonzero this racer is neither stunned nor struck by the player's side
     * attacks.
     */
    int spinDir;
    int gear;
    /**
     * Forward speed; move turns it into stepDistance = speed * dt / 4096 / 80, in 1/256 of a
     * segment.
     */
    int speed;
    int targetSpeed;
    int speedDelta;
    int stepDistance;
    /**
     * dustTime counts frames of extra dust after a landing or boost; dustCount is how many
     * particles spawn per frame and is reset to 8 per lean step.
     */
    int dustTime;
    int dustCount;
    /**
     * Divided by stats[1] to give the lateral friction in move; steerTo sets it for rivals, and
     * pickups store the spawning segment or the collector's distance here instead.
     */
    int lateralDrag;
    /**
     * Sideways speed; x changes by lateralSpeed * dt / 4096 on the ground and by half of that
     * while airborne but not flying.
     */
    int lateralSpeed;
    /**
     * Signed lean step; its size widens the collision reach by 6 per step and picks shadow and
     * effect sprites. Pickups keep their sprite index here (106 + item kind).
     */
    int lean;
    int prevLean;
    /**
     * Largest lean updatePlayer will produce; it is lowered by 2 while keys 3 or 4 are held, or
     * keys 7 or 8 in the air, and restored by keys 7 or 8 on the ground.
     */
    int leanLimit = Tables.steps.length;
    int segment;
    int prevSegment;
    /**
     * Index of this racer's segment among the projected view segments; checkTrack runs only while
     * it is 0..27, and the slide marker's slot is found by adding to it.
     */
    int viewSlot;
    /**
     * Lateral position with 0 at the road centre; leftBound and rightBound give the drivable range
     * for the current segment.
     */
    int x;
    int prevX;
    /**
     * Position inside the segment in 1/256 steps, kept within 0..255 by moveBy.
     */
    int segOffset;
    int prevSegOffset;
    /**
     * Height above the road, 0 when grounded; peakHeight keeps the highest point of the current
     * jump and rampHeight the lift added by a ramp.
     */
    int height;
    int peakHeight;
    int rampHeight;
    int lap;
    int prevLap;
    boolean finished;
    /**
     * Written by projectTo: sprite position, the ground line for shadows (screenZ) and a size
     * scale that is 4096 at depth 630.
     */
    int screenX;
    int screenY;
    int screenZ;
    /**
     * False while the current tile's 0x1c0 bits equal 128 or 448, as set at the end of move.
     */
    boolean onSolid = true;
    int screenScale;
    /**
     * Grade of the segment reached by the last move; move compares it with the grade before the
     * step to detect a lip. Pickups store the collector's lateral offset here.
     */
    int slope;
    /**
     * Item effect a pickup gives in collideWith (0 to 6); updateAnimation clears it on racers it
     * animates.
     */
    int pickupType;
    /**
     * height changes by verticalSpeed * dt / 4096 / 80; gravity is the value verticalSpeed is
     * pulled toward while airborne.
     */
    int verticalSpeed;
    int gravity;
    /**
     * Counts consecutive segments steeper than 10 crossed while low; more than one is needed for
     * the big launches in move.
     */
    int climbCount;
    boolean landed;
    int landTimer;
    /**
     * Written by checkOffRoad: 0 on the road, 1 straddling an edge, 2 fully past it; offRoadSide
     * is 1 for the left edge and 2 for the right.
     */
    int offRoad;
    int offRoadSide;
    /**
     * True from setState until updateCrash ends the state; it stops speed control in move and band
     * tactics in updateAi.
     */
    boolean hit;
    /**
     * Set to 4096 after a contact; updateAi keeps its current targetX and skips band tactics until
     * it falls to 0.
     */
    int bumpCooldown;
    int hitTimer;
    boolean crashed;
    /**
     * Left true by checkShape whenever it returns from an overlap; move bounces a crashed racer
     * while it is set.
     */
    boolean touchingShape;
    /**
     * Last state passed to setState; updateAnimation, drawShadow, drawCrashed, move and
     * updateCrash read it to pick crash handling.
     */
    int crashType;
    int facing;
    /**
     * Passes made by rivals while the player was crashed, zeroed at each player crash; from 4 on,
     * a rival behind the player on its lap matches its speed.
     */
    static int crashedPasses;
    int pickupTimer;
    /**
     * Per-lean lists of (x, y, kind bits) byte triples, index 8 - |lean| or 9 while boosting;
     * drawEffects draws a layer at each point whose bits match its mask.
     */
    static byte[][] effectPoints;
    /**
     * Vertical jitter of the rider, rerolled by updateWobble whenever wobbleTimer runs out.
     */
    static int wobble;
    static int wobbleTimer;
    /**
     * A one-shot overlay on the kind 0 racer started when it touches an item with frames:
     * flashTimer counts down from 1638 and drawPlayer plays flashSheet/flashAnim across that span,
     * shifted by flashOffset.
     */
    static int flashTimer;
    static int flashSheet;
    static int flashAnim;
    static int flashOffset;
    /**
     * Half of the kind 0 speed above 261688; move takes it off the effective speed.
     */
    static int overspeed;
    /**
     * While positive, updatePlayer fixes targetSpeed at 455111 and counts it down by dt.
     */
    static int turboTimer = 0;
    /**
     * One overlay animation per racer: sheet, animation, elapsed time and length in dt units, loop
     * flag and priority, where a lower number wins and effectAnim -1 means none.
     */
    int effectSheet;
    int effectAnim;
    int effectTime;
    int effectLength;
    boolean effectLoop;
    int effectPriority;
    /**
     * dustState -1 means off; dustClock counts dt since the lean last reached 2.
     */
    static int dustState;
    static int dustClock;
    /**
     * The shared sheets start null; draw code and playAnim read them, so they have to be assigned
     * before any racer animates or draws.
     */
    static SpriteSheet rankIcons = null;
    static SpriteSheet riderSheet = null;
    static SpriteSheet markerSheet = null;
    static SpriteSheet flameSheet = null;
    /**
     * Lateral shift from the curve applied by the last move call with curve push on; collideWith
     * adds it to the other racer's lateral speed when sizing a side push.
     */
    static int curvePush;
    /**
     * Boost heat from 0 to 49152: boost adds four times World.boostGain per frame and crashes the
     * rider above 49152, while updatePlayer cools it by dt per call.
     */
    static int boostCharge;
    static boolean boosting;
    /**
     * Frames into the boost start animation, up to the frame count of rider animation 17 plus one,
     * wound back down after the boost ends.
     */
    static int boostFrames;
    /**
     * Flame stage 0 to 3 on flameSheet; flameFrame is the frame inside that stage.
     */
    static int flameLevel;
    static int flameFrame;
    /**
     * Speed range mapped to a jump power of 32..95 on the grade-170 launch in move; flying rivals
     * hold launchMin.
     */
    static int launchMax;
    static int launchMin;
    /**
     * Track position and speed of the crash slide marker that drawShadow and drawCrashed draw for
     * kind 0; a negative slideSpeed makes updateCrash reload it from the racer.
     */
    static int slideSpeed;
    static int slideSegment;
    static int slideLap;
    static int slideOffset;
    /**
     * Hover of an uncollected pickup: bobDir 1 or -1 moves height by 10 every 100 of dt between 0
     * and 100, and 0 turns it off.
     */
    int bobDir = 1;
    int bobTime = 0;
    /**
     * A trick is accepted only after the boost key has been released since the last boost.
     */
    static boolean trickReady;
    /**
     * A ring of 15 puffs: remaining and starting life, screen position, sideways drift and type (0
     * dust, 1 spark); trailHead is the next slot to overwrite.
     */
    static int[] trailLife = new int[15];
    static int[] trailMaxLife = new int[15];
    static int[] trailX = new int[15];
    static int[] trailDrift = new int[15];
    static int[] trailY = new int[15];
    static int[] trailType = new int[15];
    static int trailHead = 0;
    /**
     * Added to accelSmoothed to give World.cameraTilt.
     */
    static int tiltOffset = 0;
    /**
     * Set by setState on a kind 0 crash so the next updateCrash scans ahead and decides slideFree.
     */
    static boolean crashStart;
    static boolean slideFree;
    /**
     * Rider animation playback: current animation (-1 none), ticks in the current frame, ticks
     * that frame lasts, frame index, frame count, and whether a non-looping animation has ended.
     */
    int anim = -1;
    int animTick = 0;
    int animFrameTime = 0;
    int animFrame = 0;
    int animFrames = 0;
    boolean animDone = false;

    /**
     * Only the five-entry speed table is allocated here; stats and gearTable stay null until
     * copyFrom or other code fills them, and move, checkTrack and collideWith read stats.
     */
    Racer(int kindIn) {
        kind = kindIn;
        speedTable = new int[5];
        ghost = false;
    }

    /**
     * Resets the position state with reset(0, 0, 0, 0), then copies other's tuning; the gear and
     * stats arrays get fresh copies, so later edits to one racer leave the other alone. other must
     * have a gearTable and at least 16 stats. reset runs before the copy, so the targetSpeed it
     * sets comes from this racer's own speedTable[1].
     */
    final void copyFrom(Racer other) {
        reset(0, 0, 0, 0);
        ghost = other.ghost;
        coastRate = other.coastRate;
        accelRate = other.accelRate;
        for (int i = 0; i < 5; i++) {
            speedTable[i] = other.speedTable[i];
        }
        gearTable = new int[other.gearTable.length];
        for (int i = 0; i < other.gearTable.length; i++) {
            gearTable[i] = other.gearTable[i];
        }
        stats = new short[16];
        for (int i = 0; i < 16; i++) {
            stats[i] = other.stats[i];
        }
        lateralDrag = other.lateralDrag;
        frameCount = other.frameCount;
    }

    /**
     * Runs a pickup each frame. While pickupTimer is negative and it has not been hit it stays in
     * place, with its previous position equal to the current one so collideWith sees no motion,
     * and bobs; otherwise it follows the player through the rise-and-fall arc until the timer runs
     * out.
     */
    final void updatePickup(int dt) {
        if (!active) {
            return;
        }
        if (pickupTimer < 0 && !hit) {
            prevSegOffset = segOffset;
            prevSegment = segment;
            prevX = x;
            prevLap = lap;
            lateralSpeed = 0;
            // Only pickups placed at height 0 bob, since checkTrack sets bobDir to 0 otherwise;
            // the direction flips at 0 and at 100.
            if (bobDir != 0) {
                if (height <= 0) {
                    bobDir = 1;
                } else if (height >= 100) {
                    bobDir = -1;
                }
                bobTime += dt;
                if (bobTime >= 100) {
                    height += 10 * bobDir;
                    bobTime -= 100;
                }
            }
            // A pickup left more than 256, one segment, behind the player is switched off.
            if (distanceTo(World.player) < -256) {
                active = false;
            }
        } else {
            // collected: the pickup rises above the player before vanishing
            x = World.player.x;
            segOffset = World.player.segOffset;
            segment = World.player.segment;
            lap = World.player.lap;
            height = World.player.height + 240;
            // elapsed runs from 0 up to 4915 as the timer counts down; the first half lifts the
            // pickup 0..150 above the +240 base and the second half lowers it again. Example:
            // elapsed 1228 gives +74, elapsed 3686 gives 150 - 75 = +75.
            int elapsed = 4915 - pickupTimer;
            if (elapsed < 2457) {
                height += elapsed * 150 / 2457;
            } else {
                height = height + 150 - (elapsed - 2457) * 150 / 2457;
            }
            pickupTimer -= dt;
            // When the arc ends the entry becomes inactive, so checkTrack's pool search can reuse
            // it.
            if (pickupTimer < 0) {
                active = false;
                crashed = false;
                return;
            }
        }
    }

    /**
     * Draws sprite lean, which checkTrack set to 106 + item kind, at 170 percent of the projected
     * scale; once collected it draws at fixed scale 3276, 15 to the left, with World.drawText id
     * 140 + pickupType beside it.
     */
    private void drawPickup(int sx, int sy, int sc) {
        if (!active) {
            return;
        }
        if (!hit) {
            World.drawSprite(lean, sc * 170 / 100, sx, sy, 0);
            return;
        }
        World.drawSprite(lean, 3276, sx - 15, sy, 0);
        World.hud[0].offsetX = 0;
        World.drawText(140 + pickupType, 0, sx + 3, sy - 5, 36);
    }

    /**
     * Tests whether this racer and other overlap along the track (stats[13] lengths) and across it
     * (half-widths widened by lean and by a running attack), then resolves the contact: pickups
     * are collected, forward and lateral speeds are exchanged, the pair is pushed apart, attacks
     * damage or stun, and each side gets a hit state. Returns true when a contact was handled and
     * false on a miss or when either side cannot collide.
     */
    final boolean collideWith(Racer other) throws Exception {
        // A racer already in a non-crash hit state, or a crashed other, takes no part in a
        // collision.
        if (hit && !crashed) {
            return false;
        }
        if (other.crashed) {
            return false;
        }
        if (World.gameOver) {
            return false;
        }
        // fallingOnto marks a kind 0 other dropping from a jump that peaked at 500 or more onto
        // this low racer from 100 to 400 above and not ahead in segments; in any other case
        // heights more than 100 apart cannot touch.
        int fallingOnto = 0;
        if (other.kind == 0 && other.verticalSpeed < 0 && other.height - height <= 400 && other.height - height >= 100 && other.segment <= segment && other.peakHeight >= 500 && height <= 100) {
            fallingOnto = 1;
        } else if (Math.abs(height - other.height) > 100) {
            return false;
        }
        int side = 0;
        int endOn = 0;
        // When this racer is crashed, other's reach is computed as if it leaned one step past
        // Tables.steps.length, wider than updatePlayer ever leans.
        int otherLean = crashed ? Tables.steps.length + 1 : other.lean;
        // Half-width plus 6 per lean step: stats[8] = 100 with lean -3 reaches 118 on each side.
        int reachLeft = other.stats[8] + 6 * Math.abs(otherLean);
        int reachRight = reachLeft;
        short otherLength = other.stats[13];
        int ownLeft;
        int ownRight;
        short ownLength;
        // A pickup uses a fixed half-width of 150 and length of 200; any other racer is measured
        // with other's dimensions on both sides.
        if (kind == 4) {
            ownLeft = 150;
            ownRight = 150;
            ownLength = 200;
        } else {
            ownLeft = reachLeft;
            ownRight = reachRight;
            ownLength = otherLength;
        }
        // dist is this racer's lead over other in 1/256 segments; the test below checks that this
        // span dist..dist + ownLength overlaps other's span 0..otherLength.
        int dist = distanceTo(other);
        int prevDist = prevDistanceTo(other);
        int front = dist;
        int back = dist + ownLength;
        if (otherLength >= front && back >= 0) {
            // A side contact needs at least 30 of overlap at both ends; anything shallower is
            // end-on. Example with both lengths 200: dist 50 gives back 250 and front 50 ≤ 170, a
            // side contact; dist 190 passes 170, end-on.
            if (back >= 30 && front <= otherLength - 30) {
                side = 1;
                if (fallingOnto != 0) {
                    return false;
                }
            } else {
                endOn = 1;
            }
            // A racer in the middle of an attack reaches 110 further on the side of its attack,
            // but only in side contacts.
            int ownMin = x - ownLeft - (side != 0 && attack < 0 ? 110 : 0);
            int ownMax = x + ownRight + (side != 0 && attack > 0 ? 110 : 0);
            int otherMin = other.x - reachLeft - (side != 0 && other.attack < 0 ? 110 : 0);
            int otherMax = other.x + reachRight + (side != 0 && other.attack > 0 ? 110 : 0);
            if (otherMax >= ownMin && ownMax >= otherMin) {
                // A crashed racer knocks other into state 14 and nothing else is done.
                if (crashed) {
                    other.setState(14);
                    return true;
                }
                // Collection: hit switches updatePickup to the rise arc for pickupTimer = 4915,
                // and the pickup type decides the reward, which goes to World.player and
                // World.score.
                if (kind == 4) {
                    hit = true;
                    switch (pickupType) {
                        case 0:
                            World.score += 1000;
                            break;
                        case 1:
                            World.score += 2500;
                            break;
                        case 2:
                            // Type 2 empties the shared boost charge, so the next boost starts
                            // again from gear 2 far from overheating.
                            boostCharge = 0;
                            break;
                        case 3:
                            World.player.weaponLevel = 1;
                            World.player.weaponCharges = 2;
                            break;
                        case 4:
                            World.player.weaponLevel = 2;
                            World.player.weaponCharges = 2;
                            break;
                        case 5:
                            World.player.weaponLevel = 3;
                            World.player.weaponCharges = 2;
                            break;
                        case 6:
                            World.player.shieldTimer = 40960;
                            break;
                        default:
                            break;
                    }
                    pickupTimer = 4915;
                    // Stores the collector's lateral offset in slope and its track distance in
                    // lateralDrag.
                    slope = other.x - x;
                    lateralDrag = -distanceTo(other);
                    GameUtil.playSfx(17, 1, 1);
                    return true;
                }
                // A negative targetSpeed on this racer only puts other into state 0, with no
                // exchange of speed.
                if (targetSpeed < 0) {
                    other.setState(0);
                    return true;
                }
                // Relative motion over the last step: dx across from the change of x, dz along
                // from stepDistance. Equal motion would divide by zero, so it is treated as a pure
                // forward difference of 1.
                int ownDx = x - prevX;
                int ownDz = stepDistance;
                int otherDx = other.x - other.prevX;
                int otherDz = other.stepDistance;
                int dx = ownDx - otherDx;
                int dz = ownDz - otherDz;
                int dist2 = dx * dx + dz * dz;
                if (dist2 == 0) {
                    dz = 1;
                    dist2 = 1;
                }
                // The squared components become weights in 1/4096 that sum to about 4096. Example
                // dx = 3, dz = 4: dist2 = 25, weightX = 1474, weightZ = 2621.
                int weightX = (dx * dx << 12) / dist2;
                int weightZ = (dz * dz << 12) / dist2;
                // The lateral push is the lateral-speed difference (other's including curvePush)
                // times weightX, at least 500 and signed by dx; the forward push is the speed
                // difference times weightZ, at least 11377 when dz is nonzero, signed by dz and
                // never below -79644.
                int pushX = Math.abs(lateralSpeed - (other.lateralSpeed + curvePush)) * weightX >> 12;
                if (pushX < 500) {
                    pushX = 500;
                }
                if (dx < 0) {
                    pushX = -pushX;
                }
                int pushZ = Math.abs(speed - other.speed) * weightZ >> 12;
                if (dz != 0 && pushZ < 11377) {
                    pushZ = 11377;
                }
                if (dz < 0) {
                    pushZ = -pushZ;
                }
                if (pushZ < -79644) {
                    pushZ = -79644;
                }
                // End-on contacts halve the sideways push and side contacts halve the forward
                // push.
                if (side == 0) {
                    pushX >>= 1;
                }
                if (side != 0) {
                    pushZ >>= 1;
                }
                // A lateral push is applied only if the result stays within 500 of zero; other
                // receives half of it in the opposite direction.
                if (Math.abs(lateralSpeed - pushX) <= 500) {
                    lateralSpeed -= pushX;
                }
                if (Math.abs(other.lateralSpeed - (pushX >> 1)) <= 500) {
                    other.lateralSpeed += pushX >> 1;
                }
                // Forward speed passes from one to the other; if this racer was pushed forward but
                // is still slower, it jumps to 22755 above other's speed.
                speed -= pushZ;
                other.speed += pushZ;
                if (pushZ < 0 && other.speed > speed) {
                    speed = other.speed + 22755;
                }
                // Separates the pair: in a side contact this racer is put 15 outside other's reach
                // on the side it came from, with facing 1 for whichever is on the left and -1 for
                // the one on the right; end-on, it is moved along the track to the end it was at
                // last step, e.g. dist 120 with otherLength 200 after being ahead moves it on by
                // 80.
                if (side != 0) {
                    if (prevX < other.prevX) {
                        x = Math.min(x, other.x - reachLeft - ownRight - 15);
                        facing = 1;
                        other.facing = -1;
                    } else {
                        x = Math.max(x, other.x + reachRight + ownLeft + 15);
                        facing = -1;
                        other.facing = 1;
                    }
                } else if (prevDist > 0 && dist < otherLength) {
                    moveBy(otherLength - dist);
                } else if (prevDist < 0 && dist > 0) {
                    moveBy(-dist);
                }
                int attacked = 0;
                hitByWeapon = false;
                int struck = 0;
                // Against a kind 0 other, the World.nitro flag drains all of this racer's health
                // on any contact.
                if (other.kind == 0) {
                    int loss = 0;
                    if (World.nitro) {
                        loss = this.health;
                        damage(loss);
                    }
                    // other strikes this racer when other's attack points at the side this racer
                    // was on last step. A held weapon, an already stunned or raised target, or
                    // World.pauseAi makes the loss total; otherwise the target is stunned for
                    // 12288 and loses nothing.
                    if (spinDir == 0 && (other.attack > 0 && side != 0 && prevX > other.prevX || other.attack < 0 && side != 0 && prevX < other.prevX)) {
                        attacked = 1;
                        if (other.weaponLevel > 0) {
                            hitByWeapon = true;
                            loss = this.health;
                            other.weaponCharges--;
                        }
                        GameUtil.playSfx(15, 1, 1);
                        if (stunTimer <= 0 && height <= 150) {
                            stunTimer = 12288;
                        } else {
                            loss = this.health;
                        }
                        if (World.pauseAi) {
                            loss = this.health;
                        }
                        damage(loss);
                    }
                    // This racer's attack can stun a low player; hitting a player still stunned
                    // crashes it instead. Stunning also halves accel and, in game mode 1 off track
                    // 50, takes 5 percent off speed.
                    if (other.height <= 50 && other.spinDir == 0 && (attack < 0 && side != 0 && prevX > other.prevX || attack > 0 && side != 0 && prevX < other.prevX)) {
                        if (other.stunTimer > 0) {
                            other.damage(this.health);
                        } else {
                            other.stunTimer = 12288;
                            if (World.gameMode == 1 && World.trackId != 50) {
                                other.speed = other.speed * 95 / 100;
                            }
                            World.accel /= 2;
                        }
                    }
                } else if (other.attack > 0 && side != 0 && prevX > other.prevX || other.attack < 0 && side != 0 && prevX < other.prevX) {
                    // Against another non-kind-0 racer, a side attack from other takes all of this
                    // racer's health and is remembered in struck.
                    damage(this.health);
                    struck = 1;
                }
                // The bump cool-down keeps updateAi from changing targetX right after a contact.
                bumpCooldown = 4096;
                // A surviving racer that was not landed on reacts: side contacts send its target
                // 100 away and give it state 1, 2, 6 or 7 (the spins when it was struck), and its
                // own attack spins other; end-on contacts put it beside other in state 8 and other
                // in state 3. Every path here returns, since side or endOn is always set.
                if (health > 0 && fallingOnto == 0) {
                    if (side != 0 && prevX < other.prevX) {
                        targetX = x - 100;
                        if (attacked != 0) {
                            spinDir = -1;
                            setState(7);
                            queueEffect(30, 1, 2457, false, 2);
                        } else {
                            setState(2);
                        }
                        if (attack > 0) {
                            other.spinDir = -1;
                            other.lateralSpeed += 200;
                            other.setState(6);
                            if (other.kind == 0) {
                                other.queueEffect(30, 0, 2457, false, 2);
                            }
                            return true;
                        }
                        other.setState(1);
                        return true;
                    }
                    if (side != 0) {
                        targetX = x + 100;
                        if (attacked != 0) {
                            spinDir = 1;
                            setState(6);
                            queueEffect(30, 0, 2457, false, 2);
                        } else if (side != 0) {
                            setState(1);
                        }
                        if (attack < 0) {
                            other.spinDir = 1;
                            other.lateralSpeed -= 200;
                            other.setState(7);
                            if (other.kind == 0) {
                                other.queueEffect(30, 1, 2457, false, 2);
                            }
                            return true;
                        }
                        other.setState(2);
                        return true;
                    }
                    if (endOn != 0) {
                        targetX = besideX(other.x);
                        setState(8);
                        other.setState(3);
                        return true;
                    }
                } else {
                    // No health left, or other landed on it: a strike from a rival crashes it with
                    // state 0; otherwise, while this racer's race is still on or in game mode 1,
                    // it crashes and World.turns grows, with state 10 in game mode 2 and 0
                    // otherwise, plus World.setMood(1, 95) in mode 1 before the last 50 segments
                    // off track 50.
                    if (struck != 0) {
                        setState(0);
                        return true;
                    }
                    if (lap <= World.raceLaps || World.gameMode == 1) {
                        if (World.gameMode == 2) {
                            World.turns++;
                            setState(10);
                        } else if (World.gameMode == 1 && World.player.segment < World.trackLen - 50 && World.trackId != 50) {
                            World.turns++;
                            World.setMood(1, 95);
                            setState(0);
                        } else {
                            World.turns++;
                            setState(0);
                        }
                        // Outside game mode 1 the turn ends here through World.endTurn.
                        if (World.gameMode != 1) {
                            World.endTurn();
                        }
                        return true;
                    }
                }
                // Reached only when the block above did not return: no strike, and this racer past
                // World.raceLaps outside game mode 1.
                setState(3);
                other.setState(8);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Checks everything this racer crossed since the last move: for each segment from prevSegment
     * + 1 through segment it tests ground tiles, shapes and pattern shapes, track items and, for
     * kind 0, pickup spawners. Afterwards it keeps kind 0 inside the road edges and walls and
     * crashes rivals in a hit state that have left the road. Each crash is applied through
     * setState followed by a return, ending the scan.
     */
    final void checkTrack() {
        if (World.gameOver) {
            return;
        }
        if (crashed) {
            return;
        }
        // Only racers on the 28 projected view segments are checked.
        if (viewSlot >= 0 && viewSlot <= 27) {
            int reachLeft = stats[8] + 6 * Math.abs(lean);
            int reachRight = stats[8] + 6 * Math.abs(lean);
            int left = x - reachLeft;
            int right = x + reachRight;
            // facing first follows the half of the road the racer is on; hazards below may change
            // it.
            facing = x < 0 ? -1 : 1;
            int seg = prevSegment;
            // Walks forward with wrap-around; when segment equals prevSegment nothing was crossed
            // and the body never runs.
            while (seg != segment) {
                seg = (seg + 1) % World.trackLen;
                short flags = World.trackFlags[seg];
                // The top four bits of a segment's flags give its content: 0x3000 a shape, 0x1000
                // an item, 0x4000 a pickup spawner; the low 11 bits index it.
                int type = flags & 0xf000;
                // Ground-only checks on the tile's 0x1c0 bits: 320 crashes with state 0, 448 and
                // 128 with state 12, 384 with state 11; a tile whose 0x1f0 bits are 272 crashes
                // with state 12 when the racer is past an edge whose World.leftWall[1] or
                // rightWall[1] is negative.
                if (height <= 10) {
                    if ((World.tileType[seg] & 0x1c0) == 320) {
                        setState(0);
                        return;
                    }
                    if ((World.tileType[seg] & 0x1c0) == 448) {
                        setState(12);
                        return;
                    }
                    if ((World.tileType[seg] & 0x1c0) == 128) {
                        setState(12);
                        return;
                    }
                    if ((World.tileType[seg] & 0x1c0) == 384) {
                        setState(11);
                        return;
                    }
                    if ((World.tileType[seg] & 0x1f0) == 272 && (left < leftBound() && World.leftWall[1] < 0 || right > rightBound() && World.rightWall[1] < 0)) {
                        setState(12);
                        return;
                    }
                }
                // A tile whose 0x1f0 bits are 208 throws an off-road racer back with state 0 and
                // speed -34133; a racer on the road skips every other test for that segment.
                if ((World.tileType[seg] & 0x1f0) == 208) {
                    if (offRoad != 0) {
                        setState(0);
                        speed = -34133;
                        return;
                    }
                    continue;
                }
                // Shape segments: bit 0x800 mirrors the shape and the segment's zOffsets entry
                // shifts it. A tile whose 0x1c0 bits are 64 also repeats shapes from the pattern
                // chosen by its low four bits.
                if (type == 12288) {
                    if (checkShape(flags & 0x7ff, seg, (flags & 0x800) != 0, true, reachLeft, reachRight, left, right)) {
                        return;
                    }
                    int tile = World.tileType[seg];
                    if (tile != 0 && (tile & 0x1c0) == 64) {
                        // Each pattern entry packs a shape (7 bits from bit 9), a period (4 bits
                        // from bit 5), a phase (3 bits from bit 2) and sides (2 bits); entry 0 is
                        // the count. A shape sits where seg + phase is a multiple of period, e.g.
                        // period 4 and phase 1 give segments 3, 7, 11; sides bit 1 tests it as is
                        // and bit 2 mirrored.
                        int pattern = tile & 0xf;
                        int count = World.patterns[pattern][0];
                        for (int p = 1; p <= count; p++) {
                            int shape = World.patterns[pattern][p] >> 9 & 0x7f;
                            int period = World.patterns[pattern][p] >> 5 & 0xf;
                            int phase = World.patterns[pattern][p] >> 2 & 7;
                            int sides = World.patterns[pattern][p] & 3;
                            if (shape >= 0 && (seg + phase) % period == 0) {
                                if ((sides == 1 || sides == 3) && checkShape(shape, seg, false, false, reachLeft, reachRight, left, right)) {
                                    return;
                                }
                                if ((sides == 2 || sides == 3) && checkShape(shape, seg, true, false, reachLeft, reachRight, left, right)) {
                                    return;
                                }
                            }
                        }
                    }
                    continue;
                }
                // Item segments: the width comes from World.itemSize by item kind, and a zero
                // width ends the whole scan for this call.
                if (type == 4096) {
                    int item = flags & 0x7ff;
                    short itemPos = World.itemX[item];
                    int itemKind = World.itemType[item] & 0xff;
                    int itemWidth = World.itemSize[itemKind];
                    if (itemWidth == 0) {
                        return;
                    }
                    int itemLeft = itemPos - (itemWidth >> 1);
                    int itemRight = itemPos + (itemWidth >> 1);
                    // Both overlaps positive means the racer's span left..right meets the item's
                    // span.
                    int overlapLeft = itemRight - left;
                    int overlapRight = right - itemLeft;
                    if (overlapLeft > 0 && overlapRight > 0) {
                        // Items without frames act by World.itemBehavior: 0 is solid, 1 quarters
                        // speed and target, 2 halves them, 3 sets lateral speed to 100 per lean
                        // step; each then continues with the next segment.
                        if (World.itemFrames[itemKind] == null) {
                            switch (World.itemBehavior[itemKind]) {
                                case 0:
                                    // Grazing a solid item by less than 100 on either side puts
                                    // the racer just outside it and bounces it with state 1 or 2
                                    // while the scan goes on; a deeper hit shifts the racer by
                                    // whole segments counted from seg to segment, less its offset,
                                    // and crashes it with state 0.
                                    if (overlapLeft < 100) {
                                        x = itemRight + reachLeft;
                                        prevX = x;
                                        setState(1);
                                        continue;
                                    }
                                    if (overlapRight < 100) {
                                        x = itemLeft - reachRight;
                                        prevX = x;
                                        setState(2);
                                        continue;
                                    }
                                    moveBy(-segOffset + (segment - seg << 8));
                                    setState(0);
                                    return;
                                case 1:
                                    speed >>= 2;
                                    targetSpeed >>= 2;
                                    continue;
                                case 2:
                                    speed >>= 1;
                                    targetSpeed >>= 1;
                                    continue;
                                case 3:
                                    lateralSpeed = 100 * lean;
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        // Items with frames start the shared flash overlay for 1638 of dt and play
                        // a sound; flashOffset is the item's lateral offset scaled by World.scale
                        // / 630.
                        flashSheet = World.itemFrames[itemKind][0];
                        flashAnim = World.itemFrames[itemKind][1];
                        flashTimer = 1638;
                        flashOffset = (itemPos - x) * World.scale / 630;
                        World.playSound(1638, 0, 1, 2);
                    }
                    continue;
                }
                // Pickup spawners, for kind 0 only: the item is placed 28 segments ahead in the
                // first inactive entry of the five in World.pool, except on the last lap when that
                // spot would reach the track end.
                if (kind == 0 && type == 16384) {
                    int item = flags & 0x7ff;
                    short itemPos = World.itemX[item];
                    int itemKind = World.itemType[item] & 0xff;
                    if (lap >= World.raceLaps && seg + 28 >= World.trackLen) {
                        continue;
                    }
                    for (int n = 0; n < 5; n++) {
                        Racer pickup = World.pool[n];
                        if (!pickup.active) {
                            pickup.pickupType = World.itemStats[itemKind][1];
                            // Game mode 3 keeps only type 2 items and co-op with World.slots[0]
                            // equal to 0 spawns none; in both cases the chosen entry stays
                            // inactive and the search stops.
                            if (World.gameMode == 3 && pickup.pickupType != 2) {
                                pickup.active = false;
                                break;
                            }
                            if (World.coop && World.slots[0] == 0) {
                                pickup.active = false;
                                break;
                            }
                            pickup.active = true;
                            pickup.hit = false;
                            pickup.segment = seg + 28;
                            pickup.lap = lap;
                            // A spot past the track end wraps onto the next lap, e.g. seg 980 on a
                            // 1000-segment track gives segment 8 of lap + 1.
                            if (pickup.segment >= World.trackLen) {
                                pickup.segment -= World.trackLen;
                                pickup.lap++;
                            }
                            pickup.segOffset = 0;
                            pickup.x = itemPos;
                            pickup.height = World.itemSpeed[itemKind];
                            // World.itemSpeed gives the start height; only items starting at 0
                            // bob.
                            if (pickup.height == 0) {
                                pickup.bobDir = 1;
                                pickup.bobTime = 0;
                            } else {
                                pickup.bobDir = 0;
                            }
                            // The prev fields match the new spot, so collideWith sees no motion on
                            // the first frame.
                            pickup.prevSegment = pickup.segment;
                            pickup.prevSegOffset = pickup.segOffset;
                            pickup.prevX = pickup.x;
                            pickup.prevLap = pickup.lap;
                            // lean holds the sprite drawPickup uses and lateralDrag the spawner's
                            // segment.
                            pickup.lean = 106 + itemKind;
                            pickup.lateralDrag = seg;
                            // A spawner fills one pool entry at most; with all five active nothing
                            // spawns.
                            break;
                        }
                    }
                }
            }
            if (!crashed) {
                // The surface type's low two bits tell which edges are open: 1 left, 2 right, 3
                // both.
                int edge = World.surfaceType[segment] & 3;
                boolean openLeft = edge == 3 || edge == 1;
                boolean openRight = edge == 3 || edge == 2;
                // Kind 0 is held between the bounds widened by twice World.laneMargin; near the
                // ground an open edge narrows that limit to 100 inside the bound, and a closed
                // edge with a negative wall entry widens it by only one laneMargin.
                if (kind == 0) {
                    int marginLeft = World.laneMargin << 1;
                    int marginRight = World.laneMargin << 1;
                    if (height < 100) {
                        if (openLeft) {
                            if (kind == 0) {
                                marginLeft = -100;
                            } else {
                                marginLeft = -200;
                            }
                        } else if (World.leftWall[1] < 0) {
                            marginLeft = World.laneMargin;
                        }
                        if (openRight) {
                            if (kind == 0) {
                                marginRight = -100;
                            } else {
                                marginRight = -200;
                            }
                        } else if (World.rightWall[1] < 0) {
                            marginRight = World.laneMargin;
                        }
                    }
                    int limitLeft = leftBound() - marginLeft;
                    int limitRight = rightBound() + marginRight;
                    // Crossing a limit on the ground against a closed edge with a negative wall
                    // crashes with state 5; otherwise the racer bounces with state 1 or 2, a
                    // lateral speed of 300 away from that edge, and x placed back on the limit.
                    if (left < limitLeft) {
                        if (World.leftWall[1] < 0 && height == 0 && !openLeft) {
                            facing = -1;
                            setState(5);
                            return;
                        }
                        setState(1);
                        lateralSpeed = 300;
                        x = limitLeft + reachLeft;
                        return;
                    }
                    if (right > limitRight) {
                        if (World.rightWall[1] < 0 && height == 0 && !openRight) {
                            facing = 1;
                            setState(5);
                            return;
                        }
                        lateralSpeed = -300;
                        setState(2);
                        x = limitRight - reachRight;
                        return;
                    }
                } else if (hit && (offRoad == 1 && offRoadSide == 1 && openLeft || offRoad == 1 && offRoadSide == 2 && openRight || offRoad == 2)) {
                    // A rival in a hit state that has left the road over an open edge, or is fully
                    // past either edge, loses all health, adds a turn and crashes with state 10 in
                    // game mode 2 or 0 otherwise, ending the turn outside mode 1.
                    damage(health);
                    if (World.gameMode == 2) {
                        World.turns++;
                        setState(10);
                    } else {
                        World.turns++;
                        setState(0);
                    }
                    if (World.gameMode != 1) {
                        World.endTurn();
                    }
                }
            }
            return;
        }
    }

    /**
     * Puts the racer into a hit state and sets its consequences. States 1, 2, 3, 6, 7, 8, 13, 14
     * and any unlisted value are light hits with hitTimer 819 that leave crashed false; 0, 4, 5,
     * 9, 10, 11 and 12 are crashes with a longer hitTimer. updateCrash counts hitTimer down and
     * clears hit and crashed when the state ends.
     */
    private void setState(int state) {
        // A kind 0 racer without health always takes the full state 0 crash.
        if (kind == 0 && health <= 0) {
            state = 0;
        }
        hit = true;
        crashed = false;
        this.crashType = state;
        // Side bounces: kind 0 shows the sheet 29 effect (animation 1 for state 1, 0 for state 2)
        // unless it is attacking; other kinds lean 1 or -1.
        if (state == 1) {
            if (kind == 0) {
                if (attack == 0) {
                    queueEffect(29, 1, 2457, false, 1);
                }
            } else {
                lean = 1;
            }
            hitTimer = 819;
        } else if (state == 2) {
            if (kind == 0) {
                if (attack == 0) {
                    queueEffect(29, 0, 2457, false, 1);
                }
            } else {
                lean = -1;
            }
            hitTimer = 819;
        } else if (state == 6) {
            // Spins 6 and 7 change kind 0's lateral speed by +100 or -100; other kinds lean
            // instead.
            if (kind == 0) {
                lateralSpeed += 100;
            } else {
                lean = 1;
            }
            hitTimer = 819;
        } else if (state == 7) {
            if (kind == 0) {
                lateralSpeed -= 100;
            } else {
                lean = -1;
            }
            hitTimer = 819;
        } else if (state == 13) {
            if (kind == 0 && attack == 0) {
                queueEffect(29, 2, 2457, false, 1);
            }
            hitTimer = 819;
        } else if (state == 14) {
            if (kind == 0 && attack == 0) {
                queueEffect(29, 2, 2457, false, 1);
            }
            hitTimer = 819;
        } else if (state == 3) {
            // State 3 on a rival sets its target 150 to the right of its own x while the shared
            // boosting flag is set.
            if (kind == 0) {
                if (attack == 0) {
                    queueEffect(29, 2, 2457, false, 1);
                }
            } else if (boosting) {
                targetX = besideX(x);
            }
            hitTimer = 819;
        } else if (state == 8) {
            if (kind == 0 && attack == 0) {
                queueEffect(29, 2, 2457, false, 1);
            }
            hitTimer = 819;
        } else if (state != 0 && state != 10) {
            // State 9 stops the racer outright; 5, 11 and 12 stop only the sideways motion, and 11
            // also faces -1. For kind 0 all four drop to gear 1 and end boosting; other kinds are
            // healed so they restart with full health.
            if (state == 9) {
                crashed = true;
                hitTimer = 12288;
                lateralSpeed = 0;
                speed = 0;
                targetSpeed = 0;
                if (kind == 0) {
                    gear = 1;
                    World.sparkTimerAdj = 6144;
                    boosting = false;
                    World.playSound(1638, 0, 1, 4);
                } else {
                    heal();
                }
            } else if (state == 5) {
                crashed = true;
                hitTimer = 12288;
                lateralSpeed = 0;
                if (kind == 0) {
                    gear = 1;
                    boosting = false;
                    World.sparkTimerAdj = 6144;
                } else {
                    heal();
                }
            } else if (state == 11) {
                crashed = true;
                hitTimer = 12288;
                lateralSpeed = 0;
                facing = -1;
                if (kind == 0) {
                    gear = 1;
                    boosting = false;
                    World.sparkTimerAdj = 6144;
                    World.playSound(1638, 0, 1, 4);
                } else {
                    heal();
                }
            } else if (state == 12) {
                crashed = true;
                hitTimer = 12288;
                lateralSpeed = 0;
                if (kind == 0) {
                    gear = 1;
                    boosting = false;
                    World.sparkTimerAdj = 6144;
                } else {
                    heal();
                }
            } else if (state == 4) {
                // State 4 marks a crash without touching speed, health or gear.
                crashed = true;
                hitTimer = 12288;
            } else {
                hitTimer = 819;
            }
        } else {
            // States 0 and 10: the crash lasts 12288, or 20480 after a weapon hit, and
            // lateralSpeed is sized so that, ignoring decay, moving at it for the whole crash
            // would carry the racer 2x sideways to -x. Example x = 300, hitTimer 12288: (-600 <<
            // 12) / 12288 = -200.
            crashed = true;
            if (hitByWeapon) {
                hitTimer = 20480;
            } else {
                hitTimer = 12288;
            }
            lateralSpeed = (-(x * 2) << 12) / hitTimer;
            if (kind == 0) {
                gear = 1;
                World.sparkTimerAdj = 6144;
                boosting = false;
                World.playSound(1638, 0, 2, 4);
            } else if (state != 10) {
                // State 10 leaves a rival with no health, while state 0 heals it.
                heal();
            }
        }
        // Any crash cancels stun and shield.
        if (crashed) {
            stunTimer = 0;
            shieldTimer = 0;
        }
        // A kind 0 crash also arms the slide scan in updateCrash, aims lateral speed at -x on a
        // tile whose 0x1c0 bits are 192, fades the music while World.jingle is set, and restarts
        // the count of rival passes.
        if (kind == 0) {
            if (crashed) {
                crashStart = true;
                if ((World.tileType[segment] & 0x1c0) == 192) {
                    lateralSpeed = -x;
                }
                if (World.jingle) {
                    World.fadeMusic(2000);
                }
                crashedPasses = 0;
                GameUtil.playSfx(14, 1, 1);
                return;
            }
            if (state == 6 || state == 7) {
                GameUtil.playSfx(15, 1, 1);
            }
        }
    }

    /**
     * Tests the racer's box, x from left to right and y from height to height + 240, against the
     * parts of shape shapeId on segment seg, and applies the response of the current row. Parts
     * are read in order: code 10 starts a row with its flags, codes 6, 7, 8 and 12 set x offset, y
     * offset, frame and flip, and codes 1, 2, 3, 4, 14 and 15 give geometry whose bounding box is
     * tested. Returns true when the racer crashed and the caller must stop scanning.
     */
    private boolean checkShape(int shapeId, int seg, boolean mirror, boolean useTrackOffset, int reachLeft, int reachRight, int left, int right) {
        int minX = 0;
        int maxX = 0;
        int minY = 0;
        int maxY = 0;
        int bottom = height;
        int top = height + 240;
        // Direct shapes are shifted by the segment's zOffsets entry; pattern shapes start at 0.
        int offsetX = useTrackOffset ? World.zOffsets[seg] : 0;
        short offsetY = 0;
        short frame = 0;
        int frameRow = -1;
        int offsetXRow = -1;
        int offsetYRow = -1;
        int flip = 0;
        // touchingShape stays true on every early return and is cleared only when the walk ends
        // without a response.
        touchingShape = true;
        int blockedLeft = 0;
        int blockedRight = 0;
        int blockedTop = 0;
        int blockedBottom = 0;
        int inRow = 0;
        int rowFlags = 0;
        for (int part = 0; part < World.shapeCount[shapeId]; part++) {
            short[] data = World.shapes[shapeId][part];
            // Row flags used below: 32 crashes a racer outside the lane bounds, 2 and 4 block the
            // left and right faces, 8 and 0x10 the top and bottom, 0x40 throws the racer back on a
            // crash, and 1 keeps scanning after a face bounce but crashes on a deep hit.
            if (data[0] == 10) {
                inRow = 1;
                rowFlags = data[1];
                if (rowFlags == 32) {
                    // A row flagged 32 crashes with state 0 and speed -34133 when x is beyond the
                    // lane bounds, facing the side it left by.
                    if (x < leftBound()) {
                        facing = -1;
                        setState(0);
                        speed = -34133;
                        return true;
                    }
                    if (x > rightBound()) {
                        facing = 1;
                        setState(0);
                        speed = -34133;
                        return true;
                    }
                }
                if (mirror) {
                    // mirrored shapes swap the left and right blocking bits
                    rowFlags = (rowFlags & ~6) | ((rowFlags & 2) << 1 | (rowFlags & 4) >> 1);
                }
            } else {
                if (data[0] == 12) {
                    flip = data[1] >> 12 & 0xf;
                } else {
                    // Offset and frame parts remember their index so that a later overlap can
                    // write a marker back into that part.
                    if (data[0] == 6) {
                        offsetX += data[2];
                        offsetXRow = part;
                        continue;
                    }
                    if (data[0] == 7) {
                        offsetY = data[2];
                        offsetYRow = part;
                        continue;
                    }
                    if (data[0] == 8) {
                        frame = data[2];
                        frameRow = part;
                        continue;
                    }
                    if (data[0] == 9) {
                        continue;
                    }
                    if (data[0] == 1) {
                        // Geometry met before the first row part is ignored.
                        if (inRow == 0) {
                            continue;
                        }
                        int x1;
                        int x0;
                        // Mirroring reflects about x = 0, so the box's far edge becomes x1 and the
                        // width is subtracted from it.
                        if (mirror) {
                            x1 = -data[1] - offsetX;
                            x0 = x1 - data[3];
                        } else {
                            x0 = data[1] + offsetX;
                            x1 = x0 + data[3];
                        }
                        int y0 = data[2] + offsetY;
                        int y1 = y0 + data[4];
                        minX = Math.min(x0, x1);
                        maxX = Math.max(x0, x1);
                        minY = Math.min(y1, y0);
                        maxY = Math.max(y1, y0);
                    } else if (data[0] == 2) {
                        if (inRow == 0) {
                            continue;
                        }
                        // Y values are 14-bit signed: the low 14 bits are kept and values above
                        // 8191 wrap negative, e.g. 16368 becomes -16.
                        int ya = data[2] & 0x3fff;
                        if (ya > 8191) {
                            ya -= 16384;
                        }
                        int y0 = ya + offsetY;
                        int yb = data[4] & 0x3fff;
                        if (yb > 8191) {
                            yb -= 16384;
                        }
                        int y1 = yb + offsetY;
                        int yc = data[6] & 0x3fff;
                        if (yc > 8191) {
                            yc -= 16384;
                        }
                        int y2 = yc + offsetY;
                        int x0 = data[1] + offsetX;
                        int x1 = data[3] + offsetX;
                        int x2 = data[5] + offsetX;
                        if (mirror) {
                            x0 = -x0;
                            x1 = -x1;
                            x2 = -x2;
                        }
                        minX = Math.min(Math.min(x0, x1), x2);
                        maxX = Math.max(Math.max(x0, x1), x2);
                        minY = Math.min(Math.min(y0, y1), y2);
                        maxY = Math.max(Math.max(y0, y1), y2);
                    } else if (data[0] == 4) {
                        // Code 4 stores six values per frame; the current frame picks the group,
                        // and a negative frame skips the part.
                        if (inRow == 0 || frame < 0) {
                            continue;
                        }
                        int ya = data[2 + 6 * frame] & 0x3fff;
                        if (ya > 8191) {
                            ya -= 16384;
                        }
                        int y0 = ya + offsetY;
                        int yb = data[4 + 6 * frame] & 0x3fff;
                        if (yb > 8191) {
                            yb -= 16384;
                        }
                        int y1 = yb + offsetY;
                        int yc = data[6 + 6 * frame] & 0x3fff;
                        if (yc > 8191) {
                            yc -= 16384;
                        }
                        int y2 = yc + offsetY;
                        int x0 = data[1 + 6 * frame] + offsetX;
                        int x1 = data[3 + 6 * frame] + offsetX;
                        int x2 = data[5 + 6 * frame] + offsetX;
                        if (mirror) {
                            x0 = -x0;
                            x1 = -x1;
                            x2 = -x2;
                        }
                        minX = Math.min(Math.min(x0, x1), x2);
                        maxX = Math.max(Math.max(x0, x1), x2);
                        minY = Math.min(Math.min(y0, y1), y2);
                        maxY = Math.max(Math.max(y0, y1), y2);
                    } else if (data[0] == 3) {
                        if (inRow == 0) {
                            continue;
                        }
                        // Code 3 uses 13-bit unsigned y values.
                        int y0 = (data[2] & 0x1fff) + offsetY;
                        int y1 = (data[4] & 0x1fff) + offsetY;
                        int x0;
                        int x1;
                        if (mirror) {
                            x0 = -data[1] - offsetX;
                            x1 = -data[3] - offsetX;
                        } else {
                            x0 = data[1] + offsetX;
                            x1 = data[3] + offsetX;
                        }
                        minX = Math.min(x0, x1);
                        maxX = Math.max(x0, x1);
                        minY = Math.min(y0, y1);
                        maxY = Math.max(y0, y1);
                    } else {
                        if (data[0] != 14 && data[0] != 15 || inRow == 0) {
                            continue;
                        }
                        int ya = data[2] & 0x3fff;
                        if (ya > 8191) {
                            ya -= 16384;
                        }
                        int yb = data[4] & 0x3fff;
                        if (yb > 8191) {
                            yb -= 16384;
                        }
                        int yc = data[6] & 0x3fff;
                        if (yc > 8191) {
                            yc -= 16384;
                        }
                        int yd = data[8] & 0x3fff;
                        if (yd > 8191) {
                            yd -= 16384;
                        }
                        int xa = data[1];
                        int xb = data[3];
                        int xc = data[5];
                        int xd = data[7];
                        // Mirroring or flip 1 negates and swaps corners a with b and c with d,
                        // with their y values, so the corners stay in the same order after the
                        // reflection.
                        if (mirror || flip == 1) {
                            int oldA = xa;
                            int oldC = xc;
                            xa = -xb;
                            xb = -oldA;
                            xc = -xd;
                            xd = -oldC;
                            int oldYa = ya;
                            ya = yb;
                            yb = oldYa;
                            int oldYc = yc;
                            yc = yd;
                            yd = oldYc;
                        }
                        int x0 = xa + offsetX;
                        int x1 = xb + offsetX;
                        int x2 = xc + offsetX;
                        int x3 = xd + offsetX;
                        int y0 = ya + offsetY;
                        int y1 = yb + offsetY;
                        int y2 = yc + offsetY;
                        int y3 = yd + offsetY;
                        minX = Math.min(Math.min(Math.min(x0, x1), x2), x3);
                        maxX = Math.max(Math.max(Math.max(x0, x1), x2), x3);
                        minY = Math.min(Math.min(Math.min(y0, y1), y2), y3);
                        maxY = Math.max(Math.max(Math.max(y0, y1), y2), y3);
                    }
                }
                // All four overlaps positive means the racer's box intersects the part's bounding
                // box.
                int overLeft = maxX - left;
                int overRight = right - minX;
                int overBottom = maxY - bottom;
                int overTop = top - minY;
                if (overLeft > 0 && overRight > 0 && overBottom > 0 && overTop > 0) {
                    // When the frame part is marked 2 in slot 4, or an offset part in slot 6, the
                    // contact writes 1 into the slot before it and returns without blocking.
                    if (frameRow >= 0 && World.shapes[shapeId][frameRow][4] == 2) {
                        World.shapes[shapeId][frameRow][3] = 1;
                        return false;
                    }
                    if (offsetXRow >= 0 && World.shapes[shapeId][offsetXRow][6] == 2) {
                        World.shapes[shapeId][offsetXRow][5] = 1;
                        return false;
                    }
                    if (offsetYRow >= 0 && World.shapes[shapeId][offsetYRow][6] == 2) {
                        World.shapes[shapeId][offsetYRow][5] = 1;
                        return false;
                    }
                    // A shallow contact, under 100, with a left-blocking face while the racer lies
                    // entirely left of x = 0 puts it just right of the part. If an opposite face
                    // was already hit in this call it crashes; otherwise it bounces with state 1,
                    // and only rows flagged 1 keep scanning.
                    if (overLeft < 100 && (rowFlags & 2) != 0 && right < 0) {
                        x = maxX + reachLeft;
                        prevX = x;
                        if (blockedRight != 0) {
                            if ((rowFlags & 0x40) != 0) {
                                speed = -34133;
                            }
                            setState(0);
                            return true;
                        }
                        // Far outside the lane, kind 0 gets a lateral speed of 1000.
                        if (left < leftBound() - World.laneMargin && kind == 0) {
                            lateralSpeed = 1000;
                        }
                        setState(1);
                        if ((rowFlags & 1) == 0) {
                            return false;
                        }
                        blockedLeft = 1;
                    } else if (overRight < 100 && (rowFlags & 4) != 0 && left > 0) {
                        x = minX - reachRight;
                        prevX = x;
                        if (blockedLeft != 0) {
                            if ((rowFlags & 0x40) != 0) {
                                speed = -34133;
                            }
                            setState(0);
                            return true;
                        }
                        if (right > rightBound() + World.laneMargin && kind == 0) {
                            lateralSpeed = 1000;
                        }
                        setState(2);
                        if ((rowFlags & 1) == 0) {
                            return false;
                        }
                        blockedRight = 1;
                    } else if (overTop < 20 && (rowFlags & 8) != 0) {
                        // Top and bottom faces use a 20-unit depth instead and give states 13 and
                        // 14, with the same pinning rule.
                        if (blockedBottom != 0) {
                            if ((rowFlags & 0x40) != 0) {
                                speed = -34133;
                            }
                            setState(0);
                            return true;
                        }
                        setState(13);
                        if ((rowFlags & 1) == 0) {
                            return false;
                        }
                        blockedTop = 1;
                    } else if (overBottom < 20 && (rowFlags & 0x10) != 0) {
                        if (blockedTop != 0) {
                            if ((rowFlags & 0x40) != 0) {
                                speed = -34133;
                            }
                            setState(0);
                            return true;
                        }
                        setState(14);
                        if ((rowFlags & 1) == 0) {
                            return false;
                        }
                        blockedBottom = 1;
                    } else {
                        // A deep hit: rows flagged 1 shift the racer by segments as checkTrack
                        // does for solid items and crash it; 0x40 throws it back; otherwise the
                        // side, bottom and top flags pick a bounce and scanning stops.
                        if ((rowFlags & 1) != 0) {
                            moveBy(-segOffset + (segment - seg << 8));
                            setState(0);
                            return true;
                        }
                        if ((rowFlags & 0x40) != 0) {
                            speed = -34133;
                            setState(0);
                            return true;
                        }
                        if ((rowFlags & 2) != 0 && right < 0) {
                            x = maxX + reachLeft;
                            prevX = x;
                            if (left < leftBound() - World.laneMargin && kind == 0) {
                                lateralSpeed = 1000;
                            }
                            facing = -1;
                            setState(1);
                            return false;
                        }
                        if ((rowFlags & 4) != 0 && left > 0) {
                            x = minX - reachRight;
                            prevX = x;
                            if (right > rightBound() + World.laneMargin && kind == 0) {
                                lateralSpeed = 1000;
                            }
                            facing = 1;
                            setState(2);
                            return false;
                        }
                        if ((rowFlags & 0x10) != 0) {
                            setState(14);
                            return false;
                        }
                        if ((rowFlags & 8) != 0) {
                            setState(13);
                            return false;
                        }
                    }
                }
            }
        }
        touchingShape = false;
        return false;
    }

    /**
     * Draws sprite 0 at scale 4096, shifted by -(2x * parallax / 4096) with parallax being
     * screenScale from draw, then markerSheet frame 0 at the projected point. Example x 100,
     * parallax 2048: shift -100.
     */
    private void drawMarker(int mx, int my, int parallax) {
        World.drawSprite(0, 4096, mx + -((x << 1) * parallax >> 12), my, 0);
        markerSheet.draw(World.screen, 0, mx, my, 0);
    }

    /**
     * Projects this racer through view slot view: the slot's depth, x and y are interpolated by
     * segOffset using per-slot steps, then divided by depth around screen x 120 and World.horizon.
     * Returns false, leaving the screen fields as they were, when the point is at depth 0 or
     * behind.
     */
    final boolean projectTo(int view) {
        int depth = (World.segDepthStep[view] * segOffset >> 12) + World.segDepth[view];
        if (depth <= 0) {
            return false;
        }
        int px = (World.segXStep[view] * segOffset >> 12) + x + World.segX[view];
        int py = (World.segYStep[view] * segOffset >> 12) + World.segY[view] + rampHeight;
        // Example with World.scale 256, depth 1024 and px 400: sx = 120 + 100 = 220.
        int sx = 120 + px * World.scale / depth;
        int groundY = World.horizon - py * World.scale / depth;
        int sy;
        // Airborne racers are raised by height, while screenZ keeps the ground line for the
        // shadow.
        if (height == 0) {
            sy = groundY;
        } else {
            int raised = py + height;
            sy = World.horizon - raised * World.scale / depth;
        }
        // Scale is 2580480 / depth: 4096 at depth 630, 2048 at 1260.
        int sc = 2580480 / depth;
        screenX = sx;
        screenY = sy;
        // On track 44 at speed 91022 or more the sprite jitters by a small random offset each
        // frame.
        if (World.trackId == 44 && speed >= 91022) {
            screenX += GameUtil.randRange(-1, 1);
            screenY += GameUtil.randRange(-1, 2);
        }
        screenZ = groundY;
        screenScale = sc;
        // Kind 1 is drawn at half size with World.nitro and double size with World.itemEquipped.
        if (kind == 1) {
            if (World.nitro) {
                screenScale /= 2;
            } else if (World.itemEquipped) {
                screenScale *= 2;
            }
        }
        return true;
    }

    /**
     * Dispatches by kind using the screen fields from the last successful projectTo; markers get
     * screenScale as their parallax.
     */
    final void draw() throws Exception {
        switch (kind) {
            case 0:
                drawPlayer(screenX, screenY);
                return;
            case 1:
                drawRival(screenX, screenY, screenScale);
                return;
            case 4:
                drawPickup(screenX, screenY, screenScale);
                return;
            case 7:
                drawMarker(screenX, screenY, screenScale);
                return;
            default:
                return;
        }
    }

    /**
     * Plays animation animId as a progress bar over length: frame = time * frames / length, held
     * on the last frame with true returned once it would pass it. Example: 6 frames, length 2457,
     * time 1228 gives frame 2.
     */
    private static boolean drawProgress(SpriteSheet sheet, int animId, int px, int py, int time, int length) {
        boolean done = false;
        int frames = sheet.count(animId);
        int frame = time * frames / length;
        if (frame > frames - 1) {
            frame = frames - 1;
            done = true;
        }
        sheet.drawFrame(World.screen, animId, frame, px, py, 0);
        return done;
    }

    /**
     * Shown only while this racer is no more than 300 behind the player. Ranks at or after
     * World.playerRank are shifted up one icon, e.g. with playerRank 2, rank 1 shows icon 1 and
     * rank 2 icon 3.
     */
    private void drawRankIcon(int ix, int iy) {
        if (distanceTo(World.player) > -300) {
            int icon = rank;
            if (World.playerRank <= rank) {
                icon++;
            }
            int frame = World.frameTick % rankIcons.count(icon);
            rankIcons.drawFrame(World.screen, icon, frame, ix, iy - 4, 0);
        }
    }

    /**
     * Draws the ground shadow, whose size shrinks by 8 per unit of height down to screenScale /
     * 16: screenScale 4096 gives 3296 at height 100 and the floor 256 at height 500. Crashes other
     * than types 11 and 12 use sprites 37 and 38, kind 0 placing 37 at the separate slide marker;
     * otherwise sprite 28 + |lean| is drawn, mirrored by lean, plus sprite 34 while a shield runs.
     */
    final void drawShadow() {
        if (crashed && crashType != 12 && crashType != 11) {
            if (kind != 0) {
                int size = Math.max(screenScale - (height << 3), screenScale >> 4);
                World.drawSprite(37, size, screenX, screenZ, facing < 0 ? 0 : 1);
                World.drawSprite(38, size, screenX, screenZ, facing < 0 ? 0 : 1);
                return;
            }
            // segsAhead is the slide marker's lead over the racer in segments, added to viewSlot
            // to find the marker's slot; nothing is drawn when that slot is outside 0..26 or at
            // depth 0 or behind.
            int segsAhead = (slideLap - lap) * World.trackLen + (slideSegment - segment);
            int view = viewSlot + segsAhead;
            int depth;
            if (view >= 0 && view < 27 && (depth = (World.segDepthStep[view] * slideOffset >> 12) + World.segDepth[view]) > 0) {
                int px = (World.segXStep[view] * slideOffset >> 12) + x + World.segX[view];
                int py = (World.segYStep[view] * slideOffset >> 12) + World.segY[view] + rampHeight;
                int sx = 120 + px * World.scale / depth;
                int sy;
                if (height == 0) {
                    sy = World.horizon - py * World.scale / depth;
                } else {
                    int raised = py + height;
                    sy = World.horizon - raised * World.scale / depth;
                }
                int sc = 2580480 / depth;
                World.drawSprite(37, Math.max(sc - (height << 3), sc >> 4), sx, sy, facing < 0 ? 0 : 1);
                World.drawSprite(38, Math.max(screenScale - (height << 3), screenScale >> 4), screenX, screenZ, facing < 0 ? 0 : 1);
                return;
            }
        } else {
            int size = Math.max(screenScale - (height << 3), screenScale >> 4);
            // A racer in gear 0 at speed 0 gets a 190 percent shadow unless World.flags[0] is 1.
            if (World.flags[0] != 1 && gear == 0 && speed == 0) {
                size = size * 190 / 100;
            }
            World.drawSprite(28 + Math.abs(lean), size, screenX, screenZ, lean < 0 ? 0 : 1);
            if (shieldTimer > 0) {
                World.sprites[34].drawFrame(World.screen, 0, World.frameTick % World.sprites[34].count(0), screenX, screenZ, 0);
            }
        }
    }

    /**
     * Starts the effect when none plays or when priority is numerically lower than the current
     * one; equal or higher priorities are dropped. stopEffect resets the priority to 100, so any
     * lower value wins next.
     */
    private void queueEffect(int sheet, int animId, int length, boolean loop, int priority) {
        if (this.effectAnim == -1 || this.effectPriority > priority) {
            this.effectSheet = sheet;
            this.effectAnim = animId;
            effectTime = 0;
            this.effectLength = length;
            this.effectLoop = loop;
            this.effectPriority = priority;
        }
    }

    /**
     * Sheet 29 effects become mask bits for drawEffects: lean picks bit 4 or 8 and drawEffects
     * maps the bits back by lean, so animation 0 or 1 is drawn as itself on either lean and
     * animation 2 draws both. Other sheets play once through drawProgress at the racer.
     */
    private void drawEffect(int ex, int ey) {
        if (effectSheet >= 0 && effectAnim >= 0) {
            if (effectSheet == 29) {
                int bits = 0;
                if (effectAnim == 1 || effectAnim == 2) {
                    bits = lean <= 0 ? 4 : 8;
                }
                if (effectAnim == 0 || effectAnim == 2) {
                    bits |= lean <= 0 ? 8 : 4;
                }
                drawEffects(bits, wobble);
                return;
            }
            drawProgress(World.sprites[effectSheet], effectAnim, ex, ey, effectTime, effectLength);
        }
    }

    /**
     * Advances the effect by dt; looping effects wrap by effectLength, others stop once effectTime
     * passes effectLength.
     */
    private void tickEffect(int dt) {
        if (effectAnim >= 0) {
            effectTime += dt;
            if (effectTime > effectLength) {
                if (effectLoop) {
                    effectTime -= effectLength;
                    return;
                }
                stopEffect();
            }
        }
    }

    final void stopEffect() {
        effectAnim = -1;
        effectTime = 0;
        effectPriority = 100;
    }

    /**
     * Kind 0 draws the rider's current animation and, unless the crash type is 11 or 12, the crash
     * sprite (animation 54 when facing -1, else 51) at the projected slide marker, skipped when
     * the marker is out of view. Other kinds draw car pose 2, flipped unless facing is 1.
     */
    private void drawCrashed(int cx, int cy) {
        if (kind == 0) {
            drawRider(cx, cy, World.tint, 0);
            int crashAnim = facing == -1 ? 54 : 51;
            if (crashType != 12 && crashType != 11) {
                int segsAhead = (slideLap - lap) * World.trackLen + (slideSegment - segment);
                int view = viewSlot + segsAhead;
                int depth;
                if (view >= 0 && view < 27 && (depth = (World.segDepthStep[view] * slideOffset >> 12) + World.segDepth[view]) > 0) {
                    int px = (World.segXStep[view] * slideOffset >> 12) + x + World.segX[view];
                    int py = (World.segYStep[view] * slideOffset >> 12) + World.segY[view] + rampHeight;
                    int sx = 120 + px * World.scale / depth;
                    int sy;
                    if (height == 0) {
                        sy = World.horizon - py * World.scale / depth;
                    } else {
                        int raised = py + height;
                        sy = World.horizon - raised * World.scale / depth;
                    }
                    int sc = 2580480 / depth;
                    riderSheet.drawScaled(crashAnim, animFrame, sc, sx, sy, 0, World.tint);
                    return;
                }
            }
        } else {
            int flip = facing == 1 ? 0 : 1;
            World.drawCar(slot, 2, screenScale, cx, cy, flip);
        }
    }

    /**
     * Health never goes below 0, so taking this.health always leaves exactly 0.
     */
    private void damage(int amount) {
        health -= amount;
        if (health < 0) {
            health = 0;
        }
    }

    final void heal() {
        health = maxHealth;
    }

    /**
     * Clamps target to the road minus the half-width and returns target - x, which move uses as
     * the lateral speed to approach. Rivals also set lateralDrag to that offset shifted right by
     * 6, e.g. 640 gives 10.
     */
    private int steerTo(int target) {
        short halfWidth = stats[8];
        int min = leftBound() + halfWidth;
        int max = rightBound() - halfWidth;
        if (target < min) {
            target = min;
        } else if (target > max) {
            target = max;
        }
        int offset = target - x;
        if (kind != 0) {
            lateralDrag = offset >> 6;
        }
        return offset;
    }

    /**
     * A point 150 from pos on this racer's side of it; when x equals pos the right side is chosen.
     */
    private int besideX(int pos) {
        return pos + (x < pos ? -150 : 150);
    }

    private int besidePlayer() {
        return x + (x < World.player.x ? -150 : 150);
    }

    /**
     * Runs one rival for a frame. Game mode 3 paces the rival along the centre at the speed the
     * target time needs; track 50 keeps it tied beside the player; otherwise it picks a distance
     * band to the player, sets targetX and a wanted speed from the band and its behavior, applies
     * catch-up and pack spacing, clamps and moves. Finished rivals, or all rivals after a game
     * over, coast to a stop.
     */
    final void updateAi(int dt) throws Exception {
        if (!active) {
            return;
        }
        // True one frame in four, offset by slot.
        boolean thinkFrame = (World.frameTick + slot & 3) == 0;
        tickEffect(dt);
        Racer player = World.player;
        if (World.gameMode == 3) {
            // The rival restarts at segment 0 on the player's lap whenever the player begins a new
            // lap, and idles once it has finished its own lap.
            if (!World.gameOver && player.lap > 0) {
                if (player.prevLap != player.lap) {
                    engaged = true;
                    segment = 0;
                    segOffset = 0;
                    prevSegment = 0;
                    lap = player.lap;
                    prevLap = lap;
                    return;
                }
                if (prevLap != lap) {
                    engaged = false;
                    return;
                }
                prevSegment = segment;
                prevLap = lap;
                x = 0;
                // baseSpeed = 2097152000 / ((goal time - World.startTime) * 100 / segments left).
                // Example: 40960 between goal and start with 500 segments left gives 8192, then
                // 256000. On lap 1 or earlier the first recorded finish replaces targetTime when
                // it is later.
                this.baseSpeed = (int) (2097152000L
                        / (((lap <= 1 && World.finishTimes[0] > World.targetTime ? World.finishTimes[0] : World.targetTime) - World.startTime) * 100L / (World.trackLen - segment)));
                stepDistance = (this.baseSpeed * dt >> 12) / 80;
                if (stepDistance > 0) {
                    moveBy(stepDistance);
                }
                // Lean follows curves of magnitude 5 or more, opposite in sign to the curve.
                if (World.curve[segment] <= -5) {
                    lean = 1;
                    return;
                }
                if (World.curve[segment] >= 5) {
                    lean = -1;
                    return;
                }
                lean = 0;
                return;
            }
            engaged = false;
            return;
        }
        if (!finished && !World.gameOver) {
            int playerX = player.x;
            if (attackTimer > 0) {
                attackTimer -= dt;
            }
            if (bumpCooldown > 0) {
                bumpCooldown -= dt;
                if (bumpCooldown < 0) {
                    bumpCooldown = 0;
                }
            }
            aheadTimer += dt;
            behindTimer += dt;
            // Track 50 ties the rival to the player: more than 40 segments ahead or more than 10
            // behind, it is moved to 10 segments behind the player; ahead it runs at 80 percent of
            // the player's speed, behind at 120, level it matches and may attack. It is healed and
            // held on the ground every frame.
            if (World.trackId == 50) {
                int segGap = segmentGap(lap, segment, player.lap, player.prevSegment);
                aiState = 8;
                if (crashed) {
                    targetSpeed = 0;
                    move(dt, 0, false);
                    updateAnimation();
                    return;
                }
                engaged = true;
                // spacing is twice the player's reach; the rival aims that far to the player's
                // side and attacks when within 110 beyond it.
                int spacing = (player.stats[8] + 6 * Math.abs(player.lean)) * 2;
                if (segGap > 0) {
                    if (segGap > 40) {
                        segment = player.segment - 10;
                        if (segment >= 0) {
                            lap = player.lap;
                        } else {
                            segment += World.trackLen;
                            lap = player.lap - 1;
                        }
                    }
                    if (lap > player.lap) {
                        lap = player.lap;
                    }
                    targetSpeed = player.targetSpeed * 80 / 100;
                    speed = player.speed * 80 / 100;
                } else if (segGap < 0) {
                    if (segGap < -10) {
                        segment = player.segment - 10;
                        if (segment >= 0) {
                            lap = player.lap;
                        } else {
                            segment += World.trackLen;
                            lap = player.lap - 1;
                        }
                    }
                    if (lap > player.lap) {
                        lap = player.lap;
                    }
                    targetSpeed = player.targetSpeed * 120 / 100;
                    speed = player.speed * 120 / 100;
                } else {
                    lap = player.lap;
                    aiState = 7;
                    if (Math.abs(lean) <= 2 && attack == 0 && attackTimer <= 0 && !World.pauseAi) {
                        if (x > player.x && x - player.x - spacing < 110) {
                            attack = -8;
                            attackTimer = 4096;
                        } else if (x < player.x && player.x - x - spacing < 110) {
                            attack = 8;
                            attackTimer = 4096;
                        }
                    }
                    targetSpeed = player.targetSpeed;
                    speed = player.speed;
                }
                if (!hit) {
                    targetX = x < playerX ? playerX - spacing : playerX + spacing;
                }
                // The clamp always yields 4096, so speed becomes targetSpeed in one step.
                speed += Math.min(Math.max(11377, 0), 4096) * (targetSpeed - speed) >> 12;
                move(dt, steerTo(targetX), false);
                updateAnimation();
                height = 0;
                verticalSpeed = 0;
                heal();
                return;
            }
            // A crashed rival only coasts, keeps the overtake bookkeeping and animates.
            if (crashed) {
                targetSpeed = 0;
                move(dt, 0, false);
                updateOvertake();
                updateAnimation();
                return;
            }
            // gap is the rival's lead over the player in 1/256 segments. Bands: above 7668 is 2,
            // above 7168 is 8, above 512 is 0, above 256 is 1, above 64 is 4, above -64 is 7,
            // above -256 is 5, above -1012 is 3, and anything lower 9.
            int gap = trackDistance(lap, segment, segOffset, player.prevLap, player.prevSegment, player.prevSegOffset);
            if (gap > 7668) {
                aiState = 2;
            } else if (gap > 7168) {
                aiState = 8;
            } else if (gap > 512) {
                aiState = 0;
            } else if (gap > 256) {
                aiState = 1;
            } else if (gap > 64) {
                aiState = 4;
            } else if (gap > -64) {
                aiState = 7;
            } else if (gap > -256) {
                aiState = 5;
            } else if (gap > -1012) {
                aiState = 3;
            } else if (gap <= -1012) {
                aiState = 9;
            }
            if (World.gameMode == 1) {
                engaged = true;
                World.engagedCount = 1;
            }
            // Rivals roam within ±200 on tiles whose 0x1c0 bits are 192 and within two thirds of
            // the road half-width elsewhere; out of bump cool-down a new random target is drawn
            // once the target is reached or the rival is outside that range.
            int roam = (World.tileType[segment] & 0x1c0) == 192 ? 200 : World.roadHalfWidth * 2 / 3;
            int roamMin = -roam;
            if (bumpCooldown == 0) {
                targetX = targetX != x && x < roam && x > roamMin ? targetX : GameUtil.randRange(roamMin, roam);
            }
            // wanted drops half a percent per segment of lead: 10 segments ahead (gap 2560) gives
            // 95 percent of baseSpeed, 10 behind gives 105.
            int wanted = this.baseSpeed * (100 - (gap >> 8) / 2) / 100;
            targetSpeed = wanted;
            if (engaged) {
                // Engaged tactics per band run only outside a hit and bump cool-down.
                if (!hit && bumpCooldown == 0) {
                    switch (aiState) {
                        // Bands 2 and 9, far ahead and far behind, disengage the rival outside
                        // game mode 1.
                        case 2:
                            if (World.gameMode != 1) {
                                engaged = false;
                                World.engagedCount--;
                            }
                            wanted = this.baseSpeed;
                            break;
                        case 3:
                        case 5:
                            if (behavior == 1) {
                                targetX = player.x;
                                wanted = player.speed;
                                break;
                            }
                            targetX = besidePlayer();
                            break;
                        case 4:
                            if (behavior != 1 && behavior != 3) {
                                if (behavior == 2) {
                                    targetX = besidePlayer();
                                }
                                break;
                            }
                            targetX = player.x;
                            wanted = player.speed;
                            break;
                        case 7:
                            if (behavior != 1 && behavior != 3) {
                                wanted = player.speed;
                                break;
                            }
                            // Band 7 attacks when GameUtil.randRange(0, 60) falls below
                            // World.aggression and the rival is nearly upright and idle: it
                            // strikes toward the player when within 110 past twice the player's
                            // reach. In mode 1 a left attack waits
                            // Tables.attackDelays[World.level] scaled by 4096 / 1000 and a right
                            // one 2048.
                            if (attackTimer <= 0 && GameUtil.randRange(0, 60) < World.aggression) {
                                if (Math.abs(lean) <= 2 && attack == 0) {
                                    int reach = (player.stats[8] + 6 * Math.abs(player.lean)) * 2;
                                    if (x > player.x && x - player.x - reach < 110) {
                                        attack = -8;
                                        if (World.gameMode == 1) {
                                            attackTimer = (Tables.attackDelays[World.level] << 12) / 1000;
                                        } else {
                                            attackTimer = 4915;
                                        }
                                    } else if (x < player.x && player.x - x - reach < 110) {
                                        attack = 8;
                                        if (World.gameMode == 1) {
                                            attackTimer = 2048;
                                        } else {
                                            attackTimer = 4915;
                                        }
                                    }
                                }
                                targetX = player.x;
                                wanted = player.speed;
                                // While the player is not stopped in gear 0 and not boosting, the
                                // clamp is 4096, so speed jumps straight to wanted.
                                if (player.gear != 0 && !boosting) {
                                    speed += Math.min(Math.max(11377, 0), 4096) * (wanted - speed) >> 12;
                                }
                                break;
                            }
                            targetX = besidePlayer();
                            break;
                        case 9:
                            if (World.gameMode != 1) {
                                engaged = false;
                                World.engagedCount--;
                            }
                            targetX = besidePlayer();
                            break;
                        default:
                            break;
                    }
                    // Catch-up: ahead of the player while World.playerRank is above 1 (or in mode
                    // 1), wanted drops to 90 percent after 16384 and 60 percent after 40960 of dt;
                    // behind while playerRank is below rivalCount - 1, it rises to 120 or 160
                    // percent, or in mode 1 speed jumps to 100, 130 or 150 percent of baseSpeed.
                    if (gap > 0 && (World.playerRank > 1 || World.gameMode == 1)) {
                        if (aheadTimer > 40960) {
                            wanted = wanted * 60 / 100;
                        } else if (aheadTimer > 16384) {
                            wanted = wanted * 90 / 100;
                        }
                    } else if (gap < 0 && (World.playerRank < World.rivalCount - 1 || World.gameMode == 1)) {
                        if (behindTimer > 40960) {
                            if (World.gameMode == 1) {
                                if (aiState == 9) {
                                    wanted = this.baseSpeed * 150 / 100;
                                } else {
                                    wanted = this.baseSpeed * 130 / 100;
                                }
                                speed += Math.min(Math.max(22755, 0), 4096) * (wanted - speed) >> 12;
                            } else {
                                wanted = wanted * 160 / 100;
                            }
                        } else if (behindTimer > 16384) {
                            if (World.gameMode == 1) {
                                wanted = this.baseSpeed;
                                speed += Math.min(Math.max(22755, 0), 4096) * (wanted - speed) >> 12;
                            } else {
                                wanted = wanted * 120 / 100;
                            }
                        }
                    }
                }
            } else {
                // Disengaged rivals are repositioned rather than raced: band 0 jumps 2 segments
                // ahead per call at 150 percent of the player's speed, band 5 drops 2 behind at
                // half, bands 3 and 8 engage while World.engagedCount is below engagedMax, band 2
                // halves wanted and band 9 raises it by half.
                switch (aiState) {
                    case 0:
                        wanted = player.speed * 150 / 100;
                        moveBy(512);
                        break;
                    case 2:
                        wanted = wanted * 50 / 100;
                        break;
                    case 3:
                        if (World.engagedCount < World.engagedMax) {
                            engaged = true;
                            World.engagedCount++;
                            wanted = player.speed * 110 / 100;
                            aheadTimer = 0;
                            behindTimer = 0;
                        }
                        break;
                    case 5:
                        wanted = player.speed * 50 / 100;
                        moveBy(-512);
                        break;
                    case 8:
                        if (World.engagedCount < World.engagedMax) {
                            engaged = true;
                            World.engagedCount++;
                            wanted = player.speed * 90 / 100;
                            aheadTimer = 0;
                            behindTimer = 0;
                        }
                        break;
                    case 9:
                        wanted = wanted * 150 / 100;
                        break;
                    default:
                        break;
                }
            }
            if (World.gameMode == 1) {
                // In mode 1 a rival behind a boosting player takes the player's target at once,
                // and during the first 16384 of raceTime it aims 40 percent above it.
                if (boosting && gap < 0 && wanted < player.targetSpeed) {
                    wanted = player.targetSpeed;
                    speed += Math.min(Math.max(34133, 0), 4096) * (wanted - speed) >> 12;
                }
                if (World.raceTime < 16384L) {
                    wanted = player.targetSpeed * 140 / 100;
                }
            } else if (aiState != 7 && thinkFrame) {
                // Outside mode 1, one frame in four each active, uncrashed rival spaces the pack:
                // having been ahead of it within 1000 (2000 with four engaged) raises wanted by
                // half, behind within that range halves it; rank 0 stops reacting after 40960 of
                // dt ahead. It may also attack a rival within 200 while ahead of the player.
                for (int r = 0; r < World.rivalCount; r++) {
                    Racer rival = World.rivals[r];
                    if (rival.active && !rival.crashed) {
                        int range = 1000;
                        if (World.engagedCount >= 4) {
                            range = 2000;
                        }
                        int prevGap = prevDistanceTo(rival);
                        if (rank != 0 || aheadTimer <= 40960) {
                            if (prevGap > 0 && prevGap < range) {
                                wanted = wanted * 150 / 100;
                            } else if (prevGap < 0 && prevGap > -range) {
                                wanted = wanted * 50 / 100;
                            }
                        }
                        int dist = distanceTo(rival);
                        if (World.frameTick > 30 && gap > 0 && dist > -200 && dist < 200 && height < 50 && attackTimer <= 0 && rival.attack == 0
                                && Math.abs(lean) <= 2 && attack == 0) {
                            int reach = (player.stats[8] + 6 * Math.abs(player.lean)) * 2;
                            if (x > rival.x && x - rival.x - reach < 110) {
                                attack = -8;
                                attackTimer = 2048;
                            } else if (x < rival.x && rival.x - x - reach < 110) {
                                attack = 8;
                                attackTimer = 2048;
                            }
                        }
                    }
                }
            }
            // Flying rivals hold launchMin; otherwise wanted is kept at least a quarter of
            // baseSpeed and, outside mode 1, at most 170 percent.
            if (flying) {
                targetSpeed = launchMin;
                speed = launchMin;
            } else if (wanted < this.baseSpeed >> 2) {
                targetSpeed = this.baseSpeed >> 2;
            } else if (wanted > this.baseSpeed * 170 / 100 && World.gameMode != 1) {
                targetSpeed = this.baseSpeed * 170 / 100;
            } else {
                targetSpeed = wanted;
            }
            // Overrides in order: a player in gear 0 and not crashed fixes baseSpeed; the last 150
            // segments of the final lap cap it at baseSpeed; four passes of a crashed player make
            // a rival behind it match its speed; applySlope scales, then a penalty over 81920
            // replaces that with baseSpeed; a finished rival stops.
            if (player.gear == 0 && !player.crashed) {
                targetSpeed = this.baseSpeed;
            }
            if (World.player.lap == World.raceLaps && World.player.segment > World.trackLen - 150 && targetSpeed > this.baseSpeed) {
                targetSpeed = this.baseSpeed;
            }
            if (player.lap == lap && behindPlayer && crashedPasses >= 4) {
                speed = player.speed;
            }
            applySlope();
            if (World.penaltyTime > 81920L) {
                targetSpeed = this.baseSpeed;
            }
            if (lap > World.raceLaps) {
                targetSpeed = 0;
                gear = 0;
            }
            move(dt, steerTo(targetX), false);
            updateOvertake();
            // Lean mirrors half the curve, capped at 7, and is held while a hit runs.
            if (flying) {
                lean = 0;
            } else if (hitTimer <= 0) {
                lean = -(World.curve[segment] / 2);
                if (Math.abs(lean) > 7) {
                    lean = (lean >= 0 ? 1 : -1) * 7;
                }
            }
            // Rival tricks: rising above 300 while flying with no trick, the rival waits out
            // trickTimer and starts a random trick with an 819 hold; phases advance on animDone
            // and on the hold running out, and a finished trick leaves 2048 before the next.
            if (verticalSpeed > 0 && height > 300 && flying && trickId == -1) {
                if (trickTimer > 0) {
                    trickTimer -= dt;
                } else {
                    trickTimer = 819;
                    trickId = GameUtil.randRange(0, 4);
                    trickPhase = 0;
                }
            } else if (trickId != -1) {
                if (trickPhase == 0 && animDone) {
                    trickPhase++;
                } else if (trickPhase == 1) {
                    trickTimer -= dt;
                    if (trickTimer < 0) {
                        trickPhase++;
                    }
                } else if (trickPhase == 2 && animDone) {
                    trickId = -1;
                    trickTimer = 2048;
                }
            }
            // The finish is recorded once, on the call in which the lap passed World.raceLaps,
            // except in modes 2 and 3.
            if (lap > World.raceLaps) {
                finished = true;
                if (lap != prevLap && World.gameMode != 3 && World.gameMode != 2) {
                    World.finishOrder[World.finishedCount] = slot;
                    World.finishTimes[World.finishedCount] = World.raceTime;
                    World.finishedCount++;
                }
            }
            updateAnimation();
            return;
        }
        // A finished rival, or any rival after a game over, engages if there is room and coasts to
        // a stop upright.
        if (!engaged && World.engagedCount < World.engagedMax) {
            engaged = true;
            World.engagedCount++;
        }
        targetSpeed = 0;
        lateralSpeed = 0;
        lean = 0;
        move(dt, 0, false);
        updateAnimation();
    }

    /**
     * Crashed rivals draw their crash pose. In game mode 3 the pose follows attack (3, flipped by
     * its side) or lean (1); elsewhere pose 0. The rank icon sits above the car frame during the
     * race, outside mode 3 and tracks 47 and 50; the effect overlay is drawn last.
     */
    private void drawRival(int rx, int ry, int sc) {
        if (!active) {
            return;
        }
        int pose = 0;
        int flip = 0;
        if (crashed) {
            drawCrashed(rx, ry);
        } else {
            if (World.gameMode == 3) {
                if (attack != 0) {
                    pose = 3;
                    flip = attack < 0 ? 0 : 1;
                } else {
                    pose = lean == 0 ? 0 : 1;
                    flip = lean < 0 ? 0 : 1;
                }
            }
            int frame = World.drawCar(slot, pose, sc, rx, ry, flip);
            // lift is the low byte of the frame's second entry scaled by sc, e.g. 40 at scale 2048
            // gives 20.
            int lift = (World.carFrames[frame][1] & 0xff) * sc >> 12;
            if (lap <= World.raceLaps && World.raceTime > 0L && World.gameMode != 3 && World.trackId != 50 && World.trackId != 47) {
                drawRankIcon(rx, ry - lift);
            }
        }
        drawEffect(rx, ry);
    }

    /**
     * Keeps rank order equal to track order for this pair: whichever is ahead by lap, then
     * segment, then segOffset takes the smaller rank, the two values being swapped with XOR.
     * Exactly level positions give this racer the larger rank.
     */
    final void swapRank(Racer other) {
        if (lap > other.lap) {
            if (rank > other.rank) {
                rank ^= other.rank;
                other.rank ^= rank;
                rank ^= other.rank;
                return;
            }
        } else if (lap == other.lap) {
            if (segment > other.segment) {
                if (rank > other.rank) {
                    rank ^= other.rank;
                    other.rank ^= rank;
                    rank ^= other.rank;
                    return;
                }
            } else if (segment == other.segment) {
                if (segOffset > other.segOffset) {
                    if (rank > other.rank) {
                        rank ^= other.rank;
                        other.rank ^= rank;
                        rank ^= other.rank;
                        return;
                    }
                } else if (rank < other.rank) {
                    rank ^= other.rank;
                    other.rank ^= rank;
                    rank ^= other.rank;
                    return;
                }
            } else if (rank < other.rank) {
                rank ^= other.rank;
                other.rank ^= rank;
                rank ^= other.rank;
                return;
            }
        } else if (rank < other.rank) {
            rank ^= other.rank;
            other.rank ^= rank;
            rank ^= other.rank;
        }
    }

    /**
     * Tracks passes with the player on the same lap: moving ahead clears behindPlayer and raises
     * World.playerRank, dropping level or behind sets it and lowers playerRank, and both restart
     * the ahead and behind timers. Passes made across a lap boundary are not counted.
     */
    private void updateOvertake() {
        Racer player = World.player;
        if (lap <= World.raceLaps) {
            if (lap == player.lap && (segment > player.segment || segment == player.segment && segOffset > player.segOffset) && behindPlayer) {
                if (World.gameMode == 1 && World.player.segment > World.trackLen - 50 && !World.gameOver) {
                    World.setMood(0, 95);
                }
                // Passing a crashed player adds one to crashedPasses.
                if (player.crashed) {
                    crashedPasses++;
                }
                behindPlayer = false;
                World.playerRank++;
                aheadTimer = 0;
                behindTimer = 0;
                return;
            }
            if (lap == player.lap && (segment < player.segment || segment == player.segment && segOffset <= player.segOffset) && !behindPlayer) {
                if (World.gameMode == 1 && World.player.segment < World.trackLen - 50 && !World.gameOver) {
                    World.setMood(1, 95);
                }
                behindPlayer = true;
                World.playerRank--;
                behindTimer = 0;
                aheadTimer = 0;
            }
        }
    }

    /**
     * Places the racer at the given lap, segment and offset, moves it on by distance (which may
     * cross segments and laps), then copies the result into the prev fields so nothing counts as
     * crossed. It clears jump, trick, hit and weapon state, selects gear 1 and its target speed,
     * and resets the shared boost and flame fields for all racers.
     */
    final void reset(int startLap, int startSegment, int startOffset, int distance) {
        lean = 0;
        x = 0;
        prevX = x;
        lap = startLap;
        segment = startSegment;
        segOffset = startOffset;
        finished = false;
        moveBy(distance);
        weaponLevel = 0;
        weaponCharges = 0;
        prevLap = lap;
        prevSegOffset = segOffset;
        prevSegment = segment;
        flying = false;
        spinDir = 0;
        trickId = -1;
        stunTimer = 0;
        shieldTimer = 0;
        boostFrames = 0;
        flameLevel = 0;
        flameFrame = 0;
        height = 0;
        verticalSpeed = 0;
        dustTime = 0;
        dustCount = 4;
        slope = 0;
        pickupType = 0;
        speed = 0;
        speedDelta = 0;
        stepDistance = 0;
        gear = 1;
        targetSpeed = speedTable[gear];
        hit = false;
        bumpCooldown = 0;
        hitTimer = 0;
        crashed = false;
        lateralSpeed = 0;
        lean = 0;
        prevLean = lean;
        if (kind == 0) {
            wobble = 0;
            wobbleTimer = 1228;
        }
        aiState = -1;
        offRoad = 0;
    }

    /**
     * After this, methods that read stats or speedTable, copyFrom included, cannot run on this
     * racer until the arrays are assigned again.
     */
    final void release() {
        speedTable = null;
        stats = null;
        System.gc();
    }

    /**
     * Runs the racer steered from World.keys for a frame: tricks while flying, steering that
     * builds World.accel and World.steerHold, attacks, braking, boosting, the target speed for the
     * gear and road position, then move and the landing, dust, lean and health updates. After a
     * game over, or in game mode 4 past the last lap on the ground, it instead brakes to a stop
     * and drifts toward the centre.
     */
    final void updatePlayer(int dt) {
        prevLean = lean;
        tickEffect(dt);
        if (flashTimer > 0) {
            flashTimer -= dt;
        }
        if (!World.gameOver && (World.gameMode != 4 || height != 0 || lap <= World.raceLaps)) {
            // On the ground steer is 0, so move applies no steering; in the air it keeps lateral
            // speed growing by a sixteenth per 4096 of dt, e.g. 320 becomes 340 at dt 4096.
            boolean grounded = height == 0;
            int steer;
            if (grounded) {
                steer = 0;
            } else {
                steer = lateralSpeed + ((lateralSpeed >> 4) * dt >> 12);
            }
            // A negative key value is read as a release and a positive one as a press.
            byte boostKey = World.keys[1];
            boolean boostReleased = boostKey < 0;
            boolean boostPressed = boostKey > 0;
            if (flying) {
                // Tricks start only above 300, with none running and after a boost-key release;
                // each key picks a trick, a later key in the list overriding an earlier one.
                if (height > 300 && trickId == -1 && trickReady) {
                    if (World.keys[3] == 1) {
                        trickId = 0;
                        trickTimer = 3;
                    }
                    if (World.keys[1] == 1) {
                        trickId = 1;
                        trickTimer = 1;
                    }
                    if (World.keys[2] == 1) {
                        trickId = 2;
                        trickTimer = 2;
                    }
                    if (World.keys[4] == 1) {
                        trickId = 3;
                        trickTimer = 4;
                    }
                    if (World.keys[5] == 1) {
                        trickId = 4;
                        trickTimer = 5;
                    }
                    trickPhase = 0;
                    if (trickId >= 0) {
                        World.showTrick(trickId);
                    }
                } else if (trickId != -1) {
                    // trickTimer holds the key that started the trick
                    if (trickPhase == 0 && animDone) {
                        // Phase 0 plays until its animation ends, phase 1 holds while the starting
                        // key stays down, phase 2 plays out and then the trick ends.
                        trickPhase++;
                    } else if (trickPhase == 1 && World.keys[trickTimer] <= 0) {
                        trickPhase++;
                    } else if (trickPhase == 2 && animDone) {
                        trickId = -1;
                    }
                }
                if (boostReleased) {
                    trickReady = true;
                }
            }
            // Autopilot heals, sets World.accel to the curve, steers to the centre and, in mode 1,
            // attacks toward the nearest rival every 8192 of dt.
            if (World.autoPilot) {
                heal();
                World.accel = World.curve[segment];
                steer = steerTo(0);
                if (attackTimer > 0) {
                    attackTimer -= dt;
                } else if (World.gameMode == 1 && attack == 0) {
                    attack = nearestAttack();
                    attackTimer = 8192;
                }
            } else if (!crashed) {
                // steerStep is how far World.accel moves per frame: 12 normally, 20 on the ground
                // with keys 7 or 8, halved while stunned.
                int steerStep = 12;
                if (World.keys[3] <= 0 && World.keys[4] <= 0) {
                    if (World.keys[7] > 0 || World.keys[8] > 0) {
                        if (height <= 0) {
                            steerStep = 20;
                            leanLimit = Tables.steps.length;
                        } else {
                            leanLimit = Tables.steps.length - 2;
                        }
                    }
                } else {
                    leanLimit = Tables.steps.length - 2;
                }
                if (stunTimer > 0) {
                    steerStep /= 2;
                }
                World.steerLimit = 6;
                int lastHold = World.steerHold;
                // With no steering key held, World.accel eases to 0 by dt * 2 / 4096 of its value
                // per call, a quarter at dt 512.
                if (World.keys[3] <= 0 && World.keys[4] <= 0 && World.keys[7] <= 0 && World.keys[8] <= 0) {
                    World.accel += Math.min(Math.max(dt << 1, 0), 4096) * (0 - World.accel) >> 12;
                }
                // World.steerHold counts how long one direction is held, down to -8 with keys 3 or
                // 7 and up to 8 with keys 4 or 8, but not while boosting or flying.
                if (!boosting && !flying) {
                    if (World.keys[3] <= 0 && World.keys[7] <= 0) {
                        if (World.keys[4] > 0 || World.keys[8] > 0) {
                            World.steerHold++;
                            if (World.steerHold > 8) {
                                World.steerHold = 8;
                            }
                        }
                    } else {
                        World.steerHold--;
                        if (World.steerHold < -8) {
                            World.steerHold = -8;
                        }
                    }
                }
                // Keys 4 or 8 raise World.accel by steerStep, and more when the curve is negative:
                // curve -20 with steerHold 8 adds another 22. Keys 3 or 7 lower it the same way on
                // positive curves. Both stop at ±110.
                if (World.keys[3] <= 0 && World.keys[7] <= 0 || boosting || flying) {
                    if ((World.keys[4] > 0 || World.keys[8] > 0) && !boosting && !flying) {
                        World.accel += steerStep;
                        if (World.curve[segment] < 0) {
                            int pull = World.curve[segment];
                            int extra = pull * Math.abs(World.steerHold) / 8 + pull / 10;
                            World.accel -= extra;
                        }
                        if (World.accel > 110) {
                            World.accel = 110;
                        }
                    }
                } else {
                    World.accel -= steerStep;
                    if (World.curve[segment] > 0) {
                        int pull = World.curve[segment];
                        int extra = pull * Math.abs(World.steerHold) / 8 + pull / 10;
                        World.accel -= extra;
                    }
                    if (World.accel < -110) {
                        World.accel = -110;
                    }
                }
                // After release, a hold past World.steerLimit (6) keeps turning by half a step, a
                // full step on curves, while the hold winds back one every four frames; smaller
                // holds wind back one every three.
                if (World.keys[3] <= 0 && World.keys[4] <= 0 && World.keys[7] <= 0 && World.keys[8] <= 0) {
                    if (World.steerHold < -World.steerLimit) {
                        World.accel -= steerStep >> 1;
                        if (World.curve[segment] != 0) {
                            World.accel -= steerStep >> 1;
                        }
                        if (World.accel < -110) {
                            World.accel = -110;
                        }
                        if (World.frameTick % 4 == 0) {
                            World.steerHold++;
                        }
                    } else if (World.steerHold > World.steerLimit) {
                        World.accel += steerStep >> 1;
                        if (World.curve[segment] != 0) {
                            World.accel += steerStep >> 1;
                        }
                        if (World.accel > 110) {
                            World.accel = 110;
                        }
                        if (World.frameTick % 4 == 0) {
                            World.steerHold--;
                        }
                    } else if (World.steerHold < 0) {
                        if (World.frameTick % 3 == 0) {
                            World.steerHold++;
                        }
                    } else if (World.steerHold > 0 && World.frameTick % 3 == 0) {
                        World.steerHold--;
                    }
                }
                // Dropping back inside the limit starts a steerRecover count of ±6 that move winds
                // down one per call and that slows the accel smoothing below.
                if (Math.abs(World.steerHold) <= World.steerLimit && Math.abs(lastHold) > World.steerLimit && Math.abs(World.steerHold) <= World.steerLimit) {
                    World.steerRecover = lastHold > 0 ? 6 : -6;
                }
                // Attacks start only with |lean| at most 2 and neither flying nor boosting: key 9
                // to the left, key 10 to the right, key 5 toward the nearest engaged rival or else
                // a random side.
                if (attack == 0) {
                    boolean canAttack = Math.abs(lean) <= 2 && !flying && !boosting;
                    if (World.keys[9] > 0) {
                        if (canAttack) {
                            attack = -8;
                        }
                    } else if (World.keys[10] > 0) {
                        if (canAttack) {
                            attack = 8;
                        }
                    } else if (World.keys[5] > 0 && canAttack) {
                        attack = nearestAttack();
                        if (attack == 0) {
                            if (GameUtil.randRange(0, 100) < 50) {
                                attack = -8;
                            } else {
                                attack = 8;
                            }
                        }
                    }
                }
                // Key 2 on the ground drops to gear 0, halves any stun, ends a boost above gear 1
                // and lowers World.pitch by 30 per frame down to -100.
                if (World.keys[2] > 0) {
                    if (grounded) {
                        if (this.gear != 0) {
                            stunTimer /= 2;
                            if (this.gear > 1) {
                                boosting = false;
                            }
                            this.gear = 0;
                        }
                        World.pitch -= 30;
                        if (World.pitch < -100) {
                            World.pitch = -100;
                        }
                    }
                } else if (boostPressed && height < 100 && !flying) {
                    // Boosting needs a height under 100 and not flying, and clears trickReady.
                    boost();
                    trickReady = false;
                } else {
                    // Otherwise the racer returns to gear 1, winds boostFrames down while easing
                    // positive pitch by 50, and raises negative pitch by 50 toward 0.
                    boosting = false;
                    this.gear = 1;
                    if (boostFrames > 0) {
                        if (World.pitch > 0) {
                            World.pitch -= 50;
                            if (World.pitch < 0) {
                                World.pitch = 0;
                            }
                        }
                        boostFrames--;
                    }
                    if (World.pitch < 0) {
                        World.pitch += 50;
                        if (World.pitch > 0) {
                            World.pitch = 0;
                        }
                    }
                }
            }
            // Game mode 4 pins the charge at 49151, one below the overheat limit; otherwise it
            // cools by dt.
            if (World.gameMode == 4) {
                boostCharge = 49151;
            } else if (boostCharge > 0) {
                boostCharge -= dt;
                if (boostCharge <= 0) {
                    boostCharge = 0;
                }
            }
            // A running turbo fixes the target at 455111; in the air the current speed is kept; on
            // the ground the gear's table speed is used.
            if (turboTimer > 0) {
                targetSpeed = 455111;
                turboTimer -= dt;
                if (turboTimer < 0) {
                    turboTimer = 0;
                }
            } else if (!grounded) {
                targetSpeed = speed;
            } else {
                targetSpeed = speedTable[this.gear];
            }
            // Past the road bounds the target drops by 50 percent per twice laneMargin of
            // distance, and is divided by 120 instead of 100 once checkOffRoad reported an edge.
            // Example laneMargin 200, 100 outside: 88 percent, or 73 off-road.
            if (grounded && this.gear != 0) {
                int outside = leftBound() - x;
                if (outside < 0) {
                    outside = x - rightBound();
                }
                if (outside > 0) {
                    int divisor = 100;
                    if (offRoad == 1 || offRoad == 2) {
                        divisor = 120;
                    }
                    targetSpeed = targetSpeed * (100 - outside * 50 / (World.laneMargin << 1)) / divisor;
                }
            }
            // Slope changes come before the penalty halving and the move that uses the target.
            applySlope();
            if (World.penaltyTime > 81920L) {
                targetSpeed /= 2;
            }
            // Curve push is on only on the ground, uncrashed, not boosting and without autopilot.
            move(dt, steer, grounded && !crashed && !boosting && !World.autoPilot);
            boolean onGround = height == 0;
            // A landing from above 100 clears the trail and adds six dust puffs at once.
            if (landed && !crashed) {
                dustTime = 24;
                boolean dusty = World.dusty[World.terrain[segment]];
                if (peakHeight > 100) {
                    GameUtil.playSfx(World.landSfx, 1, 1);
                    clearTrail();
                    updateTrail(0, 1228, 30, dusty);
                    updateTrail(0, 1228, 30, dusty);
                    updateTrail(0, 1228, 30, dusty);
                    updateTrail(0, 1228, 30, dusty);
                    updateTrail(0, 1228, 30, dusty);
                    updateTrail(0, 1228, 30, dusty);
                }
            }
            if (speed > 0) {
                updateWobble(dt);
            }
            // Dust state follows lean 2: reaching it restarts dustClock, leaving it or taking off
            // sets dustState to -1, and changing lean from upright clears the trail.
            if (!ghost) {
                if (onGround) {
                    if (prevLean != lean || landed) {
                        if (Math.abs(lean) == 2) {
                            dustClock = 0;
                        } else if (Math.abs(prevLean) == 2) {
                            dustState = -1;
                        }
                        if (prevLean == 0) {
                            clearTrail();
                        }
                    }
                } else if (dustState >= 0) {
                    dustState = -1;
                }
            }
            if (dustState >= 0) {
                dustClock += dt;
            }
            // accelSmoothed trails World.accel by a ninth of the gap while the hold is past the
            // limit, a seventh while recovering and a sixth otherwise, at least 1 per call and
            // never past the target. Example: from 0 toward 60 it gains 10.
            int target = World.accel;
            int diff = target - World.accelSmoothed;
            if (diff != 0) {
                int step;
                if (Math.abs(World.steerHold) > World.steerLimit) {
                    step = diff / 9;
                } else if (World.steerRecover != 0) {
                    step = diff / 7;
                } else {
                    step = diff / 6;
                }
                if (step == 0) {
                    step = diff > 0 ? 1 : -1;
                }
                World.accelSmoothed += step;
                if (diff > 0 && World.accelSmoothed > target) {
                    World.accelSmoothed = target;
                } else if (diff < 0 && World.accelSmoothed < target) {
                    World.accelSmoothed = target;
                }
            }
            World.cameraTilt = World.accelSmoothed + tiltOffset;
            // Lean is the highest level whose Tables.steps threshold the remaining gap exceeds,
            // capped at leanLimit and negated for a negative gap; e.g. a gap above steps[0] and
            // steps[1] but not steps[2] gives lean 2.
            lean = 0;
            int pending = World.accel - World.accelSmoothed;
            for (int level = 0; level < leanLimit; level++) {
                if (pending > 0 && pending > Tables.steps[level] || pending < 0 && pending < -Tables.steps[level]) {
                    lean = (pending >= 0 ? 1 : -1) * (level + 1);
                }
            }
            if (pending > 0 && pending > Tables.steps[leanLimit - 1] || pending < 0 && pending < -Tables.steps[leanLimit - 1]) {
                lean = (pending >= 0 ? 1 : -1) * leanLimit;
            }
            // A trail puff is added each frame on dusty terrain at height 100 or below and speed
            // over 45511.
            updateTrail(dt, 1228, 15, World.dusty[World.terrain[segment]] && height <= 100 && speed > 45511);
            updateAnimation();
            // Particles spawn on dusty terrain below height 100 while dustTime (lowered here per
            // frame) lasts or lean exceeds 1; upright, airborne or in animation 18 they scatter
            // randomly, otherwise they fly opposite the lean.
            if (World.dusty[World.terrain[segment]] && (--dustTime > 0 || Math.abs(lean) > 1) && height < 100) {
                boolean scatter = lean == 0 || height != 0 || anim == 18;
                for (int n = 0; n < dustCount; n++) {
                    int vx = scatter ? GameUtil.randRange(-4, 5) : -lean * 4;
                    int vy = scatter ? GameUtil.randRange(-5, -4) : GameUtil.randRange(-6, -2);
                    World.spawnDust(screenX - 7 * lean + GameUtil.randRange(Math.min(0, -5 * lean), Math.max(0, -5 * lean)), screenY + GameUtil.randRange(-4, 5), vx, vy);
                }
            }
            // Next frame's particle count is 8 per lean step.
            dustCount = 8 * Math.abs(lean);
            // Health regenerates to full over 40960 of dt, e.g. maxHealth 100 gains 10 at dt 4096.
            if (health < maxHealth) {
                health = Math.min(maxHealth, health + dt * maxHealth / 40960);
            }
            return;
        }
        // Race over: brakes by 170666 per 4096 of dt down to 0 and moves a quarter of the way to
        // the centre each call.
        lateralSpeed = 0;
        boosting = false;
        speed -= 170666 * dt >> 12;
        if (speed < 0) {
            speed = 0;
        }
        targetSpeed = speed;
        x += steerTo(0) >> 2;
        move(dt, 0, false);
        dustClock += dt;
        if (!crashed && ghost) {
            this.gear = 0;
            dustState = -1;
            lean = 0;
            clearTrail();
        }
        updateAnimation();
        updateTrail(dt, 1228, 30, false);
    }

    /**
     * Picks the rider animation in priority order and hands it to playAnim: crash poses, trick,
     * standing, attacks, spins, landing, airborne, boost start, hold and end, pulling away, a fast
     * rival, stun, and otherwise 8 + lean. Branches that force lean 0 also zero World.accel for
     * kind 0.
     */
    private void updateAnimation() {
        pickupType = 0;
        int next = 8 + lean;
        boolean loop = true;
        if (crashed) {
            // Crash type 9 keeps the lean pose; 11 and 12 use pose 8; the rest use 53 when facing
            // -1, else 50.
            if (crashType != 9) {
                if (crashType == 5) {
                    next = facing == -1 ? 53 : 50;
                } else {
                    next = crashType == 11 ? 8 : crashType == 12 ? 8 : facing == -1 ? 53 : 50;
                }
            }
            loop = false;
        } else if (flying && trickId != -1) {
            // Three animations per trick: start, hold (the only looping one) and finish.
            next = 34 + trickId * 3 + trickPhase;
            loop = trickPhase == 1;
            lean = 0;
        } else if (speed == 0) {
            // Stopping plays 32 once and then loops 30; when moving again 31 plays once before
            // normal riding returns.
            if (anim == 30) {
                next = 30;
                loop = true;
            } else {
                next = 32;
                loop = false;
                if (animDone) {
                    next = 30;
                }
            }
            lean = 0;
            if (kind == 0) {
                World.accel = 0;
            }
        } else if (attack > 0) {
            next = 24 + weaponLevel;
            loop = false;
            lean = 0;
            if (kind == 0) {
                World.accel = 0;
            }
        } else if (attack < 0) {
            next = 20 + weaponLevel;
            loop = false;
            lean = 0;
            if (kind == 0) {
                World.accel = 0;
            }
        } else if (spinDir == -1) {
            // Spin animations clear spinDir when they end.
            next = 29;
            loop = false;
            if (animDone) {
                spinDir = 0;
            }
            lean = 0;
            if (kind == 0) {
                World.accel = 0;
            }
        } else if (spinDir == 1) {
            next = 28;
            loop = false;
            if (animDone) {
                spinDir = 0;
            }
            lean = 0;
            if (kind == 0) {
                World.accel = 0;
            }
        } else if (landTimer > 0 && Math.abs(lean) < 2 && !rampJump) {
            // Animation 33 plays while landTimer runs and 55 loops above height 10, both only when
            // nearly upright and not off a ramp jump.
            next = 33;
            loop = false;
        } else if (height > 10 && Math.abs(lean) < 2 && !rampJump) {
            next = 55;
            loop = true;
        } else if (kind == 0 && boostFrames > 0) {
            // Boost start 17 and end 19 play while boostFrames is within animation 17's length;
            // beyond that 18 loops.
            if (boosting && boostFrames < riderSheet.count(17) + 1) {
                next = 17;
                lean = 0;
                loop = false;
            } else if (!boosting && boostFrames < riderSheet.count(17) + 1) {
                next = 19;
                lean = 0;
                loop = false;
            } else {
                next = 18;
                lean = 0;
                loop = true;
            }
        } else if (kind == 0 && boosting) {
            next = 8;
            loop = true;
        } else if (speed > 0 && anim == 30) {
            next = 31;
            loop = false;
            lean = 0;
            if (animDone) {
                next = 8 + lean;
                loop = true;
            }
        } else if (kind == 1 && speed > World.player.targetSpeed * 130 / 100 && World.player.targetSpeed != 0) {
            // Rivals more than 30 percent faster than the player's target show animation 18.
            next = 18;
            lean = 0;
            loop = true;
        } else if (stunTimer > 0 && Math.abs(lean) < 2) {
            next = 56;
            loop = true;
        }
        playAnim(next, loop);
    }

    /**
     * Runs each frame the boost key is held: picks the gear from the charge, raises pitch,
     * advances the flame through its stages and adds heat; heat above 49152 crashes the rider and
     * empties the charge.
     */
    private void boost() {
        int shake = 0;
        if (flameLevel == 3) {
            shake = 2;
        }
        // The screen shakes alternately in each direction, by 2 only at flame stage 3.
        World.shakeDir = -World.shakeDir;
        World.shakeScreen(shake * World.shakeDir, 0);
        World.sparkTimerAdj = 6144;
        // The gear rises by one per 16384 of charge, starting from gear 2 at an empty charge.
        gear = 2 + boostCharge / 16384;
        dustTime = 20;
        dustCount += 40;
        // The charge as a percentage of 49152 is compared with the BoostLevels thresholds.
        int charge = 100 * boostCharge / 49152;
        if (charge >= BoostLevels.thresholds[0] && boostFrames < riderSheet.count(17) + 1) {
            boostFrames++;
        }
        // Pitch rises by 40 per frame, capped at 80 below the third threshold and at 160
        // otherwise.
        World.pitch += 40;
        if (charge < BoostLevels.thresholds[2] && World.pitch > 80) {
            World.pitch = 80;
        } else if (World.pitch > 160) {
            World.pitch = 160;
        }
        flameFrame++;
        // A fresh boost starts the flame at stage 0, or at 2 when the charge already reaches the
        // third threshold.
        if (!boosting) {
            if (charge < BoostLevels.thresholds[2]) {
                flameLevel = 0;
            } else {
                flameLevel = 2;
            }
            flameFrame = 0;
        }
        // At the end of a stage's frames: 0 goes to 1 with a sound, 1 goes to 2 once the charge
        // passes the third threshold, 2 goes to 3 with a sound, and 3 repeats.
        if (flameSheet.count(flameLevel) == flameFrame) {
            if (flameLevel == 1) {
                if (charge > BoostLevels.thresholds[2]) {
                    flameLevel = 2;
                    flameFrame = 0;
                }
            } else if (flameLevel == 0) {
                GameUtil.playSfx(World.boostSfx, 1, 1);
                flameLevel = 1;
            } else if (flameLevel == 2) {
                GameUtil.playSfx(World.boostSfx, 1, 1);
                flameLevel = 3;
            }
            flameFrame = 0;
        }
        boosting = true;
        if (World.gameMode != 4) {
            // Heat grows by four times World.boostGain per frame outside mode 4.
            boostCharge += World.boostGain << 2;
            // overheating the boost throws the rider off
            if (boostCharge > 49152) {
                setState(0);
                boostCharge = 0;
            }
        }
    }

    /**
     * Rerolls the rider's wobble each time the timer runs out, sooner the harder it leans: after
     * 1228 upright, 819 at lean 1, 409 beyond.
     */
    private void updateWobble(int dt) {
        wobbleTimer -= dt;
        if (wobbleTimer <= 0) {
            wobble = GameUtil.randRange(-1, 2);
            if (lean == 0) {
                wobbleTimer += 1228;
                return;
            }
            if (Math.abs(lean) == 1) {
                wobbleTimer += 819;
                return;
            }
            wobbleTimer += 409;
        }
    }

    /**
     * Draws the item flash, then the rider shifted by its wobble. A crashed rider gets only the
     * dust layer; otherwise drawEffects gets dust (bit 2) except on tiles whose 0x1c0 bits are
     * 256, flame (bit 1) while boosting, and a ground shadow (0x10) under height 100 away from the
     * listed tile types.
     */
    private void drawPlayer(int px, int py) {
        if (flashTimer > 0) {
            // The flash plays across its 1638 of dt as flashTimer counts down.
            drawProgress(World.sprites[flashSheet], flashAnim, px + flashOffset, py, 1638 - flashTimer, 1638);
        }
        int ry = py + wobble;
        if (crashed) {
            drawCrashed(px, ry);
            drawEffects(2, wobble);
            drawEffect(px, ry);
            return;
        }
        drawRider(px, ry, World.tint, 0);
        int bits = 0;
        if ((World.tileType[segment] & 0x1c0) != 256) {
            bits = 2;
        }
        if (boosting) {
            bits |= 1;
        }
        boolean shadow = (World.tileType[segment] & 0x1c0) != 256 && (World.tileType[segment] & 0x1c0) != 320 && (World.tileType[segment] & 0x1c0) != 448
                && (World.tileType[segment] & 0x1c0) != 384 && (World.tileType[segment] & 0x1c0) != 128;
        if (height < 100 && shadow) {
            bits |= 0x10;
        }
        drawEffects(bits, wobble);
        drawEffect(px, ry);
    }

    /**
     * Puffs with life 0 are not drawn, so this empties the trail.
     */
    static void clearTrail() {
        for (int i = 0; i < 15; i++) {
            trailLife[i] = 0;
        }
        trailHead = 0;
    }

    /**
     * Ages every puff by dt and writes new ones over the oldest slot of the 15-entry ring: a dust
     * puff when spawn is true, and a spark on each call while the charge is above 34406 (70
     * percent of 49152, never in mode 4) or the racer is crashed.
     */
    final void updateTrail(int dt, int life, int spread, boolean spawn) {
        for (int i = 0; i < 15; i++) {
            if (trailLife[i] > 0) {
                trailLife[i] -= dt;
            }
        }
        if (spawn) {
            trailLife[trailHead] = life;
            trailMaxLife[trailHead] = life;
            trailType[trailHead] = 0;
            // Riding animations 0 to 16 place the puff 7 per lean step to the side.
            if (anim >= 0 && anim <= 16) {
                trailX[trailHead] = screenX - 7 * lean;
            } else {
                trailX[trailHead] = screenX;
            }
            trailDrift[trailHead] = GameUtil.randRange(-25 - 8 * lean, 25 - 8 * lean);
            trailY[trailHead] = screenY;
            trailHead = (trailHead + 1) % 15;
        }
        boolean sparks = boostCharge > 34406;
        if (World.gameMode == 4) {
            sparks = false;
        }
        if (sparks || crashed) {
            trailLife[trailHead] = life;
            // Sparks begin a third of the way through their progress because their max life is 1.5
            // times life: life 1228 gives max 1842 and a starting progress of 614/1842.
            trailMaxLife[trailHead] = 3 * (life >> 1);
            trailType[trailHead] = 1;
            trailX[trailHead] = screenX - 5 * lean + GameUtil.randRange(-spread, spread + 1);
            trailDrift[trailHead] = GameUtil.randRange(-10, 10);
            trailY[trailHead] = screenY;
            trailHead = (trailHead + 1) % 15;
        }
    }

    /**
     * Draws the overlay layers at each point of the lean's point list, mirrored when lean is
     * positive, keeping only the point kinds allowed by mask: 2 dust and sparks, 1 flame, 0x10
     * ground shadow, 4 and 8 the two sheet 29 animations. From track 44 up a World trail is drawn
     * first.
     */
    private void drawEffects(int mask, int yOffset) {
        byte[] points;
        if (boosting) {
            points = effectPoints[9];
        } else {
            points = effectPoints[8 - Math.abs(lean)];
        }
        if (points == null) {
            return;
        }
        int length = points.length;
        int p = 0;
        if (World.trackId >= 44) {
            World.drawTrail(-7 * lean, (speed >> 12) / 3, height <= rampHeight);
        }
        // each point is an (x, y, kinds) triple
        while (p < length) {
            int dx = points[p++];
            if (lean > 0) {
                dx = -dx;
            }
            int dy = points[p++] + yOffset;
            int bits = points[p++] & mask;
            if ((bits & 2) != 0) {
                for (int t = 0; t < 15; t++) {
                    if (trailLife[t] > 0) {
                        // Puffs grow as they age: dust from 8192 to about 19114, sparks from 2048
                        // to about 11605; dust moves by up to 50 in y and sparks by up to -38, and
                        // both drift sideways by their trailDrift.
                        int progress = (trailMaxLife[t] - trailLife[t] << 12) / trailMaxLife[t];
                        int size;
                        if (trailType[t] == 1) {
                            size = 2048 + (14336 * progress >> 12 << 1) / 3;
                        } else {
                            size = 8192 + (16384 * progress >> 12 << 1) / 3;
                        }
                        int rise = trailType[t] == 0 ? 50 * progress >> 12 : -3 * (50 * progress >> 12) >> 2;
                        int drift = trailDrift[t] * progress >> 12;
                        // Sparks are drawn with terrain 3, dust with the current segment's
                        // terrain.
                        byte terrain = trailType[t] == 0 ? World.terrain[segment] : 3;
                        World.drawDust(41, size, trailX[t] + drift, trailY[t] + dy + rise, 0, terrain);
                    }
                }
            }
            if ((bits & 1) != 0) {
                flameSheet.drawFrame(World.screen, flameLevel, flameFrame, screenX + dx, screenY + dy, 0);
            }
            if ((bits & 0x10) != 0) {
                World.drawGroundShadow(screenX + dx, screenZ + dy);
            }
            if ((bits & 4) != 0) {
                drawProgress(World.sprites[29], lean <= 0 ? 1 : 0, screenX + dx, screenY + dy, effectTime, effectLength);
            }
            if ((bits & 8) != 0) {
                drawProgress(World.sprites[29], lean <= 0 ? 0 : 1, screenX + dx, screenY + dy, effectTime, effectLength);
            }
        }
    }

    /**
     * Returns -8 or 8 toward the closest active, engaged rival in band 4 or 7, or 0 when there is
     * none within 9999.
     */
    private int nearestAttack() {
        int dir = 0;
        int best = 9999;
        for (int r = 0; r < World.rivalCount; r++) {
            int dx;
            if ((World.rivals[r].aiState == 4 || World.rivals[r].aiState == 7) && World.rivals[r].active && World.rivals[r].engaged
                    && Math.abs(dx = World.rivals[r].x - x) < best) {
                best = Math.min(best, Math.abs(dx));
                dir = dx < 0 ? -8 : 8;
            }
        }
        return dir;
    }

    private int distanceTo(Racer other) {
        return trackDistance(lap, segment, segOffset, other.lap, other.segment, other.segOffset);
    }

    private int prevDistanceTo(Racer other) {
        return trackDistance(prevLap, prevSegment, prevSegOffset, other.prevLap, other.prevSegment, other.prevSegOffset);
    }

    // distance in 1/256 segments, wrapped so that it is at most half a lap ahead
    private static int trackDistance(int lapA, int segA, int offA, int lapB, int segB, int offB) {
        int segs;
        // Only positive differences are wrapped, so a lead of more than half a lap becomes a
        // deficit, while a large deficit stays as it is. Example trackLen 1000: segment 900
        // against 100 on the same lap gives 800, wrapped to -200; lap 2 segment 10 against lap 1
        // segment 990 gives 20.
        for (segs = (lapA - lapB) * World.trackLen + (segA - segB); segs > World.trackLen >> 1; segs -= World.trackLen) {}
        // Whole segments count 256 each, plus the difference of offsets.
        return (segs << 8) + offA - offB;
    }

    private static int segmentGap(int lapA, int segA, int lapB, int segB) {
        int segs;
        for (segs = (lapA - lapB) * World.trackLen + (segA - segB); segs > World.trackLen >> 1; segs -= World.trackLen) {}
        return segs;
    }

    final void moveBy(int delta) {
        if (kind == 0) {
            int divisor = 1;
            if (boosting) {
                divisor = 3;
            }
            if (segOffset + delta < 256) {
                World.accel += World.curve[segment] * delta / divisor / 256;
                World.accelSmoothed += World.curve[segment] * delta / divisor / 256;
            } else {
                if (World.curve[segment] != 0) {
                    World.sway += 250;
                } else {
                    World.sway -= 250;
                }
                if (World.sway < -2500) {
                    World.sway = -2500;
                }
                if (World.sway > 2500) {
                    World.sway = 2500;
                }
                int first = 256 - segOffset;
                World.accel += World.curve[segment] * first / divisor / 256;
                World.accelSmoothed += World.curve[segment] * first / divisor / 256;
                int rest = delta - first;
                int seg = segment;
                for (; rest > 256; rest -= 256) {
                    seg++;
                    if (seg == World.trackLen) {
                        seg = 0;
                    }
                    World.accel += World.curve[seg] / divisor;
                    World.accelSmoothed += World.curve[seg] / divisor;
                }
                if (rest > 0) {
                    seg++;
                    if (seg == World.trackLen) {
                        seg = 0;
                    }
                    World.accel += World.curve[seg] * rest / divisor / 256;
                    World.accelSmoothed += World.curve[seg] * rest / divisor / 256;
                }
            }
            if (World.accel > 110) {
                World.accel = 110;
            } else if (World.accel < -110) {
                World.accel = -110;
            }
            if (World.accelSmoothed > 110) {
                World.accelSmoothed = 110;
            } else if (World.accelSmoothed < -110) {
                World.accelSmoothed = -110;
            }
            World.scrollFar += delta * World.curve[segment] / 580;
            World.scrollNear += delta * World.curve[segment] / 580;
        }
        segOffset += delta;
        while (segOffset >= 256) {
            if (kind == 0) {
                World.curveTotal += World.curve[segment];
                World.gradeTotal += World.grade[segment];
            }
            segOffset -= 256;
            segment++;
            if (segment == World.trackLen) {
                lap++;
                segment = 0;
            }
        }
        while (segOffset < 0) {
            segOffset += 256;
            segment--;
            if (segment < 0) {
                segment = World.trackLen - 1;
                lap--;
            }
        }
    }

    private void applySlope() {
        if (kind == 0 && boosting && height <= 20) {
            return;
        }
        if (World.curve[segment] < -5 || World.curve[segment] > 5) {
            targetSpeed = targetSpeed * 95 / 100;
        }
        if (World.grade[segment] > 10) {
            targetSpeed = targetSpeed * 95 / 100;
        }
        if (World.grade[segment] < -10) {
            targetSpeed = targetSpeed * 115 / 100;
        }
    }

    private void move(int dt, int steer, boolean curvePushOn) {
        prevX = x;
        prevSegOffset = segOffset;
        prevSegment = segment;
        prevLap = lap;
        if (stunTimer > 0) {
            stunTimer -= dt;
            if (kind == 1) {
                targetSpeed = targetSpeed * 20 / 100;
            }
        }
        if (!hit && height < 20) {
            if (targetSpeed == 0) {
                speedDelta = -((World.gameOver ? coastRate * 2 : coastRate) * dt >> 12);
                speed += speedDelta;
                if (speed < 0) {
                    speed = 0;
                }
            } else {
                int factor = 1;
                if (this.gear >= 2) {
                    factor = 6;
                }
                int rate = this.accelRate;
                if (speed > targetSpeed) {
                    rate = this.accelRate >> 1;
                }
                speedDelta = speed;
                speed += Math.min(Math.max(dt * factor * rate >> 12, 0), 4096) * (targetSpeed - speed) >> 12;
                speedDelta = speed - speedDelta;
                speed += 2000 * dt >> 12;
            }
        }
        if (speed == 0) {
            lateralSpeed = 0;
            if (kind == 0) {
                curvePush = 0;
            }
        } else {
            int friction = dt * lateralDrag / stats[1];
            if (Math.abs(friction) >= Math.abs(lateralSpeed)) {
                lateralSpeed = 0;
            } else if (lateralSpeed < 0) {
                lateralSpeed += friction;
            } else if (lateralSpeed > 0) {
                lateralSpeed -= friction;
            }
            if (steer != 0) {
                int change = dt * (steer - lateralSpeed) / stats[0];
                if (lateralSpeed != steer && change == 0) {
                    change = steer > lateralSpeed ? 1 : -1;
                }
                if (height != 0) {
                    change <<= 1;
                }
                if (kind != 0) {
                    change <<= 2;
                }
                lateralSpeed += change;
            }
        }
        int effSpeed = speed;
        if (kind == 0) {
            if (effSpeed > 261688) {
                overspeed = effSpeed - 261688 - (effSpeed - 261688 >> 1);
            } else {
                overspeed = 0;
            }
        }
        if (effSpeed - overspeed > 0) {
            effSpeed -= overspeed;
        }
        if (curvePushOn) {
            int curveForce = (World.curve[segment] << 12) / 91;
            int force = (1100 * ((effSpeed << 12) / 91022) >> 12) * curveForce >> 12;
            int push = (force * dt >> 12) * 4;
            if (kind == 0) {
                int excess = Math.abs(World.accel) - 13;
                if (excess < 0) {
                    excess = 0;
                }
                push = push * (110 - excess) / 110;
            }
            curvePush = push * 30 / 100;
            x += curvePush;
        }
        if (height == 0) {
            int half = stats[8] + 42;
            int left = x - half;
            int right = x + half;
            int edge = World.surfaceType[segment] & 3;
            boolean openLeft = edge == 3 || edge == 1;
            boolean openRight = edge == 3 || edge == 2;
            if (crashed && openLeft && lateralSpeed <= 0 && left < leftBound() + 150) {
                lateralSpeed = 0;
                x = leftBound() + half + 150;
            } else if (crashed && openRight && lateralSpeed >= 0 && right > rightBound() - 150) {
                lateralSpeed = 0;
                x = rightBound() - half - 150;
            } else {
                x += lateralSpeed * dt >> 12;
            }
        } else if (!flying) {
            x += (lateralSpeed >> 1) * dt >> 12;
        }
        int tilt = World.accel / 2;
        int grade;
        if (kind == 0) {
            if (Math.abs(World.steerHold) > World.steerLimit) {
                tilt = World.accel / 7;
            } else if (World.steerRecover != 0) {
                if (World.steerRecover > 0) {
                    World.steerRecover--;
                } else if (World.steerRecover < 0) {
                    World.steerRecover++;
                }
            }
            stepDistance = (effSpeed * dt >> 12) / 80;
            int weight = 8 - Math.abs(World.steerHold);
            if (weight > 8) {
                weight = 8;
            } else if (weight < 5) {
                weight = 5;
            }
            int drift = ((GameUtil.sinTable[512 - tilt & 0x7ff] * stepDistance >> 12) * weight / 8) * 4;
            x += drift;
            grade = World.grade[segment];
            int forward = GameUtil.sinTable[tilt & 0x7ff] * stepDistance >> 12;
            if (grade > 10 && forward > 256) {
                forward = 256;
            }
            moveBy(forward);
            slope = World.grade[segment];
        } else {
            stepDistance = (effSpeed * dt >> 12) / 80;
            grade = World.grade[segment];
            moveBy(stepDistance);
            slope = World.grade[segment];
        }
        int viewOffset = segment - World.viewSegments[0];
        if (viewOffset < 0) {
            viewOffset += World.trackLen;
        }
        boolean onRamp = false;
        byte ramp = World.ramps[segment];
        if (ramp != 0) {
            int angle = ((ramp >> 1 & 0xf) << 11) / 360;
            int rampDown = ramp >> 5 & 1;
            int rampFull = ramp >> 6 & 1;
            int rampSide = ramp & 1;
            if (angle != 0 && rampDown == 1 && rampHeight > 0) {
                rampHeight = (256 - segOffset) * GameUtil.sinTable[512 - angle & 0x7ff] >> 12;
            } else if (angle != 0 && (x < 0 && rampSide == 0 || x >= 0 && rampSide == 1)) {
                if (rampFull == 0) {
                    rampHeight = segOffset * GameUtil.sinTable[512 - angle & 0x7ff] >> 12;
                    grade = angle;
                    onRamp = true;
                } else {
                    rampHeight = 256 * GameUtil.sinTable[512 - angle & 0x7ff] >> 12;
                }
            } else {
                rampHeight = 0;
            }
        } else {
            rampHeight = 0;
        }
        if (rampHeight < 0) {
            rampHeight = 0;
        }
        if (kind == 0 && crashed) {
            if (crashType == 12) {
                if ((World.tileType[segment] & 0x20) != 0) {
                    speed = 0;
                    targetSpeed = 0;
                    this.gear = 0;
                    World.playSound(1638, 1, 0, 2);
                } else if ((World.tileType[segment] & 0x1c0) != 448 && (World.tileType[segment] & 0x1c0) != 128 && (World.tileType[segment] & 0x1c0) != 256) {
                    setState(0);
                }
            } else if (crashType == 11 && (World.tileType[segment] & 0x1c0) != 384) {
                setState(0);
            }
        }
        landed = false;
        for (int s = prevSegment; s < segment; s++) {
            if (World.grade[s] > 10 && height <= 50) {
                climbCount++;
            } else if (World.grade[s] < 10) {
                climbCount = 0;
            }
        }
        if (height >= 0 && height < 50 && !crashed) {
            gravity = -204800;
            int kick = grade - slope;
            if (climbCount > 1 && kick > 45 && grade > 0) {
                if (kind == 0 && boosting && grade == 170 && slope != 170) {
                    int capped = Math.min(speed, launchMax);
                    int power = Math.min(95, Math.max(32, (capped - launchMin) * 95 / (launchMax - launchMin)));
                    verticalSpeed = GameUtil.sinTable[512 - grade & 0x7ff] * (capped * power >> 5) >> 12;
                    gravity += -286720 + ((capped >> 12) * (capped >> 12) << 12) / 1000;
                    flying = true;
                    World.onBigJump();
                } else if (kind == 0 && speed > speedTable[2] && grade == 170 && slope != 170) {
                    int capped = Math.min(speed, launchMax);
                    int power = Math.min(95, Math.max(32, (capped - launchMin) * 95 / (launchMax - launchMin)));
                    verticalSpeed = GameUtil.sinTable[512 - grade & 0x7ff] * (capped * power >> 5) >> 12;
                    gravity += -245760 + ((capped >> 12) * (capped >> 12) << 12) / 1000;
                } else if (kind == 1 && grade == 170 && slope != 170) {
                    int power = Math.min(95, Math.max(32, (launchMax - launchMin) * 95 / (launchMax - launchMin)));
                    verticalSpeed = GameUtil.sinTable[512 - grade & 0x7ff] * (launchMax * power >> 5) >> 12;
                    gravity += -286720 + ((launchMax >> 12) * (launchMax >> 12) << 12) / 1000;
                    flying = true;
                } else {
                    int launch = speed;
                    if (kind == 1 && launch > baseSpeed) {
                        launch = baseSpeed;
                    }
                    verticalSpeed = GameUtil.sinTable[512 - grade & 0x7ff] * launch >> 12;
                    rampJump = onRamp;
                }
            } else if (kick > 11) {
                verticalSpeed = GameUtil.sinTable[512 - grade & 0x7ff] * (speed * 10 >> 5) >> 12;
                rampJump = onRamp;
            } else if (hit && crashType == 14) {
                verticalSpeed = GameUtil.sinTable[427] * (speed * 20 >> 5) >> 12;
            }
            if (verticalSpeed > 0) {
                height = (verticalSpeed * dt >> 12) / 80;
                peakHeight = height;
            }
        } else if (height >= 0 && height < 50 && crashed && touchingShape) {
            verticalSpeed = GameUtil.sinTable[427] * (speed * 32 >> 5) >> 12;
            if (verticalSpeed > 0) {
                height = (verticalSpeed * dt >> 12) / 80;
                peakHeight = height;
            }
        }
        int dropping = 0;
        if (crashed && viewOffset >= 0 && viewOffset < 27) {
            int limitLeft = leftBound() - World.laneMargin;
            int limitRight = rightBound() + World.laneMargin;
            int floor = World.segY[viewOffset];
            if (x < limitLeft && World.leftWall[viewOffset] < 0 || (World.tileType[segment] & 0x1c0) == 384 || (World.tileType[segment] & 0x1c0) == 448
                    || (World.tileType[segment] & 0x1c0) == 320 || (World.tileType[segment] & 0x1c0) == 128) {
                floor += World.leftWall[viewOffset];
            } else if (x > limitRight && World.rightWall[viewOffset] < 0) {
                floor += World.rightWall[viewOffset];
            }
            if (floor != World.segY[viewOffset]) {
                dropping = 1;
                if (height > floor) {
                    verticalSpeed = -22755;
                    height += (verticalSpeed * dt >> 12) / 80;
                    World.fallDepth = -height;
                }
            }
        }
        if (height != 0 && dropping == 0) {
            int pull = flying ? 3000 : 4000;
            verticalSpeed += Math.min(Math.max(dt * pull >> 12, 0), 4096) * (gravity - verticalSpeed) >> 12;
            height += (verticalSpeed * dt >> 12) / 80;
            if (verticalSpeed > 0) {
                if (grade != slope) {
                    height -= GameUtil.sinTable[512 - grade & 0x7ff] * (stepDistance - segOffset) >> 12;
                    height -= GameUtil.sinTable[512 - slope & 0x7ff] * segOffset >> 12;
                } else {
                    height -= GameUtil.sinTable[512 - slope & 0x7ff] * stepDistance >> 12;
                }
            }
            if (height > peakHeight) {
                peakHeight = height;
            }
            if (height <= 0) {
                if (!crashed && flying && trickId != -1) {
                    if ((World.tileType[segment] & 0x1c0) == 384) {
                        setState(11);
                    } else if ((World.tileType[segment] & 0x1c0) != 128 && (World.tileType[segment] & 0x1c0) != 448 && (World.tileType[segment] & 0x1c0) != 256) {
                        setState(0);
                    } else {
                        setState(12);
                    }
                }
                if (!landed) {
                    landTimer = riderSheet.count(33) + 1;
                }
                landed = true;
                flying = false;
                trickId = -1;
                if (crashed && speed > 0 && verticalSpeed < -4915200) {
                    verticalSpeed = -verticalSpeed / 10;
                } else if (verticalSpeed < -4915200 && slope == 0) {
                    verticalSpeed = -(verticalSpeed / 10);
                } else {
                    verticalSpeed = 0;
                    height = 0;
                }
            }
        }
        checkOffRoad();
        if (landTimer > 0) {
            landTimer--;
        }
        if (attack != 0) {
            attack += attack > 0 ? -1 : 1;
        }
        if (shieldTimer > 0) {
            shieldTimer -= dt;
            stunTimer = 0;
        }
        if ((World.tileType[segment] & 0x1c0) != 128 && (World.tileType[segment] & 0x1c0) != 448) {
            onSolid = true;
        } else {
            onSolid = false;
        }
        if (attack == 0 && weaponCharges <= 0) {
            weaponLevel = 0;
        }
    }

    private int leftBound() {
        int lanes = World.surfaceType[segment] >> 2 & 3;
        return -World.roadHalfWidth + lanes * World.laneWidth;
    }

    private int rightBound() {
        int lanes = World.surfaceType[segment] >> 4 & 3;
        return World.roadHalfWidth - lanes * World.laneWidth;
    }

    private void checkOffRoad() {
        offRoad = 0;
        int left = x - stats[8] - 6 * Math.abs(lean);
        int right = x + stats[8] + 6 * Math.abs(lean);
        int leftEdge = leftBound();
        if (left < leftEdge) {
            offRoadSide = 1;
            if (right < leftEdge) {
                offRoad = 2;
            } else {
                offRoad = 1;
            }
        }
        int rightEdge = rightBound();
        if (right > rightEdge) {
            offRoadSide = 2;
            if (left > rightEdge) {
                offRoad = 2;
                return;
            }
            offRoad = 1;
        }
    }

    final void updateCrash(int dt) throws Exception {
        if (!active) {
            return;
        }
        if (crashed) {
            if (hitTimer > dt) {
                hitTimer -= dt;
                if (World.gameMode == 1) {
                    hitTimer -= dt;
                }
            } else {
                hitTimer = 0;
            }
            if (kind == 0) {
                if (crashStart) {
                    crashStart = false;
                    slideFree = true;
                    for (int n = 0; n < 30; n++) {
                        int seg = segment + n;
                        if (seg >= World.trackLen) {
                            seg -= World.trackLen;
                        }
                        if ((World.tileType[seg] & 0x1c0) == 320 || (World.tileType[seg] & 0x1c0) == 448 || (World.tileType[seg] & 0x1c0) == 384
                                || (World.tileType[seg] & 0x1c0) == 128) {
                            slideFree = false;
                        }
                    }
                }
                if (slideFree) {
                    if (slideSpeed < 0) {
                        slideSpeed = speed;
                        slideSegment = segment;
                        slideOffset = segOffset;
                        slideLap = lap;
                    }
                    if (slideLap > World.raceLaps) {
                        slideSpeed = speed;
                    } else {
                        slideSpeed += Math.min(Math.max(dt * 6 / 5, 0), 4096) * (0 - slideSpeed) >> 12;
                    }
                    slideOffset += (slideSpeed * dt >> 12) / 80;
                    while (slideOffset >= 256) {
                        slideOffset -= 256;
                        slideSegment++;
                        if (slideSegment == World.trackLen) {
                            slideSegment = 0;
                            slideLap++;
                        }
                    }
                } else {
                    slideSpeed = speed;
                    slideSegment = segment;
                    slideOffset = segOffset;
                    slideLap = lap;
                }
                speed += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - speed) >> 12;
                lateralSpeed += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - lateralSpeed) >> 12;
                if (speed < 11377 && Math.abs(lateralSpeed) < 50 && height <= 0 && hitTimer == 0 && !World.gameOver && !World.paused) {
                    World.screenDelay = 819;
                    height = 0;
                    slideSpeed = -1;
                    World.changeScreen(48, 44);
                    return;
                }
            } else {
                if (speed <= 0) {
                    speed = 0;
                    lateralSpeed = 0;
                }
                if (kind == 1) {
                    speed += Math.min(Math.max(dt >> 1, 0), 4096) * (0 - speed) >> 12;
                    if (speed < 11377) {
                        speed = 0;
                    }
                    lateralSpeed += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - lateralSpeed) >> 12;
                }
                if (speed == 0 && hitTimer == 0 || World.gameOver && World.gameMode == 2 && crashType == 10) {
                    height = 0;
                    if (World.gameMode == 2 && crashType == 10) {
                        active = false;
                        if (engaged) {
                            engaged = false;
                            World.engagedCount--;
                        }
                        if (!behindPlayer) {
                            behindPlayer = true;
                            World.playerRank--;
                        }
                    }
                    hit = false;
                    crashed = false;
                    return;
                }
            }
        } else if (hitTimer > 0) {
            hitTimer -= dt;
            if (hitTimer <= 0) {
                hit = false;
                if (kind != 0) {
                    lean = 0;
                }
            }
        }
    }

    final void playAnim(int next, boolean loop) {
        if (next != this.anim) {
            this.anim = next;
            animDone = false;
            animTick = 0;
            animFrame = 0;
            animFrameTime = riderSheet.frameTime(this.anim, animFrame);
            animFrames = riderSheet.count(this.anim);
            return;
        }
        if (animFrame < animFrames - 1) {
            animTick++;
            if (animTick >= animFrameTime) {
                animFrame++;
                animTick = 0;
                animFrameTime = riderSheet.frameTime(this.anim, animFrame);
                return;
            }
        } else {
            if (loop) {
                animFrame = 0;
                animTick = 0;
                animFrameTime = riderSheet.frameTime(this.anim, animFrame);
                return;
            }
            animDone = true;
        }
    }

    final void setAnim(int next) {
        this.anim = next;
        animDone = false;
        animTick = 0;
        animFrame = 0;
        animFrameTime = riderSheet.frameTime(this.anim, animFrame);
        animFrames = riderSheet.count(this.anim);
    }

    private void drawRider(int rx, int ry, int tint, int flip) {
        riderSheet.drawScaled(anim, animFrame, screenScale, rx, ry, flip, tint);
    }
}
