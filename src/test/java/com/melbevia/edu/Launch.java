/*
 * The start: Robolectric builds the real Main, opens the tab named by -Dtab (Library, Saved or Focus),
 * types -Dq into the search field, lets the search finish and prints the screen's texts, [buttons]
 * and > fields. Surefire's default names leave it out of the test run; the README's start command runs it.
 */
package com.melbevia.edu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void run() throws Exception {
        Main m = Robolectric.buildActivity(Main.class).setup().get();
        click(m, System.getProperty("tab", "Library"));
        String q = System.getProperty("q", "");
        if (m.query != null && !q.isEmpty()) { m.query.setText(q); click(m, "Search"); }
        await(m);
        System.out.println(screen(m));
    }

    /** Runs the UI thread until no search is pending. */
    static void await(Activity a) throws InterruptedException {
        for (int i = 0; i < 600 && screen(a).contains("Searching…"); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
    }

    static String screen(Activity a) { StringBuilder s = new StringBuilder(); walk(a.getWindow().getDecorView(), s); return s.toString(); }

    static void walk(View v, StringBuilder s) {
        if (v instanceof EditText) s.append("> ").append(((EditText) v).getText()).append(" (").append(((EditText) v).getHint()).append(")\n");
        else if (v instanceof Button) s.append('[').append(((Button) v).getText()).append("] ");
        else if (v instanceof TextView) line(s).append(((TextView) v).getText()).append('\n');
        else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), s);
            line(s);
        }
    }

    static StringBuilder line(StringBuilder s) { return s.length() == 0 || s.charAt(s.length() - 1) == '\n' ? s : s.append('\n'); }

    /** Clicks the first button whose text is label, and runs the UI thread. */
    static void click(Activity a, String label) {
        for (View b : a.getWindow().getDecorView().getTouchables()) if (b instanceof Button && ((Button) b).getText().toString().equals(label)) { b.performClick(); break; }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
