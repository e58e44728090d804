/*
 * Runs one level of a scrolling aim-and-shoot screen. It builds layered parallax backgrounds for
 * the level's scenery, moves an aiming sight from key input, and feeds enemies into a circular
 * list of actors by stepping through a per-level script of spawn patterns. enterLevel must run
 * first: it loads sprites, background layers and actor type resources, then resets the list and
 * the script position. After that, update runs once per tick (menu, popup, or script, sight, and
 * each actor's update) and recomputes the view offsets, and paint draws the background, the actors
 * and the HUD. A small screen-state machine in setScreenState and updateFrame gates input, damage,
 * timers and banners, and unloadLevel detaches the list and releases the loaded resources.
 */
package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Background arrays, actorHead and the screen-size copies are static and shared by every instance,
 * while the sight, the state machine and the script cursor belong to each instance.
 */
public final class LevelScreen {

    // Background layers per scenery: groups of five values
    // (kind, image id or fill color, overlap, parallax percent, scroll speed).
    private static final int[][] sceneryLayers = {
        new int[]{
            0, 149, 0, 160,
            -160, 0, 148, 0,
            140, -140, 0, 147,
            0, 120, -120, 0,
            146, 22, 110, 0,
            0, 143, 9, 110,
            0, 0, 144, 15,
            100, 0, 1, 11388630, 0,
            0, 0
        },
        new int[]{
            0, 149, 0, 160,
            -160, 0, 148, 0,
            140, -140, 0, 147,
            0, 120, -120, 0,
            146, 22, 110, 0,
            0, 143, 9, 110,
            0, 0, 145, 5,
            110, 0, 0, 150,
            0, 100, -100, 1,
            11388630, 0, 0, 0
        },
        new int[]{
            0, 156, 0, 100,
            0, 0, 157, 0,
            100, 0, 0, 155,
            34, 80, 0, 1,
            2190154, 0, 0, 0
        },
        new int[]{
            0, 154, 0, 100,
            0, 0, 153, 81,
            40, 0, 1, 12045271,
            0, 0, 0
        },
        new int[]{
            0, 164, 0, 100,
            0, 0, 165, 4,
            40, 0, 1, 4318975,
            0, 0, 0
        },
        new int[]{
            0, 163, 23, 100,
            0, 0, 165, 4,
            40, 0, 1, 4318975,
            0, 0, 0
        }
    };
    /**
     * One entry per five-value layer group of the current scenery, in the same order. A null entry
     * marks a fill-color layer or a layer with image id -1, and paintBackground relies on that
     * null to choose between tiling and filling.
     */
    private static Image[] tileImages = null;
    /**
     * Horizontal auto-scroll position of each layer in 1/256-pixel units, advanced and wrapped in
     * paintBackground.
     */
    private static int[] tileOffsets = null;
    private static int[] tileSpeeds = null;
    /**
     * Screen y of each layer's bottom edge. prepareLevel stacks the image layers upward from the
     * screen bottom.
     */
    private static int[] tileBottoms = null;
    /**
     * Percentage of offsetX applied to each layer, so a value of 40 moves a layer 40 pixels for
     * every 100 the view moves.
     */
    private static int[] tileParallax = null;
    /**
     * Fill color taken from the last kind-1 layer. It is reset to 0 by each prepareLevel call.
     */
    private static int backgroundColor;
    /**
     * HUD sprite that is switched through several animations and regions inside one paintHud call
     * to draw the gauges, icons and energy bar.
     */
    private Sprite statusSprite;
    /**
     * Counts up or down depending on screenState, and is reset by setScreenState for the states
     * that time themselves.
     */
    private int stateTimer;
    /**
     * Incremented once per updateFrame. Its low bits drive the blinking icons and the rage flash.
     */
    private int frameCounter;
    private Sprite sightSprite;
    /**
     * Sight position in screen pixels, clamped to 0..screenWidth-1 and 0..screenHeight-1.
     */
    private int sightX;
    private int sightY;
    /**
     * Consecutive frames in which the sight moved, capped at 4. At 4 the step grows from 3 to 6
     * pixels.
     */
    private int moveCount;
    /**
     * True only during a firing-state frame until the first successful hitsActor call consumes it,
     * so at most one actor is hit per frame.
     */
    private boolean hitPending;
    private Sprite overlaySprite;
    private int screenState;
    /**
     * Grace frames after a hit or a lost life. While it is positive, takeHit ignores damage and
     * the overlay blinks.
     */
    private int pauseTimer = 0;
    /**
     * Level index rounded down to a multiple of three, for example level 5 gives 3. It selects a
     * group of three overlay animations.
     */
    private int overlayBase;
    /**
     * Recomputed every updateFrame. When true, the special key triggers state 6 instead of using
     * an airstrike or grenade.
     */
    private boolean rageReady;
    /**
     * Set true each updateFrame and cleared by hitsActor whenever the sight overlaps an actor,
     * which hides the impact effects for that frame.
     */
    private boolean showImpacts;
    private Sprite[] effectSprites;
    /**
     * Two slots of four ints each: effect sprite index, x, y and frame. A -1 in the first int
     * marks the slot as free.
     */
    private int[] effectSlots = new int[8];
    /**
     * In states 1 and 6, every third frame records an impact effect.
     */
    private int shotCounter;
    /**
     * Alternates between 0 and 1, so a new effect overwrites the older of the two slots.
     */
    private int slotIndex;
    // Spawn patterns: groups of seven values
    // (tick, actor type, variant, height, limit, x offset, placement).
    private final int[] patternStraightLeft = new int[]{
        0, 6, 0, 108, 0, 0, 0
    };
    /**
     * The placement code (seventh value) is read by runScript. A value of 1 enters past the right
     * edge and sets flag bit 1, which hitsActor uses to mirror the hit box. A value of 2 enters
     * from the right without the flag, 3 enters at the view's top edge, and any other value enters
     * left of the view.
     */
    private final int[] patternStraightRight = new int[]{
        0, 6, 0, 108, 0, 0, 1
    };
    private final int[] patternDiagLeft = new int[]{
        0, 6, 0, 108, -60, 0, 0
    };
    private final int[] patternDiagRight = new int[]{
        0, 6, 0, 108, 60, 0, 1
    };
    private final int[] patternSlowLeft = new int[]{
        0, 6, 3, 108, -60, 0, 0
    };
    private final int[] patternSlowRight = new int[]{
        0, 6, 3, 108, 60, 0, 1
    };
    /**
     * Three rows share tick 0 and differ in limit and x offset, so the actors appear together but
     * start 0, 30 and 60 pixels further out, with limits 0, -30 and -60 relative to half the
     * screen width.
     */
    private final int[] patternFanLeft = new int[]{
        0, 6, 0, 108, 0, 0, 0,
        0, 6, 0, 108, -30,
        30, 0, 0, 6, 0,
        108, -60, 60, 0
    };
    private final int[] patternFanRight = new int[]{
        0, 6, 0, 108, 0, 0, 1,
        0, 6, 0, 108, 30,
        30, 1, 0, 6, 0,
        108, 60, 60, 1
    };
    /**
     * Rows with a negative actor type are consumed by runScript without spawning anything. The
     * actors here therefore come from the three rows at tick 80, which all fire in the same frame
     * because their ticks are equal.
     */
    private final int[] patternVolleyLeft = new int[]{
        0, -3, 1, 104, 0, 0, 2,
        0, -3, 1, 104, 0,
        60, 2, 80, 6, 0,
        108, 0, 0, 0, 80,
        6, 0, 108, -30, 30,
        0, 80, 6, 0, 108,
        -60, 60, 0
    };
    private final int[] patternVolleyRight = new int[]{
        0, -3, 1, 104, 0, 0, 2,
        0, -3, 1, 104, 0,
        60, 2, 0, 17, 0,
        180, 0, 0, 0, 0,
        6, 0, 108, 0, 0,
        1, 0, 6, 0, 108,
        30, 30, 1, 0, 6,
        0, 108, 60, 60, 1
    };
    private final int[] patternCascadeLeft = new int[]{
        0, -1, 0, 60, 0, 0, 2,
        80, 6, 0, 108, 0,
        0, 0, 80, 6, 0,
        108, -30, 30, 0, 80,
        6, 0, 108, -60, 60,
        0
    };
    private final int[] patternCascadeRight = new int[]{
        0, -1, 0, 60, 0, 0, 2,
        80, 6, 0, 108, 0,
        0, 1, 80, 6, 0,
        108, 30, 30, 1, 80,
        6, 0, 108, 60, 60,
        1
    };
    private final int[] patternWaveLeft = new int[]{
        0, 6, 0, 108, 0, 0, 0,
        0, 6, 0, 108, -30,
        30, 0, 0, 6, 0,
        108, -60, 60, 0, 0,
        5, 2, 60, 0, 0,
        0
    };
    private final int[] patternWaveRight = new int[]{
        0, 6, 0, 108, 0, 0, 1,
        0, 6, 0, 108, 30,
        30, 1, 0, 6, 0,
        108, 60, 60, 1, 0,
        5, 2, 60, 0, 30,
        1
    };
    /**
     * The limit value is read from GameScreen.screenWidth when this instance is constructed.
     * runScript then adds another half width for placement 0, so on a 240-pixel screen the limit
     * becomes 120 + 120 = 240.
     */
    private final int[] patternBossLeft = new int[]{
        0, 16, 0, 108, GameScreen.screenWidth >> 1, 0, 0
    };
    private final int[] patternBossCenter = new int[]{
        0, 17, 0, 180, 0, 0, 0,
        0, 6, 0, 108, 0, 0, 0
    };
    private final int[] patternDropA = new int[]{
        0, 2, 0, 60, 0, 0, 0
    };
    /**
     * Placement 3 ignores the height and x offset and places the actor at the top edge of the
     * view. The limit value 60 is still copied into limitX.
     */
    private final int[] patternDropB = new int[]{
        0, 3, 16, 0, 60, 0, 3
    };
    private final int[] patternDropC = new int[]{
        0, 3, 17, 0, 60, 0, 3
    };
    private final int[] patternSweepLeft = new int[]{
        0, 6, 0, 108, -30, 0, 0, 0,
        6, 3, 108, -60,
        30, 0, 20, 6,
        0, 108, 30, 0,
        1, 20, 6, 3,
        108, 60, 30, 1, 30,
        5, 2, 60, -60, 0,
        0, 40, 5, 2,
        60, 60, 0, 1
    };
    private final int[] patternSweepRight = new int[]{
        0, 16, 0, 108,
        GameScreen.screenWidth >> 1, 0, 0, 80, 6, 0, 108,
        -30, 0, 0, 100,
        5, 2, 60, 0, 0,
        0, 190, 6, 0,
        108, -60, 30, 0
    };
    private final int[] patternRainLeft = new int[]{
        0, 16, 0, 108,
        GameScreen.screenWidth >> 1, 0, 0, 80, 6, 0, 108,
        -30, 0, 0, 190,
        6, 0, 108, -60,
        30, 0, 250, 5,
        2, 60, 60, 0,
        1, 300, 5, 2,
        60, -60, 0, 0
    };
    private final int[] patternRainRight = new int[]{
        0, 16, 0, 108,
        GameScreen.screenWidth >> 1, 0, 0, 80, 6, 0, 108,
        -30, 0, 0, 190,
        6, 0, 108, -60,
        30, 0, 250, 5,
        2, 60, 60, 0,
        1, 300, 5, 2,
        60, -60, 0, 0, 300,
        17, 0, 180, 0,
        0, 0
    };
    private final int[] patternPulseA = new int[]{
        0, 2, 0, 60, 0, 0, 0, 200,
        17, 0, 180, 0,
        0, 0
    };
    private final int[] patternPulseB = new int[]{
        0, 2, 0, 60, 0, 0, 0, 200,
        17, 0, 180, 30,
        0, 0, 400, 17,
        0, 180, -30, 0, 0
    };
    private final int[] patternFlashA = new int[]{
        0, 2, 1, 60, 0, 0, 0, 0,
        27, 1, 123, 0,
        0, 0
    };
    private final int[] patternArcLeft = new int[]{
        0, 6, 0, 121, 0, 0, 0, 20,
        5, 0, 52, -60, 0,
        0, 40, -2, 0, 178,
        60, 0, 0
    };
    private final int[] patternArcRight = new int[]{
        0, 6, 0, 121, 0, 0, 1, 20,
        5, 0, 52, 60,
        0, 1, 40, -2,
        0, 178, -60, 0,
        1
    };
    private final int[] patternHopLeft = new int[]{
        0, 6, 0, 121, -60, 0, 0, 20,
        -2, 0, 178, 60,
        0, 1
    };
    private final int[] patternHopRight = new int[]{
        0, 6, 0, 121, 60, 0, 1, 20,
        -2, 0, 178, -60,
        0, 0
    };
    private final int[] patternCrossA = new int[]{
        0, 6, 3, 121, -60, 0, 0, 0,
        6, 3, 121, 60,
        0, 1
    };
    private final int[] patternCrossB = new int[]{
        0, 5, 0, 52, 60, 0, 0, 0,
        6, 0, 121, 60,
        0, 0, 0, -2,
        0, 178, 60, 0, 0
    };
    private final int[] patternSpiralLeft = new int[]{
        0, 6, 0, 121, 0, 0, 0, 0,
        6, 0, 121, -30,
        30, 0, 0, 6,
        0, 121, -60,
        60, 0
    };
    private final int[] patternSpiralRight = new int[]{
        0, 6, 0, 121, 0, 0, 1, 0,
        6, 0, 121, 30,
        30, 1, 0, 6,
        0, 121, 60, 60,
        1
    };
    private final int[] patternRingLeft = new int[]{
        0, -3, 0, 121, 0, 0, 2, 0,
        -3, 0, 121, 0,
        60, 2, 80, 6,
        0, 121, 0, 0,
        0, 80, 6, 0,
        121, -30, 30, 0,
        80, 6, 0, 121,
        -60, 60, 0
    };
    private final int[] patternRingRight = new int[]{
        0, -3, 0, 121, 0, 0, 2, 0,
        -3, 0, 121, 0,
        60, 2, 0, 17,
        0, 180, 0, 0,
        0, 0, 6, 0,
        121, 0, 0, 1,
        0, 6, 0, 121,
        30, 30, 1, 0,
        6, 0, 121, 60,
        60, 1
    };
    private final int[] patternBurstLeft = new int[]{
        80, 6, 0, 121, 0, 0, 0, 80,
        6, 0, 121, -30,
        30, 0, 80, 6,
        0, 121, -60, 60,
        0
    };
    private final int[] patternBurstRight = new int[]{
        80, 6, 0, 121, 0, 0, 1, 80,
        6, 0, 121, 30,
        30, 1, 80, 6,
        0, 121, 60, 60,
        1
    };
    private final int[] patternSpreadLeft = new int[]{
        0, 5, 0, 52, 0, 0, 0, 0,
        6, 0, 121, 0,
        0, 0, 0, 6,
        0, 121, -30,
        30, 0, 0, 6,
        0, 121, -60,
        60, 0
    };
    private final int[] patternSpreadRight = new int[]{
        0, 5, 0, 52, 0, 30, 1, 0,
        6, 0, 121, 0,
        0, 1, 0, 6,
        0, 121, 30,
        30, 1, 0, 6,
        0, 121, 60, 60,
        1
    };
    private final int[] patternTurretLeft = new int[]{
        0, 16, 0, 121, GameScreen.screenWidth, 0, 0
    };
    private final int[] patternTurretCenter = new int[]{
        0, 17, 0, 180, 0, 0, 0,
        0, 6, 0, 121, 0,
        0, 0
    };
    private final int[] patternMineA = new int[]{
        0, 2, 0, 52, 0, 0, 0
    };
    private final int[] patternMineB = new int[]{
        0, 3, 0, 0, 52, 0, 3
    };
    private final int[] patternMineC = new int[]{
        0, 3, 1, 0, 52, 0, 3
    };
    private final int[] patternHomingLeft = new int[]{
        0, -3, 0, 121, 0, 0, 2, 0,
        -3, 0, 121, 0,
        60, 2, 0, -2,
        0, 178, -60, 0, 0, 0,
        6, 0, 121, 0,
        0, 1, 0, 6,
        0, 121, 30, 30,
        1, 0, 6, 0,
        121, 60, 60, 1
    };
    private final int[] patternHomingRight = new int[]{
        0, -2, 0, 178, -60, 0, 0, 0,
        6, 0, 121, 0,
        0, 0
    };
    private final int[] patternTrailLeft = new int[]{
        0, 5, 0, 52, -60, 0, 0, 0,
        5, 0, 52, 60, 0,
        1, 20, 6, 0,
        121, -30, 0, 0, 20,
        6, 3, 121, -60,
        30, 0, 30, 6,
        0, 121, 30, 0,
        1, 40, 6, 3,
        121, 60, 30, 1
    };
    private final int[] patternStop = new int[]{
        0, 4, 0, 121, 0, 0, 0
    };
    private final int[] patternPeekLeft = new int[]{
        0, 6, 0, 121, 0, 0, 0, 20,
        5, 0, 52, -60,
        0, 0
    };
    private final int[] patternLobLeft = new int[]{
        0, 22, 0, 108, 0, 0, 0, 0,
        17, 0, 180, 60,
        0, 0, 60, 21,
        0, 60, -60, 0,
        0
    };
    private final int[] patternLobRight = new int[]{
        0, 22, 0, 108, 0, 0, 1, 0,
        17, 0, 180, -60,
        0, 0, 100, 21,
        0, 60, 60, 0,
        1
    };
    private final int[] patternArcLeftHigh = new int[]{
        0, 22, 0, 108, -60, 0, 0, 0,
        17, 0, 180, 60,
        0, 0, 80, 22,
        0, 108, 60, 0,
        1
    };
    private final int[] patternArcRightHigh = new int[]{
        0, 22, 0, 108, 60, 0, 1, 0,
        17, 0, 180, -60,
        0, 0, 80, 22,
        0, 108, -60, 0,
        0
    };
    private final int[] patternFlankLeft = new int[]{
        0, 22, 3, 108, -60, 0, 0, 0,
        22, 3, 108, 60, 0,
        1
    };
    private final int[] patternFlankCenter = new int[]{
        0, 21, 0, 60, 60, 0, 0, 0,
        22, 0, 108, 60,
        0, 0, 0, 17,
        0, 180, 60, 0,
        0
    };
    private final int[] patternWallLeft = new int[]{
        0, 22, 0, 108, 0, 0, 0, 0,
        22, 0, 108, -30,
        30, 0, 0, 22,
        0, 108, -60, 60,
        0
    };
    private final int[] patternWallRight = new int[]{
        0, 22, 0, 108, 0, 0, 1, 0,
        22, 0, 108, 30,
        30, 1, 0, 22,
        0, 108, 60, 60,
        1
    };
    private final int[] patternWeaveLeft = new int[]{
        0, 1, 0, 108, 0, 0, 2, 0,
        -5, 0, 108, 0,
        0, 2, 0, -5,
        0, 108, 0, 60,
        2, 0, 22, 0,
        108, 0, 0, 0,
        0, 22, 0, 108,
        -30, 30, 0, 0,
        22, 0, 108, -60,
        60, 0
    };
    private final int[] patternWeaveRight = new int[]{
        0, -5, 0, 108, 0, 0, 2, 0,
        -5, 0, 108, 0,
        60, 2, 0, 22,
        0, 108, 0, 0,
        1, 0, 22, 0,
        108, 30, 30, 1,
        0, 22, 0, 108,
        60, 60, 1
    };
    private final int[] patternWallTightLeft = new int[]{
        0, 22, 0, 108, 0, 0, 0, 0,
        22, 0, 108, -30,
        30, 0, 0, 22,
        0, 108, -60, 60,
        0
    };
    private final int[] patternWallTightRight = new int[]{
        0, 22, 0, 108, 0, 0, 1, 0,
        22, 0, 108, 30,
        30, 1, 0, 22,
        0, 108, 60, 60,
        1
    };
    private final int[] patternSweepFastLeft = new int[]{
        0, 21, 0, 60, 0, 0, 0, 0,
        22, 0, 108, 0,
        0, 0, 0, 22,
        0, 108, -30,
        30, 0, 0, 22,
        0, 108, -60, 60,
        0
    };
    private final int[] patternSweepFastRight = new int[]{
        0, 21, 0, 60, 0, 30, 1, 0,
        22, 0, 108, 0,
        0, 1, 0, 22,
        0, 108, 30,
        30, 1, 0, 22,
        0, 108, 60, 60,
        1
    };
    private final int[] patternSplitBurst = new int[]{
        0, 17, 0, 180, -60, 0, 0, 50,
        17, 0, 180, 60,
        0, 1, 120, 22,
        0, 108, 0, 0,
        0
    };
    private final int[] patternSplitRight = new int[]{
        0, 21, 3, 60, 60, 0, 1, 0,
        25, 0, 108, 0,
        0, 0, 60, 17,
        0, 180, 60, 0,
        0, 100, 22, 3,
        108, 60, 0, 1
    };
    private final int[] patternDelayedBurst = new int[]{
        0, 24, 0, 60, 0, 0, 0, 60,
        22, 3, 108, -60,
        0, 0, 80, 22,
        3, 108, 60, 0,
        1, 100, 17, 0,
        180, 60, 0, 0
    };
    private final int[] patternSingle = new int[]{
        0, 8, 0, 60, 0, 0, 0
    };
    private final int[] patternNeedle = new int[]{
        0, 3, 0, 0, 60, 0, 3
    };
    private final int[] patternNeedleLeft = new int[]{
        0, 3, 1, 0, 60, 0, 3
    };
    /**
     * scriptId indexes this table, so the order must not change. Script entries for levels 0–2 use
     * indices directly, levels 3–5 add 26, and levels 6 and up add 50. For example, entry 21 on
     * level 4 selects index 47.
     */
    private final int[][] patternTable = new int[][]{
        patternStraightLeft, patternStraightRight, patternDiagLeft, patternDiagRight,
        patternSlowLeft, patternSlowRight, patternFanLeft, patternFanRight,
        patternVolleyLeft, patternVolleyRight, patternCascadeLeft, patternCascadeRight,
        patternWaveLeft, patternWaveRight, patternBossLeft, patternBossCenter,
        patternDropA, patternDropB, patternDropC, patternSweepLeft,
        patternSweepRight, patternRainLeft, patternRainRight, patternPulseA,
        patternPulseB, patternFlashA, patternArcLeft, patternArcRight,
        patternHopLeft, patternHopRight, patternCrossA, patternCrossB,
        patternSpiralLeft, patternSpiralRight, patternRingLeft, patternRingRight,
        patternBurstLeft, patternBurstRight, patternSpreadLeft, patternSpreadRight,
        patternTurretLeft, patternTurretCenter, patternMineA, patternMineB,
        patternMineC, patternHomingLeft, patternHomingRight, patternTrailLeft,
        patternStop, patternPeekLeft, patternLobLeft, patternLobRight,
        patternArcLeftHigh, patternArcRightHigh, patternFlankLeft, patternFlankCenter,
        patternWallLeft, patternWallRight, patternWeaveLeft, patternWeaveRight,
        patternWallTightLeft, patternWallTightRight, patternSweepFastLeft, patternSweepFastRight,
        patternSplitBurst, patternSplitRight, patternDelayedBurst, patternSingle,
        patternNeedle, patternNeedleLeft
    };
    // Pattern order per level; entries with bit 0x8000 set are markers
    // (49152 turns scrolling on, 32768 turns it off).
    private final int[][] scriptTable = new int[][]{
        new int[]{
            32768, 0, 1, 2,
            3, 4, 5, 6,
            7, 17, 15, 1,
            12, 13, 0, 1,
            15, 49152, 18, 8,
            9, 10, 11, 17,
            19, 9, 10, 8,
            32768, 17, 15, 1,
            12, 13, 0, 1,
            15, 3, 17, 4,
            5, 6, 7, 1,
            2, 12, 49152, 18,
            11, 19, 8, 9,
            17, 10, 8, 19,
            11
        },
        new int[]{
            49152, 17, 16, 32768,
            14, 49152, 18, 23,
            32768, 20, 49152, 17,
            23, 32768, 21, 49152,
            18, 24, 32768, 22
        },
        new int[]{
            49152, 25
        },
        new int[]{
            32768, 0, 1, 2,
            3, 4, 17, 5,
            6, 7, 20, 1,
            17, 12, 13, 0,
            1, 4, 49152, 18,
            8, 19, 10, 11,
            8, 19, 11, 10,
            32768, 17, 20, 1,
            12, 13, 0, 1,
            4, 5, 17, 2,
            3, 6, 7, 12,
            13, 20, 49152, 18,
            8, 19, 10, 11,
            21, 10, 21, 19
        },
        new int[]{
            32768, 7, 15, 4,
            12, 13, 6, 12,
            13, 17, 7, 15,
            13, 6, 7, 15,
            4, 49152, 18, 10,
            11, 9, 8, 21,
            9, 11, 8, 32768,
            17, 4, 6, 15,
            7, 15, 4, 6,
            7, 17, 13, 7,
            15, 4, 6, 15,
            7, 49152, 18, 10,
            8, 21, 9, 11,
            11, 9, 8
        },
        new int[]{
            32768, 22
        },
        new int[]{
            32768, 3, 4, 5,
            0, 1, 15, 6,
            7, 18, 14, 1,
            0, 1, 2, 12,
            13, 49152, 19, 10,
            11, 8, 9, 11,
            8, 10, 9, 32768,
            18, 14, 1, 12,
            13, 0, 1, 14,
            3, 18, 4, 5,
            6, 7, 16, 5,
            3, 49152, 19, 9,
            10, 11, 8, 10,
            9, 11, 8
        },
        new int[]{
            32768, 0, 1, 2,
            3, 4, 5, 6,
            7, 18, 14, 1,
            12, 13, 0, 1,
            15, 49152, 19, 8,
            9, 10, 11, 10,
            9, 11, 8, 32768,
            18, 14, 1, 12,
            13, 0, 1, 14,
            3, 18, 4, 5,
            6, 7, 16, 14,
            3, 49152, 19, 10,
            11, 8, 9, 11,
            10, 10, 11
        },
        new int[]{
            49152, 17
        }
    };
    /**
     * Stays -1 until the first startScript. While it is -1, runScript only advances the scroll.
     */
    public int scriptId = -1;
    /**
     * Offset of the next row in the current pattern, always advanced in steps of seven.
     */
    public int scriptPos;
    /**
     * Position in the current level's scriptTable row, including the marker entries that
     * startScript skips.
     */
    public int scriptIndex;
    /**
     * Frames since the current pattern started. A row fires only on the frame where this equals
     * the row's tick exactly.
     */
    public int spawnTimer;
    /**
     * Number of counted actors spawned by the current pattern. The next pattern starts only after
     * this is back at zero and every row has been emitted.
     */
    public int activeActorCount;
    /**
     * Cleared once scriptPos runs past the end of the pattern.
     */
    public boolean scriptActive;
    /**
     * Set by marker entries in startScript. While true, runScript moves the camera right by
     * 192/256 pixel per frame.
     */
    public boolean scrolling = true;
    /**
     * Maps a level index to its scenery row, for example levels 4 and 5 both use scenery 3.
     * updateFrame also uses it to pick the sight's height bands.
     */
    private static int[] levelScenery = new int[]{
        0, 1, 1, 2,
        3, 3, 4, 5,
        5
    };
    /**
     * Camera centre in 1/256-pixel units. In this class scrollY is only assigned in the
     * constructor, so offsetY stays fixed.
     */
    private int scrollX;
    private int scrollY;
    /**
     * World coordinates of the view's top-left corner. Both are -1 after resetView until the first
     * update, and paint draws nothing while offsetX is -1.
     */
    public int offsetX;
    public int offsetY;
    public static int originX;
    public static int originY;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Sentinel node of a circular doubly linked actor list. Its own type is -1, and an empty list
     * links the sentinel to itself.
     */
    public static Actor actorHead;
    public boolean inMenu;
    public boolean savedPopupOpen;
    /**
     * Values 0–3 select a menu item, while 80 and 81 mean a confirmation page is shown for items 2
     * and 3.
     */
    private int menuSelection;
    /**
     * Arrow ids and popup state saved when the menu opens, and restored only by the resume item.
     */
    private int savedLeftArrowId;
    private int savedRightArrowId;
    private String[] questionLines;

    /**
     * Takes a scenery index, not a level index. A negative index leaves tileCount at zero, so the
     * arrays are not reallocated and the loop does nothing.
     */
    private static void prepareLevel(int level) {
        int tileCount = 0;
        if (level >= 0) {
            // Each layer takes five values, so scenery 3's fifteen values give three layers.
            tileCount = sceneryLayers[level].length / 5;
        }

        if (tileCount > 0) {
            tileImages = new Image[tileCount];
            tileOffsets = new int[tileCount];
            tileBottoms = new int[tileCount];
            tileSpeeds = new int[tileCount];
            tileParallax = new int[tileCount];
        }

        backgroundColor = 0;
        // Each image layer's bottom is the running y, and y then moves up by the image height
        // minus the overlap value. For example, a 100-pixel layer with overlap 22 puts the next
        // layer's bottom 78 pixels higher, so the two layers share 22 pixels.
        int y = GameScreen.screenHeight;

        for (int row = 0; row < tileCount; row++) {
            tileParallax[row] = sceneryLayers[level][row * 5 + 3];
            tileSpeeds[row] = sceneryLayers[level][row * 5 + 4];
            tileOffsets[row] = 0;
            tileBottoms[row] = y;
            tileImages[row] = null;

            // Kind 0 is an image layer and kind 1 is a fill color. Any other kind leaves the layer
            // empty and does not move y.
            switch (sceneryLayers[level][row * 5 + 0]) {
                case 0:
                    int imageId = sceneryLayers[level][row * 5 + 1];
                    // An image id of -1 keeps the layer null and does not advance the stacking
                    // height.
                    if (imageId != -1) {
                        tileImages[row] = GameScreen.loadImage(imageId);
                        y -= tileImages[row].getHeight() - sceneryLayers[level][row * 5 + 2];
                    }
                    break;
                case 1:
                    backgroundColor = sceneryLayers[level][row * 5 + 1];
                    break;
            }
        }
    }

    /**
     * Walks the layers from last to first, so the highest stacked layers are drawn first and layer
     * 0, at the bottom, is painted over them. The scroll offsets advance on every call, so the
     * auto-scroll speed follows the paint rate.
     */
    private void paintBackground(Graphics graphics) {
        if (tileImages == null) {
            return;
        }

        int length;
        for (int index = (length = tileImages.length) - 1; index >= 0; index--) {
            if (tileImages[index] != null) {
                // A speed of 0 leaves the layer still apart from parallax. A negative offset wraps
                // forward by the screen width, and an offset beyond the image width wraps back by
                // that width.
                tileOffsets[index] -= tileSpeeds[index];
                if (tileOffsets[index] < 0) {
                    tileOffsets[index] += GameScreen.screenWidth << 8;
                } else if (tileOffsets[index] > tileImages[index].getWidth() << 8) {
                    tileOffsets[index] -= tileImages[index].getWidth() << 8;
                }

                // screenBottom and the static screenHeight both come from GameScreen.screenHeight,
                // so this reduces to -offsetY and shifts every layer vertically with the view.
                int baseY = screenBottom() - (this.offsetY + screenHeight);
                // Combines the parallax share of offsetX with the auto-scroll offset, then takes
                // the remainder modulo the image width. For example, offsetX 300 at 40 percent
                // with zero offset and a 176-pixel image gives x = -120. Copies are then drawn at
                // -120, 56, 232 and so on until x reaches the screen width.
                int x = -((this.offsetX * tileParallax[index] / 100 + (tileOffsets[index] >> 8))
                        % tileImages[index].getWidth());

                while (x < GameScreen.screenWidth) {
                    graphics.drawImage(
                            tileImages[index],
                            x,
                            tileBottoms[index] + baseY,
                            Graphics.BOTTOM | Graphics.LEFT
                    );
                    x += tileImages[index].getWidth();
                }
            } else if (backgroundColor != -1) {
                // The fill starts at the bottom of the next layer, or at 0 when this is the last
                // layer, and reaches the screen bottom. Layers with lower indexes are painted over
                // it afterwards.
                int top = index + 1 < length ? tileBottoms[index + 1] : 0;
                graphics.setColor(backgroundColor);
                graphics.fillRect(0, top, GameScreen.screenWidth,
                        GameScreen.screenHeight - top);
            }
        }
    }

    /**
     * overlaySprite must exist before setScreenState(-1) runs, because that call sets the overlay
     * animation only when the sprite is non-null. The -1 state starts the 40-frame intro
     * countdown.
     */
    private void initSprites() {
        statusSprite = new Sprite(123, 95);
        statusSprite.setAnimation(0);
        sightSprite = new Sprite(124, 96);
        sightSprite.setAnimation(0);
        sightX = GameScreen.screenWidth >> 1;
        sightY = GameScreen.screenHeight >> 1;
        moveCount = 0;
        overlayBase = GameScreen.levelIndex / 3 * 3;
        overlaySprite = new Sprite(166, 167);
        setScreenState(-1);
        effectSprites = new Sprite[2];
        effectSprites[0] = new Sprite(134, 106);
        effectSprites[0].setAnimation(0);
        effectSprites[1] = new Sprite(135, 107);
        effectSprites[1].setAnimation(0);

        // The frame counters start at -1 as well, but updateFrame only ages slots whose first int
        // is not -1, and recording an effect sets the frame to 0.
        for (int i = 0; i < effectSlots.length; i++) {
            effectSlots[i] = -1;
        }

        slotIndex = 0;
        frameCounter = 0;
    }

    private void releaseSprites() {
        statusSprite = null;
        overlaySprite = null;
        sightSprite = null;
        effectSprites = null;
    }

    /**
     * Damage is ignored during the hit flash, the energy-out sequence, game over, rage, and any
     * grace period. Otherwise energy reaching 0 starts state 4, and anything else starts the
     * 3-frame hit flash of state 2.
     */
    public final void takeHit(int amount) {
        if (screenState == 2 || screenState == 4
                || screenState == 5 || screenState == 6
                || pauseTimer > 0) {
            return;
        }

        GameScreen.drainEnergy(amount);
        if (GameScreen.energy == 0) {
            setScreenState(4);
        } else {
            setScreenState(2);
        }
    }

    /**
     * The first switch resets the timers each state needs. The second switch chooses the overlay
     * animation and is skipped when the overlay has been released. State 5 keeps the current
     * overlay animation.
     */
    private void setScreenState(int state) {
        screenState = state;
        switch (state) {
            case -1:
            case 2:
            case 4:
                stateTimer = 0;
                break;
            case 0:
                // Entering the idle state resets the sight to its first frame. The sight only
                // animates in states 1 and 6.
                sightSprite.setFrame(0);
                break;
            case 1:
                shotCounter = 0;
                break;
            case 3:
                pauseTimer = 0;
                stateTimer = 0;
                break;
            case 5:
                stateTimer = 80;
                break;
            case 6:
                shotCounter = 0;
                stateTimer = 80;
                break;
        }

        if (overlaySprite == null) {
            return;
        }

        switch (state) {
            case -1:
            case 0:
                overlaySprite.setAnimation(overlayBase + 2);
                overlaySprite.setFrame(0);
                break;
            case 1:
                overlaySprite.setAnimation(overlayBase);
                break;
            case 2:
                overlaySprite.setAnimation(overlayBase + 2);
                break;
            case 3:
                overlaySprite.setAnimation(overlayBase + 2);
                overlaySprite.setFrame(0);
                break;
            case 4:
                overlaySprite.setAnimation(9);
                break;
            case 6:
                overlaySprite.setAnimation(overlayBase + 1);
                break;
        }
    }

    /**
     * Advances one gameplay frame: timers, the state machine, sight movement, special-key actions,
     * effect aging, sight band selection and impact recording. update calls it after runScript, so
     * a script that finishes can move the state to 3 before this runs.
     */
    private void updateFrame() {
        frameCounter++;
        if (pauseTimer > 0) {
            pauseTimer--;
        }

        // Cleared first so that only a frame in state 1 can register hits through hitsActor.
        hitPending = false;
        boolean moving = false;
        int countPlus;
        int shift;
        int oldX;
        int oldY;

        switch (screenState) {
            case -1:
                stateTimer++;
                // The intro lasts 40 frames. paintHud switches the intro banner text after 20 of
                // them.
                if (stateTimer == 40) {
                    startScript();
                    setScreenState(0);
                }
                break;
            case 0:
                moving = true;
                // Any key in mask 0x810 toggles between idle (0) and firing (1).
                if ((GameScreen.keyPressed & 0x810) != 0) {
                    setScreenState(1);
                }
                break;
            case 1:
                moving = true;
                if (overlaySprite != null) {
                    overlaySprite.animate();
                }
                if ((GameScreen.keyPressed & 0x810) != 0) {
                    setScreenState(0);
                }
                // Set on every frame spent in state 1, so holding the firing state hits
                // continuously, limited to one actor per frame.
                hitPending = true;
                break;
            case 2:
                moving = true;
                if (overlaySprite != null) {
                    overlaySprite.animate();
                }
                stateTimer++;
                // The hit flash lasts three frames and is followed by a 30-frame grace period back
                // in the idle state.
                if (stateTimer == 3) {
                    pauseTimer = 30;
                    setScreenState(0);
                }
                break;
            case 3:
                stateTimer++;
                // After 100 frames in state 3 the level hands over by setting
                // GameScreen.targetState to 6. The banner appears from frame 51.
                if (stateTimer == 100) {
                    GameScreen.targetState = 6;
                }
                break;
            case 4:
                if (overlaySprite != null) {
                    overlaySprite.animate();
                }
                stateTimer++;
                // At frame 9, a player with no lives left moves to state 5, so frame 18 is never
                // reached. Otherwise a life is taken, and at frame 18 play resumes with 30 grace
                // frames.
                if (stateTimer == 18) {
                    pauseTimer = 30;
                    setScreenState(0);
                } else if (stateTimer == 9) {
                    if (GameScreen.lives == 0) {
                        setScreenState(5);
                    } else {
                        GameScreen.loseLife();
                    }
                }
                break;
            case 5:
                // With the post-decrement, a timer that starts at 80 triggers on the 81st frame,
                // when the value read is 0.
                if (stateTimer-- == 0) {
                    GameScreen.targetState = 2;
                    GameScreen.nextScreen = 4;
                }
                break;
            case 6:
                if (overlaySprite != null) {
                    overlaySprite.animate();
                }
                // Rage lasts 81 frames and ends like state 5's countdown. It centres the sight,
                // zeroes the bonus and returns to firing with a fresh shot counter.
                if (stateTimer-- == 0) {
                    sightX = GameScreen.screenWidth >> 1;
                    sightY = GameScreen.screenHeight >> 1;
                    GameScreen.bonus = 0;
                    setScreenState(1);
                } else {
                    if ((frameCounter & 3) == 0) {
                        int half = GameScreen.screenWidth >> 1;
                        // Every fourth frame the sight jumps to a random point: a quarter of the
                        // screen width plus randomInt(0, half width). Both axes use the width, and
                        // each actor whose isInView is true takes 3 damage.
                        sightX = (half >> 1) + GameScreen.randomInt(0, half);
                        sightY = (half >> 1) + GameScreen.randomInt(0, half);
                        for (Actor actor = actorHead.prev; actor != actorHead; actor = actor.prev) {
                            if (actor.isInView()) {
                                actor.takeDamage(3);
                            }
                        }
                    }
                }
                break;
        }

        if (moving) {
            // Moving lasts while the sight keeps changing position. After four such frames the
            // step doubles from 3 to 6 pixels.
            countPlus = moveCount == 4 ? 3 : 0;
            shift = 3 + countPlus;
            oldX = this.sightX;
            // Key bit 2 moves the sight left and bit 4 moves it right. When both are held, left
            // wins. Bits 1 and 8 work the same way for up and down.
            if ((GameScreen.keyState & 2) != 0) {
                this.sightX -= shift;
            } else if ((GameScreen.keyState & 4) != 0) {
                this.sightX += shift;
            }

            if (this.sightX < 0) {
                this.sightX = 0;
            }

            if (this.sightX >= GameScreen.screenWidth) {
                this.sightX = GameScreen.screenWidth - 1;
            }

            oldY = this.sightY;
            if ((GameScreen.keyState & 1) != 0) {
                this.sightY -= shift;
            } else if ((GameScreen.keyState & 8) != 0) {
                this.sightY += shift;
            }

            // When cheatUnlocked is set, a press with bit 0x40 sets the same targetState 6 that
            // ends the level in state 3.
            if (GameScreen.cheatUnlocked && (GameScreen.keyPressed & 0x40) != 0) {
                GameScreen.targetState = 6;
            }

            if (this.sightY < 0) {
                this.sightY = 0;
            }

            if (this.sightY >= GameScreen.screenHeight) {
                this.sightY = GameScreen.screenHeight - 1;
            }

            // Compared after clamping, so pushing against an edge counts as not moving and drops
            // the speed back to 3.
            if (oldX == this.sightX && oldY == this.sightY) {
                moveCount = 0;
            } else {
                moveCount++;
                if (moveCount > 4) {
                    moveCount = 4;
                }
            }
        }

        // keyPressed must equal 1024 exactly. The priority is rage if ready, then an airstrike,
        // then a grenade, and each use consumes one from its counter.
        if ((screenState == 0 || screenState == 1)
                && GameScreen.keyPressed == 1024) {
            Actor actor;
            if (rageReady) {
                setScreenState(6);
            } else if (GameScreen.airstrikes > 0) {
                // Inserted after the sentinel, so this actor is updated first and drawn on top of
                // scripted spawns. limitX carries the target's world y, and the actor starts at
                // the view's horizontal centre a quarter of the way down.
                actor = spawn(18, true);
                actor.limitX = offsetY + this.sightY;
                actor.setState(-1);
                actor.setPosition(offsetX + (GameScreen.screenWidth >> 1),
                        offsetY + (GameScreen.screenHeight >> 2));
                GameScreen.airstrikes--;
            } else if (GameScreen.grenades > 0) {
                // The grenade uses variant 1 and starts at the sight's world x at half the screen
                // height, with the sight's world y as its limit.
                actor = spawn(14, true);
                actor.variant = 1;
                actor.limitX = offsetY + this.sightY;
                actor.setState(-1);
                actor.setPosition(offsetX + this.sightX, offsetY + (GameScreen.screenHeight >> 1));
                GameScreen.grenades--;
            }
        }

        // Each active impact lives four frames. At frame 4 the slot is freed and its frame counter
        // returns to 0.
        for (countPlus = 0; countPlus < 2; countPlus++) {
            if (effectSlots[countPlus * 4] != -1) {
                effectSlots[countPlus * 4 + 3]++;
                if (effectSlots[countPlus * 4 + 3] == 4) {
                    effectSlots[countPlus * 4 + 0] = -1;
                    effectSlots[countPlus * 4 + 1] = -1;
                    effectSlots[countPlus * 4 + 2] = -1;
                    effectSlots[countPlus * 4 + 3] = 0;
                }
            }
        }

        shift = 0;
        oldX = -1;
        // Picks the sight animation from height bands of the current scenery. shift counts the
        // band lines the sight is above (0–2). oldX is reused as the effect sprite index, where -1
        // means no impact effect. For example, scenery 0 with a 320-pixel screen and sightY 200 is
        // at or above 228 but below 176, giving animation 1 and effect sprite 0.
        switch (levelScenery[GameScreen.levelIndex]) {
            case 0:
                oldX = 1;
                if (this.sightY <= (GameScreen.screenHeight - 92)) {
                    shift++;
                    oldX = 0;
                }
                if (this.sightY <= (GameScreen.screenHeight - 144)) {
                    shift++;
                    oldX = -1;
                }
                break;
            case 1:
                oldX = 1;
                if (this.sightY <= (GameScreen.screenHeight - 92)) {
                    shift++;
                    oldX = 0;
                }
                if (this.sightY <= (GameScreen.screenHeight - 120)) {
                    shift++;
                    // In scenery 1 the 120 line switches back to effect sprite 1, and above the
                    // 144 line no impact effect is recorded.
                    oldX = 1;
                }
                if (this.sightY <= (GameScreen.screenHeight - 144)) {
                    oldX = -1;
                }
                break;
            case 2:
                oldX = 0;
                if (this.sightY <= (GameScreen.screenHeight - 96)) {
                    shift++;
                }
                if (this.sightY <= (GameScreen.screenHeight - 135)) {
                    shift++;
                }
                break;
            case 3:
                oldX = 0;
                if (this.sightY <= (GameScreen.screenHeight - 96)) {
                    shift++;
                }
                if (this.sightY <= (GameScreen.screenHeight - 145)) {
                    shift++;
                }
                break;
            case 4:
            case 5:
                oldX = 0;
                if (this.sightY <= (GameScreen.screenHeight - 105)) {
                    shift++;
                    oldX = 0;
                }
                if (this.sightY <= (GameScreen.screenHeight - 163)) {
                    shift++;
                    oldX = -1;
                }
                break;
        }

        if (shift != sightSprite.animation) {
            sightSprite.setAnimation(shift);
        }

        // Every third frame of firing or rage records an impact at the sight, unless the band
        // gives no effect. The sight animates only in these two states.
        if (screenState == 1 || screenState == 6) {
            shotCounter++;
            if (shotCounter == 3) {
                shotCounter = 0;
                if (oldX != -1) {
                    effectSlots[slotIndex * 4 + 0] = oldX;
                    effectSlots[slotIndex * 4 + 1] = sightX;
                    effectSlots[slotIndex * 4 + 2] = this.sightY;
                    effectSlots[slotIndex * 4 + 3] = 0;
                    slotIndex++;
                    if (slotIndex == 2) {
                        slotIndex = 0;
                    }
                }
            }
            sightSprite.animate();
        }

        // Rage becomes available only when the bonus is exactly 200 and energy is 20 or less.
        rageReady = (GameScreen.bonus == 200) && (GameScreen.energy <= 20);
        showImpacts = true;
    }

    /**
     * Tests the sight, converted to world coordinates, against the actor's sprite box. With flag
     * bit 1 the box is mirrored about the actor's x. For example, at x 100 with box -10..20 the
     * normal range is 90..120 and the mirrored range is 81..111. Any overlap hides the impacts
     * this frame, but it returns true only once per firing frame, for the first overlapping actor
     * tested.
     */
    public final boolean hitsActor(Actor actor) {
        int x = this.sightX + this.offsetX;
        int y = this.sightY + this.offsetY;
        int lo;
        int hi;

        if ((actor.flags & 1) != 0) {
            lo = (actor.posX >> 8) - actor.sprite.boxRight() + 1;
            hi = (actor.posX >> 8) - actor.sprite.boxLeft() + 1;
        } else {
            lo = (actor.posX >> 8) + actor.sprite.boxLeft();
            hi = (actor.posX >> 8) + actor.sprite.boxRight();
        }

        int top = (actor.posY >> 8) + actor.sprite.boxTop();
        int bottom = (actor.posY >> 8) + actor.sprite.boxBottom();
        if (x > hi || x < lo || y > bottom || y < top) {
            return false;
        }

        showImpacts = false;
        if (!hitPending) {
            return false;
        }

        hitPending = false;
        return true;
    }

    private static void drawBanner(Graphics graphics, String text) {
        int height = GameScreen.tileImage.getHeight();
        int band = GameScreen.font.lineHeight + height;
        int top = (GameScreen.screenHeight >> 1) - band;
        graphics.setColor(0);
        graphics.fillRect(0, top + (height >> 1), GameScreen.screenWidth, (band << 1) - height);

        for (int x = 0; x < GameScreen.screenWidth; x += GameScreen.tileImage.getWidth()) {
            graphics.drawImage(GameScreen.tileImage, x, top, Graphics.TOP | Graphics.LEFT);
        }

        int textY = top + band;
        // Shift binds more loosely than subtraction, so the x argument is (screenWidth -
        // textWidth) / 2, which centres the text.
        GameScreen.font.drawString(
                graphics,
                text,
                GameScreen.screenWidth - GameScreen.font.stringWidth(text) >> 1,
                textY + (GameScreen.font.baseAdvance >> 1)
        );

        int bottomY = textY + band;
        for (int x = 0; x < GameScreen.screenWidth; x += GameScreen.tileImage.getWidth()) {
            graphics.drawImage(GameScreen.tileImage, x, bottomY, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Drawn after the actors. Its order is: red flash or border, impacts, sight, overlay, gauges
     * and counters, score, then any banner on top.
     */
    private void paintHud(Graphics graphics) {
        int x;
        int y;
        int shown;

        // During rage the whole screen flashes red on every fourth frame.
        if (screenState == 6 && (frameCounter & 3) == 0) {
            graphics.setColor(16711680);
            graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }

        // The hit flash draws three nested one-pixel red rectangles inside the screen edge.
        if (screenState == 2) {
            graphics.setColor(16711680);
            graphics.drawRect(0, 0, GameScreen.screenWidth - 1, GameScreen.screenHeight - 1);
            graphics.drawRect(1, 1, GameScreen.screenWidth - 3, GameScreen.screenHeight - 3);
            graphics.drawRect(2, 2, GameScreen.screenWidth - 5, GameScreen.screenHeight - 5);
        }

        int id;
        // Hidden on any frame where hitsActor found the sight over an actor, because showImpacts
        // is cleared during the actor updates before paint.
        if (showImpacts) {
            for (int slot = 0; slot < 2; slot++) {
                if ((id = effectSlots[slot * 4]) != -1) {
                    effectSprites[id].setFrame(effectSlots[slot * 4 + 3]);
                    effectSprites[id].draw(graphics, effectSlots[slot * 4 + 1],
                            effectSlots[slot * 4 + 2]);
                }
            }
        }

        // The sight is hidden during the intro, the level end, the energy-out sequence and game
        // over.
        if (screenState != 3 && screenState != -1
                && screenState != 4 && screenState != 5) {
            sightSprite.draw(graphics, this.sightX, this.sightY);
        }

        // During grace frames the overlay is drawn only when pauseTimer is even, which makes it
        // blink.
        if (overlaySprite != null && (pauseTimer & 1) == 0) {
            overlaySprite.draw(graphics, 0, GameScreen.screenHeight);
        }

        // Animation 0 is anchored at the bottom-right corner. Its frame height and region origin
        // are captured before the sprite switches to the bonus gauge, which is drawn directly
        // above it.
        statusSprite.setAnimation(0);
        statusSprite.draw(graphics, GameScreen.screenWidth, GameScreen.screenHeight);
        x = GameScreen.screenWidth + statusSprite.regionX;
        y = GameScreen.screenHeight + statusSprite.regionY;
        shown = statusSprite.frameHeight;
        if (rageReady) {
            statusSprite.setAnimation(5);
            statusSprite.setFrame(frameCounter & 1);
        } else {
            statusSprite.setAnimation(4);
            // A bonus of 0–200 maps to gauge frames 0–5 in steps of 40. When rage is ready, a
            // two-frame blinking animation replaces the gauge.
            statusSprite.setFrame(GameScreen.bonus / 40);
        }

        statusSprite.draw(graphics, GameScreen.screenWidth, GameScreen.screenHeight - shown);
        statusSprite.selectRegion(1);

        // The lives count is written just right of region 1, centred vertically within it.
        String label = new StringBuffer().append("X").append(GameScreen.lives).toString();
        GameScreen.smallFont.drawString(
                graphics,
                label,
                x + statusSprite.regionWidth,
                y + (statusSprite.regionHeight + GameScreen.smallFont.baseAdvance >> 1)
        );

        if (GameScreen.energy > 0) {
            // The energy bar is region 1 cut to the energy percentage. For example, a 40-pixel
            // region at 35 energy draws 14 pixels, and zero energy draws nothing.
            statusSprite.regionWidth = statusSprite.regionWidth * GameScreen.energy / 100;
            statusSprite.drawRegion(graphics, x, y);
        }

        boolean showCount;
        // The top-left icon shows the blinking rage icon without a count. Otherwise it shows the
        // airstrike count when airstrikes remain, or else the grenade count, even when that is
        // zero.
        if (rageReady) {
            statusSprite.setAnimation(3);
            statusSprite.setFrame(frameCounter & 1);
            showCount = false;
        } else if (GameScreen.airstrikes > 0) {
            statusSprite.setAnimation(2);
            shown = GameScreen.airstrikes;
            showCount = true;
        } else {
            statusSprite.setAnimation(1);
            shown = GameScreen.grenades;
            showCount = true;
        }

        statusSprite.draw(graphics, 0, 0);
        // Centres the counter text vertically on the icon: (frameHeight + baseAdvance) / 2.
        y = statusSprite.frameHeight + GameScreen.smallFont.baseAdvance >> 1;
        if (showCount) {
            GameScreen.smallFont.drawString(
                    graphics,
                    new StringBuffer().append("X").append(shown).toString(),
                    statusSprite.frameWidth,
                    y
            );
        }

        String zeros;
        // Pads the score to five digits, so 42 becomes "00042". Scores of 10000 and above are
        // shown unpadded. The result is right-aligned on the same line as the counter.
        if (GameScreen.score < 10) {
            zeros = "0000";
        } else if (GameScreen.score < 100) {
            zeros = "000";
        } else if (GameScreen.score < 1000) {
            zeros = "00";
        } else if (GameScreen.score < 10000) {
            zeros = "0";
        } else {
            zeros = "";
        }

        String scoreText = new StringBuffer().append(zeros).append(GameScreen.score).toString();
        GameScreen.smallFont.drawString(
                graphics,
                scoreText,
                GameScreen.screenWidth - GameScreen.smallFont.stringWidth(scoreText),
                y
        );

        // Text 34 appears after the level has been ending for 50 frames. The intro shows text 32
        // for 20 frames and then text 33, and game over shows text 23 throughout.
        if (screenState == 3) {
            if (stateTimer > 50) {
                drawBanner(graphics, GameScreen.getText(34));
            }
        } else if (screenState == -1) {
            if (stateTimer > 20) {
                drawBanner(graphics, GameScreen.getText(33));
            } else {
                drawBanner(graphics, GameScreen.getText(32));
            }
        } else if (screenState == 5) {
            drawBanner(graphics, GameScreen.getText(23));
        }
    }

    private void resetScriptIndex() {
        scriptIndex = 0;
    }

    /**
     * Skips marker entries (bit 0x8000) and applies each one in turn, so the last marker before a
     * pattern decides scrolling. 49152 turns it on and 32768 turns it off. A non-marker entry must
     * follow the markers inside the row. The entry is then offset into patternTable by level
     * group: level 7 entry 19 becomes 19 + 26 + 24 = 69.
     */
    private void startScript() {
        int code;
        while (((code = scriptTable[GameScreen.levelIndex][scriptIndex]) & 0x8000) != 0) {
            scrolling = (code == 49152);
            scriptIndex++;
        }

        scriptId = scriptTable[GameScreen.levelIndex][scriptIndex];
        if (GameScreen.levelIndex >= 3) {
            scriptId += 26;
        }
        if (GameScreen.levelIndex >= 6) {
            scriptId += 24;
        }

        scriptPos = 0;
        activeActorCount = 0;
        scriptActive = true;
        spawnTimer = 0;
    }

    /**
     * Advances the camera when scrolling, even before the first pattern, then emits every row due
     * this frame. It moves to the next script entry once all rows are emitted and the counted
     * actors have gone.
     */
    private void runScript() {
        if (scrolling) {
            scrollX += 192;
        }

        if (scriptId == -1) {
            return;
        }

        int type;
        // Several rows with the same tick all fire in one frame. Ticks must not decrease along a
        // pattern, because a row whose tick has already passed never matches again and the pattern
        // never finishes.
        while (scriptActive && spawnTimer == patternTable[scriptId][scriptPos]) {
            // A negative type spawns nothing and only consumes its row.
            if ((type = patternTable[scriptId][scriptPos + 1]) >= 0) {
                Actor actor = spawn(type, false);
                actor.variant = patternTable[scriptId][scriptPos + 2];
                actor.limitX = patternTable[scriptId][scriptPos + 4];
                // Case 1 falls through into case 2, so both enter just past the right edge at
                // offsetX + screenWidth + frameWidth + x offset. Only case 1 sets the mirror flag.
                // The y position is screenHeight minus the row's height.
                switch (patternTable[scriptId][scriptPos + 6]) {
                    case 1:
                        actor.flags |= 1;
                    case 2:
                        // The limit is relative to half the screen, so on a 240-pixel screen a
                        // limit of -30 becomes 90.
                        actor.limitX += GameScreen.screenWidth >> 1;
                        actor.setPosition(
                                offsetX + GameScreen.screenWidth + actor.sprite.frameWidth + patternTable[scriptId][scriptPos + 5],
                                GameScreen.screenHeight - patternTable[scriptId][scriptPos + 3]
                        );
                        break;
                    case 3:
                        // The top-edge entry uses the right edge while scrolling and the
                        // horizontal centre while stopped, reading offsets through
                        // GameScreen.levelScreen rather than this instance.
                        if (scrolling) {
                            actor.setPosition(
                                    GameScreen.levelScreen.offsetX + GameScreen.screenWidth,
                                    GameScreen.levelScreen.offsetY
                            );
                        } else {
                            actor.setPosition(
                                    GameScreen.levelScreen.offsetX + (GameScreen.screenWidth >> 1),
                                    GameScreen.levelScreen.offsetY
                            );
                        }
                        break;
                    default:
                        actor.limitX += GameScreen.screenWidth >> 1;
                        actor.setPosition(
                                offsetX - actor.sprite.frameWidth - patternTable[scriptId][scriptPos + 5],
                                GameScreen.screenHeight - patternTable[scriptId][scriptPos + 3]
                        );
                        break;
                }

                // The start state is set only after the position, variant and limit, so the actor
                // begins from fully placed values.
                actor.setState(-1);
                // Only the types listed here hold up the pattern through activeActorCount and get
                // flag 512. The first group adds to pickupsTotal and the second to hitsTotal. Any
                // other type does not delay the next pattern.
                switch (actor.type) {
                    case -7:
                    case -2:
                    case 5:
                    case 6:
                    case 21:
                    case 22:
                    case 24:
                    case 25:
                        activeActorCount++;
                        GameScreen.pickupsTotal++;
                        actor.flags |= 512;
                        break;
                    case -5:
                    case -3:
                    case 2:
                    case 4:
                    case 8:
                    case 16:
                    case 17:
                    case 27:
                        activeActorCount++;
                        GameScreen.hitsTotal++;
                        actor.flags |= 512;
                        break;
                }
            }

            // The pattern ends when the cursor passes its length, so each pattern's length must be
            // a multiple of seven to keep scriptPos + 6 in bounds.
            scriptPos += 7;
            if (scriptPos >= patternTable[scriptId].length) {
                scriptActive = false;
            }
        }

        // Incremented after the rows are checked, so tick-0 rows fire on the pattern's first call.
        spawnTimer++;
        // State 3 is excluded so that finishing the last entry sets state 3 only once. After the
        // last entry the camera keeps scrolling during the level-end state.
        if (!scriptActive && activeActorCount == 0 && screenState != 3) {
            scriptIndex++;
            if (scriptIndex < scriptTable[GameScreen.levelIndex].length) {
                startScript();
            } else {
                scrolling = true;
                setScreenState(3);
            }
        }
    }

    /**
     * Puts the camera centre at half the screen in 1/256-pixel units, so the first update gives
     * offsets of 0. For example, a width of 240 gives scrollX 30720, and 30720 >> 8 is 120, minus
     * 120 is 0.
     */
    public LevelScreen() {
        screenWidth = GameScreen.screenWidth;
        screenHeight = GameScreen.screenHeight;
        originY = 0;
        originX = 0;
        scrollX = screenWidth << 8 >> 1;
        scrollY = screenHeight << 8 >> 1;
    }

    private static int screenBottom() {
        return GameScreen.screenHeight;
    }

    /**
     * Stops sound, cuts the ring at the sentinel by clearing its next and prev links, and clears
     * actorHead. It then unloads every registered actor type and releases the sprites and cache,
     * so enterLevel must run again before update or paint.
     */
    public final void unloadLevel() {
        GameScreen.pauseSound();
        GameScreen.stopSound();
        Actor head = actorHead;
        Actor tail = actorHead;
        actorHead = null;
        tail.next = null;
        head.prev = null;

        for (int i = 0; i < ActorTypes.types.length; i++) {
            if (ActorTypes.types[i] != null) {
                ActorTypes.types[i].unload();
            }
        }

        releaseSprites();
        Cache.clear();
        System.gc();
    }

    /**
     * With after=true the actor goes right after the sentinel, so it updates first and is drawn
     * last, on top. Otherwise it goes at the end of the list.
     */
    private Actor spawn(int type, boolean after) {
        return spawn(type, actorHead, after);
    }

    /**
     * Returns null when the type is beyond typeCount or has no registered entry.
     */
    private static Actor spawn(int type, Actor head, boolean after) {
        if (type >= ActorTypes.typeCount) {
            return null;
        }

        if (ActorTypes.types[type] == null) {
            return null;
        }

        Actor actor = new Actor(type);
        if (after) {
            head.insertAfter(actor);
        } else {
            head.insertBefore(actor);
        }
        return actor;
    }

    /**
     * Setting the offsets to -1 makes paint skip until update recomputes them. A fresh sentinel
     * linked to itself empties the list.
     */
    private void resetView() {
        offsetY = -1;
        offsetX = -1;
        inMenu = false;
        actorHead = new Actor(-1);
        actorHead.next = actorHead.prev = actorHead;
        resetScriptIndex();

        for (Actor node = actorHead.next; node != actorHead; node = node.next) {
            node.setState(-1);
        }
    }

    /**
     * Negative types are skipped, so the level lists below can include them.
     */
    private static void preloadActor(int type) {
        if (type >= 0) {
            ActorTypes.types[type].load();
        }
    }

    /**
     * Sprites are created before the layers so that setScreenState(-1) can set the overlay. After
     * the level-specific types, six types are loaded for every level, including 14 and 18, which
     * the grenade and airstrike spawns use. The hit and pickup tallies start at zero, and the
     * level sound loops.
     */
    public final void enterLevel(int level) {
        System.gc();
        initSprites();
        prepareLevel(levelScenery[level]);
        System.gc();

        switch (level) {
            case 0:
                preloadActor(9);
                preloadActor(-1);
                preloadActor(17);
                preloadActor(5);
                preloadActor(6);
                preloadActor(-2);
                preloadActor(-3);
                break;
            case 1:
                preloadActor(9);
                preloadActor(1);
                preloadActor(2);
                preloadActor(13);
                preloadActor(17);
                preloadActor(5);
                preloadActor(6);
                preloadActor(16);
                break;
            case 2:
                preloadActor(2);
                preloadActor(27);
                preloadActor(13);
                break;
            case 3:
            case 4:
                preloadActor(9);
                preloadActor(17);
                preloadActor(5);
                preloadActor(6);
                preloadActor(-2);
                preloadActor(-3);
                break;
            case 5:
                preloadActor(26);
                preloadActor(4);
                preloadActor(12);
                break;
            case 6:
            case 7:
                preloadActor(9);
                preloadActor(17);
                preloadActor(21);
                preloadActor(22);
                preloadActor(-7);
                preloadActor(24);
                preloadActor(25);
                preloadActor(1);
                preloadActor(-5);
                break;
            case 8:
                preloadActor(1);
                preloadActor(12);
                preloadActor(8);
                break;
        }

        preloadActor(10);
        preloadActor(11);
        preloadActor(14);
        preloadActor(18);
        preloadActor(19);
        preloadActor(3);
        resetView();
        GameScreen.hitsDone = 0;
        GameScreen.pickupsDone = 0;
        GameScreen.hitsTotal = 0;
        GameScreen.pickupsTotal = 0;
        GameScreen.playSound(122);
        GameScreen.setSoundLoop(true);
        System.gc();
    }

    /**
     * Up (1) and down (8) move through items 0–3 with wraparound, but only on the list page. A
     * confirm key in mask 0x830 acts on the current item. Bit 0x40 backs out of a confirmation
     * page to the item that opened it.
     */
    private void updateMenu() {
        if (menuSelection < 80) {
            if (GameScreen.keyPressed == 1) {
                menuSelection--;
                if (menuSelection < 0) {
                    menuSelection = 3;
                }
            } else if (GameScreen.keyPressed == 8) {
                menuSelection++;
                if (menuSelection > 3) {
                    menuSelection = 0;
                }
            }
        }

        // Arrows are reset to 0/-1 before the switch. Only resume restores the saved arrows and
        // popup state, and it restarts the sound loop.
        if ((GameScreen.keyPressed & 0x830) != 0) {
            GameScreen.leftArrowId = 0;
            GameScreen.rightArrowId = -1;
            switch (menuSelection) {
                case 0:
                    GameScreen.leftArrowId = savedLeftArrowId;
                    GameScreen.rightArrowId = savedRightArrowId;
                    GameScreen.popupOpen = savedPopupOpen;
                    GameScreen.setSoundLoop(true);
                    inMenu = false;
                    break;
                case 1:
                    GameScreen.setSoundOn(!GameScreen.soundOn);
                    GameScreen.saveGame();
                    break;
                case 2:
                    String label = GameScreen.getText(12);
                    questionLines = GameScreen.font.wrapText(label, GameScreen.screenWidth);
                    // Items 2 and 3 show wrapped question text and move to confirmation codes 80
                    // and 81. Confirming 80 uses the same targetState 2 and nextScreen 4 as game
                    // over, while 81 sets targetState 8.
                    GameScreen.rightArrowId = 4;
                    menuSelection = 80;
                    break;
                case 3:
                    label = GameScreen.getText(26);
                    questionLines = GameScreen.font.wrapText(label, GameScreen.screenWidth);
                    GameScreen.rightArrowId = 4;
                    menuSelection = 81;
                    break;
                case 80:
                    GameScreen.leftArrowId = -1;
                    GameScreen.targetState = 2;
                    GameScreen.nextScreen = 4;
                    break;
                case 81:
                    GameScreen.targetState = 8;
                    break;
            }
        } else if ((GameScreen.keyPressed & 0x40) != 0) {
            GameScreen.leftArrowId = 0;
            GameScreen.rightArrowId = -1;
            switch (menuSelection) {
                case 80:
                    menuSelection = 2;
                    break;
                case 81:
                    menuSelection = 3;
                    break;
            }
        }
    }

    /**
     * Each tick does one of three things: the menu, opening the menu, or gameplay unless a popup
     * blocks it. The view offsets are then recomputed from the camera.
     */
    public final void update() {
        if (inMenu) {
            updateMenu();
            return;
        }

        // Opens the menu only when leftArrowId is 2 and bit 0x20 is pressed. It saves the popup
        // and arrow state for resume and returns without running gameplay on that tick.
        if (GameScreen.leftArrowId == 2 && (GameScreen.keyPressed & 0x20) != 0) {
            GameScreen.pauseSound();
            inMenu = true;
            menuSelection = 0;
            savedPopupOpen = GameScreen.popupOpen;
            GameScreen.popupOpen = false;
            savedLeftArrowId = GameScreen.leftArrowId;
            savedRightArrowId = GameScreen.rightArrowId;
            GameScreen.leftArrowId = 0;
            GameScreen.rightArrowId = -1;
            return;
        }

        // While a popup is open, scripts, the sight and the actors are frozen until a key in mask
        // 0x810 closes it.
        if (GameScreen.popupOpen) {
            if ((GameScreen.keyPressed & 0x810) != 0) {
                GameScreen.popupOpen = false;
            }
        } else {
            // The script runs before updateFrame and the actors. Actors it appends at the end of
            // the list are therefore reached by the same forward walk and update in the frame they
            // spawn.
            runScript();
            updateFrame();
            for (Actor node = actorHead.next; node != actorHead; node = node.next) {
                node.update();
            }
        }

        // Recomputed on every non-menu tick, including popup ticks. The first call replaces the -1
        // values set by resetView and lets paint start drawing.
        offsetX = (scrollX >> 8) - (screenWidth >> 1);
        offsetY = (scrollY >> 8) - (screenHeight >> 1);
    }

    private void paintMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (menuSelection < 80) {
            // Vertically centres the four items: (screenHeight - 4 * lineHeight) / 2 is the first
            // baseline.
            int y = GameScreen.screenHeight - GameScreen.font.lineHeight * 4 >> 1;
            String text = null;

            for (int item = 0; item < 4; item++) {
                switch (item) {
                    case 0:
                        text = GameScreen.getText(27);
                        break;
                    case 1:
                        // The sound item joins texts 28 and 30 and a space with text 20 when sound
                        // is on, or text 19 when it is off.
                        String prefix = new StringBuffer()
                                .append(GameScreen.getText(28))
                                .append(GameScreen.getText(30))
                                .append(" ")
                                .toString();

                        if (GameScreen.soundOn) {
                            text = new StringBuffer().append(prefix).append(GameScreen.getText(20)).toString();
                        } else {
                            text = new StringBuffer().append(prefix).append(GameScreen.getText(19)).toString();
                        }
                        break;
                    case 2:
                        text = GameScreen.getText(17);
                        break;
                    case 3:
                        text = GameScreen.getText(25);
                        break;
                }

                // The selected item gets a red bar behind it, spanning from baseAdvance above the
                // baseline for totalAdvance pixels.
                if (item == menuSelection) {
                    graphics.setColor(16711680);
                    graphics.fillRect(
                            0,
                            y - GameScreen.font.baseAdvance,
                            GameScreen.screenWidth,
                            GameScreen.font.totalAdvance
                    );
                }

                GameScreen.font.drawString(
                        graphics,
                        text,
                        GameScreen.screenWidth - GameScreen.font.stringWidth(text) >> 1,
                        y
                );
                y += GameScreen.font.lineHeight;
            }
        } else {
            // The confirmation page centres the wrapped lines as a block, each line centred
            // horizontally.
            int y = GameScreen.screenHeight - GameScreen.font.lineHeight * questionLines.length >> 1;

            for (int item = 0; item < questionLines.length; item++) {
                GameScreen.font.drawString(
                        graphics,
                        questionLines[item],
                        GameScreen.screenWidth - GameScreen.font.stringWidth(questionLines[item]) >> 1,
                        y
                );
                y += GameScreen.font.lineHeight;
            }
        }
    }

    /**
     * Draws nothing until update has set the offsets. The actors are walked backward from the
     * sentinel, so those nearest the front of the list are drawn last, on top, and the HUD covers
     * everything.
     */
    public final void paint(Graphics graphics) {
        if (offsetX == -1) {
            return;
        }

        if (inMenu) {
            paintMenu(graphics);
            return;
        }

        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        paintBackground(graphics);
        for (Actor actor = actorHead.prev; actor != actorHead; actor = actor.prev) {
            actor.draw(graphics);
        }
        paintHud(graphics);
    }
}
