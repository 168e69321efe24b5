/*
 * Drives the real Main under Robolectric against a BookSite server on a free local port, checking
 * the printed screen from Launch.screen, the intents it starts and the "study" preferences it
 * writes. The static site address is put into the "site" system property before every test, and
 * each Main is built after that. start() and search() wait with Launch.await until no "Searching…"
 * remains, so assertions see finished results. The ActivityController kept in c lets a test
 * recreate the same activity and check that tab, query, timer and saved list come back.
 */
package com.melbevia.edu;

import static com.melbevia.edu.Launch.click;
import static com.melbevia.edu.Launch.screen;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.time.Duration;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import stubs.BookSite;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Base address of the server started once per class, used both to point Main at it and to
     * build expected link URLs.
     */
    static String site;
    ActivityController<Main> c;
    /**
     * Stored oldest first, so the Saved tab is expected to show Newer before Older; the id "a b"
     * checks that a space is encoded as %20 in the read link.
     */
    static final String BOOKS = "[{\"id\":\"a b\",\"title\":\"Older\",\"author\":\"A\",\"language\":\"English\",\"readable\":true},"
            + "{\"id\":\"c\",\"title\":\"Newer\",\"author\":\"C\",\"language\":\"English\",\"readable\":false}]";

    @BeforeClass public static void stub() throws Exception { site = "http://127.0.0.1:" + BookSite.start(0).getAddress().getPort(); }
    @Before public void point() { System.setProperty("site", site); }

    /**
     * Waits for the first search, which otherwise could still be pending and leave "Searching…" on
     * screen.
     */
    Main start() throws Exception { c = Robolectric.buildActivity(Main.class).setup(); Launch.await(c.get()); return c.get(); }
    /**
     * Mode 0 is MODE_PRIVATE.
     */
    SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("study", 0); }
    /**
     * Pattern.quote keeps "[" and "]" literal, and limit -1 keeps trailing empty pieces: "[Read] x
     * [Read]" splits into "", " x ", "" for 3 - 1 = 2 matches, where the default limit would give
     * 1.
     */
    static int count(String s, String part) { return s.split(java.util.regex.Pattern.quote(part), -1).length - 1; }
    /**
     * key chooses between the keyboard search action and the Search button, so both routes to a
     * search are covered.
     */
    String search(Main m, String q, boolean key) throws Exception {
        m.query.setText(q);
        if (key) m.query.onEditorAction(EditorInfo.IME_ACTION_SEARCH); else click(m, "Search");
        Launch.await(m);
        return screen(m);
    }
    String opened(Main m, String label) {
        click(m, label);
        // Takes the most recent started intent off the shadow's queue, so each call checks only
        // the link just clicked.
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    @Test public void startShowsHeaderTabsAndLibrary() throws Exception {
        Main m = start();
        assertTrue(screen(m).startsWith("Open Shelf\n[Library] [Saved] [Focus] \nFind a book\n"));
        assertNotEquals(0, m.getApplicationInfo().icon);
        // The header's first child is expected to be an image carrying a drawable.
        assertNotNull(((ImageView) ((LinearLayout) m.root.getChildAt(0)).getChildAt(0)).getDrawable());
        LinearLayout nav = (LinearLayout) m.root.getChildAt(1);
        // Library, the first of three tab buttons, starts selected and Focus does not.
        assertTrue(nav.getChildAt(0).isSelected());
        assertFalse(nav.getChildAt(2).isSelected());
    }

    @Test public void emptyQueryShowsReadableBooksOnly() throws Exception {
        String s = screen(start());
        assertTrue(s.contains("Read now\nPride and Prejudice\n"));
        // Twelve readable books and no Details buttons show that an empty query lists only
        // readable ones.
        assertEquals(12, count(s, "[Read]"));
        assertEquals(0, count(s, "[Details]"));
    }

    @Test public void queryMatchesTitleAuthorAndId() throws Exception {
        Main m = start();
        assertTrue(search(m, "expectations", false).contains("Matches · 1\nGreat Expectations\nCharles Dickens · English\n[Details] [Save]"));
        String s = search(m, "AUSTEN", true);
        assertTrue(s.contains("Matches · 2\nPride and Prejudice\n") && s.contains("Emma"));
        assertTrue(search(m, "os-117", false).contains("Matches · 1\nمقدمة ابن خلدون\n"));
        s = search(m, "nothing like this", false);
        assertTrue(s.contains("Matches · 0") && !s.contains("[Save]"));
    }

    @Test public void manyMatchesLinkToAllResults() throws Exception {
        Main m = start();
        String s = search(m, "os-", false);
        assertTrue(s.contains("Matches · 20"));
        // Twenty matches but sixteen Save buttons: the count reports every match while the list
        // stops short, which is why the browser link exists.
        assertEquals(16, count(s, "[Save]"));
        assertEquals(site + "/collections?category=all&q=os-", opened(m, "All results in browser"));
    }

    @Test public void saveTogglesBookInPreferences() throws Exception {
        Main m = start();
        click(m, "Save");
        assertTrue(screen(m).contains("Pride and Prejudice\nJane Austen · English\n[Read] [Remove]"));
        assertTrue(prefs().getString("books", "").contains("\"id\":\"os-101\""));
        click(m, "Remove");
        assertFalse(screen(m).contains("[Remove]"));
        assertEquals("[]", prefs().getString("books", ""));
    }

    @Test public void savedListsNewestFirstAndRemoveRebuilds() throws Exception {
        Main m = start();
        click(m, "Saved");
        assertTrue(screen(m).contains("Reading list\nSave a book in Library to see it here."));
        prefs().edit().putString("books", BOOKS).commit();
        m = start();
        click(m, "Saved");
        // The last stored entry, Newer, comes first, so the first Remove clicked drops it.
        assertTrue(screen(m).contains("Reading list\nNewer\nC · English\n[Details] [Remove] \nOlder\n"));
        click(m, "Remove");
        assertTrue(screen(m).contains("Reading list\nOlder\n"));
        assertFalse(screen(m).contains("Newer"));
        assertEquals(1, m.saved.length());
    }

    @Test @Config(instrumentedPackages = "com.melbevia.edu") public void focusTimerCountsDownAndSurvivesRecreation() throws Exception {
        Main m = start();
        click(m, "Focus");
        assertTrue(screen(m).contains("Study session\n25:00\n"));
        // The end time goes to preferences, which is how the countdown survives recreate below.
        click(m, "Start 25 minutes");
        assertTrue(prefs().getLong("until", 0) > 0);
        // One simulated minute on the main looper moves 25:00 to 24:00; the further 24 minutes
        // reach zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(screen(m).contains("\n24:00\n"));
        m = c.recreate().get();
        assertTrue(screen(m).contains("Study session\n24:00\n"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(24));
        assertTrue(screen(m).contains("\nWell done!\n"));
        click(m, "Reset");
        assertTrue(screen(m).contains("\n25:00\n"));
        // Default -1 makes the check fail if Reset deleted the key instead of writing 0.
        assertEquals(0, prefs().getLong("until", -1));
    }

    @Test public void linksOpenTheSiteOrAskForABrowser() throws Exception {
        prefs().edit().putString("books", BOOKS).commit();
        Main m = start();
        assertEquals(site + "/collections", opened(m, "All collections"));
        click(m, "Saved");
        assertEquals(site + "/books/c", opened(m, "Details"));
        assertEquals(site + "/read/a%20b", opened(m, "Read"));
        click(m, "Focus");
        assertEquals(site + "/exams/en", opened(m, "Practice tests"));
        // From here startActivity throws when nothing handles the intent, so the app's toast path
        // is exercised.
        shadowOf(m.getApplication()).checkActivities(true);
        click(m, "Practice tests");
        assertEquals("Browser required", ShadowToast.getTextOfLatestToast());
    }

    @Test @Config(qualifiers = "ar") public void arabicLocaleShowsArabic() throws Exception {
        Main m = start();
        assertTrue(screen(m).contains("[المكتبة] [محفوظاتي] [تركيز]"));
        click(m, "تركيز");
        assertEquals(site + "/exams/ar", opened(m, "امتحانات تدريبية"));
    }

    @Test public void recreationKeepsTabAndQuery() throws Exception {
        Main m = start();
        m.query.setText("dickens");
        m = c.recreate().get();
        assertEquals("dickens", m.query.getText().toString());
        click(m, "Saved");
        m = c.recreate().get();
        // Index 1 is Saved, the second tab button.
        assertEquals(1, m.tab);
        assertTrue(screen(m).contains("Reading list"));
    }

    @Test public void failedSearchOffersRetry() throws Exception {
        // BookSite answers 404 for any path but /api/collections, so this base makes every search
        // fail.
        System.setProperty("site", site + "/down");
        Main m = start();
        assertTrue(screen(m).contains("Unable to connect. Saved titles and Focus are available.\n[Try again]"));
        click(m, "Try again");
        // No await here, so the screen is read while the retried search is still pending.
        assertTrue(screen(m).contains("Searching…"));
    }
}
