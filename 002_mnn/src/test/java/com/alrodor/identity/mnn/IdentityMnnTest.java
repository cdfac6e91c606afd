/*
 * Runs under Robolectric and expects IdentityMnn.loadLibrary to return true.
 */
package com.alrodor.identity.mnn;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdentityMnnTest {

    @Test
    public void loadsTheRuntime() {
        assertTrue(IdentityMnn.loadLibrary());
    }
}
