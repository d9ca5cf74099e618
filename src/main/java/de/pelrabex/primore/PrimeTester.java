/*
 * Tests a number for primality by trial division. It first tries the helper primes up to
 * startPrime, then only candidates coprime to the helper primes below startPrime, stepping through
 * a repeating table of gaps (a wheel) built once in the constructor. testForPrime returns 0 for a
 * prime, the smallest divisor above 1 otherwise, and -1 when abort() stops the loop. Progress and
 * the current candidate are published through volatile fields, so another thread can poll them
 * while the test runs. Every test clears the abort flag when it starts.
 */
package de.pelrabex.primore;

import java.math.BigInteger;

public class PrimeTester {

    private BigInteger MAX_LONG = BigInteger.valueOf( Long.MAX_VALUE );
    private BigInteger ONE_HUNDRET = BigInteger.valueOf( 100 );

    /**
     * Volatile because the test loop writes them and another thread reads them, and the flag is
     * set from outside.
     */
    private volatile boolean abort = false;
    private volatile int progressInPercent = 0;
    private volatile BigInteger currentFactorInTest = BigInteger.ZERO;
    /**
     * BigInteger copies of jumpOffsets, built on the first test above Long.MAX_VALUE.
     */
    private BigInteger[] bigJumpOffsets = null;

    private final int startPrime;
    private final int[] basicHelperPrimes;
    private final int[] jumpOffsets;

    public interface PrimeCallback {
        void onPrimeFound();
    }

    public PrimeTester() {
        this( 13 );
    }

    public PrimeTester( int startPrime ) {
        int counter;
        boolean[] table;
        // Bounds the wheel size: for 29 the table below already needs 223092870 entries plus 29.
        if( startPrime < 5 || startPrime > 29 ) throw new IllegalArgumentException( "startPrime must in range 5 to 29" );
        // Marks composites by trial division. Entries 0 to 3 stay false, but only those from 2 on
        // are read, so a composite such as 15 is rejected.
        table = new boolean[ startPrime + 1 ];
        for( int i = 4; i <= startPrime; i++ ) {
            for( int k = 2; k < i; k++ ) {
                if( i % k == 0 ) {
                    table[ i ] = true;
                    break;
                }
            }
        }
        if( table[ startPrime ] ) throw new IllegalArgumentException( "startPrime must be prime number" );
        this.startPrime = startPrime;
        counter = 0;
        for( int i = 2; i <= startPrime; i++ ) {
            if( !table[ i ] ) counter++;
        }
        // Holds every prime from 2 to startPrime in ascending order; for 17 that is 2, 3, 5, 7,
        // 11, 13, 17.
        int[] thisPrimes = new int[ counter ];
        counter = -1;
        for( int i = 2; i <= startPrime; i++ ) {
            if( !table[ i ] ) {
                counter++;
                thisPrimes[ counter ] = i;
            }
        }
        this.basicHelperPrimes = thisPrimes;
        // the wheel is built from all helper primes below startPrime
        int tableSize = 1;
        // The period is the product of the primes below startPrime, 30030 for 17. Adding
        // startPrime lets the table reach one full period past it, up to 30047.
        for( int i = basicHelperPrimes.length - 2; i >= 0; i-- ) {
            tableSize *= basicHelperPrimes[ i ];
        }
        tableSize += startPrime;
        table = new boolean[ tableSize ];
        for( int i = basicHelperPrimes.length - 2; i >= 0; i-- ) {
            int prime = basicHelperPrimes[ i ];
            // Marks every multiple of those primes; the unmarked entries are the wheel candidates.
            for( counter = prime; counter < tableSize; counter += prime ) {
                table[ counter ] = true;
            }
        }
        // Starts at 1 to reserve the slot for the closing gap; even indices are skipped because
        // they are all marked.
        counter = 1;
        for( int i = startPrime + 2; i < tableSize; i += 2 ) {
            if( !table[ i ] ) counter++;
        }
        int previous = startPrime;
        int[] thisOffsets = new int[ counter ];
        counter = -1;
        for( int i = startPrime + 2; i < tableSize; i += 2 ) {
            if( !table[ i ] ) {
                counter++;
                // Each entry is the gap from the previous candidate, starting from startPrime: for
                // 17 the first gap is 2, leading to 19.
                thisOffsets[ counter ] = i - previous;
                previous = i;
            }
        }
        // The closing gap lands on tableSize, which is startPrime plus the period and is again a
        // candidate. The gaps therefore sum to the period and the cycle repeats; for 17 there are
        // 5760 gaps.
        thisOffsets[ counter + 1 ] = tableSize - previous;
        this.jumpOffsets = thisOffsets;
    }

    public int getProgressInPercent() {
        return progressInPercent;
    }

    public BigInteger getCurrentFactorInTest() {
        return currentFactorInTest;
    }

    public void abort() {
        this.abort = true;
    }

    public boolean isAborted() {
        return this.abort;
    }

    public Long testForPrime( long value ) {
        this.progressInPercent = 0;
        this.currentFactorInTest = BigInteger.ZERO;
        this.abort = false;
        if( value < 2 ) throw new IllegalArgumentException();
        // 2 and 3 fall through to return 0.
        if( value >= 4 ) {
            long root = (long) Math.sqrt( value );
            int i;
            for( i = 0; i < basicHelperPrimes.length; i++ ) {
                int prime = basicHelperPrimes[ i ];
                // Reaching a helper prime not below value means no smaller prime divided it, so
                // value is prime, as when 13 is tested against the prime 13.
                if( prime >= value ) return 0L;
                if( value % prime == 0 ) return (long) prime;
            }
            // With root at or below startPrime, the helper primes have already covered every
            // possible divisor.
            if( root > startPrime ) {
                i = 500000;
                int spot = 1;
                long factor = startPrime + jumpOffsets[ 0 ];
                while( !abort && factor <= root ) {
                    if( value % factor == 0 ) return factor;
                    // Progress is published only once per 500000 candidates; for example, factor
                    // 1000000 with root 4000000 gives 25 %.
                    if( --i < 0 ) {
                        progressInPercent = (int) ( 100 * factor / root );
                        currentFactorInTest = BigInteger.valueOf( factor );
                        i = 500000;
                    }
                    factor += jumpOffsets[ spot ];
                    spot++;
                    if( spot >= jumpOffsets.length ) spot = 0;
                }
                if( abort ) return -1L;
            }
        }
        return 0L;
    }

    /**
     * Values above Long.MAX_VALUE use BigInteger arithmetic; smaller ones are passed to the long
     * version and its result is converted back.
     */
    public BigInteger testForPrime( BigInteger value ) {
        if( value.compareTo( MAX_LONG ) > 0 ) {
            this.progressInPercent = 0;
            this.currentFactorInTest = BigInteger.ZERO;
            this.abort = false;
            int i = 0;
            while( i < basicHelperPrimes.length ) {
                int prime = basicHelperPrimes[ i ];
                BigInteger factor = BigInteger.valueOf( prime );
                if( value.mod( factor ).longValue() == 0 ) {
                    return BigInteger.valueOf( prime );
                }
                i++;
            }
            if( bigJumpOffsets == null ) {
                bigJumpOffsets = new BigInteger[ jumpOffsets.length ];
                for( i = 0; i < jumpOffsets.length; i++ ) {
                    bigJumpOffsets[ i ] = BigInteger.valueOf( jumpOffsets[ i ] );
                }
            }
            BigInteger factor = BigInteger.valueOf( startPrime + jumpOffsets[ 0 ] );
            i = 50000;
            int spot = 1;
            // The loop has no bound of its own: every 50000 candidates it checks whether factor
            // squared has reached value, which means value is prime.
            while( !abort ) {
                if( value.mod( factor ).signum() == 0 ) return factor;
                if( --i < 0 ) {
                    BigInteger square = factor.multiply( factor );
                    if( square.compareTo( value ) >= 0 ) return BigInteger.ZERO;
                    // Progress is measured on the square: factor squared at a quarter of value
                    // shows 25 %, although factor is then half of the root.
                    int percent = square.multiply( ONE_HUNDRET ).divide( value ).intValue();
                    if( percent > 100 ) percent = 100;
                    this.progressInPercent = percent;
                    this.currentFactorInTest = factor;
                    i = 50000;
                }
                factor = factor.add( bigJumpOffsets[ spot ] );
                spot++;
                if( spot >= jumpOffsets.length ) spot = 0;
            }
            // Reached only when abort() ends the loop.
            return BigInteger.valueOf( -1 );
        } else {
            return BigInteger.valueOf( testForPrime( value.longValue() ) );
        }
    }
}
