/*
 * Checks the two routers' model lists: BlinkRouter returns a fresh mutable list on each call, so
 * changing one does not leak into the next, while MouthRouter returns a list that rejects changes.
 */
package com.alrodor.identity.blink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;

import com.alrodor.identity.base.BaseIdentityRouter;
import com.alrodor.identity.mouth.MouthRouter;

import org.junit.Test;

import java.util.List;

public class RoutersTest {

    @Test
    public void blinkGivesANewListEachCallAndMouthAnImmutableOne() {
        BaseIdentityRouter blink = new BlinkRouter();
        List<String> models = blink.getModel();
        assertEquals(List.of("blink.mnn"), models);
        // Adding to the returned list must leave what later calls return unchanged.
        models.add("other.mnn");
        assertNotSame(models, blink.getModel());
        assertEquals(List.of("blink.mnn"), blink.getModel());

        List<String> mouth = new MouthRouter().getModel();
        assertEquals(List.of("PFLD_landmark.mnn"), mouth);
        assertThrows(UnsupportedOperationException.class, () -> mouth.add("other.mnn"));
    }
}
