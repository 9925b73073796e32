/*
 * Tests NonceManager.checkNonce against one peer name. Nonces come either from a second
 * NonceManager, standing for the remote side, or from the local manager itself, or are built by
 * hand from a time value and an increment. Each refusal is checked for its exact NonceException
 * message and error level. A nonce is checked as remote-created when the flag is false, and the
 * tests expect remote-created nonces to have positive increments and local ones negative.
 */
package com.amazon.whisperlink.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.amazon.whisperlink.transport.NonceException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NonceManagerTest {
    private static final String PEER = "peer";
    private final NonceManager local = new NonceManager();

    /**
     * The time goes in the upper 32 bits. The increment is masked to 32 bits so that a negative
     * one does not sign-extend over the time. Example: nonce(1, -5) gives 0x00000001FFFFFFFB.
     */
    private static long nonce(int approxTime, int increment) {
        return ((long) approxTime << 32) | (increment & 0xFFFFFFFFL);
    }

    /**
     * Current time in units of 4096 ms (shifted right by 12), kept to a non-negative int.
     */
    private static int now() {
        return (int) (System.currentTimeMillis() >>> 12) & 0x7FFFFFFF;
    }

    /**
     * The exception must carry exactly this message and error level; the levels used here are 0, 1
     * and 2.
     */
    private void assertRefused(boolean createdLocal, long nonce, String reason, int level) {
        try {
            local.checkNonce(PEER, createdLocal, nonce);
            fail("accepted " + reason);
        } catch (NonceException e) {
            assertEquals(reason, e.getMessage());
            assertEquals(level, e.getErrorLevel());
        }
    }

    @Test
    public void everyReplayIsRefused() throws Exception {
        NonceManager remote = new NonceManager();
        long[] nonces = new long[3];
        for (int i = 0; i < nonces.length; i++) {
            // Each remote nonce is checked right after it is made, so all three are accepted in
            // creation order before any replay.
            nonces[i] = remote.createNonce(PEER, true);
            local.checkNonce(PEER, false, nonces[i]);
        }
        for (long replay : nonces) {
            // A replay is refused at level 2, which is higher than the level-0 refusals for
            // malformed or out-of-order nonces.
            assertRefused(false, replay, "Nonce was used before!", 2);
        }
        // A new nonce from the same remote is still accepted after three refusals, so refusals do
        // not block the peer.
        local.checkNonce(PEER, false, remote.createNonce(PEER, true));
    }

    @Test
    public void refusesTheWrongSign() {
        assertRefused(false, nonce(now(), -5), "Invalid negative increment from remote created secret: -5", 0);
        assertRefused(true, nonce(now(), 5), "Invalid positive increment from local created secret: 5", 0);
    }

    @Test
    public void refusesNoncesOutOfOrder() throws Exception {
        int time = now();
        // After (t,5) and (t+1,10) are accepted, four nonces are expected to be refused: one with
        // an older time, one far past the newest time, one at time t with increment 12 (above the
        // 10 already seen), and one at t+1 with increment 3. (t+1,7), which lies between 5 and 10,
        // is accepted.
        local.checkNonce(PEER, false, nonce(time, 5));
        local.checkNonce(PEER, false, nonce(time + 1, 10));
        assertRefused(false, nonce(time - 1, 11), "Nonce too old", 0);
        assertRefused(false, nonce(time + 2102402, 11), "Nonce too far beyond newest nonce", 0);
        assertRefused(false, nonce(time, 12), "Nonce increment broken", 0);
        assertRefused(false, nonce(time + 1, 3), "Nonce not incremental", 0);
        local.checkNonce(PEER, false, nonce(time + 1, 7));
    }

    @Test
    public void refusesWhenTheTableIsFullOfOneTime() throws Exception {
        int time = now();
        // All 256 nonces share one time value and are accepted; the 257th is refused at level 1.
        for (int i = 1; i <= 256; i++) {
            local.checkNonce(PEER, false, nonce(time, i));
        }
        assertRefused(false, nonce(time, 257), "Table full of nonces with same time values", 1);
    }

    @Test
    public void ownNoncesAreEachCheckedOnce() throws Exception {
        // The local manager's own nonces, checked as remote-created, are each accepted once,
        // oldest first, and refused when checked again.
        long older = local.createNonce(PEER, true);
        long newer = local.createNonce(PEER, true);
        local.checkNonce(PEER, false, older);
        local.checkNonce(PEER, false, newer);
        assertRefused(false, older, "Nonce was used before!", 2);
        assertRefused(false, newer, "Nonce was used before!", 2);
    }
}
