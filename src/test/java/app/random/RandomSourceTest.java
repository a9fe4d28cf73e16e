/*
 * Draws 500 values with a limit of 5 from the shared default source, and requires each to lie in
 * 0..4 and a zero limit to be rejected.
 */
package app.random;

import static org.junit.Assert.*;

import org.junit.Test;

public class RandomSourceTest {

    @Test
    public void defaultSourceStaysWithinBound() {
        boolean[] seen = new boolean[5];
        for (int i = 0; i < 500; i++) {
            int value = RandomSource.DEFAULT.nextIntLimit(5);
            assertTrue(value >= 0 && value < 5);
            seen[value] = true;
        }
        // With 500 draws, every value 0..4 must have appeared at least once.
        for (boolean s : seen) assertTrue(s);
        RandomSource.DEFAULT.nextInt();
        assertThrows(IllegalArgumentException.class, () -> RandomSource.DEFAULT.nextIntLimit(0));
    }
}
