/*
 * Drives the search screen under Robolectric, checking what SearchActivity shows for a typed word.
 * Each test builds LaunchActivity, follows the intent its search box starts into SearchActivity,
 * types a word and presses search. It then reads either the result rows or the latest alert
 * dialog. The polling and intent helpers come from StudyJobsTest, so the search results, which may
 * arrive after the click returns, are awaited by running the main looper.
 */
package com.sylanix.apps.tamil.gk;

import static com.sylanix.apps.tamil.gk.StudyJobsTest.clickOn;
import static com.sylanix.apps.tamil.gk.StudyJobsTest.open;
import static com.sylanix.apps.tamil.gk.StudyJobsTest.opening;
import static com.sylanix.apps.tamil.gk.StudyJobsTest.shared;
import static com.sylanix.apps.tamil.gk.StudyJobsTest.text;
import static com.sylanix.apps.tamil.gk.StudyJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Search, started from LaunchActivity's search box. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    private static final String WORD = "நதி";
    /** In one snippet and in no question's explanation. */
    private static final String SNIPPET_ONLY_WORD = "அங்கவடி";

    /**
     * setup() takes the activity through create, start and resume, so the search button's listener
     * is in place before the click. The text is set before the click so the handler reads it. The
     * method returns right after the click, so results may not be shown yet.
     */
    private SearchActivity search(String word) {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                opening(clickOn(launch, R.id.edt_launch_search), SearchActivity.class)).setup().get();
        ((EditText) search.findViewById(R.id.txt_search_text)).setText(word);
        search.findViewById(R.id.btn_search).performClick();
        return search;
    }

    private List<String> rows(SearchActivity search) throws InterruptedException {
        LinearLayout box = search.findViewById(R.id.layout_search_result_container);
        // Polls the main looper until the container has at least one child, then reads each
        // child's title TextView once.
        waitFor(() -> box.getChildCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < box.getChildCount(); i++) {
            rows.add(((TextView) box.getChildAt(i).findViewById(R.id.txt_search_results_tilte)).getText().toString());
        }
        return rows;
    }

    /**
     * Returns "" when no alert has been shown, so callers can compare with equals without a null
     * check; the test at 85 and the poll at 103 rely on this.
     */
    private static String alertTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void wordGivesQuestionsAndSnippetsAndAQuestionOpensStudy() throws Exception {
        SearchActivity search = search(WORD);
        List<String> rows = rows(search);
        // Yields -1 if there is no snippets header, which then fails the range check below.
        int snippets = rows.indexOf(search.getString(R.string.snippets));

        assertEquals(search.getString(R.string.questions), rows.get(0));
        // A value above 1 means at least one question row sits between the header at 0 and the
        // snippets header; below size-1 means at least one snippet row follows it. Example:
        // [questions header, q1, q2, snippets header, s1] gives 3, and 1 < 3 < 4 holds.
        assertTrue(snippets > 1 && snippets < rows.size() - 1);
        // Only question rows are checked; their second line must hold the word.
        for (String row : rows.subList(1, snippets)) {
            assertTrue(row.split("\n")[1].contains(WORD));
        }

        ((LinearLayout) search.findViewById(R.id.layout_search_result_container)).getChildAt(1).performClick();
        // Tapping row 1, the first question, starts StudyActivity; open waits until its counter is
        // filled.
        StudyActivity study = open(StudyActivity.class, opening(shadowOf(search).getNextStartedActivity(), StudyActivity.class));
        // The study screen prefixes the question with its number and " . ", so it must end with
        // the first line of the tapped row.
        assertTrue(text(study, R.id.txt_study_question).endsWith(" . " + rows.get(1).split("\n")[0]));
    }

    @Test
    public void snippetOnlyWordShowsSnippetsWhoseRowSharesItAndHeaderDoesNothing() throws Exception {
        SearchActivity search = search(SNIPPET_ONLY_WORD);
        List<String> rows = rows(search);
        LinearLayout box = search.findViewById(R.id.layout_search_result_container);

        // A word found only in snippets produces no questions section, so the snippets header
        // comes first.
        assertEquals(search.getString(R.string.snippets), rows.get(0));
        assertEquals("", alertTitle());
        // Clicking the header row must start no activity.
        box.getChildAt(0).performClick();
        assertNull(shadowOf(search).getNextStartedActivity());
        box.getChildAt(1).performClick();
        // Tapping a snippet row sends an ACTION_SEND whose text equals the row's own text.
        assertEquals(rows.get(1), shared(search));
        assertTrue(rows.get(1).contains(SNIPPET_ONLY_WORD));
    }

    @Test
    public void oneLetterAsksForTwo() {
        // A single letter is rejected. The message is read right after the click with no waiting,
        // so the alert must be shown synchronously.
        search("க");
        assertEquals("Please Search With Words Having Atleast 2 Tamil characters...",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void wordFoundNowhereSaysNotFound() throws Exception {
        search("zzqq");
        // The not-found title only appears after the background search ends, so it is polled for.
        waitFor(() -> alertTitle().equals("Results Not Found!"));
    }
}
