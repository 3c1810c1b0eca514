package com.cybetix.immovie.legacy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SeekAccumulatorTest {

    @Test
    public void pressesInOneDirectionAddUpFromTheFirstPosition() {
        SeekAccumulator seek = new SeekAccumulator();
        assertEquals(15000, seek.update(10000, 60000, 5000));
        assertEquals(20000, seek.update(14000, 60000, 5000));
        assertEquals(10000, seek.getAccumulatedDeltaMs());
        assertTrue(seek.hasPendingSeek());
    }

    @Test
    public void aChangeOfDirectionStartsAgainFromThePreviewedTarget() {
        SeekAccumulator seek = new SeekAccumulator();
        seek.update(10000, 60000, 5000);
        seek.update(10000, 60000, 5000);
        assertEquals(17000, seek.update(10000, 60000, -3000));
        assertEquals(-3000, seek.getAccumulatedDeltaMs());
        assertEquals(27000, seek.update(10000, 60000, 10000));
        assertEquals(10000, seek.getAccumulatedDeltaMs());
    }

    @Test
    public void targetsAndPositionsAreClampedToTheDuration() {
        SeekAccumulator seek = new SeekAccumulator();
        assertEquals(60000, seek.update(55000, 60000, 10000));
        assertEquals(60000, seek.update(55000, 60000, 10000));
        assertEquals(50000, seek.update(55000, 60000, -10000));

        seek.reset();
        assertEquals(0, seek.update(3000, 60000, -10000));
        assertEquals(60000, seek.update(0, 60000, 70000));
        seek.reset();
        assertEquals(50000, seek.update(90000, 60000, -10000));
        seek.reset();
        assertEquals(10000, seek.update(-5000, 60000, 10000));
    }

    @Test
    public void anUnknownDurationPreviewsNothingAndKeepsWhatIsPending() {
        SeekAccumulator seek = new SeekAccumulator();
        assertEquals(-1, seek.update(10000, 0, 10000));
        assertFalse(seek.hasPendingSeek());
        seek.update(10000, 60000, 10000);
        assertEquals(-1, seek.update(10000, -1, 10000));
        assertEquals(20000, seek.getTarget());
        assertEquals(10000, seek.getAccumulatedDeltaMs());
    }

    @Test
    public void commitHandsOverTheTargetOnceAndTheNextPreviewStartsFromThePlayer() {
        SeekAccumulator seek = new SeekAccumulator();
        assertEquals(-1, seek.commit());
        seek.update(10000, 60000, 10000);
        assertEquals(20000, seek.commit());
        assertFalse(seek.hasPendingSeek());
        assertEquals(-1, seek.commit());
        assertEquals(40000, seek.update(30000, 60000, 10000));

        seek.reset();
        assertFalse(seek.hasPendingSeek());
        assertEquals(0, seek.getAccumulatedDeltaMs());
        assertEquals(15000, seek.update(5000, 60000, 10000));
    }
}
