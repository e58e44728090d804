/*
 * Each game entity, whether enemy, pickup, projectile or effect, is an Actor that sits in a doubly
 * linked list walked from LevelScreen.actorHead, where it is joined with insertBefore/insertAfter
 * from an actor already in the list and leaves through unlink. Every frame update() runs a
 * per-type state machine, then adds the 8.8 fixed-point velocity, drags any attached actor along,
 * and culls the actor once it has been in view and its sprite has left the screen. Transitions
 * always go through setState, which stores the new state and calls the type's init routine to set
 * the animation, timers and speeds for it. The update routines count those timers down, test for
 * collisions through GameScreen.levelScreen, and call setState again. Scores, counters, the camera
 * offsets and the player's hits are shared through GameScreen and LevelScreen statics.
 */
package Game;

import javax.microedition.lcdui.Graphics;

public final class Actor {

    /**
     * Current step of the per-type state machine. Codes depend on the type, but takeDamage moves
     * any damaged actor to 2 (hit) or 3 (health used up) and ignores damage while in either, and
     * spawners start new actors with -1.
     */
    public int state;
    // Bit 1: facing left, 4: frozen, 8: hidden, 0x100: has been in view,
    // 0x200: counted enemy, 0x400: kept alive off screen.
    public int flags;
    /**
     * List neighbours. unlink uses both without a null check, so an actor must be linked before it
     * is removed. The insert methods check only the side they splice on.
     */
    public Actor prev = null;
    public Actor next = null;
    /**
     * Actor whose position syncAttached keeps aligned with this one after every move. Spawners
     * create it, flyers clear their owner's copy when dying, and collectors unlink it.
     */
    public Actor attached = null;
    /**
     * Parent actor: the spawner for its flyer, the turret for its launched runners, the shooter
     * for its thrown shots, and the collector for its parts. A collector with no owner points
     * owner at itself after creating its parts.
     */
    public Actor owner = null;
    /**
     * Index into ActorTypes.templates. The switches in setState, update and onRemoved dispatch on
     * it.
     */
    public int type;
    /**
     * Sub-kind whose meaning depends on the type. It picks the behaviour in
     * initGround/updateGround (0 to 3) and in the shooter dispatchers (0 or 1), and the animation
     * block for spawners, drops and parts. For items, the low nibble selects the item and the high
     * nibble selects the alternate animations and how the item lands.
     */
    public int variant = 0;
    /**
     * Sprite taken from the type's template. It is null when the type index is out of range or the
     * template is missing; overlapsAt and isOnScreen handle that case.
     */
    public Sprite sprite;
    // Positions and velocities are 8.8 fixed point.
    public int posX;
    /**
     * posX/posY use 256 units per pixel, so shifting right by 8 gives whole pixels. For example,
     * 25600 is pixel 100.
     */
    public int posY;
    /**
     * Starting x recorded by setPosition. The collector returns to it each time it re-enters state
     * -1.
     */
    public int originX;
    /**
     * Added to the position on every update, after the state logic has run. 256 means one pixel
     * per tick, so 384 is 1.5 pixels.
     */
    public int velX;
    public int velY;
    /**
     * Countdown used by most states. Tests written as timer-- == 0 fire one tick later than
     * --timer == 0 for the same start value. For example, starting at 30, the first fires on the
     * 31st tick and the second on the 30th.
     */
    public int timer;
    /**
     * Target coordinate whose meaning depends on the type. Usually it is an x in screen pixels,
     * compared against (posX >> 8) - offsetX. For items it is the ground height measured up from
     * the screen bottom, for bomb variant 1 a world y in pixels, and for airstrikes the world y of
     * each blast.
     */
    public int limitX;
    /**
     * Per-type scratch value: the turret's occupied launch slots as bits 1 and 2, the shooter's
     * shot index 0 to 2, the collector's count of live parts, the boss's shots left in a volley,
     * the airstrike's x offset, or the thrown shot's saved horizontal speed.
     */
    public int counter;
    /**
     * Turret: launches still available. Boss: ticks until the next drop. Commander: a value
     * toggled between 0 and 1 while off screen.
     */
    public int remaining;
    public int health;

    /**
     * Looks up the sprite template for the type. An index outside 0..typeCount-1 returns at once,
     * leaving type at its default of 0 and sprite null. A new actor is not in the list until
     * another linked actor inserts it.
     */
    public Actor(int type) {
        if (type < 0 || type >= ActorTypes.typeCount) {
            return;
        }
        this.type = type;
        if (ActorTypes.templates[this.type] != null) {
            sprite = ActorTypes.templates[this.type].copy();
            sprite.setAnimation(0);
        }
    }

    /**
     * Joins the two neighbours around this actor. This actor's own prev and next are left
     * unchanged.
     */
    private void unlink() {
        prev.next = next;
        next.prev = prev;
    }

    /**
     * Splices node between prev and this actor, overwriting node's own links, so node must not
     * already be in the list. Does nothing when this actor is not linked.
     */
    public final void insertBefore(Actor node) {
        if (prev != null) {
            node.prev = prev;
            node.next = this;
            node.prev.next = node;
            node.next.prev = node;
        }
    }

    /**
     * Mirror of insertBefore: node goes between this actor and next, and nothing happens when next
     * is null.
     */
    public final void insertAfter(Actor node) {
        if (next != null) {
            node.prev = this;
            node.next = next;
            node.prev.next = node;
            node.next.prev = node;
        }
    }

    /**
     * Places the attached actor so that both sprites' attach points fall on the same pixel,
     * mirrored when this actor faces left. Example: own attachX 10, attached attachX 4, posX at
     * pixel 100. Facing right, the attached actor lands at 100 + 10 - 4 = 106; facing left, at 100
     * - 10 + 4 = 94. Vertical alignment is never mirrored.
     */
    private void syncAttached() {
        if (attached == null) {
            return;
        }
        if ((flags & 1) == 0) {
            attached.posX = posX + (sprite.attachX << 8) - (attached.sprite.attachX << 8);
        } else {
            attached.posX = posX - (sprite.attachX << 8) + (attached.sprite.attachX << 8);
        }
        attached.posY = posY + (sprite.attachY << 8) - (attached.sprite.attachY << 8);
    }

    /**
     * Takes whole pixels, converts them to fixed point and records x as originX. Velocities are
     * not touched.
     */
    public final void setPosition(int x, int y) {
        originX = posX = x << 8;
        posY = y << 8;
    }

    /**
     * Moves value toward target by step without passing it; if value already equals target it is
     * returned unchanged. Example: value 1000, target 900, step 192 gives 808, which is below 900,
     * so the result is clamped to 900.
     */
    private static int approach(int value, int target, int step) {
        if (value > target) {
            if ((value -= step) < target) {
                value = target;
            }
        } else if (value < target) {
            if ((value += step) > target) {
                value = target;
            }
        }
        return value;
    }

    private boolean overlaps(Actor other) {
        return overlapsAt(other, posX, posY);
    }

    /**
     * Tests whether the pixel hit boxes overlap, with this actor placed at (x, y) and the other at
     * its current position. Edges are inclusive, so boxes that only touch still count.
     */
    private boolean overlapsAt(Actor other, int x, int y) {
        int left;
        int right;
        int top;
        int bottom;
        int otherLeft;
        int otherRight;
        int otherTop;
        int otherBottom;
        // Without a sprite there is no hit box, so nothing can overlap.
        if (sprite == null || other.sprite == null) {
            return false;
        }
        // When the actor faces left, the box is mirrored about its x. Example: hitLeft -5 and
        // hitRight 10 at x 50 span 45..60 facing right and 41..56 facing left; the +1 keeps the
        // width at 16 pixels.
        if ((flags & 1) != 0) {
            left = (x >> 8) - sprite.hitRight() + 1;
            right = (x >> 8) - sprite.hitLeft() + 1;
        } else {
            left = (x >> 8) + sprite.hitLeft();
            right = (x >> 8) + sprite.hitRight();
        }
        top = (y >> 8) + sprite.hitTop();
        bottom = (y >> 8) + sprite.hitBottom();
        if ((other.flags & 1) != 0) {
            otherLeft = (other.posX >> 8) - other.sprite.hitRight() + 1;
            otherRight = (other.posX >> 8) - other.sprite.hitLeft() + 1;
        } else {
            otherLeft = (other.posX >> 8) + other.sprite.hitLeft();
            otherRight = (other.posX >> 8) + other.sprite.hitRight();
        }
        otherTop = (other.posY >> 8) + other.sprite.hitTop();
        otherBottom = (other.posY >> 8) + other.sprite.hitBottom();
        if (left <= otherRight && right >= otherLeft
                && top <= otherBottom && bottom >= otherTop) {
            return true;
        }
        return false;
    }

    /**
     * Converts the sprite's frame rectangle to screen coordinates, by subtracting the camera
     * offset and adding the screen origin, and checks whether any part of it lies inside the
     * visible area. An actor without a sprite always counts as on screen, so the culling test in
     * update never removes it.
     */
    private boolean isOnScreen() {
        if (sprite == null) {
            return true;
        }
        int left;
        int right;
        int top;
        int bottom;
        // Mirrored placement: boundsX is measured back from x, and the frame extends leftward from
        // there.
        if ((flags & 1) != 0) {
            right = (posX >> 8) - sprite.boundsX
                - GameScreen.levelScreen.offsetX + LevelScreen.originX;
            left = right - sprite.frameWidth + 1;
        } else {
            left = (posX >> 8) + sprite.boundsX
                - GameScreen.levelScreen.offsetX + LevelScreen.originX;
            right = left + sprite.frameWidth - 1;
        }
        top = (posY >> 8) + sprite.boundsY
            - GameScreen.levelScreen.offsetY + LevelScreen.originY;
        bottom = top + sprite.frameHeight - 1;
        if (right >= LevelScreen.originX
            && left <= LevelScreen.originX + LevelScreen.screenWidth - 1
            && bottom >= LevelScreen.originY
            && top <= LevelScreen.originY + LevelScreen.screenHeight - 1) {
            return true;
        }
        return false;
    }

    /**
     * Tests only the actor's anchor point against the camera rectangle in world pixels. This is
     * stricter than isOnScreen, which accepts any partial overlap of the sprite.
     */
    public final boolean isInView() {
        int x = posX >> 8;
        int y = posY >> 8;
        if (x >= GameScreen.levelScreen.offsetX
            && x < GameScreen.levelScreen.offsetX + LevelScreen.screenWidth
            && y >= GameScreen.levelScreen.offsetY
            && y < GameScreen.levelScreen.offsetY + LevelScreen.screenHeight) {
            return true;
        }
        return false;
    }

    /**
     * Stores the state before dispatching, so each init routine switches on the new value. Types
     * with no init routine (9, 10, 11, 19 and any not listed) only record the state. Several init
     * routines rewrite state, for example -1 becomes 0, 4 or 5, and then fall through into that
     * state's setup.
     */
    public final void setState(int state) {
        this.state = state;
        switch (type) {
        case -7:
        case -2:
        case 5:
        case 6:
        case 21:
        case 22:
            initGround();
            break;
        case -5:
        case -3:
            initSpawner();
            break;
        case 1:
            initDrop();
            break;
        case 2:
        case 27:
            initShooterByVariant();
            break;
        case 3:
            initItem();
            break;
        case 4:
            initCollector();
            break;
        case 8:
            initBoss();
            break;
        case 12:
            initFalling();
            break;
        case 13:
            initThrown();
            break;
        case 14:
            initBomb();
            break;
        case 16:
            initTurret();
            break;
        case 17:
            initArcher();
            break;
        case 18:
            initAirstrike();
            break;
        case 24:
        case 25:
            initBlock();
            break;
        case 26:
            initPart();
            break;
        default:
            break;
        }
    }

    /**
     * Unlinks the actor. Actors flagged as counted also decrement the level's active count. When
     * points are positive, the actor also credits the pickup or hit tally for its type and adds to
     * the score (capped at 99999) and to the bonus (+5, capped at 200). Example: score 99990 plus
     * 30 gives 100020, which becomes 99999. Off-screen culling passes 0, so nothing is credited.
     */
    private void onRemoved(int points) {
        if ((flags & 0x200) != 0) {
            GameScreen.levelScreen.activeActorCount--;
            if (points > 0) {
                switch (type) {
                case -7:
                case -2:
                case 5:
                case 6:
                case 21:
                case 22:
                case 24:
                case 25:
                    GameScreen.pickupsDone++;
                    break;
                case -5:
                case -3:
                case 2:
                case 4:
                case 8:
                case 16:
                case 17:
                case 27:
                    GameScreen.hitsDone++;
                    break;
                default:
                    break;
                }
                GameScreen.score += points;
                if (GameScreen.score >= 100000) {
                    GameScreen.score = 99999;
                }
                GameScreen.bonus += 5;
                if (GameScreen.bonus > 200) {
                    GameScreen.bonus = 200;
                }
            }
        }
        // Runs for counted and uncounted actors alike, so every call removes the actor from the
        // list.
        unlink();
    }

    /**
     * A frozen actor skips everything, including movement and culling. Otherwise the order is:
     * state logic, movement, attached sync, then visibility. Because movement comes after the
     * logic, velocities set by setState this tick already apply this tick.
     */
    public final void update() {
        if ((flags & 4) != 0) {
            return;
        }
        switch (type) {
        case -7:
        case -2:
        case 5:
        case 6:
        case 21:
        case 22:
            updateGround();
            break;
        case -5:
        case -3:
            updateSpawner();
            break;
        case 1:
            updateDrop();
            break;
        case 2:
        case 27:
            updateShooterByVariant();
            break;
        case 3:
            updateItem();
            break;
        case 4:
            updateCollector();
            break;
        case 8:
            updateBoss();
            break;
        case 9:
            updateExpiring();
            break;
        case 10:
        case 11:
        case 19:
            pickupNearby();
            break;
        case 12:
            updateFalling();
            break;
        case 13:
            updateThrown();
            break;
        case 14:
            updateBomb();
            break;
        case 16:
            updateTurret();
            break;
        case 17:
            updateArcher();
            break;
        case 18:
            updateAirstrike();
            break;
        case 24:
        case 25:
            updateBlock();
            break;
        case 26:
            updatePart();
            break;
        default:
            // Types without a state machine only play their animation.
            if (sprite != null) {
                sprite.animate();
            }
            break;
        }
        posX += velX;
        posY += velY;
        syncAttached();
        // The first time the anchor point enters the camera rectangle, the has-been-in-view flag
        // is set. An actor spawned off screen therefore survives until it has appeared at least
        // once.
        if (isInView()) {
            flags |= 0x100;
            return;
        }
        // Culls the actor only if it is not kept alive, has been seen before, and its whole sprite
        // is now outside the screen. Removal passes 0 points, so culled enemies score nothing.
        if ((flags & 0x400) == 0 && (flags & 0x100) != 0 && !isOnScreen()) {
            onRemoved(0);
        }
    }

    /**
     * Draws nothing when the actor is hidden or off screen. The position is converted from world
     * to screen pixels in the same way isOnScreen does it.
     */
    public final void draw(Graphics g) {
        if ((flags & 8) == 0 && isOnScreen()) {
            if (sprite != null) {
                // Facing left selects transform 2 for the sprite, and facing right selects 0.
                sprite.transform = (flags & 1) != 0 ? 2 : 0;
                sprite.draw(g,
                    (posX >> 8)
                        - GameScreen.levelScreen.offsetX
                        + LevelScreen.originX,
                    (posY >> 8)
                        - GameScreen.levelScreen.offsetY
                        + LevelScreen.originY);
            }
            return;
        }
    }

    /**
     * Damage is ignored while the actor is already hit or dying, for type 4 in every state, and
     * for a type-5 diver (variant 2) still in its entry state. Health is clamped at 0. Zero health
     * moves the actor to 3, anything else to 2. Example: health 1 and amount 4 gives -3, clamped
     * to 0, so the state becomes 3.
     */
    public final void takeDamage(int amount) {
        if (state == 3 || state == 2) {
            return;
        }
        if (type == 4) {
            return;
        }
        if (type == 5 && variant == 2 && state == -1) {
            return;
        }
        health -= amount;
        if (health < 0) {
            health = 0;
        }
        if (health == 0) {
            setState(3);
        } else {
            setState(2);
        }
    }

    /**
     * Creates a type-9 effect at the actor's x and half its frame height above posY, facing the
     * same way, linked just before this actor. Type 9 removes itself once its animation finishes.
     * The animation row depends on the shooter's type: -2 uses 2, 6 uses 1, and anything else uses
     * 0.
     */
    private void spawnShot() {
        Actor shot = new Actor(9);
        int sub;
        shot.setPosition(
            posX >> 8,
            (posY >> 8) - (sprite.frameHeight >> 1));
        shot.flags |= flags & 1;
        switch (type) {
        case -2:
            sub = 2;
            break;
        case 6:
            sub = 1;
            break;
        default:
            sub = 0;
            break;
        }
        shot.sprite.setAnimation(sub);
        insertBefore(shot);
    }

    /**
     * Item states: -1 falls at 1.5 pixels per tick; 4 is landing; 0 rests on the ground; 3 is
     * collected. The resting row is kind*4+2, moved up by 2 when the high nibble is set. Example:
     * variant 0x11 gives kind 1, so 1*4+2 = 6, plus 2 gives row 8.
     */
    private void initItem() {
        int i;
        switch (state) {
        case -1:
            sprite.setAnimation(variant & 0xf);
            velY = 384;
            health = 1;
            break;
        case 0:
            velY = 0;
            // The ground line is limitX pixels above the screen bottom, in the same units used for
            // the landing test in updateItem.
            posY = (GameScreen.screenHeight - limitX) << 8;
            i = ((variant & 0xf) << 2) + 2;
            if ((variant & 0xf0) != 0) {
                i += 2;
            }
            sprite.setAnimation(i);
            break;
        case 3:
            timer = 6;
            // Kind 0 resets the player's energy, and kind 1 adds three grenades, capped at nine.
            // For example, 8 grenades become 11 and are clamped to 9.
            if ((i = variant & 0xf) == 0) {
                GameScreen.resetEnergy();
            } else if (i == 1) {
                GameScreen.grenades += 3;
                if (GameScreen.grenades > 9) {
                    GameScreen.grenades = 9;
                }
            }
            // The collected row is kind*4+3. It gets the +2 high-nibble offset only if the item
            // had stopped falling (velY is 0), so an item caught in mid-air keeps the plain row.
            i = (i << 2) + 3;
            if (velY == 0) {
                if ((variant & 0xf0) != 0) {
                    i += 2;
                }
            }
            sprite.setAnimation(i);
            velY = 0;
            break;
        case 4:
            velY = 0;
            posY = (GameScreen.screenHeight - limitX) << 8;
            break;
        default:
            break;
        }
    }

    /**
     * Falling items skip animation. Any hit reported by the level deals 1 damage; since items have
     * 1 health from state -1, one hit collects the item.
     */
    private void updateItem() {
        boolean animDone = false;
        if (state != -1) {
            animDone = sprite.animate();
        }
        if (GameScreen.levelScreen.hitsActor(this)) {
            takeDamage(1);
        }
        switch (state) {
        case -1:
            // Returning here skips the state switch only. update still adds velY afterwards, so
            // the item keeps falling until it reaches the ground line.
            if (posY < (GameScreen.screenHeight - limitX) << 8) {
                return;
            }
            // Items without the high nibble play the landing animation (state 4) before resting;
            // the others go straight to rest.
            if ((variant & 0xf0) == 0) {
                setState(4);
                break;
            }
            setState(0);
            break;
        case 3:
            // The timer starts at 6 and is tested before decrementing, so the collected item is
            // unlinked on the seventh tick.
            if (timer-- == 0) {
                unlink();
            }
            break;
        case 4:
            if (animDone) {
                setState(0);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Runner states: -1 runs in, 0 waits, 1 attacks, 3 dies. The speed depends on the type: 5 and
     * 21 use 1728 (6.75 pixels per tick), 6 and 22 use 1152 (4.5), and all others use 576 (2.25).
     * The speed is negated when the actor faces left.
     */
    private void initRunner() {
        switch (state) {
        case -1:
            health = 1;
            if (type == 5 || type == 21) {
                velX = 1728;
            } else if (type == 6 || type == 22) {
                velX = 1152;
            } else {
                velX = 576;
            }
            if ((flags & 1) != 0) {
                velX = -velX;
            }
            sprite.setAnimation(0);
            sprite.setFrame(GameScreen.randomInt(0, sprite.frameCount - 1));
            break;
        case 0: {
            velX = 0;
            sprite.setAnimation(2);
            // The wait is 16 minus the random start frame, so actors that start later in the loop
            // wait less. Example: frame 3 gives timer 13, and the runner attacks after 14 ticks.
            int frame = GameScreen.randomInt(0, sprite.frameCount - 1);
            sprite.setFrame(frame);
            timer = 16 - frame;
            break;
        }
        case 1:
            sprite.setAnimation(5);
            // The player is hit each time state 1 is entered. updateRunner re-enters 1 whenever
            // the attack animation ends, so there is one hit per animation cycle.
            GameScreen.levelScreen.takeHit(4);
            break;
        case 3:
            velX = 0;
            spawnShot();
            sprite.setAnimation(6);
            break;
        default:
            break;
        }
    }

    /**
     * Checks the level's hit test first, so damage can interrupt any state. Only the death state
     * leaves through onRemoved, and it awards 10 points.
     */
    private void updateRunner() {
        boolean animDone;
        if (GameScreen.levelScreen.hitsActor(this)) {
            takeDamage(1);
        }
        animDone = sprite.animate();
        switch (state) {
        case -1:
            if ((flags & 1) == 0) {
                // Looks ahead with posX + velX in screen pixels. Entering state 0 zeroes velX
                // before update applies movement, so the runner stops without stepping past
                // limitX.
                if (((posX + velX) >> 8) - GameScreen.levelScreen.offsetX >= limitX) {
                    setState(0);
                }
            } else if (((posX + velX) >> 8) - GameScreen.levelScreen.offsetX <= limitX) {
                setState(0);
            }
            break;
        case 0:
            if (timer-- == 0) {
                setState(1);
            }
            break;
        case 1:
            if (animDone) {
                setState(1);
            }
            break;
        case 3:
            if (animDone) {
                // A runner launched by a turret carries its slot bit in counter. The XOR clears
                // that bit in the turret, so the turret can launch into the slot again.
                if (owner != null) {
                    if (owner.type == 16) {
                        owner.counter = owner.counter ^ counter;
                    }
                }
                onRemoved(10);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Flyer states: -1 is idle, 0 is a 20-tick wait, 1 attacks with the same hit-per-cycle loop as
     * the runner, and 3 dies. No velocity is set here, so a flyer only moves if its velocity is
     * set elsewhere.
     */
    private void initFlyer() {
        switch (state) {
        case -1:
            health = 1;
            sprite.setAnimation(7);
            break;
        case 0:
            timer = 20;
            break;
        case 1:
            sprite.setAnimation(8);
            GameScreen.levelScreen.takeHit(4);
            break;
        case 3:
            // Clears the owner's link first, so the owner's own death handling no longer reaches
            // this flyer.
            if (owner != null) {
                owner.attached = null;
            }
            spawnShot();
            sprite.setAnimation(6);
            break;
        default:
            break;
        }
    }

    private void updateFlyer() {
        boolean animDone;
        if (GameScreen.levelScreen.hitsActor(this)) {
            takeDamage(1);
        }
        animDone = sprite.animate();
        switch (state) {
        case -1:
            // A flyer stays idle until update has seen it in view once.
            if ((flags & 0x100) != 0) {
                setState(0);
            }
            break;
        case 0:
            if (timer-- == 0) {
                setState(1);
            }
            break;
        case 1:
            if (animDone) {
                setState(1);
            }
            break;
        case 3:
            if (animDone) {
                onRemoved(10);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Diver states: -1 approaches, 4 plays the arrival animation, 0 waits 16 ticks, 1 attacks and
     * 3 dies.
     */
    private void initDiver() {
        switch (state) {
        case -1:
            health = 1;
            sprite.setAnimation(9);
            break;
        case 0:
            sprite.setAnimation(11);
            timer = 16;
            break;
        case 1:
            sprite.setAnimation(12);
            GameScreen.levelScreen.takeHit(4);
            break;
        case 3:
            spawnShot();
            sprite.setAnimation(13);
            break;
        case 4:
            sprite.setAnimation(10);
            break;
        default:
            break;
        }
    }

    /**
     * While approaching, the diver moves posX directly instead of through velX: 576 (2.25 pixels
     * per tick) for type 5 and 384 (1.5) otherwise. It then switches to the arrival animation at
     * limitX.
     */
    private void updateDiver() {
        boolean animDone;
        if (GameScreen.levelScreen.hitsActor(this)) {
            takeDamage(1);
        }
        animDone = sprite.animate();
        switch (state) {
        case -1:
            int spd;
            if (type == 5) {
                spd = 576;
            } else {
                spd = 384;
            }
            if ((flags & 1) == 0) {
                posX += spd;
                if ((posX >> 8) - GameScreen.levelScreen.offsetX >= limitX) {
                    setState(4);
                }
            } else {
                posX -= spd;
                if ((posX >> 8) - GameScreen.levelScreen.offsetX <= limitX) {
                    setState(4);
                }
            }
            break;
        case 0:
            if (timer-- == 0) {
                setState(1);
            }
            break;
        case 1:
            if (animDone) {
                setState(1);
            }
            break;
        case 3:
            if (animDone) {
                onRemoved(10);
            }
            break;
        case 4:
            if (animDone) {
                setState(0);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Hopper states use the same entry and wait as the runner, except the wait is 20 minus the
     * start frame. State 1 plays the throwing animation, which deals no direct hit.
     */
    private void initHopper() {
        switch (state) {
        case -1:
            health = 1;
            sprite.setAnimation(0);
            sprite.setFrame(GameScreen.randomInt(0, sprite.frameCount - 1));
            break;
        case 0:
            int elem;
            sprite.setAnimation(2);
            elem = GameScreen.randomInt(0, sprite.frameCount - 1);
            sprite.setFrame(elem);
            timer = 20 - elem;
            break;
        case 1:
            sprite.setAnimation(1);
            break;
        case 3:
            spawnShot();
            sprite.setAnimation(6);
            break;
        default:
            break;
        }
    }

    /**
     * Like the diver, the hopper moves posX directly toward limitX, but at the runner's
     * type-dependent speeds. After each throw it goes back to waiting instead of looping the
     * attack.
     */
    private void updateHopper() {
        boolean animDone;
        if (GameScreen.levelScreen.hitsActor(this)) {
            takeDamage(1);
        }
        animDone = sprite.animate();
        switch (state) {
        case -1:
            int spd;
            if (type == 5 || type == 21) {
                spd = 1728;
            } else if (type == 6 || type == 22) {
                spd = 1152;
            } else {
                spd = 576;
            }
            if ((flags & 1) == 0) {
                posX += spd;
                if ((posX >> 8) - GameScreen.levelScreen.offsetX >= limitX) {
                    setState(0);
                }
            } else {
                posX -= spd;
                if ((posX >> 8) - GameScreen.levelScreen.offsetX <= limitX) {
                    setState(0);
                }
            }
            break;
        case 0:
            if (timer-- == 0) {
                setState(1);
            }
            break;
        case 1:
            if (animDone) {
                setState(0);
            } else if (sprite.frame == 4) {
                Actor shot = new Actor(14);
                shot.setState(-1);
                shot.setPosition(
                    (posX >> 8) + sprite.attachX,
                    (posY >> 8) + sprite.attachY);
                insertBefore(shot);
            }
            break;
        case 3:
            if (animDone) {
                onRemoved(10);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Variants 0 to 3 select runner, flyer, diver or hopper. Any other variant gets neither init
     * nor update behaviour.
     */
    private void initGround() {
        switch (variant) {
        case 0:
            initRunner();
            break;
        case 1:
            initFlyer();
            break;
        case 2:
            initDiver();
            break;
        case 3:
            initHopper();
            break;
        default:
            break;
        }
    }

    private void updateGround() {
        switch (variant) {
        case 0:
            updateRunner();
            break;
        case 1:
            updateFlyer();
            break;
        case 2:
            updateDiver();
            break;
        case 3:
            updateHopper();
            break;
        default:
            break;
        }
    }

    /**
     * Type 25 moves at 192 (0.75 pixels per tick), and every other type at 384 (1.5). Both speeds
     * are mirrored for actors facing left.
     */
    private void setFallSpeed() {
        if (type == 25) {
            velX = 256 * 3 / 4;
        } else {
            velX = 256 * 3 / 2;
        }
        if ((flags & 1) != 0) {
            velX = -velX;
        }
    }

    /**
     * Block states: -1 walks in; 0 advances for 30 ticks; 1 attacks while still moving; 2 is hit;
     * 3 dies. It has 30 health.
     */
    private void initBlock() {
        switch (state) {
        case -1:
            health = 30;
            setFallSpeed();
            sprite.setAnimation(0);
            sprite.setFrame(GameScreen.randomInt(0, sprite.frameCount - 1));
            break;
        case 0:
            timer = 30;
            sprite.setAnimation(0);
            break;
        case 1:
            int elem;
            // Starting at 0 makes updateBlock hit the player on the first tick of state 1.
            timer = 0;
            sprite.setAnimation(1);
            elem = GameScreen.randomInt(0, sprite.frameCount - 1);
            sprite.setFrame(elem);
            break;
        case 2:
            velX = 0;
            sprite.setAnimation(2);
            break;
        case 3:
            velX = 0;
            spawnShot();
            sprite.setAnimation(3);
            break;
        default:
            break;
        }
    }

    /**
     * Moves through velX, which setFallSpeed sets and the hit and death states clear.
     */
    private void updateBlock() {
        boolean animDone;
        if (GameScreen.levelScreen.hitsActor(this)) {
            takeDamage(1);
        }
        animDone = sprite.animate();
        switch (state) {
        case -1:
            boolean inView;
            inView = false;
            // Moving left, the block commits once it is more than 60 pixels inside the right edge;
            // moving right, more than 60 pixels inside the left. Example: screen width 240 and
            // camera offset 0 means a left-moving block switches states once its x drops below
            // 180.
            if (velX < 0) {
                if ((posX >> 8)
                    < (GameScreen.screenWidth - 60)
                        + GameScreen.levelScreen.offsetX) {
                    inView = true;
                }
            } else if ((posX >> 8)
                > 60 + GameScreen.levelScreen.offsetX) {
                inView = true;
            }
            if (inView) {
                setState(0);
            }
            break;
        case 0:
            // velX is refreshed every tick, so returning here after a hit resumes movement. State
            // 1 begins on the 31st tick.
            if (timer-- == 0) {
                setState(1);
            } else {
                setFallSpeed();
            }
            break;
        case 1:
            // A hit of 4 lands immediately, then the timer reloads to 10 and counts down to 0, so
            // hits repeat every 11 ticks.
            if (timer == 0) {
                timer = 10;
                GameScreen.levelScreen.takeHit(4);
            } else {
                timer--;
            }
            break;
        case 2:
            if (animDone) {
                setState(0);
            }
            break;
        case 3:
            if (animDone) {
                onRemoved(30);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Creates an actor of the given kind, with the given animation row, at this actor's x, facing
     * the same way. The kind must have a sprite template, because the sprite is used at once.
     */
    private void spawnAt(int kind, int sub) {
        Actor pickup = new Actor(kind);
        int y;
        pickup.sprite.setAnimation(sub);
        y = posY >> 8;
        // Drops (type 1) spawn half a frame above posY, thrown shots (type 13) half a frame below,
        // and other types at posY itself.
        if (type == 1) {
            y -= sprite.frameHeight >> 1;
        } else if (type == 13) {
            y += sprite.frameHeight >> 1;
        }
        pickup.setPosition(posX >> 8, y);
        pickup.flags |= flags & 1;
        // When an actor is attached, the spawned actor is linked next to it rather than next to
        // this one.
        if (attached != null) {
            attached.insertBefore(pickup);
        } else {
            insertBefore(pickup);
        }
    }

    /**
     * Used by types 10, 11 and 19. The actor is removed when its animation ends. Until then, every
     * type except 11 deals 4 damage each tick to every overlapping actor in the list, except
     * itself and types 9, 10, 18 and 19.
     */
    private void pickupNearby() {
        boolean skipH = false;
        if (sprite.animate()) {
            unlink();
            skipH = true;
        }
        if (!skipH) {
            if (type != 11) {
                Actor other;
                // The walk runs backwards from actorHead.prev and stops on reaching actorHead, so
                // the list is a ring through the head.
                for (other = LevelScreen.actorHead.prev;
                    other != LevelScreen.actorHead;
                    other = other.prev) {
                    if (other != this) {
                        switch (other.type) {
                        case 9:
                        case 10:
                        case 18:
                        case 19:
                            break;
                        default:
                            if (overlaps(other)) {
                                other.takeDamage(4);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Type-9 effects last exactly one run of their animation.
     */
    private void updateExpiring() {
        if (sprite.animate()) {
            unlink();
        }
    }

    /**
     * Bomb states: -1 launches, 0 flies, 3 explodes. Variant 1 starts on row 3 with an upward
     * speed of 1536 (6 pixels per tick); the other variants start on row 0 with 768.
     */
    private void initBomb() {
        switch (state) {
        case -1:
            if (variant == 1) {
                sprite.setAnimation(3);
                velY = -256 * 3 * 2;
            } else {
                sprite.setAnimation(0);
                velY = -256 * 3;
            }
            flags |= 0x400;
            // After the launch setup, the bomb switches to state 0 and falls through so that its
            // first 12-tick timer is also set.
            state = 0;
        case 0:
            timer = 12;
            break;
        case 3:
            spawnAt(10, 0);
            unlink();
            break;
        default:
            break;
        }
    }

    /**
     * Variant 0: if the level reports a hit, the bomb explodes. Otherwise, every 13 ticks it steps
     * up one animation row, and when the timer runs out on row 3 it deals 25 damage and
     * disappears. That is about 52 ticks from launch. Gravity for this variant is 48 per tick.
     */
    private void updateBomb() {
        sprite.animate();
        switch (state) {
        case 0:
            if (variant == 0) {
                if (GameScreen.levelScreen.hitsActor(this)) {
                    setState(3);
                } else if (timer-- == 0) {
                    if (sprite.animation != 3) {
                        sprite.setAnimation(sprite.animation + 1);
                        setState(0);
                    } else {
                        GameScreen.levelScreen.takeHit(25);
                        unlink();
                    }
                }
                velY += 96 >> 1;
            } else {
                if (timer-- == 0) {
                    if (sprite.animation != 0) {
                        sprite.setAnimation(sprite.animation - 1);
                        setState(0);
                    } else {
                        GameScreen.levelScreen.takeHit(25);
                        unlink();
                    }
                }
                // Variant 1 counts its rows down instead, falls under gravity of 96 per tick, and
                // explodes once it is moving down at or below world y limitX. Starting at -1536,
                // it reaches its apex after 16 ticks.
                velY += 96;
                if (velY > 0 && (posY >> 8) >= limitX) {
                    setState(3);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Spawner states: -1 sets up, 0 is idle, 2 is hit and 3 dies. The animation rows come in
     * groups of three per variant: idle, hit and death.
     */
    private void initSpawner() {
        switch (state) {
        case -1:
            // The companion is made a flyer (variant 1) owned by this spawner and placed at the
            // spawner's position. Depending on the spawner's type, it is linked before or after
            // the spawner.
            if (type == -3) {
                attached = new Actor(-2);
                insertBefore(attached);
            } else {
                attached = new Actor(-7);
                insertAfter(attached);
            }
            attached.variant = 1;
            attached.owner = this;
            attached.setPosition(
                posX >> 8, posY >> 8);
            attached.setState(-1);
            health = 5;
            // The spawner switches to idle and falls through to select the idle row.
            state = 0;
        case 0:
            sprite.setAnimation(variant * 3 + 0);
            break;
        case 2:
            sprite.setAnimation(variant * 3 + 1);
            timer = 10;
            break;
        case 3:
            spawnAt(10, 3);
            sprite.setAnimation(variant * 3 + 2);
            // The companion only hears about the death if it is still attached; a dying flyer
            // clears this link itself.
            if (attached != null) {
                attached.setState(3);
            }
            break;
        default:
            break;
        }
    }

    /**
     * A hit lasts 10 ticks before the spawner returns to idle. After the death animation it scores
     * 30 points.
     */
    private void updateSpawner() {
        boolean animDone = false;
        if (GameScreen.levelScreen.hitsActor(this)) {
            takeDamage(1);
        }
        animDone = sprite.animate();
        switch (state) {
        case 2:
            if (--timer == 0) {
                setState(0);
            }
            break;
        case 3:
            if (animDone) {
                onRemoved(30);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Turret states: -1 sets up, 4 drives in, 0 is stationary, 2 is hit and 3 dies. It enters at
     * 1536 (6 pixels per tick) toward limitX, with 50 health and 10 launches available.
     */
    private void initTurret() {
        switch (state) {
        case -1:
            if ((flags & 1) == 0) {
                velX = 256 * 6;
            } else {
                velX = -256 * 6;
            }
            health = 50;
            counter = 0;
            remaining = 10;
            timer = 0;
            // Setup switches to the drive-in state and falls through so that the drive-in row is
            // also chosen.
            state = 4;
        case 4:
            sprite.setAnimation(2);
            break;
        case 0:
            sprite.setAnimation(0);
            break;
        case 2:
            // A hit while still moving uses row 3, so the drive-in visuals continue. A hit while
            // stationary uses row 1.
            if (velX == 0) {
                sprite.setAnimation(1);
            } else {
                sprite.setAnimation(3);
            }
            break;
        case 3:
            sprite.setAnimation(1);
            spawnAt(10, 2);
            timer = 20;
            break;
        default:
            break;
        }
    }

    /**
     * The range test is done before movement. It uses screen pixels, so the stationary turret
     * stays at a fixed place on screen as the camera moves.
     */
    private void updateTurret() {
        boolean inRange = false;
        if ((flags & 1) == 0) {
            if ((posX >> 8) - GameScreen.levelScreen.offsetX >= limitX) {
                inRange = true;
            }
        } else if ((posX >> 8) - GameScreen.levelScreen.offsetX <= limitX) {
            inRange = true;
        }
        if (inRange) {
            velX = 0;
            posX = (GameScreen.levelScreen.offsetX + limitX) << 8;
            // A launch is attempted whenever the timer is 0, after which the timer reloads to 30
            // and counts down, so attempts come every 31 ticks. An attempt with both slots taken,
            // or with no launches left, still reloads the timer.
            if (timer == 0) {
                if (remaining > 0) {
                    // Launch into whichever of the two slots is free.
                    int bit = 0;
                    if ((counter & 1) == 0) {
                        bit = 1;
                    } else if ((counter & 2) == 0) {
                        bit = 2;
                    }
                    if (bit != 0) {
                        Actor shot = new Actor(6);
                        shot.setPosition(
                            posX >> 8, posY >> 8);
                        // Slot 1 targets screenWidth-45 and slot 2 a point 30 pixels further left.
                        // For example, on a 240-pixel screen these are 195 and 165.
                        shot.limitX = GameScreen.screenWidth - 45 - (bit - 1) * 30;
                        shot.flags |= 1;
                        shot.owner = this;
                        // The runner stores its slot bit and clears it in this turret when it
                        // dies.
                        shot.counter = bit;
                        shot.setState(-1);
                        insertAfter(shot);
                        counter |= bit;
                        remaining--;
                    }
                }
                timer = 30;
            } else {
                // While dying, the timer is counted by the state switch below instead, so it is
                // not decremented twice.
                if (state != 3) {
                    timer--;
                }
            }
        }
        boolean animDone;
        if (GameScreen.levelScreen.hitsActor(this)) {
            takeDamage(1);
        }
        animDone = sprite.animate();
        switch (state) {
        case 2:
            if (animDone) {
                if (velX == 0) {
                    setState(0);
                } else {
                    setState(4);
                }
            }
            break;
        case 3:
            if (--timer == 0) {
                // Each launch not used adds 10 points. For example, 4 launches left gives 30 + 40
                // = 70.
                onRemoved(30 + remaining * 10);
            }
            break;
        case 4:
            if (inRange) {
                setState(0);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Archer states: -1 walks in, 0 waits 30 ticks, 1 attacks, 2 is hit and 3 dies. Dying spawns a
     * type-11 effect and removes the archer at once with 30 points.
     */
    private void initArcher() {
        switch (state) {
        case -1:
            health = 5;
            sprite.setAnimation(0);
            break;
        case 0:
            sprite.setAnimation(0);
            timer = 30;
            break;
        case 1:
            sprite.setAnimation(1);
            timer = 0;
            break;
        case 2:
            sprite.setAnimation(2);
            timer = 10;
            break;
        case 3:
            spawnAt(11, 0);
            onRemoved(30);
            break;
        default:
            break;
        }
    }

    /**
     * velX is reset every tick to 384 (1.5 pixels per tick) toward limitX, whatever the state.
     * Once the next step would reach limitX, posX is snapped to the camera-relative limit, so the
     * archer follows the screen.
     */
    private void updateArcher() {
        if ((flags & 1) == 0) {
            velX = 384;
        } else {
            velX = -384;
        }
        boolean arrived = false;
        if ((flags & 1) == 0) {
            if (((posX + velX) >> 8) - GameScreen.levelScreen.offsetX >= limitX) {
                arrived = true;
            }
        } else if (((posX + velX) >> 8) - GameScreen.levelScreen.offsetX <= limitX) {
            arrived = true;
        }
        if (arrived) {
            posX = (GameScreen.levelScreen.offsetX + limitX) << 8;
        }
        if (GameScreen.levelScreen.hitsActor(this)) {
            takeDamage(1);
        }
        sprite.animate();
        switch (state) {
        case -1:
            if (arrived) {
                setState(0);
            }
            break;
        case 0:
            if (--timer == 0) {
                setState(1);
            }
            break;
        case 1:
            // The 10-point hit lands on the first attacking tick and then again every 21 ticks.
            if (timer == 0) {
                GameScreen.levelScreen.takeHit(10);
                timer = 20;
            } else {
                timer--;
            }
            break;
        case 2:
            if (--timer == 0) {
                // After a 10-tick hit, the archer resumes waiting if it is in position; otherwise
                // it walks in again.
                if (arrived) {
                    setState(0);
                } else {
                    setState(-1);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Shooter states: -1 sets up, 0 waits, 1 fires, 2 is hit and 3 dies. Only -1 and 0 break out
     * of the switch to the shared tail that sets the wait timer and row 0; the other states return
     * from inside it.
     */
    private void initShooter() {
        switch (state) {
        case -1:
            velX = 768;
            health = 10;
            counter = 0;
            // The shooter enters at 768 (3 pixels per tick) with 10 health and the shot index
            // reset.
            state = 0;
            break;
        case 0:
            break;
        case 1: {
            Actor shot = new Actor(13);
            shot.setPosition(
                (posX >> 8) + sprite.attachX,
                (posY >> 8) + sprite.attachY);
            shot.setState(-1);
            shot.owner = this;
            shot.velX = velX;
            // Each thrown shot targets a screen x set by the shot index: the screen middle -60,
            // the middle, or the middle +60. On a 240-pixel screen these are 60, 120 and 180. The
            // shot inherits the shooter's velX.
            shot.limitX = GameScreen.screenWidth >> 1;
            if (counter == 0) {
                shot.limitX -= 60;
            } else if (counter == 2) {
                shot.limitX += 60;
            }
            insertBefore(shot);
            // The first shot of each volley also sends a drop of variant 2 from beyond the right
            // edge, 15 pixels below the shooter.
            if (counter == 0) {
                Actor drop = new Actor(1);
                drop.variant = 2;
                drop.setState(-1);
                drop.setPosition(
                    GameScreen.levelScreen.offsetX + GameScreen.screenWidth + drop.sprite.frameWidth,
                    (posY >> 8) + 15);
                insertBefore(drop);
            }
            counter++;
            if (counter == 3) {
                counter = 0;
            }
            sprite.setAnimation(2);
            return;
        }
        case 2:
            timer = 10;
            sprite.setAnimation(1);
            return;
        case 3:
            spawnAt(10, 2);
            timer = 20;
            sprite.setAnimation(1);
            return;
        default:
            return;
        }
        // The wait is 80 ticks before the first shot of a volley and 4 ticks between the next two.
        if (counter == 0) {
            timer = 80;
        } else {
            timer = 4;
        }
        sprite.setAnimation(0);
    }

    private void updateShooter() {
        boolean arrived;
        boolean animDone;
        // The hit test's result is not used here, so this routine never applies damage to the
        // shooter.
        GameScreen.levelScreen.hitsActor(this);
        arrived = true;
        // While still at entry speed, the shooter keeps moving at 768 until its next position
        // passes limitX. After that, velX drops to 192 and stays below 768, so arrived stays true
        // on every later tick.
        if (velX >= 768) {
            velX = 768;
            if (((posX + velX) >> 8) - GameScreen.levelScreen.offsetX <= limitX) {
                arrived = false;
            }
        }
        if (arrived) {
            velX = 192;
        }
        animDone = sprite.animate();
        switch (state) {
        case 0:
            // The wait timer only runs once the shooter has arrived.
            if (arrived) {
                if (--timer == 0) {
                    setState(1);
                }
            }
            break;
        case 1:
            if (animDone) {
                setState(0);
            }
            break;
        case 2:
            if (--timer == 0) {
                setState(0);
            }
            break;
        case 3:
            if (--timer == 0) {
                onRemoved(30);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Commander states: -1 sets up, 5 enters, 0 waits, 1 fires, 6 retreats, 2 is hit and 3 dies.
     * Setup keeps it alive off screen, gives it 50 health, and falls into state 5.
     */
    private void initCommander() {
        switch (state) {
        case -1:
            flags |= 0x400;
            health = 50;
            state = 5;
        case 5:
            velX = 768;
            // Type 27 enters at half speed, 384 instead of 768. Each entry resets the volley
            // index.
            if (type == 27) {
                velX >>= 1;
            }
            counter = 0;
            sprite.setAnimation(0);
            break;
        case 0:
            velX = 192;
            if (counter == 0) {
                timer = 80;
            } else {
                timer = 4;
            }
            sprite.setAnimation(0);
            break;
        case 1:
            Actor shot = new Actor(13);
            shot.setPosition(
                (posX >> 8) + sprite.attachX,
                (posY >> 8) + sprite.attachY);
            shot.setState(-1);
            shot.owner = this;
            shot.velX = velX;
            shot.limitX = GameScreen.screenWidth >> 1;
            if (counter == 0) {
                shot.limitX -= 60;
            } else if (counter == 2) {
                shot.limitX += 60;
            }
            // A type-27 commander links its shot before any type-2 actor it finds in the list
            // instead of before itself.
            boolean canSpawn = true;
            if (type == 27) {
                Actor other;
                for (other = LevelScreen.actorHead.prev;
                    other != LevelScreen.actorHead;
                    other = other.prev) {
                    if (other.type == 2) {
                        other.insertBefore(shot);
                        canSpawn = false;
                    }
                }
            }
            if (canSpawn) {
                insertBefore(shot);
            }
            counter++;
            if (counter == 3) {
                counter = 0;
            }
            sprite.setAnimation(2);
            break;
        case 2:
            velX = 192;
            timer = 10;
            sprite.setAnimation(1);
            break;
        case 3:
            spawnAt(10, 2);
            timer = 20;
            sprite.setAnimation(1);
            break;
        case 6:
            timer = 30;
            sprite.setAnimation(0);
            break;
        default:
            break;
        }
    }

    /**
     * As with the shooter, the hit test result is not used. The commander's health changes only
     * through takeDamage calls from other actors, such as the blasts in pickupNearby.
     */
    private void updateCommander() {
        boolean animDone;
        GameScreen.levelScreen.hitsActor(this);
        animDone = sprite.animate();
        switch (state) {
        case 0:
            if (--timer == 0) {
                setState(1);
            }
            break;
        case 1:
            if (animDone) {
                // After a volley's third shot, the index has wrapped to 0. The commander then
                // drops an item and retreats; otherwise it waits for the next shot.
                if (counter == 0) {
                    boolean canSpawn = true;
                    if (type == 27) {
                        Actor other;
                        for (other = LevelScreen.actorHead.prev;
                            other != LevelScreen.actorHead;
                            other = other.prev) {
                            if (other.type == 2) {
                                canSpawn = false;
                            }
                        }
                    }
                    if (canSpawn) {
                        Actor item = new Actor(3);
                        item.variant = 17;
                        item.limitX = 45;
                        item.setPosition(
                            GameScreen.levelScreen.offsetX + GameScreen.screenWidth,
                            GameScreen.levelScreen.offsetY);
                        item.setState(-1);
                        insertBefore(item);
                    }
                    setState(6);
                } else {
                    setState(0);
                }
            }
            break;
        case 2:
            if (--timer == 0) {
                setState(6);
            }
            break;
        case 3:
            if (--timer == 0) {
                onRemoved(300);
            }
            break;
        // Entry ends once the commander reaches limitX in screen pixels.
        case 5:
            if ((posX >> 8) - GameScreen.levelScreen.offsetX >= limitX) {
                setState(0);
            }
            break;
        // While still on screen, the commander reverses by lowering velX by 96 per tick (48 for
        // type 27). Once off screen, it holds at 192 for 30 ticks and then enters again.
        case 6:
            if (isOnScreen()) {
                if (type == 27) {
                    velX -= 48;
                } else {
                    velX -= 96;
                }
            } else {
                velX = 192;
                if (remaining == 0) {
                    remaining = 1;
                } else {
                    remaining = 0;
                }
                if (--timer == 0) {
                    setState(5);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Variant 0 is the plain shooter and 1 the commander. Other variants do nothing.
     */
    private void initShooterByVariant() {
        switch (variant) {
        case 0:
            initShooter();
            break;
        case 1:
            initCommander();
            break;
        default:
            break;
        }
    }

    private void updateShooterByVariant() {
        switch (variant) {
        case 0:
            updateShooter();
            break;
        case 1:
            updateCommander();
            break;
        default:
            break;
        }
    }

    /**
     * Thrown-shot states: -1 rises, 4 pauses off screen, 0 drops onto the target, and 3 is
     * destroyed. It starts rising at 384 and is kept alive while off screen.
     */
    private void initThrown() {
        switch (state) {
        case -1:
            flags |= 0x400;
            velY = -256 * 3 / 2;
            sprite.setAnimation(0);
            break;
        case 0:
            posX = (GameScreen.levelScreen.offsetX + limitX) << 8;
            posY = (GameScreen.levelScreen.offsetY) << 8;
            // On its return, the shot comes in at the top of the camera at screen x limitX, with
            // the horizontal speed saved in state 4, and falls at 768 (3 pixels per tick).
            velX = counter;
            velY = 768;
            sprite.setAnimation(1);
            break;
        case 4:
            // Saves velX before stopping, so the horizontal motion can be restored when the shot
            // comes back.
            counter = velX;
            velY = 0;
            velX = 0;
            timer = 10;
            break;
        case 3:
            spawnAt(11, 0);
            unlink();
            break;
        default:
            break;
        }
    }

    /**
     * owner must be set before the first update. When the owner enters its death state, the shot
     * is destroyed as well.
     */
    private void updateThrown() {
        if (owner.state == 3) {
            setState(3);
        }
        sprite.animate();
        switch (state) {
        case -1:
            // The rising speed grows by 384 each tick until the shot leaves the screen; then it
            // pauses for 10 ticks.
            velY -= 256 * 3 / 2;
            if (!isOnScreen()) {
                setState(4);
            }
            break;
        case 0:
            if (GameScreen.levelScreen.hitsActor(this)) {
                setState(3);
            } else if (!isOnScreen()) {
                // If the level reports no hit before the falling shot leaves the screen, the
                // player takes 25 damage.
                GameScreen.levelScreen.takeHit(25);
                unlink();
            }
            break;
        case 4:
            if (--timer == 0) {
                setState(0);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Falling-blast states: -1 plays the launch animation, 0 flies, and 3 is destroyed with a
     * type-11 effect. It is kept alive while off screen.
     */
    private void initFalling() {
        switch (state) {
        case -1:
            flags |= 0x400;
            sprite.setAnimation(4);
            break;
        case 0:
            timer = 12;
            break;
        case 3:
            spawnAt(11, 0);
            unlink();
            break;
        default:
            break;
        }
    }

    private void updateFalling() {
        boolean animDone = sprite.animate();
        switch (state) {
        case -1:
            // After the launch animation, the blast rises at 768 on row 0 and enters the flight
            // state with a 12-tick timer.
            if (animDone) {
                velY = -256 * 3;
                sprite.setAnimation(0);
                setState(0);
            }
            break;
        case 0:
            if (GameScreen.levelScreen.hitsActor(this)) {
                setState(3);
            } else {
                // The animation advances one row every 13 ticks up to row 3. There the timer stays
                // at 0, so every later tick checks whether the blast has left the screen; when it
                // has, the player takes 25 damage.
                if (timer == 0) {
                    if (sprite.animation != 3) {
                        sprite.setAnimation(sprite.animation + 1);
                        setState(0);
                    } else {
                        if (!isOnScreen()) {
                            GameScreen.levelScreen.takeHit(25);
                            unlink();
                        }
                    }
                } else {
                    timer--;
                }
            }
            // Gravity adds 48 per tick, capped at 1152 (4.5 pixels per tick). Starting from -768,
            // the blast rises for 16 ticks.
            velY += 96 >> 1;
            if (velY > 1152) {
                velY = 1152;
            }
            break;
        default:
            break;
        }
    }

    /**
     * The airstrike plays its intro and then, every 2 ticks, places a type-19 blast, which damages
     * what it overlaps. It stays hidden after its intro.
     */
    private void initAirstrike() {
        switch (state) {
        case -1:
            sprite.setAnimation(0);
            counter = 40;
            break;
        case 0:
            flags |= 0x0008;
            timer = 2;
            Actor blast = new Actor(19);
            blast.sprite.setAnimation(0);
            // The blasts sit at screen x counter (converted to world x) and world y limitX.
            blast.setPosition(GameScreen.levelScreen.offsetX + counter, limitX);
            insertBefore(blast);
            break;
        default:
            break;
        }
    }

    private void updateAirstrike() {
        switch (state) {
        case -1:
            if (sprite.animate()) {
                setState(0);
            }
            break;
        case 0:
            if (--timer == 0) {
                // The blast x steps right by 40 each time. For example, on a 240-pixel screen
                // blasts appear at 40, 80, 120, 160 and 200; 240 then ends the strike.
                counter += 40;
                if (counter < GameScreen.screenWidth) {
                    setState(0);
                } else {
                    unlink();
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Drop states: -1 sets up, 0 is idle, 2 is hit and 3 is destroyed. It has 2 health, and its
     * animation rows come in pairs per variant: idle, then hit.
     */
    private void initDrop() {
        switch (state) {
        case -1:
            health = 2;
            state = 0;
        case 0:
            sprite.setAnimation(variant << 1);
            break;
        case 2:
            sprite.setAnimation((variant << 1) + 1);
            timer = 8;
            break;
        // Destruction unlinks directly instead of calling onRemoved, so a drop never adds score.
        case 3:
            spawnAt(10, 0);
            unlink();
            break;
        default:
            break;
        }
    }

    /**
     * A hit lasts 8 ticks. Two hits destroy the drop.
     */
    private void updateDrop() {
        if (GameScreen.levelScreen.hitsActor(this)) {
            takeDamage(1);
        }
        sprite.animate();
        switch (state) {
        case 2:
            if (--timer == 0) {
                setState(0);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Boss states: -1 sets up, 5 enters, 4 arrives, 0 aims, 1 fires, 6 retreats, 2 is hit and 3
     * dies. Setup keeps it alive, gives it 50 health, sets the first drop 100 ticks away and falls
     * into 5.
     */
    private void initBoss() {
        // Animations play once in every state except 6, which turns looping back on.
        sprite.looping = false;
        switch (state) {
        case -1:
            flags |= 0x400;
            health = 50;
            remaining = 100;
            state = 5;
        case 5:
            sprite.setAnimation(0);
            velX = 1152;
            // Each entry picks a new stopping x between (screenWidth-90)/2 and that value plus
            // randomInt(0, 90). For example, a 240-pixel screen gives 75 plus up to 90.
            limitX = ((GameScreen.screenWidth - 90) >> 1) + GameScreen.randomInt(0, 90);
            break;
        case 0:
            sprite.setAnimation(2);
            timer = 10;
            break;
        case 1:
            // One shot of the volley is used up, and a type-12 blast is spawned at the boss's
            // attach point.
            counter--;
            sprite.setAnimation(3);
            Actor blast = new Actor(12);
            blast.setState(-1);
            blast.setPosition(
                (posX >> 8) + sprite.attachX,
                (posY >> 8) + sprite.attachY);
            insertBefore(blast);
            break;
        case 2:
            velX = 0;
            sprite.setAnimation(4);
            timer = 10;
            break;
        case 3:
            velX = 0;
            sprite.setAnimation(4);
            spawnAt(10, 2);
            timer = 20;
            break;
        case 4:
            sprite.setAnimation(1);
            // Each arrival arms a three-shot volley: aim 10 ticks, fire, repeat, then retreat.
            counter = 3;
            break;
        case 6:
            sprite.looping = true;
            sprite.setAnimation(2);
            timer = 30;
            break;
        default:
            break;
        }
    }

    /**
     * The hit test result is not used here; the boss's health changes only through takeDamage
     * calls from other actors.
     */
    private void updateBoss() {
        boolean animDone;
        // Sends a drop of variant 1 from beyond the right edge after the first 100 ticks, then
        // every 400 ticks.
        if (--remaining == 0) {
            Actor drop = new Actor(1);
            drop.variant = 1;
            drop.setState(-1);
            drop.setPosition(
                GameScreen.levelScreen.offsetX + GameScreen.screenWidth + drop.sprite.frameWidth,
                (posY >> 8) + 15);
            insertBefore(drop);
            remaining = 400;
        }
        GameScreen.levelScreen.hitsActor(this);
        animDone = sprite.animate();
        // While arriving or aiming, the boss slows by 96 per tick down to a floor of 192.
        if (state == 4 || state == 0) {
            if (velX > 192) {
                velX -= 96;
            } else {
                velX = 192;
            }
        }
        switch (state) {
        case 0:
            if (--timer == 0) {
                setState(1);
            }
            break;
        case 1:
            if (animDone) {
                if (counter == 0) {
                    setState(6);
                } else {
                    setState(0);
                }
            }
            break;
        case 2:
            if (--timer == 0) {
                setState(6);
            }
            break;
        case 3:
            if (--timer == 0) {
                onRemoved(600);
            }
            break;
        case 4:
            if (animDone) {
                setState(0);
            }
            break;
        // Entry ends when the next position reaches limitX in screen pixels.
        case 5:
            if (((posX + velX) >> 8) - GameScreen.levelScreen.offsetX >= limitX) {
                setState(4);
            }
            break;
        // While still on screen, the boss reverses by lowering velX by 96 per tick. Once off
        // screen, it holds at 192 for 30 ticks and then re-enters with a new stopping point.
        case 6:
            if (isOnScreen()) {
                velX -= 96;
            } else {
                velX = 192;
                if (--timer == 0) {
                    setState(5);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Part states: -1 sets up, 0 is idle, 1 attacks, 2 is hit and 3 is destroyed. It has 50 health
     * and is kept alive. Its rows come in groups of three per variant: idle, hit and attack.
     */
    private void initPart() {
        switch (state) {
        case -1:
            flags |= 0x400;
            health = 50;
            state = 0;
        case 0:
            sprite.setAnimation(variant * 3);
            break;
        case 1:
            sprite.setAnimation(variant * 3 + 2);
            sprite.setFrame(variant);
            timer = 0;
            break;
        case 2:
            sprite.setAnimation(variant * 3 + 1);
            break;
        // Destruction lowers the owner's count of live parts and removes the part without scoring.
        case 3:
            owner.counter--;
            unlink();
            break;
        default:
            break;
        }
    }

    /**
     * The part is pinned to the owner's attach point every tick, before the hit test.
     */
    private void updatePart() {
        posX = owner.posX + (owner.sprite.attachX << 8);
        posY = owner.posY + (owner.sprite.attachY << 8);
        if (GameScreen.levelScreen.hitsActor(this)) {
            takeDamage(1);
        }
        boolean animDone;
        animDone = sprite.animate();
        switch (state) {
        case 0:
            if (owner.state == 4) {
                setState(1);
            }
            break;
        // After the hit animation, the part attacks if its owner is in state 4. Otherwise it falls
        // into the attack code, which sends it back to idle.
        case 2:
            if (animDone) {
                if (owner.state == 4) {
                    setState(1);
                    break;
                }
            } else {
                break;
            }
        // While the owner is in state 4, the player takes 1 damage on the first tick and then
        // every 21 ticks.
        case 1:
            if (owner.state == 4) {
                if (timer == 0) {
                    GameScreen.levelScreen.takeHit(1);
                    timer = 20;
                } else {
                    timer--;
                }
            } else {
                setState(0);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Collector states: -1 moves in from originX, 0 holds for 21 ticks, 4 lets the parts attack
     * for 41 ticks, 1 fires and drives off, and 3 dies. It is kept alive, and takeDamage never
     * harms it.
     */
    private void initCollector() {
        switch (state) {
        case -1:
            flags |= 0x400;
            posX = originX;
            velX = 0;
            // Only the first entry creates the four parts and sets owner to itself, so returning
            // to -1 does not create more.
            if (owner == null) {
                for (int i = 0; i < 4; i++) {
                    Actor part = new Actor(26);
                    part.variant = i;
                    part.owner = this;
                    part.setState(-1);
                    insertAfter(part);
                }
                counter = 4;
                owner = this;
            }
            // 1536 is the starting step that updateCollector passes to approach, 6 pixels per
            // tick.
            timer = 256 * 3 * 2;
            sprite.setAnimation(0);
            break;
        case 0:
            sprite.setAnimation(0);
            velX = 0;
            posX = (GameScreen.levelScreen.offsetX + limitX) << 8;
            timer = 20;
            break;
        case 1:
            if (attached != null) {
                attached.unlink();
                attached = null;
            }
            sprite.setAnimation(0);
            // Two type-12 blasts are fired 57 pixels left and right of centre and 6 pixels up.
            Actor p = new Actor(12);
            p.setState(-1);
            p.setPosition(
                (posX >> 8) - 19 * 3,
                (posY >> 8) - 2 * 3);
            insertBefore(p);
            p = new Actor(12);
            p.setState(-1);
            p.setPosition(
                (posX >> 8) + 19 * 3,
                (posY >> 8) - 2 * 3);
            insertBefore(p);
            timer = 100;
            break;
        // Dying sinks at 96 (0.375 pixels per tick), spawns an explosion and lasts 21 ticks before
        // scoring 500.
        case 3:
            if (attached != null) {
                attached.unlink();
            }
            velY = 96;
            sprite.setAnimation(1);
            spawnAt(10, 2);
            timer = 20;
            break;
        case 4:
            timer = 40;
            break;
        default:
            break;
        }
    }

    private void updateCollector() {
        sprite.animate();
        // Once all four parts are gone, the collector enters its death state from whatever state
        // it is in.
        if (counter == 0 && state != 3) {
            setState(3);
        }
        switch (state) {
        case -1:
            // The target is limitX in screen pixels, converted to world units. Each tick the step
            // moves posX closer and then shrinks by 24, never below 192. Example: steps of 1536,
            // 1512, 1488 and so on; when posX reaches the target, the collector switches to state
            // 0.
            int lx = (GameScreen.levelScreen.offsetX + limitX) << 8;
            posX = approach(posX, lx, timer);
            if (posX == lx) {
                setState(0);
            } else {
                timer -= 24;
                if (timer < 192) {
                    timer = 192;
                }
            }
            break;
        case 0:
            if (timer-- == 0) {
                setState(4);
            }
            break;
        case 1:
            // Accelerates right by 96 per tick until the sprite leaves the screen, then starts
            // again from originX.
            velX += 96;
            if (!isOnScreen()) {
                setState(-1);
            }
            break;
        case 4:
            if (timer-- == 0) {
                setState(1);
            }
            break;
        case 3:
            if (timer-- == 0) {
                onRemoved(500);
            }
            break;
        default:
            break;
        }
    }
}
