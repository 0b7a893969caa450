/*
 * Exercises student review in ReviewActivity against a class of three students (s1 Ann, s2 Bob, s3
 * Cid) that setUp starts. A long press on one student starts a selection, and later plain clicks
 * add to it. The review button is hidden while nothing is selected; it becomes visible with a
 * selection and opens ReviewDialog. Picking an option in the dialog sends a MsgReview, which the
 * test reads back from the server field by field and then checks that the selection has ended.
 */
package com.rentevio.smartclass.teacher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.rentevio.bdwmzz.teacher.R;
import com.rentevio.smartclass.msg.MsgReview;
import standin.ClassroomServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassroomReviewTest {
    private ClassroomFixture fx;

    @Before
    public void setUp() throws Exception {
        fx = new ClassroomFixture("s1=Ann", "s2=Bob", "s3=Cid");
        fx.startClass();
    }

    @After
    public void tearDown() throws Exception {
        fx.close();
    }

    @Test
    public void aLongPressSelectsStudentsAndAnOptionSendsTheirReview() throws Exception {
        ReviewActivity activity = Robolectric.buildActivity(ReviewActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.studentList);
        // The grid is measured and laid out by hand at 320 by 400 on every poll, because the
        // roster arrives asynchronously and RecyclerView only creates children during layout.
        ClassroomFixture.await(() -> {
            grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 320, 400);
            return grid.getChildCount() == 3;
        });
        View review = activity.findViewById(R.id.review);
        assertEquals(View.GONE, review.getVisibility());

        // Chosen in the order Cid, Ann.
        assertTrue(grid.getChildAt(2).performLongClick());
        // Once the long press has started a selection, a plain click adds a student. Index 2 holds
        // Cid and index 0 holds Ann, so the ids sent later must be s3 then s1.
        grid.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, review.getVisibility());
        review.performClick();
        shadowMainLooper().idle();

        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(ReviewDialog.class.getName());
        View content = dialog.getView();
        // The title joins the selected names with an ideographic comma, in selection order.
        assertEquals("Review Cid、Ann for this lesson",
                ((TextView) ((ViewGroup) content).getChildAt(0)).getText().toString());
        ((ViewGroup) content.findViewById(R.id.tabLayout)).getChildAt(1).performClick();
        ListView options = content.findViewById(R.id.listView);
        options.performItemClick(null, 5, 5);

        ClassroomServer.Received sent = fx.take(MsgReview.class);
        assertEquals(1, sent.body.get("category").getAsInt());
        assertEquals(5, sent.body.get("optionIndex").getAsInt());
        assertEquals(-3, sent.body.get("optionScore").getAsInt());
        assertEquals(activity.getResources().getStringArray(R.array.negative_review_options)[5],
                sent.body.get("optionTag").getAsString());
        JsonArray ids = sent.body.getAsJsonArray("studentIds");
        assertArrayEquals(new String[]{"s3", "s1"}, new String[]{ids.get(0).getAsString(), ids.get(1).getAsString()});
        assertEquals(2, ids.size());
        // The sent review ends the selection.
        shadowMainLooper().idle();
        assertEquals(View.GONE, review.getVisibility());
    }
}
