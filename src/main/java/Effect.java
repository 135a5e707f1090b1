/**
 * One element of the UI element array (GameScreen.effects): a touch area (kind 0) or a scrolling
 * list (kind 1), placed by anchor flags and hit-tested by the pointer and the focus keys.
 */
final class Effect {
    /** 0 touch area, 1 scrolling list. */
    int kind;
    int id;
    /** Slot number in the element array. */
    int index;
    /** Placement flags: 1/4 measure from top/left, 0x20/0x10 centre, 2/8 reverse the anchor shift. */
    int flags;
    int anchor;
    /** Anchored top-left position. */
    int x;
    int y;
    /** Position as given, before the anchor shift. */
    int baseX;
    int baseY;
    /**
     * Size in pixels. With x and y it bounds the area that the pointer and the focus keys
     * hit-test.
     */
    int width;
    int height;
    String label;
    /** Bit 1: a tap is handled. */
    int group;
    /**
     * Whether a drag may move the element along each axis.
     */
    boolean draggableX;
    boolean draggableY;
    /**
     * List attributes: 0 item count, 1 wraps, 2 target position, 3 animation duration, 4 start
     * time, 5 start position, 6 vertical, 7 and 10 drag scale, 8 item cell, 9 edge overshoot, 11
     * step cap, 12 non-zero disables dragging, 13 step bias. Positions are in 1/1024 item units.
     */
    int[] attrs;
    /** Game time of the last event of each kind 1 to 12. */
    int[] stamps;
    /** Last event delivered. */
    int state;
    /** Game time of the last event. */
    int stateTime;
    /** Can take focus and events. */
    boolean active;
    boolean visible;
    boolean raised;
    int priority;
    boolean pinned;
    /** Stays fixed on screen instead of moving with the view scroll. */
    boolean unclipped;
    /** Pressed and followed by the pointer. */
    boolean dragging;
    /**
     * Pointer position at the press. The drag and the speed fields are measured from this press.
     */
    int pressX;
    int pressY;
    /** Pointer speed in pixels per second while pressed. */
    int velocityX;
    int velocityY;
}
