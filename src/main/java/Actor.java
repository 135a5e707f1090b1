/**
 * One entry of the floating text queue: a line of text that types in letter by letter, holds,
 * then rises and spreads apart. Times are in milliseconds.
 */
final class Actor {
    int time;
    int y;
    boolean started;
    int textId;
    int length;
    /**
     * The three phase lengths, in the order the class comment gives: typing, hold, then rise and
     * spread.
     */
    int typeDuration;
    int holdDuration;
    int fadeDuration;
    int totalDuration;
    int imageId;
}
