import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The one PlayerListener of the game: GameScreen creates it once and adds it to every player it
 * starts. Playback state needs no events: a sound that ends by itself stops blocking others once
 * its length has passed, and stopPlayer closes the player, so every event is ignored.
 */
final class MusicListener implements PlayerListener {

    /**
     * Every event, end of media and errors included, is dropped. The class comment explains why
     * none is needed.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
    }
}
