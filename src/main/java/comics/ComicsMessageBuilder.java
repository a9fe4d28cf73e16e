package comics;

/**
 * A message about the current child: its info button opens the child's info rather than the
 * general one.
 */
public class ComicsMessageBuilder extends ComicsMessage {

    public ComicsMessageBuilder(int id, String... lines) {
        super(id, lines);
    }
}
