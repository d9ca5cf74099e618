/*
 * Drives MainActivity under Robolectric through its views. An entry is typed into the number field
 * and the check button is clicked. The helpers then advance the main looper while the check runs
 * on another thread, until the progress bar stops being visible. The tests cover prime and
 * composite results, refused input, aborting with the same button, stopping the work when the
 * activity is destroyed, and the soft keyboard. Each test gets a fresh activity from setUp, and
 * StartMainActivity reuses the static check helper.
 */
package de.pelrabex.primore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith( RobolectricTestRunner.class )
public class MainActivityTest {

    /**
     * Pattern for the progress text while a check runs, for example "42% (01:05), factor 123"; it
     * is matched on its own and after the abort prefix.
     */
    private static final String STATUS = "\\d+% \\(\\d\\d:\\d\\d\\), factor \\d+";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // A phone that is tapped is in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode( true );
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be clicked at once.
        controller = Robolectric.buildActivity( MainActivity.class ).setup();
        activity = controller.get();
    }

    /**
     * Types the entry and presses the button, then lets the main looper run in 500 ms steps until
     * the progress bar hides or about maxMillis have passed.
     */
    static void check( MainActivity activity, String entry, long maxMillis ) throws InterruptedException {
        ( (EditText) activity.findViewById( R.id.number_input ) ).setText( entry );
        activity.findViewById( R.id.check_number_button ).performClick();
        awaitResult( activity, maxMillis );
    }

    /**
     * Each pass sleeps 100 ms of real time so the worker thread can progress, then moves the main
     * looper's clock on by 500 ms to run posted updates. With maxMillis 1000 there are at most two
     * passes. With 0 there are none, so the caller sees only what the click set at once.
     */
    static void awaitResult( MainActivity activity, long maxMillis ) throws InterruptedException {
        for( long waited = 0; waited < maxMillis; waited += 500 ) {
            Thread.sleep( 100 );
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 500 ) );
            if( activity.findViewById( R.id.calculation_progress ).getVisibility() != View.VISIBLE ) return;
        }
    }

    private String text( int id ) {
        return ( (TextView) activity.findViewById( id ) ).getText().toString();
    }

    @Test
    public void showsWhetherANumberIsPrime() throws Exception {
        check( activity, "97", 5000 );
        // The elapsed time is shown as mm:ss and must stay below ten seconds here.
        assertTrue( text( R.id.result_text ).matches( activity.getString( R.string.is_prime ) + " \\(time 00:0\\d\\)" ) );
        check( activity, "91", 5000 );
        // For 91 = 7 × 13 the reported divisor is 7, followed by further text.
        assertTrue( text( R.id.result_text ).startsWith( activity.getString( R.string.divisor_found ) + " 7 " ) );
        check( activity, "18446744073709551617", 5000 );
        assertTrue( text( R.id.result_text ).startsWith( activity.getString( R.string.divisor_found ) + " 274177 " ) );
        // Once the check has finished, the button shows its check label again.
        assertEquals( activity.getString( R.string.check_number ), text( R.id.check_number_button ) );
    }

    @Test
    public void wrongInputAndOneStartNoTest() throws Exception {
        // maxMillis 0 means no waiting, so these results must be set by the click itself.
        for( String entry : new String[]{ "", "abc", "0" } ) {
            check( activity, entry, 0 );
            assertEquals( activity.getString( R.string.wrong_input ), text( R.id.result_text ) );
        }
        check( activity, "1", 0 );
        assertEquals( activity.getString( R.string.one_not_prime ), text( R.id.result_text ) );
        // The bar is expected to be INVISIBLE, not GONE, after input that starts no check.
        assertEquals( View.INVISIBLE, activity.findViewById( R.id.calculation_progress ).getVisibility() );
        assertEquals( activity.getString( R.string.check_number ), text( R.id.check_number_button ) );
    }

    @Test
    public void theSameButtonAbortsARunningTest() throws Exception {
        // After about one second of looper time this large entry is still being checked, so the
        // button offers abort and the status pattern is shown.
        check( activity, "18446744073709551557", 1000 );
        assertEquals( activity.getString( R.string.abort_check ), text( R.id.check_number_button ) );
        assertTrue( text( R.id.result_text ), text( R.id.result_text ).matches( STATUS ) );
        // A second click on the same button aborts; the last status stays, behind the abort
        // prefix.
        activity.findViewById( R.id.check_number_button ).performClick();
        assertTrue( text( R.id.result_text ).matches( activity.getString( R.string.abort_prefix ) + " " + STATUS ) );
        assertEquals( activity.getString( R.string.check_number ), text( R.id.check_number_button ) );
        // A small number after an abort still gets its result.
        check( activity, "3", 5000 );
        assertTrue( text( R.id.result_text ).startsWith( activity.getString( R.string.is_prime ) ) );
    }

    /**
     * Reports whether any live thread has a PrimeTester frame on its stack, which shows that a
     * check is still running.
     */
    private static boolean aTestRuns() {
        for( StackTraceElement[] trace : Thread.getAllStackTraces().values() ) {
            for( StackTraceElement frame : trace ) {
                if( frame.getClassName().equals( PrimeTester.class.getName() ) ) return true;
            }
        }
        return false;
    }

    @Test
    public void closingTheScreenStopsARunningTest() throws Exception {
        check( activity, "18446744073709551557", 1000 );
        assertTrue( aTestRuns() );
        controller.destroy();
        // Real time, not looper time, so the worker thread can see the abort and leave
        // PrimeTester.
        Thread.sleep( 500 );
        assertFalse( aTestRuns() );
    }

    @Test
    public void theKeyboardShowsOnTapAndDoneRunsTheCheck() throws Exception {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService( Context.INPUT_METHOD_SERVICE );
        EditText input = (EditText) activity.findViewById( R.id.number_input );
        assertFalse( shadowOf( imm ).isSoftInputVisible() );
        // In touch mode, set in setUp, a tap on the field brings up the soft keyboard.
        input.performClick();
        assertTrue( shadowOf( imm ).isSoftInputVisible() );
        input.setText( "97" );
        // The Done action starts the check and hides the keyboard, but the result still arrives
        // through the looper, hence awaitResult.
        input.onEditorAction( EditorInfo.IME_ACTION_DONE );
        awaitResult( activity, 5000 );
        assertFalse( shadowOf( imm ).isSoftInputVisible() );
        assertTrue( text( R.id.result_text ).startsWith( activity.getString( R.string.is_prime ) ) );
    }
}
