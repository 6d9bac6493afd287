/*
 * Starts the app with no recipes saved and checks the first screen: the recipes folder exists, the
 * welcome text shows with its icons, the recipe spinner holds one disabled placeholder, start and
 * stop are off and the timer reads 00:00. A second test checks how the welcome text's icons are
 * looked up by name.
 */
package org.obsavia.stupidsimplehomebrewtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;

public class FirstStartTest extends AppTestBase {

    @Test
    public void firstStartShowsWelcomeAndEmptyState() {
        MainActivity main = startMain().get();

        assertTrue(recipesDir().isDirectory());
        TextView welcome = main.findViewById(R.id.textViewNoRecipeInstructions);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        assertTrue(welcome.getText().toString().startsWith("Welcome!"));
        Spanned text = (Spanned) welcome.getText();
        // Exactly four inline images are expected in the welcome text, so adding or removing an
        // icon there means changing this count.
        assertEquals(4, text.getSpans(0, text.length(), ImageSpan.class).length);
        Spinner spinner = main.findViewById(R.id.spinnerRecipes);
        assertEquals(1, spinner.getCount());
        assertEquals("No recipes yet", spinner.getItemAtPosition(0));
        assertFalse(spinner.isEnabled());
        assertFalse(main.findViewById(R.id.imageButtonStartPause).isEnabled());
        assertFalse(main.findViewById(R.id.imageButtonStop).isEnabled());
        assertEquals("00:00", ((TextView) main.findViewById(R.id.textViewTimer)).getText().toString());
        assertTrue(main.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void welcomeIconsComeFromTheAppThenTheFramework() {
        MainActivity.ImageGrabber grabber = startMain().get().new ImageGrabber();

        // First a name found among the app's drawables, then one only the framework has, which
        // must come back with bounds set so it can be drawn inline; a name in neither gives null.
        assertNotNull(grabber.getDrawable("hop_100x100"));
        assertNotNull(grabber.getDrawable("ic_menu_add"));
        assertTrue(grabber.getDrawable("ic_menu_add").getBounds().width() > 0);
        assertNull(grabber.getDrawable("no_such_icon"));
    }
}
