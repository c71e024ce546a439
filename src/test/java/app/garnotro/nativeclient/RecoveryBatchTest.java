/*
 * Checks NativeLegacyState.RecoveryBatch: take hands out items in list order while fewer than the
 * parallelism are unfinished. After cancel it hands out nothing, and it reports drained only once
 * every taken item is finished.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class RecoveryBatchTest {
    @Test
    public void handsOutInOrderUpToItsParallelismAndDrainsAfterCancel() {
        // These are equal but distinct strings, so assertSame proves which item take returns.
        String first = new String("row");
        String second = new String("row");
        String third = new String("row");
        NativeLegacyState.RecoveryBatch<String> batch =
                new NativeLegacyState.RecoveryBatch<>(List.of(first, second, third), 2);
        assertSame(first, batch.take());
        assertSame(second, batch.take());
        assertNull(batch.take());
        batch.finish(second);
        assertSame(third, batch.take());
        batch.cancel();
        assertNull(batch.take());
        assertFalse(batch.drained());
        batch.finish(first);
        batch.finish(third);
        assertTrue(batch.drained());
    }
}
