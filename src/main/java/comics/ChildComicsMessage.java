/*
 * Adds no behaviour to ComicsMessage; only its type marks the message as about the child.
 */
package comics;

/**
 * A message about the current child: its info button opens the child's info rather than the
 * general one.
 */
public class ChildComicsMessage extends ComicsMessage {

    public ChildComicsMessage(int id, String... lines) {
        super(id, lines);
    }
}
