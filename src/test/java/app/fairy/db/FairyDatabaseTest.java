package app.fairy.db;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FairyDatabaseTest {
    @Test
    public void smoke() {
        FairyDatabase db = new FairyDatabase(RuntimeEnvironment.getApplication(), null);
        assertEquals(0, db.countChildren());
    }
}
