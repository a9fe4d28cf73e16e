/*
 * Holds an id and the lines of one message, copying the varargs into a list of its own.
 */
package comics;

import java.util.ArrayList;
import java.util.List;

/**
 * A message for the main screen, played line by line in the comic bubble. UIManager keeps the
 * queued messages (addMessage) and finds them by id.
 */
public class ComicsMessage {

    /**
     * Id of the message queued for a newly recorded tooth. It plays when the tooth's animation
     * ends, and MainFragment drops it when there is no animation.
     */
    public static int toothEventId = 1;

    private final int id;
    private final List<String> lines = new ArrayList<>();

    public ComicsMessage(int id, String... lines) {
        this.id = id;
        for (String line : lines) {
            this.lines.add(line);
        }
    }

    public int getId() {
        return id;
    }

    public List<String> getLines() {
        // Returns the list itself, so changes a caller makes alter the message.
        return lines;
    }
}
