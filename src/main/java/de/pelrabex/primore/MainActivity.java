/*
 * Reads a number from the input field and, when the user confirms, tests it for primality on a
 * background thread using one shared PrimeTester, while a main-thread poll every 500 ms shows
 * progress, elapsed time and the factor under test. The same button both starts and aborts: a
 * non-null primeTestRunner marks a running test, and it is cleared either by onCheckNumberClick on
 * abort or by the poll once a result arrives. The worker hands its answer over through the
 * volatile result field and the poll reads it, so the views are touched only on the main thread.
 * startTime feeds the elapsed-time texts.
 */
package de.pelrabex.primore;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.math.BigInteger;

public class MainActivity extends AppCompatActivity {

    /**
     * Bound to the main looper, so posted polls run on the UI thread and may update the views
     * directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set when a test starts; getDurationText measures elapsed time from it.
     */
    private long startTime = 0;
    /**
     * Written by the worker thread and read by the poll: null means no answer yet, -1 aborted, 0
     * prime, and a positive value is the divisor found.
     */
    private volatile BigInteger result = null;
    /**
     * Created on the first test and reused afterwards, so its wheel tables are built only once.
     */
    private PrimeTester primeTester = null;
    /**
     * Non-null only while a test runs; the worker thread compares it with itself, so it is
     * volatile like result.
     */
    private volatile Runnable primeTestRunner = null;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main );

        final EditText number_edit = (EditText) findViewById( R.id.number_input );
        number_edit.setImeOptions( EditorInfo.IME_ACTION_DONE );
        // Pressing the keyboard's Done key runs the same check as the button.
        number_edit.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                        boolean handled = false;
                        if( actionId == EditorInfo.IME_ACTION_DONE ) {
                            onCheckNumberClick( number_edit.getRootView() );
                            handled = true;
                        }
                        return handled;
                    }
                }
        );
        // The soft keyboard follows focus: it is shown when the field gains focus and hidden when
        // the field loses it.
        number_edit.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    public void onFocusChange( View v, boolean hasFocus ) {
                        if( hasFocus ) {
                            showKeyboard( v );
                        } else {
                            hideKeyboard( v );
                        }
                    }
                }
        );
        // A tap requests focus, which through the focus listener above brings up the keyboard.
        number_edit.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        number_edit.requestFocus();
                    }
                }
        );

        final TextView tv_number = (TextView) findViewById( R.id.text_view );
        // Requests focus for the text view rather than the input field, so the input's listener
        // does not open the keyboard at start.
        tv_number.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // A running test ends with the screen: its worker stops and its poll is dropped.
        if( primeTester != null ) primeTester.abort();
        handler.removeCallbacksAndMessages( null );
        super.onDestroy();
    }

    /**
     * Shows the soft keyboard only if the view actually takes focus.
     */
    public void showKeyboard( View view ) {
        if( view.requestFocus() ) {
            InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
            imm.showSoftInput( view, InputMethodManager.SHOW_IMPLICIT );
        }
    }

    /**
     * Hides the soft keyboard of the window the view belongs to.
     */
    public void hideKeyboard( View view ) {
        InputMethodManager mgr = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
        mgr.hideSoftInputFromWindow( view.getWindowToken(), 0 );
    }

    /**
     * Button handler that toggles: it aborts a running test, or else validates the input and
     * starts one.
     */
    public void onCheckNumberClick( View view ) {

        final ProgressBar progress = (ProgressBar) findViewById( R.id.calculation_progress );
        final Button btn = (Button) findViewById( R.id.check_number_button );
        final TextView resultText = (TextView) findViewById( R.id.result_text );
        final TextView tv_number = (TextView) findViewById( R.id.text_view );
        // Moving focus away from the input field lets its focus listener hide the keyboard.
        tv_number.requestFocus();

        // A non-null runner means a test is in progress, so this press aborts it.
        if( primeTestRunner != null ) {

            // aktive Primzahl-Suche abbrechen

            primeTestRunner = null;
            // Sets the tester's flag, which the worker notices at its next loop check and then
            // returns -1, and drops the pending poll, so that a new test started soon after gets
            // the only one.
            primeTester.abort();
            handler.removeCallbacksAndMessages( null );
            progress.setVisibility( View.INVISIBLE );
            // The abort message keeps the progress, elapsed time and factor reached at that
            // moment.
            resultText.setText( getResources().getString( R.string.abort_prefix ) + " " + getStatusText() );
            btn.setText( R.string.check_number );

        } else {

            // Primzahl-Suche starten

            EditText et = (EditText) findViewById( R.id.number_input );
            final BigInteger valueToTest;
            String numberToTest = et.getText().toString();
            try {
                valueToTest = new BigInteger( numberToTest );
                // BigInteger.compareTo yields -1, 0 or 1: zero and negatives go to the wrong-input
                // text, 1 gets its own message, and larger values are tested.
                switch( valueToTest.compareTo( BigInteger.ONE ) ) {
                    case -1:
                        throw new IllegalArgumentException();
                    case 0:
                        resultText.setText( R.string.one_not_prime );
                        break;
                    case 1:
                    default:
                        startTime = System.currentTimeMillis();
                        // The first test builds the tester with 17, whose wheel skips every
                        // multiple of 2 to 13.
                        if( primeTester == null ) {
                            resultText.setText( R.string.init_tester );
                            resultText.setVisibility( View.VISIBLE );
                            primeTester = new PrimeTester( 17 );
                        }
                        // Cleared before the thread starts, so the poll cannot mistake the
                        // previous test's answer for this one.
                        result = null;
                        primeTestRunner = new Runnable() {
                            public void run() {
                                // If an abort cleared the runner before this thread got to run, it
                                // reports -1 instead of testing.
                                if( primeTestRunner != this ) {
                                    result = BigInteger.valueOf( -1 );
                                } else {
                                    result = primeTester.testForPrime( valueToTest );
                                }
                            }
                        };
                        ( new Thread( primeTestRunner ) ).start();
                        resultText.setTextColor( Color.BLACK );
                        resultText.setText( R.string.test_runs );
                        btn.setText( R.string.abort_check );
                        progress.setProgress( 0 );
                        progress.setVisibility( View.VISIBLE );

                        // Polls every 500 ms until a result arrives or the tester is aborted.
                        handler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // After an abort the poll ends without reposting
                                            // itself; the abort branch has already updated the
                                            // views.
                                            if( primeTester.isAborted() ) return;
                                            if( result == null ) {
                                                resultText.setText( getStatusText() );
                                                progress.setProgress( primeTester.getProgressInPercent() );
                                                handler.postDelayed( this, 500 );
                                            } else {
                                                // With the runner cleared, the next button press
                                                // starts a new test instead of aborting.
                                                primeTestRunner = null;
                                                switch( result.signum() ) {
                                                    // -1 comes only from an aborted test, which needs no
                                                    // further display.
                                                    case -1:
                                                        break;
                                                    case 0:
                                                        // 0 means no divisor up to the square root was
                                                        // found, so the number is prime; the elapsed time
                                                        // uses the second prefix.
                                                        resultText.setText( getResources().getString( R.string.is_prime ) + " " + getDurationText( 2 ) );
                                                        resultText.setTextColor( Color.parseColor( "#009688" ) );
                                                        progress.setVisibility( View.INVISIBLE );
                                                        btn.setText( R.string.check_number );
                                                        break;
                                                    case 1:
                                                    default:
                                                        // A positive result is the smallest divisor above 1,
                                                        // because every candidate is tried in ascending
                                                        // order.
                                                        resultText.setText( getResources().getString( R.string.divisor_found ) + " " + result + " " + getDurationText( 2 ) );
                                                        resultText.setTextColor( Color.parseColor( "#ff4444" ) );
                                                        progress.setVisibility( View.INVISIBLE );
                                                        btn.setText( R.string.check_number );
                                                        break;
                                                }
                                            }
                                        } catch( Throwable throwable ) {

                                        }
                                    }
                                },
                                500
                        );
                        break;
                }
            } catch( Throwable t ) {
                // Catches the NumberFormatException from empty or non-numeric text as well as the
                // exception thrown above for values below 1.
                resultText.setText( R.string.wrong_input );
            }
        }

    }

    /**
     * Builds the running status: percent done, elapsed time with the first prefix, then the last
     * factor the tester published.
     */
    private String getStatusText() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append( primeTester.getProgressInPercent() );
        stringBuilder.append( getResources().getString( R.string.percent_postfix ) );
        stringBuilder.append( ' ' );
        stringBuilder.append( getDurationText( 1 ) );
        stringBuilder.append( getResources().getString( R.string.factor_prefix ) );
        stringBuilder.append( ' ' );
        stringBuilder.append( primeTester.getCurrentFactorInTest() );
        return stringBuilder.toString();
    }

    /**
     * Formats the time since startTime as [h:]mm:ss between a prefix and a postfix: 3725 s gives
     * 1:02:05 and 65 s gives 01:05. prefixId 2 picks the second prefix and any other value the
     * first; the space after the prefix is left out only for 1.
     */
    private String getDurationText( int prefixId ) {
        StringBuilder stringBuilder = new StringBuilder();
        long secondsDuration = ( System.currentTimeMillis() - startTime ) / 1000;
        // Clamps to zero if the clock was set back since the start.
        if( secondsDuration < 0 ) secondsDuration = 0;
        int hours = (int) ( secondsDuration / 3600 );
        secondsDuration = secondsDuration % 3600;
        int minutes = (int) ( secondsDuration / 60 );
        secondsDuration %= 60;
        int seconds = (int) secondsDuration;
        stringBuilder.append( getResources().getString( ( prefixId == 2 ) ? R.string.time_prefix2 : R.string.time_prefix1 ) );
        if( prefixId != 1 ) stringBuilder.append( ' ' );
        if( hours != 0 ) {
            stringBuilder.append( hours );
            stringBuilder.append( ':' );
        }
        if( minutes <= 9 ) stringBuilder.append( '0' );
        stringBuilder.append( minutes );
        stringBuilder.append( ':' );
        if( seconds <= 9 ) stringBuilder.append( '0' );
        stringBuilder.append( seconds );
        stringBuilder.append( getResources ().getString( R.string.time_postfix ) );
        return stringBuilder.toString();
    }

}
