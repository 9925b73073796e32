package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.transport.NonceException;
import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Tracks per-device nonces so that replayed or out-of-order nonces are rejected. Positive
 * increments count upward and live in creatorNonceTable. Negative increments count downward and
 * live in receiverNonceTable. Every public method is synchronized on the instance.
 */
public class NonceManager {
    private static final String TAG = "NonceManager";
    // Table keyed on the uuid of the device that created each nonce
    protected Map<String, SortedSet<Nonce>> creatorNonceTable;
    // Table, same as creatorNonceTable, but for nonces sent to other devices
    protected Map<String, SortedSet<Nonce>> receiverNonceTable;
    // Nonces created locally for each device, each kept until this device checks it itself
    private final Map<String, SortedSet<Nonce>> unchecked = new HashMap<String, SortedSet<Nonce>>();
    
    protected static final int MAX_NONCE_ENTRIES = 256; // maximum number of nonces per device
    
    /**
     * About 99.7 days: 2102400 units of 4096 ms each is 8611430400 ms.
     */
    private static final int MAX_NONCE_TTL = 2102400; // maximum time to live for a nonce, in approxTime units
    
    public NonceManager() {
        creatorNonceTable = new HashMap<String, SortedSet<Nonce>>();
        receiverNonceTable = new HashMap<String, SortedSet<Nonce>>();
    }
    /**
     * Checks to see if a nonce is valid and, if it is, adds it to the nonce table
     * @param uuid
     *   Identifier for the device that a nonce came from
     * @param createdLocal
     *   Whether or not the nonce was created by this device
     * @param nonce
     *   The nonce to check
     * @throws NonceException
     *   Thrown if the nonce appears to be invalid.
     */
    public synchronized void checkNonce(String uuid, boolean createdLocal, long nonce) 
            throws NonceException {
        Nonce checkedNonce = new Nonce(nonce);
        Map<String, SortedSet<Nonce>> table;
        // These checks guard for protocol errors (i.e. sending a nonce created 
        // remotely that isn't decremented or that was decremented to 
        // <= INT_MIN).
        if (createdLocal) {
            table = receiverNonceTable;
            // createdLocal true pairs with receiverNonceTable, the table createNonce(uuid, false)
            // fills, so the increment must be negative. Zero is rejected on both paths.
            if (checkedNonce.increment >= 0) {
                createAndThrowNonceException("Invalid positive increment from local created secret: " 
                        + checkedNonce.increment);
            }
        } else {
            table = creatorNonceTable;
            if (checkedNonce.increment <= 0) {
                createAndThrowNonceException(
                        "Invalid negative increment from remote created secret: " 
                        + checkedNonce.increment);
            }
        }
        SortedSet<Nonce> nonces = table.get(uuid);
        if (nonces == null) {
            nonces = new TreeSet<Nonce>();
        }
  
        if (nonces.size() != 0) {
            Nonce highestNonce = nonces.last();
            Nonce lowestNonce = nonces.first();
            // Rejects a nonce more than MAX_NONCE_TTL units past the newest stored one. This also
            // keeps the newest entry through the pruning below, so the set is never empty when
            // lowestNonce is re-read.
            if (highestNonce.approxTime + MAX_NONCE_TTL < checkedNonce.approxTime) {
                createAndThrowNonceException("Nonce too far beyond newest nonce");
            }
            // A nonce older than the oldest kept entry cannot be told apart from a pruned, already
            // used one.
            if (lowestNonce.approxTime > checkedNonce.approxTime) {
                createAndThrowNonceException("Nonce too old");
            }
            Nonce insertedAbove = null; // The nonce that the checked nonce is immediately before
            // The walk is only needed when the nonce does not sort above the newest entry. It
            // finds either an exact match or the nearest entry below.
            if (highestNonce.compareTo(checkedNonce) >= 0) {
                // Each stored nonce that sorts above the checked one must also have a more
                // advanced increment: larger when positive, more negative when negative.
                for (Nonce n : ((TreeSet<Nonce>) nonces).descendingSet()) {
                    // This could be dangerous if we are comparing signs, but
                    // that shouldn't happen if we aren't going through creatorNonceTable
                    // and receiverNonceTable correctly
                    if (n.equals(checkedNonce)) {
                        // A nonce this device created passes one check against itself. It stays in
                        // the table, so a second check counts as a replay.
                        SortedSet<Nonce> own = unchecked.get(uuid);
                        if (own != null && own.remove(checkedNonce)) {
                            return;
                        }
                        createAndThrowNonceException("Nonce was used before!", NonceException.BAD_NONCE_ATTEMPTED_BREACH);
                    } else if (n.compareTo(checkedNonce) < 0) {
                        insertedAbove = n;
                        break;
                    }
                    // This loop goes down the sorted set from top to bottom, so
                    // the code below guards the insertion into the table
                    // Order guarded is bottom up
                    if (compareIncrements(createdLocal, n.increment, checkedNonce.increment)) {
                        createAndThrowNonceException("Nonce increment broken");
                    }
                }
            }
            // The nearest entry below must have a less advanced increment than the checked nonce.
            if (insertedAbove != null) {
                // Order guarded is top down
                if (compareIncrements(createdLocal, checkedNonce.increment, insertedAbove.increment)) {
                    createAndThrowNonceException("Nonce not incremental");
                }
            }
            // Pruning runs only once the oldest entry has expired relative to the checked nonce.
            // It then drops every expired entry.
            if (lowestNonce.approxTime + MAX_NONCE_TTL < checkedNonce.approxTime) {
                for (Iterator<Nonce> iter = nonces.iterator(); iter.hasNext();) {
                    Nonce n = iter.next();
                    if (n.approxTime + MAX_NONCE_TTL < checkedNonce.approxTime) {
                        iter.remove();
                    }
                }
            }
            lowestNonce = nonces.first();
            // At 256 entries, every entry sharing the oldest time slot is evicted, which can free
            // many at once. If that slot is the checked nonce's own, the check fails as fatal
            // instead of evicting.
            if (nonces.size() >= MAX_NONCE_ENTRIES) {
                if (lowestNonce.approxTime == checkedNonce.approxTime) {
                    createAndThrowNonceException("Table full of nonces with same time values", NonceException.BAD_NONCE_FATAL);
                }
                for (Iterator<Nonce> iter = nonces.iterator(); iter.hasNext();) {
                    Nonce n = iter.next();
                    if (n.approxTime == lowestNonce.approxTime) {
                        iter.remove();
                    }
                }
            }
        }
        nonces.add(checkedNonce);
        table.put(uuid, nonces);
    }
    
    /**
     * Generate a new nonce for use in the protocol
     * @param uuid
     *   Identifier for the device that we're sending the nonce over to
     * @param createdLocal
     *   Whether or not this device is generating the nonce
     * @return
     *   The new nonce to use
     * @throws NonceException
     *   Thrown if the algorithm for generating the number increases too much.
     *   Guards against runtime errors.
     */
    public synchronized long createNonce(String uuid, boolean createdLocal) throws NonceException {
        Map<String, SortedSet<Nonce>> table;
        if (createdLocal) {
            table = creatorNonceTable;
        } else {
            table = receiverNonceTable;
        }
        Nonce newNonce;
        SortedSet<Nonce> nonces = table.get(uuid);
        if (nonces == null) {
            nonces = new TreeSet<Nonce>();
        }
        if (nonces.size() == 0) {
            // The first nonce gets a random base: 1 to 65536 when local, -1 to -65536 otherwise.
            // The sign therefore matches the table.
            int start = EncryptionUtil.randomGenerator.nextInt(0x10000);
            if (createdLocal) {
                start = start + 1;
            } else {
                start = -start - 1;
            }
            newNonce = new Nonce(start, System.currentTimeMillis());
        } else {
            Nonce highestNonce = nonces.last();
            int highest = highestNonce.increment;
            if (createdLocal) {
                highest = highest + 1;
            } else {
                highest = highest - 1;
            }
            newNonce = new Nonce(highest, System.currentTimeMillis());
            // A clock that moved back, or an increment that wrapped past the int range, makes the
            // new nonce sort below the previous newest. Such a nonce is refused rather than
            // stored.
            if (newNonce.compareTo(highestNonce) < 0) {
                throw new NonceException(
                        "Attempted to create a nonce that was smaller than largest previous nonce");
            }
        }
        nonces.add(newNonce);
        table.put(uuid, nonces);
        // Positive nonces are remembered until their first checkNonce. At most 256 are kept per
        // device, dropping the oldest.
        if (createdLocal) {
            SortedSet<Nonce> own = unchecked.get(uuid);
            if (own == null) {
                own = new TreeSet<Nonce>();
                unchecked.put(uuid, own);
            }
            own.add(newNonce);
            if (own.size() > MAX_NONCE_ENTRIES) {
                own.remove(own.first());
            }
        }
        return newNonce.serializeNonce();
    }
    
    /**
     * Remove all nonces from the table for a device that we have disconnected
     * with (thus rendering the current nonces useless)
     * @param uuid
     *   Identifier for the device that we're ended a connection with
     */
    public synchronized void removeNonces(String uuid) {
        // Clearing all three tables makes the next createNonce for this uuid start again from a
        // random base.
        creatorNonceTable.remove(uuid);
        receiverNonceTable.remove(uuid);
        unchecked.remove(uuid);
    }
    
    /**
     * Helper function to create and throw a NonceException with an error level set to
     * BAD_NONCE_WARNING
     * @param reason
     *   Reason that the nonce is being rejected
     * @throws NonceException
     *   The NonceException that is thrown
     */
    private void createAndThrowNonceException(String reason) throws NonceException {

        createAndThrowNonceException(reason, NonceException.BAD_NONCE_WARNING);
    }
    
    /**
     * Helper function to create and throw a NonceException with custom errorLevel
     * @param reason
     *   Reason that the nonce is being rejected
     * @param errorLevel
     *   Custom error severity set for the NonceException
     * @throws NonceException
     *   The NonceException that is thrown
     */
    private void createAndThrowNonceException(String reason, int errorLevel) throws NonceException {
        NonceException e = new NonceException(reason, errorLevel);
        if (e.getErrorLevel() > 0) {
            Log.error(TAG, "Hacking attempt detected!");
        }
        throw e;
    }
    
    /**
     * Helper function to compare the increments of two nonces.  The increments
     * should grow in the same direction (lower or higher) as the time values
     * progress
     * @param createdLocal
     *   Whether or not the nonce was created by this device
     * @param firstVal
     * @param secondVal
     * @return
     *   true if the increments were incorrect (grew in opposite directions)
     *   false if the increments looked right
     */
    private boolean compareIncrements(boolean createdLocal, int firstVal, int secondVal) {
        // Returns true for a bad pair. Equal values always count as bad.
        boolean ret = true;
        if (createdLocal) {
            if (firstVal < secondVal) {
                ret = false;
            }
        } else {
            if (secondVal < firstVal) {
                ret = false;
            }
        }
        return ret;
    }
    
    /**
     * Class used to store a nonce.  This class is here mostly to add functions
     * for a Nonces comparison and serialization to a long
     */
    class Nonce implements Comparable<Nonce> {
        protected final int increment;
        protected final int approxTime;
        private static final int SHIFT_BITS = 32;
        /**
         * Create a nonce given the discrete parts
         * @param increment
         *   The increment (i.e. integer part) of a nonce
         * @param time
         *   The time to build into a nonce
         */
        public Nonce(int increment, long time) {
            // approxTime counts 4096 ms units, so 1000000 ms gives 244. Clearing the top bit keeps
            // it non-negative, which keeps the serialized long non-negative and lets compareTo
            // subtract times without overflow.
            this.increment = increment;
            // Divide by 2^12 and clear MSB of int
            approxTime = ((int) (time >>> 12)) & 0x7FFFFFFF;
        }
        /**
         * Create a nonce from a long that was given to the receiver of a nonce
         * @param nonce
         *   long received by the receiver of a nonce
         */
        public Nonce(long nonce) {
            approxTime = (int) (nonce >>> SHIFT_BITS) & 0x7FFFFFFF;
            this.increment = (int) nonce;
        }
        /**
         * Walk the bits around to build a long from a nonce that can be sent
         * over the wire
         * @return
         *   Serialized nonce
         */
        public long serializeNonce() {
            long top = ((long) approxTime) << SHIFT_BITS;
            // Same as increment & 0xFFFFFFFFL. For increment -1: 0x7FFFFFFF + 0x80000000 =
            // 0xFFFFFFFF, which the long constructor's int cast turns back into -1.
            long bottom = (long) increment & 0x7FFFFFFFL;
            if (increment < 0) {
                bottom += ((long) 0x80000000L);
            }
            return (top | bottom);
        }
        @Override
        public int compareTo(Nonce other) {
            int ret = 0;
            // Time orders first. Within one slot, positive increments sort ascending and negative
            // ones descending, so -5 sorts above -3 and the newest nonce is last in either table.
            if (other.approxTime != this.approxTime) {
                ret = this.approxTime - other.approxTime;
            } else if (this.increment > 0) {
                if (other.increment <= 0) {
                    Log.error(TAG, "Comparing increments of different sign!");
                }
                ret = this.increment - other.increment;
            } else {
                if (other.increment >= 0) {
                    Log.error(TAG, "Comparing increments of different sign!");
                }
                ret = other.increment - this.increment;
            }
            return ret;
        }
        @Override
        public boolean equals(Object other) {
            return other instanceof Nonce && compareTo((Nonce) other) == 0;
        }
        @Override
        public int hashCode() {
            return Integer.valueOf(increment).hashCode() + (Integer.valueOf(approxTime).hashCode() * 31);
        }

        @Override
        public String toString() {
            return this.approxTime + "|" + this.increment + " (" + this.serializeNonce() + ")";
        }
    }
}
