/*
 * Tests PrimeTester without Android: testForPrime answers 0 for a prime, a divisor for a composite
 * and -1 after an abort, for long and BigInteger arguments alike. Most tests share a tester built
 * with 17, which JUnit creates anew for each test method. abortWhileRunning runs a check on its
 * own thread and aborts it once progress shows. The last test lists constructor arguments and an
 * input that are refused.
 */
package de.pelrabex.primore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.Test;

public class PrimeTesterTest {

    private final PrimeTester tester = new PrimeTester( 17 );

    @Test
    public void aTestAfterAnAbortClearsTheFlagEvenBelowFour() {
        tester.abort();
        // An abort set before the call does not stop a check of 3, and the call clears the flag.
        assertEquals( 0L, (long) tester.testForPrime( 3 ) );
        assertFalse( tester.isAborted() );
    }

    @Test
    public void valuesAmongTheHelperPrimes() {
        assertEquals( 0L, (long) tester.testForPrime( 2 ) );
        assertEquals( 0L, (long) tester.testForPrime( 17 ) );
        // 289 = 17 × 17, so 17 comes back as its divisor.
        assertEquals( 17L, (long) tester.testForPrime( 289 ) );
    }

    @Test
    public void theWheelInLongRange() {
        assertEquals( 998244353L, (long) tester.testForPrime( 998244359987710471L ) );
        assertEquals( 0L, (long) tester.testForPrime( 1000000000000000003L ) );
    }

    @Test
    public void bigIntegerValues() {
        // The BigInteger overload handles values past the long range; 2 to the 64th yields divisor
        // 2.
        assertEquals( BigInteger.valueOf( 2 ), tester.testForPrime( BigInteger.ONE.shiftLeft( 64 ) ) );
        assertEquals( BigInteger.valueOf( 274177 ), tester.testForPrime( new BigInteger( "18446744073709551617" ) ) );
        assertEquals( BigInteger.valueOf( 17 ), tester.testForPrime( BigInteger.valueOf( 289 ) ) );
    }

    @Test
    public void abortStopsARunningTestWithMinusOne() throws Exception {
        assertEquals( -1L, abortWhileRunning( running -> running.testForPrime( 1000000000000000003L ) ).longValue() );
        assertEquals( -1L, abortWhileRunning( running -> running.testForPrime( new BigInteger( "18446744073709551557" ) ) ).longValue() );
    }

    /**
     * Returning Number lets one helper serve both overloads, and callers compare longValue.
     */
    private Number abortWhileRunning( Function<PrimeTester, Number> test ) throws Exception {
        PrimeTester running = new PrimeTester( 17 );
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<Number> result = executor.submit( () -> test.apply( running ) );
            // The first progress report shows that the test has started and cleared the flag.
            while( running.getCurrentFactorInTest().signum() == 0 ) Thread.sleep( 1 );
            // Aborting earlier could be undone, since starting a check clears the flag, as the
            // first test shows.
            running.abort();
            // The 10 s limit makes a missed abort fail the test instead of hanging, and
            // shutdownNow then interrupts the worker.
            return result.get( 10, TimeUnit.SECONDS );
        } finally {
            executor.shutdownNow();
        }
    }

    @Test
    public void invalidArgumentsAreRefused() {
        assertThrows( IllegalArgumentException.class, () -> new PrimeTester( 3 ) );
        assertThrows( IllegalArgumentException.class, () -> new PrimeTester( 31 ) );
        assertThrows( IllegalArgumentException.class, () -> new PrimeTester( 25 ) );
        // 1 is refused as input, while 17 is accepted as the constructor argument.
        assertThrows( IllegalArgumentException.class, () -> tester.testForPrime( 1 ) );
    }
}
