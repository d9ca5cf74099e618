package de.pelrabex.primore;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its host, as Android would: each entry of -Dnumbers is typed
 * and checked, and the result text and the button's label are printed. Surefire's default run
 * leaves it out; the README gives the command.
 */
@RunWith( RobolectricTestRunner.class )
public class StartMainActivity {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
        // trim stops leading blanks from giving an empty first entry. Without -Dnumbers the single
        // entry is "", which shows wrong_input.
        for( String entry : System.getProperty( "numbers", "" ).trim().split( "\\s+" ) ) {
            // A run longer than 5 s prints its status and the abort label.
            MainActivityTest.check( activity, entry, 5000 );
            System.out.println( entry + ": " + ( (TextView) activity.findViewById( R.id.result_text ) ).getText()
                    + " [" + ( (TextView) activity.findViewById( R.id.check_number_button ) ).getText() + "]" );
        }
    }
}
