/*
 * Drives one sprite actor through a numbered state machine: it walks a patrol segment, notices
 * players inside a reach box, chases and grabs one, follows that player's physics body while
 * pushing it, and finally arcs onto the player and passes points to StageController.addScore. Callers must
 * run setLevel first, since it creates the Layer and fixes levelId, then setPosition or setPath,
 * then start. After that, update and render run every frame, and update returns the player index
 * taken that frame or -1. All units share the static Layer list and Random, and releaseSprites
 * frees every Layer at once.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit {
    /**
     * Indexes canTarget and stateEnabled, so it must stay in 0..12; states 7 and 11 do nothing in
     * update and are never drawn.
     */
    public int state;
    private int levelId;
    private Layer sprite;
    private static Vector sprites;
    private int x;
    private int y;
    private int targetX;
    private int targetY;
    private int direction;
    private int rangeMin;
    private int rangeMax;
    private int fromY;
    private int toY;
    private int animIndex;
    /**
     * Counts milliseconds in state 0: while walking it paces the one-pixel steps, and once arrived
     * it is the position along the path.
     */
    private int timer;
    public int points;
    public int power;
    public int velocityX;
    public int velocityY;
    /**
     * True while the unit follows its path by interpolation, false while it walks to targetX,
     * targetY; setState clears it for every state except 0 and 8.
     */
    private boolean arrived;
    /**
     * How long the current hold in state 5 has lasted.
     */
    private int elapsed;
    private int segLength;
    /**
     * Used as the time limit of a hold in state 5, chosen at random in start.
     */
    private int holdLimit;
    /**
     * Holds an angle shifted left by 8 and, when nonzero, is passed to Layer.setRotation while
     * drawing; baseAngle keeps the unshifted angle.
     */
    private int rotation;
    private int arcTime;
    private int offsetX;
    private int offsetY;
    private int anchorY;
    private int baseAngle;
    public int targetIndex;
    /**
     * Fallback player index for state 9 when targetIndex is neither 0 nor 1.
     */
    private int lastHit;
    private int facing;
    private int frameIndex;
    private int frameTick;

    /**
     * Chooses the row of eight ids for level in spriteIds, so level must be 0..27, and loads a new
     * Layer from it; the Layer joins the shared list so releaseSprites can free it later.
     */
    public final void setLevel(int level) {
        this.levelId = level;
        int[][] spriteIds = new int[][]{{327740, 327739, 327736, 327742, 327741, 327737, 327738, 327743}, {327757, 327748, 327751, 327755, 327745, 327747, 327752, 327754}, {327749, 327753, 327744, 327750, 327758, 327759, 327756, 327746}, {327749, 327753, 327744, 327750, 327758, 327759, 327756, 327746}, {327761, 327766, 327764, 327762, 327760, 327765, 327763, 327767}, {327768, 327773, 327770, 327771, 327775, 327774, 327772, 327769}, {327749, 327753, 327744, 327750, 327758, 327759, 327756, 327746}, {327749, 327753, 327744, 327750, 327758, 327759, 327756, 327746}, {327779, 327785, 327782, 327780, 327781, 327783, 327786, 327784}, {327757, 327748, 327751, 327755, 327745, 327747, 327752, 327754}, {327740, 327739, 327736, 327742, 327741, 327737, 327738, 327743}, {327768, 327773, 327770, 327771, 327775, 327774, 327772, 327769}, {327761, 327766, 327764, 327762, 327760, 327765, 327763, 327767}, {327740, 327739, 327736, 327742, 327741, 327737, 327738, 327743}, {327740, 327739, 327736, 327742, 327741, 327737, 327738, 327743}, {393218, 393219, 393222, 393216, 393223, 393220, 393217, 393221}, {393218, 393219, 393222, 393216, 393223, 393220, 393217, 393221}, {327793, 327794, 327788, 327791, 327789, 327787, 327790, 327792}, {327793, 327794, 327788, 327791, 327789, 327787, 327790, 327792}, {327793, 327794, 327788, 327791, 327789, 327787, 327790, 327792}, {327793, 327794, 327788, 327791, 327789, 327787, 327790, 327792}, {327768, 327773, 327770, 327771, 327775, 327774, 327772, 327769}, {327779, 327785, 327782, 327780, 327781, 327783, 327786, 327784}, {-1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1}, {327740, 327739, 327736, 327742, 327741, 327737, 327738, 327743}, {327740, 327739, 327736, 327742, 327741, 327737, 327738, 327743}, {-1, -1, -1, -1, -1, -1, -1, -1}};
        // Created lazily, and again after releaseSprites has dropped it.
        if(sprites == null) {
            sprites = new Vector();
        }

        Layer layer = new Layer(LayerLoader.load(spriteIds[this.levelId]), true);
        sprites.addElement(layer);
        this.sprite = layer;
    }

    /**
     * Indexed by state: only states 0, 1 and 12 let update look for a player to chase.
     */
    private static boolean[] canTarget = new boolean[]{true, true, false, false, false, false, false, false, false, false, false, false, true};
    /**
     * Indexed by state: states 7 and 11 skip targeting in update and draw nothing in render.
     */
    private static boolean[] stateEnabled = new boolean[]{true, true, true, true, true, true, true, false, true, true, true, false, true};
    private static Random random;

    /**
     * Every new Unit replaces the shared Random with one seeded from the clock.
     */
    public Unit() { (random = new Random()).setSeed(System.currentTimeMillis());
    }

    /**
     * Resets the unit to patrolling with a random facing; needs setLevel to have run, since it
     * uses levelId and sprite.
     */
    public final void start(int type, int newPoints, int newPower) {
        this.points = newPoints;
        this.power = newPower;
        this.setState(0);
        this.lastHit = 0;
        // Direction 1 pairs with walk animation 1 and direction -1 with animation 0; case 8 and
        // idle keep the same pairing.
        if(Math.abs(random.nextInt()) % 2 == 0) { this.direction = 1; this.animIndex = 1; } else { this.direction = -1; this.animIndex = 0; }

        // The hold limit is params[7] minus half of params[8] plus a random amount below
        // params[8]: with 2000 and 400 it falls in 1800..2199. params[8] must be nonzero.
        this.holdLimit = LevelData.params[this.levelId][7] - LevelData.params[this.levelId][8] / 2 + Math.abs(random.nextInt()) % LevelData.params[this.levelId][8];
        this.frameTick = 0; this.arcTime = 0; this.frameIndex = 0; this.rotation = 0; this.elapsed = 0; this.timer = 0;
        this.sprite.play(this.animIndex, 1, true);
        int frameCount = this.sprite.getFrameCount();
        // A random start frame keeps units started in the same frame from animating in step.
        int frame = Math.abs(random.nextInt()) % frameCount;
        this.sprite.setFrame(frame);
    }

    /**
     * Advances one frame of dt milliseconds. The arrays are indexed by player number below
     * World.playerCount; taking player i clears alive[i] in the caller's array and returns i.
     */
    public final int update(int dt, int[] targetsX, int[] targetsY, boolean[] takeable, boolean[] alive, boolean[] shielded, boolean[] landed, int[] anchorsX, int[] anchorsY) {
        int taken = -1;
        int[] stepX = new int[World.playerCount];
        int[] stepY = new int[World.playerCount];

        int i;
        for(i = 0; i < World.playerCount; ++i) {
            // The chase step is dt/5 pixels but never more than the remaining distance, so the
            // unit cannot overshoot: dt 40 gives 8, while a gap of 3 gives 3.
            stepX[i] = dt / 5 < Math.abs(this.x - targetsX[i])?dt / 5:Math.abs(this.x - targetsX[i]);
            stepY[i] = dt / 5 < Math.abs(this.y - targetsY[i])?dt / 5:Math.abs(this.y - targetsY[i]);
        }

        this.sprite.update(dt);
        if(stateEnabled[this.state]) {
            // Every player is tested and the last one in reach wins, because later matches
            // overwrite targetIndex; a player already held is skipped.
            for(i = 0; i < World.playerCount; ++i) {
                if(canTarget[this.state] && !World.players[i].held) {
                    int candX = targetsX[i];
                    int candY = targetsY[i];
                    // Reach scales 32 pixels by a per-size percentage: a param of 150 gives 48,
                    // and the box runs from x-48 inclusive to x+48 exclusive.
                    int reach = 32 * LevelData.params[this.levelId][9 + World.players[i].sizeClass] / 100;
                    boolean inReach = candX >= this.x - reach && candX < this.x + reach && candY >= this.y - reach && candY < this.y + reach;
                    if(inReach && alive[i] && !shielded[i]) {
                        this.targetIndex = i;
                        this.lastHit = this.targetIndex;
                        this.setState(2);
                    }
                }
            }
        }

        switch(this.state) {
            case 0:
                // Patrol with no target. While arrived is false the unit first walks to targetX,
                // targetY, one pixel per step of more than 30 ms.
                this.targetIndex = -1;
                this.timer += dt;
                int turn = 0;
                if(!this.arrived) {
                    if(this.sprite.isFinished()) {
                        this.sprite.play(this.animIndex, 1, true);
                    }

                    if(this.timer > 30) {
                        this.timer = 0;
                        // Above World.ground.top the unit drops 6 pixels and drifts 1 to the right
                        // per step before any steering.
                        if(this.y < World.ground.top) {
                            ++this.x;
                            this.y += 6;
                        } else {
                            int dx = this.targetX - this.x;
                            int dy = this.targetY - this.y;
                            // A walk target behind the facing direction starts a turn instead of a
                            // step.
                            if(dx > 0 && this.direction == -1) {
                                this.animIndex = 3;
                                turn = 1;
                            } else if(dx < 0 && this.direction == 1) {
                                this.animIndex = 2;
                                turn = 1;
                            } else {
                                if(dx != 0) {
                                    this.x += dx > 0?1:-1;
                                }

                                if(dy != 0) {
                                    this.y += dy > 0?1:-1;
                                }

                                // On reaching the point the path resumes at its middle, because
                                // timer becomes half of segLength.
                                if(dx == 0 && dy == 0) {
                                    this.arrived = true;
                                    this.timer = this.segLength / 2;
                                }
                                // This break leaves the switch, so a frame that steps skips the
                                // turn and replay checks below.
                                break;
                            }
                        }
                    }
                } else {
                    int startX;
                    int startY;
                    int endX;
                    int endY;
                    // Direction -1 runs from (rangeMax, toY) to (rangeMin, fromY), and direction 1
                    // the other way.
                    if(this.direction == -1) {
                        startX = this.rangeMax;
                        startY = this.toY;
                        endX = this.rangeMin;
                        endY = this.fromY;
                    } else {
                        startX = this.rangeMin;
                        startY = this.fromY;
                        endX = this.rangeMax;
                        endY = this.toY;
                    }

                    // Linear interpolation by timer: rangeMin 10, rangeMax 110, segLength 1000,
                    // timer 250 and direction 1 give x 35. A turn starts only once x passes the
                    // far end.
                    this.x = startX + (endX - startX) * this.timer / this.segLength;
                    this.y = startY + (endY - startY) * this.timer / this.segLength;
                    if(this.direction == -1) {
                        if(this.x < this.rangeMin) {
                            this.animIndex = 3;
                            turn = 1;
                        }
                    } else if(this.x > this.rangeMax) {
                        this.animIndex = 2;
                        turn = 1;
                    }
                }

                // A turn restarts timer at 0, so after case 8 flips direction the interpolation
                // begins at the opposite end.
                if(turn != 0) {
                    this.timer = 0;
                    this.sprite.play(this.animIndex, 1, true);
                    this.setState(8);
                } else if(this.sprite.isFinished()) {
                    this.sprite.play(this.animIndex, 1, true);
                }
                break;
            case 1:
            case 7:
            default:
                break;
            case 2:
                // A target that dies, leaves the ground or gets shielded ends the chase in state
                // 3.
                if(alive[this.targetIndex] && landed[this.targetIndex] && !shielded[this.targetIndex]) {
                    // Within 2 pixels on both axes (strict bounds) the unit grabs, picking the
                    // grab animation by its facing.
                    if(this.x > targetsX[this.targetIndex] - 2 && this.x < targetsX[this.targetIndex] + 2 && this.y > targetsY[this.targetIndex] - 2 && this.y < targetsY[this.targetIndex] + 2) {
                        this.elapsed = 0;
                        if(this.direction == -1) {
                            this.animIndex = 4;
                        } else {
                            this.animIndex = 5;
                        }

                        this.sprite.play(this.animIndex, -1, true);
                        this.setState(5);
                    } else {
                        // The unit only moves forward along x; a target behind it triggers a turn
                        // through state 8, which returns to state 0, where targeting can pick the
                        // player again.
                        if(targetsX[this.targetIndex] < this.x) {
                            if(this.direction == -1) {
                                this.x -= stepX[this.targetIndex];
                            } else {
                                this.timer = 0;
                                this.animIndex = 2;
                                this.sprite.play(this.animIndex, 1, true);
                                this.setState(8);
                            }
                        }

                        if(targetsX[this.targetIndex] > this.x) {
                            if(this.direction == 1) {
                                this.x += stepX[this.targetIndex];
                            } else {
                                this.timer = 0;
                                this.animIndex = 3;
                                this.sprite.play(this.animIndex, 1, true);
                                this.setState(8);
                            }
                        }

                        // y follows the target whatever the facing.
                        if(targetsY[this.targetIndex] < this.y) {
                            this.y -= stepY[this.targetIndex];
                        } else if(targetsY[this.targetIndex] > this.y) {
                            this.y += stepY[this.targetIndex];
                        }
                    }
                } else {
                    this.setState(3);
                }
                break;
            case 3:
                // Reads targetsX at targetIndex, so a valid player index is needed. The unit walks
                // on at dt/5 per frame until it is more than 44 pixels from the target's x, then
                // patrols again.
                if(this.x <= targetsX[this.targetIndex] + 44 && this.x >= targetsX[this.targetIndex] - 44) {
                    if(this.direction == 1) {
                        this.x += dt / 5;
                    } else {
                        this.x -= dt / 5;
                    }
                } else {
                    this.setState(0);
                }
                break;
            case 4:
                // Pinned to the target each frame; at World.zoneTop or below it switches to state
                // 6.
                this.velocityX = -2621440;
                this.x = targetsX[this.targetIndex];
                this.y = targetsY[this.targetIndex];
                int angle = 192;
                if(this.y >= World.zoneTop) {
                    this.setState(6);
                } else if(this.y < World.ground.top && this.x - anchorsX[this.targetIndex] < 32 && this.y > anchorsY[this.targetIndex]) {
                    angle = this.x - anchorsX[this.targetIndex];
                }

                if(this.levelId == 27) {
                    angle += 48;
                }

                this.setFacing(angle, anchorsX, anchorsY);
                break;
            case 5:
                int release = 0;
                // The hold lasts while the target stays landed, unshielded, alive and with lockId
                // -1, and only until elapsed reaches holdLimit.
                if(landed[this.targetIndex] && !shielded[this.targetIndex] && alive[this.targetIndex] && World.players[this.targetIndex].lockId == -1) {
                    if(this.elapsed < this.holdLimit) {
                        this.elapsed += dt;
                        // Marking the player held keeps every unit's targeting loop from choosing
                        // it.
                        World.players[this.targetIndex].held = true;
                        this.x = targetsX[this.targetIndex];
                        this.y = targetsY[this.targetIndex];
                        // Taking the player ends the hold: the index is returned, alive is cleared
                        // and carry state 6 begins with its frame counters reset.
                        if(takeable[this.targetIndex]) {
                            taken = this.targetIndex;
                            alive[this.targetIndex] = false;
                            this.animIndex = 6;
                            this.sprite.play(this.animIndex, -1, true);
                            this.frameTick = 0;
                            this.frameIndex = 0;
                            this.setState(6);
                        }
                    } else {
                        release = 1;
                    }
                } else {
                    release = 1;
                }

                // A release restores the walk animation for the facing and backs off in state 3.
                if(release != 0) {
                    this.timer = 0;
                    if(this.direction == -1) {
                        this.animIndex = 0;
                    } else {
                        this.animIndex = 1;
                    }

                    this.sprite.play(this.animIndex, 1, true);
                    this.setState(3);
                }
                break;
            case 6:
                // frameTick collects dt. Each time it passes the per-level duration at
                // params[19+frameIndex], the index moves on through ten entries (19..28) and velocityX,
                // velocityY are reset from power.
                if(this.frameTick > LevelData.params[this.levelId][19 + this.frameIndex]) {
                    this.frameTick %= LevelData.params[this.levelId][19 + this.frameIndex];
                    ++this.frameIndex;
                    this.frameIndex %= 10;
                    // Speeds grow with power in whole steps: power 600 gives (7+2)*5 = 45 and
                    // (4+1)*5 = 25 before toFixed.
                    int speedX = FixedMath.toFixed((7 + this.power / 300) * 5);
                    int speedY = FixedMath.toFixed((4 + this.power / 400) * 5);
                    this.velocityX = -speedX;
                    this.velocityY = -speedY;
                    // Leaving the middle band of the zone, above its top eighth or below its sixth
                    // eighth, hands over to state 10.
                    if(this.y < World.zoneTop + (World.zoneBottom - World.zoneTop) / 8 || this.y > World.zoneTop + (World.zoneBottom - World.zoneTop) * 6 / 8) {
                        this.setState(10);
                    }
                }

                this.velocityX -= 1310720;
                // setFacing runs every frame here, so the start values for state 9 always match
                // the latest frame; render then replaces x and y with the player's first physics
                // body.
                this.x = targetsX[this.targetIndex];
                this.y = targetsY[this.targetIndex];
                this.facing = 192;
                if(this.levelId == 27) {
                    this.facing += 64;
                }

                this.setFacing(this.facing, anchorsX, anchorsY);
                this.frameTick += dt;
                break;
            case 8:
                // turn around once the turning animation has played out
                if(this.sprite.isFinished() || 0 > this.sprite.getLoopsLeft()) {
                    if(this.direction == -1) {
                        this.direction = 1;
                        this.animIndex = 1;
                    } else {
                        this.direction = -1;
                        this.animIndex = 0;
                    }
                    this.sprite.play(this.animIndex, 1, true);
                    this.setState(0);
                }
                break;
            case 9:
                // Only players 0 and 1 are aimed at; any other index falls back to lastHit.
                if(this.targetIndex != 0 && this.targetIndex != 1) {
                    this.targetIndex = this.lastHit;
                }

                // arcTime climbs toward 800 ms and drives the rotation, the slide and the arc
                // below.
                if(this.arcTime < 800) {
                    this.arcTime += dt;
                }

                // The angle blends from baseAngle to 192: baseAngle 64 at arcTime 400 gives 64 +
                // 128*400/800 = 128, which is then shifted into rotation.
                this.rotation = this.baseAngle + (192 - this.baseAngle) * this.arcTime / 800;
                this.rotation <<= 8;
                // destX lies half a sprite width left of the player; level 27 uses the player's x,
                // and levels 8 and 22 a full width left.
                int destX = World.players[this.targetIndex].x - this.sprite.getWidth() / 2;
                if(this.levelId == 27) {
                    destX = World.players[this.targetIndex].x;
                } else if(this.levelId == 8 || this.levelId == 22) {
                    destX -= this.sprite.getWidth() / 2;
                }

                if(this.x != destX) {
                    // x slides linearly from destX+offsetX to destX, and anchorY from the player's
                    // y plus offsetY to the player's y.
                    this.x = destX + this.offsetX - this.offsetX * this.arcTime / 800;
                }

                if(this.anchorY != World.players[this.targetIndex].y) {
                    this.anchorY = World.players[this.targetIndex].y + this.offsetY - this.offsetY * this.arcTime / 800;
                }

                // Must not be 0, because the next line divides by it.
                if(this.offsetX == 0) {
                    this.offsetX = 1;
                }

                // phase runs from 0 at the start, where x-destX equals offsetX, to 128 at destX; y
                // is anchorY plus -80 times Trig.sin(phase), shifted right by 10 bits.
                int phase = 128 - 128 * (this.x - destX) / this.offsetX;
                this.y = this.anchorY + (-80 * Trig.sin(phase) >> 10);
                // A score is given only while StageController.timeLeft is positive, and the player is sent
                // to its state 4; the unit dies either way.
                if(this.x <= destX) {
                    if(StageController.timeLeft > 0) {
                        StageController.addScore(this.targetIndex, this.points);
                        World.players[this.targetIndex].anim.reset();
                        World.players[this.targetIndex].setState(4);
                        World.players[this.targetIndex].reaction = 7;
                        StageController.lapPending = true;
                    }

                    this.die();
                }
                break;
            case 10:
                // Pinned to the target, the unit pushes the player's first physics body every
                // frame: the impulse has a larger y part in the zone's top eighth and a larger x
                // part elsewhere.
                this.x = targetsX[this.targetIndex];
                this.y = targetsY[this.targetIndex];
                this.facing = 192;
                if(this.levelId == 27) {
                    this.facing += 64;
                }

                this.setFacing(this.facing, anchorsX, anchorsY);
                if(this.y < World.zoneTop + (World.zoneBottom - World.zoneTop) / 8) {
                    World.particles.applyImpulse(World.players[this.targetIndex].bodies[0], 2621440, -3932160);
                } else {
                    World.particles.applyImpulse(World.players[this.targetIndex].bodies[0], 3932160, -1310720);
                }

                // Once above World.ground.top it goes back to state 4.
                if(this.y < World.ground.top) {
                    this.setState(4);
                }
        }

        return taken;
    }

    /**
     * Turns the unit's offset from the target's anchor into a 0..255 angle, adds offset and stores
     * the result as the rotation. It also records offsetX, offsetY, anchorY and arcTime, the
     * starting values that state 9 animates from.
     */
    private void setFacing(int offset, int[] anchorsX, int[] anchorsY) {
        int dx = this.x - anchorsX[this.targetIndex];
        int dy = this.y - anchorsY[this.targetIndex];
        // With dy 0 the division is skipped; otherwise ratio is |dx/dy| scaled by 1024.
        int ratio = 99999;
        if(dy != 0) {
            ratio = (dx << 10) / dy;
        }

        if(ratio < 0) {
            ratio = -ratio;
        }

        // binary search of the tangent table for the angle of (dx, dy)
        int low = 0;
        int mid = 32;
        int high = 63;

        // Stops when low and high are adjacent or on an exact match, and mid is the result; this
        // relies on Trig.tan rising with index over 0..63.
        while(low < high - 1) {
            if(ratio > Trig.tan[mid]) {
                low = mid;
            } else {
                if(ratio >= Trig.tan[mid]) {
                    break;
                }
                high = mid;
            }
            mid = low + high >> 1;
        }

        int angle;
        // The quadrants fold the 0..63 index into 0..255: dx<0 with dy>=0 and mid 16 gives 240,
        // and an offset of 192 then makes (240+192)%256 = 176.
        if(dx >= 0) {
            if(dy >= 0) {
                angle = mid;
            } else {
                angle = 128 - mid;
            }
        } else if(dy < 0) {
            angle = mid + 128;
        } else {
            angle = 256 - mid & 255;
        }

        angle = (angle + offset) % 256;
        this.rotation = angle;
        this.baseAngle = this.rotation;
        this.rotation <<= 8;
        if(this.levelId == 27) {
            this.offsetX = this.x - World.players[this.targetIndex].x;
        } else {
            this.offsetX = this.x - (World.players[this.targetIndex].x - this.sprite.getWidth() / 2);
        }

        if(this.offsetX == 0) {
            this.offsetX = 1;
        }

        this.offsetY = this.y - World.players[this.targetIndex].y;
        this.arcTime = 0;
        // The arc in state 9 starts from the unit's own y.
        this.anchorY = this.y;
    }

    /**
     * State 7 is neither updated nor drawn, so the unit stays inert until start runs again.
     */
    public final void die() {
        this.sprite.stop();
        this.setState(7);
    }

    /**
     * Lets go of any target, clears the rotation and backs away in state 3 with the walk animation
     * for its facing.
     */
    public final void idle() {
        this.sprite.stop();
        this.timer = 0;
        if(this.direction == -1) {
            this.animIndex = 0;
        } else {
            this.animIndex = 1;
        }

        this.rotation = 0;
        this.sprite.play(this.animIndex, 1, true);
        this.setState(3);
    }

    /**
     * Draws only in enabled states, maps world to screen through Viewport.scaleToPercent, and
     * culls against a 176 by 204 screen using the sprite's extent.
     */
    public final void render(Graphics g, int cameraX, int cameraY, int viewWidth, int viewHeight) {
        if(stateEnabled[this.state]) {
            if(this.state == 6 || this.state == 10) {
                // While carrying, the drawn position is the player's first physics body, and it
                // also becomes x and y for the next update.
                this.x = FixedMath.toInt(World.particles.x[World.players[this.targetIndex].bodies[0]]);
                this.y = FixedMath.toInt(World.particles.y[World.players[this.targetIndex].bodies[0]]);
            }

            int relX = this.x - cameraX;
            int relY = this.y - cameraY;
            int extentX = this.sprite.getExtent();
            int extentY = this.sprite.getExtent();
            // Layer.setRotation is a static setting, so it is put back to 0 after drawing to keep
            // other sprites unrotated.
            if(this.rotation != 0) {
                Layer.setRotation(this.rotation);
            }

            int screenX = Viewport.scaleToPercent(relX);
            int screenY = Viewport.scaleToPercent(relY);
            if(screenX + extentX >= 0 && screenX - extentX < 176 && screenY + extentY >= 0 && screenY - extentY < 204) {
                this.sprite.paint(g, screenX, screenY);
            }

            // An exclamation mark is drawn 6 pixels above the unit while it holds a player.
            if(this.state == 5) {
                StageController.font.drawText(g, "!", Viewport.scaleToPercent(relX), Viewport.scaleToPercent(relY) - 6, Graphics.HCENTER | Graphics.BOTTOM);
            }

            if(this.rotation != 0) {
                Layer.setRotation(0);
            }

            // State 9 restores the full-screen clip afterwards.
            if(this.state == 9) {
                g.setClip(0, 0, 176, 204);
            }

        }
    }

    /**
     * Places the unit and makes the same point its walk target, which state 0 walks back to
     * whenever arrived is false, for instance after a chase.
     */
    public final void setPosition(int posX, int posY) {
        this.x = posX;
        this.y = posY;
        this.targetX = posX;
        this.targetY = posY;
    }

    /**
     * Sets the patrol segment with x sorted, y kept in argument order, and segLength from
     * World.travelTime of the x plus y distance. segLength must be nonzero, since it is used for a
     * modulo here and divisions in state 0. The start point on the path is random and arrived is
     * set, so patrol begins on the path at once.
     */
    public final void setPath(int x1, int y1, int x2, int y2) {
        if(x1 < x2) {
            this.rangeMin = x1;
            this.rangeMax = x2;
        } else {
            this.rangeMin = x2;
            this.rangeMax = x1;
        }

        this.fromY = y1;
        this.toY = y2;
        this.segLength = World.travelTime(Math.abs(this.rangeMax - this.rangeMin) + Math.abs(this.fromY - this.toY));
        this.timer = Math.abs(random.nextInt()) % this.segLength;
        this.arrived = true;
    }

    /**
     * Clearing arrived for every state other than 0 and 8 makes a unit back from a chase walk to
     * targetX, targetY first, then restart at the middle of its path.
     */
    public final void setState(int newState) {
        this.state = newState;
        if(newState != 0 && newState != 8) {
            this.arrived = false;
        }

    }

    /**
     * Releases every Layer created by setLevel across all units and drops the list; units still
     * hold their sprite, so setLevel must run again before they are used.
     */
    public static void releaseSprites() {
        if(sprites != null) {
            for(int i = 0; i < sprites.size(); ++i) {
                ((Layer)sprites.elementAt(i)).release();
            }

            sprites = null;
        }

    }
}
