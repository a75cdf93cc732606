/*
 * Checks the letter-reading screen against letters seeded on the server. Letters of the chosen
 * language come one per tap, and an ad takes the letter's place after every third tap. Letters
 * already read are skipped, the read list is capped at fifty ids, and an empty pool ends in the
 * no-more-letters dialog. Reactions and reports are sent to the server. Each test seeds its
 * letters first, then writes user id, language and read list into preferences before starting the
 * screen, so they are in place when it starts.
 */
package com.pelvevan.aftertime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReadActivityTest extends AppTest {

    /** Seeds public letters of that language code and returns their ids. */
    private List<String> letters(int code, int count) throws Exception {
        // Ids are predicted from the letter count taken before seeding: with 5 letters already
        // stored, seeding 3 yields ids 6, 7 and 8, which assumes the server numbers new letters
        // right after the last one.
        int before = new JSONArray(get("get_letter_count.php")).getJSONObject(0).getInt("number");
        // The letters belong to a separate writer derived from this test's uuid, whose warnings
        // the report test later checks.
        seed("user|uuid=writer-" + uuid + "|email=w@mail.example");
        List<String> ids = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            // The day is i % 9 + 1, so i = 9 gives day 1 and the day stays one digit; each message
            // ends with the uuid so tests can spot their own letters.
            seed("letter|uuid=writer-" + uuid + "|language=" + code + "|checked=1|date=2025-01-0" + (i % 9 + 1)
                    + "|message=Letter " + i + " of " + uuid);
            ids.add(String.valueOf(before + i));
        }
        return ids;
    }

    private ReadActivity read(String language, String readList) throws Exception {
        // commit() writes synchronously, so the values are stored before the activity is started.
        prefs().edit().putString("PREF_UNIQUE_ID", uuid).putString("language", language).putString("read_letter", readList).commit();
        return start(ReadActivity.class, new Intent());
    }

    private String shown(ReadActivity read) {
        // textView13 is where the letter body is shown.
        return text(read.getWindow().getDecorView(), R.id.textView13);
    }

    @Test
    public void lettersComeOneAtATimeWithAnAdAfterEveryThree() throws Exception {
        // Language code 9 is paired with the fra preference below; the test relies on that
        // pairing.
        letters(9, 10);
        ReadActivity read = read("fra", "");
        Set<String> seen = new HashSet<>();
        // The first letter is shown on start, before any tap.
        assertTrue(shown(read).endsWith(uuid));
        seen.add(shown(read));
        for (int i = 0; i < 3; i++) {
            // Each of three taps must bring a letter not seen before while the letter area ll2
            // stays visible.
            click(read.findViewById(R.id.button6));
            assertTrue(seen.add(shown(read)));
            assertEquals(View.VISIBLE, read.findViewById(R.id.ll2).getVisibility());
        }

        // The fourth tap shows the ad: the letter and emoji areas go and the ad template appears.
        click(read.findViewById(R.id.button6));
        assertEquals(View.GONE, read.findViewById(R.id.ll2).getVisibility());
        assertEquals(View.GONE, read.findViewById(R.id.emojicontainer).getVisibility());
        assertEquals(View.VISIBLE, read.findViewById(R.id.my_template).getVisibility());
        assertTrue(texts(read).get(0).startsWith("Ad"));

        // The next tap returns to letters and hides the ad container again.
        click(read.findViewById(R.id.button6));
        assertEquals(View.VISIBLE, read.findViewById(R.id.ll2).getVisibility());
        assertEquals(View.GONE, read.findViewById(R.id.ads_container).getVisibility());
        assertTrue(seen.add(shown(read)));
        // Four letters were shown, so the read list holds four ids; the ad adds none.
        assertEquals(4, prefs().getString("read_letter", "").split(",").length);
    }

    @Test
    public void readAndQueuedLettersAreSkippedAndTheReadListKeepsFifty() throws Exception {
        List<String> ids = letters(8, 2);
        StringBuilder readList = new StringBuilder();
        // 49 placeholders plus the first real id make 50 entries, exactly the cap.
        for (int i = 1; i < 50; i++) {
            readList.append("x").append(i).append(',');
        }
        ReadActivity read = read("ita", readList + ids.get(0) + ",");

        // The first letter is already in the read list, so only the second is offered.
        assertEquals(1, read.all_Message.size());
        assertEquals(ids.get(1), read.all_Message.get(0).id);
        assertEquals("Letter 2 of " + uuid, shown(read));
        // Reading the second makes 51 entries, so the oldest, x1, is dropped: x2 now leads and the
        // new id ends the list at position 49.
        click(read.findViewById(R.id.button6));

        List<String> kept = Arrays.asList(prefs().getString("read_letter", "").split(","));
        assertEquals(50, kept.size());
        assertEquals("x2", kept.get(0));
        assertEquals(ids.get(1), kept.get(49));
        // With no letter left the no-more-letters dialog appears, and its button finishes the
        // screen.
        assertTrue(texts(dialog()).contains(read.getString(R.string.no_more_letter_text)));
        click(dialog().findViewById(R.id.button4));
        assertTrue(read.isFinishing());
    }

    @Test
    public void withoutLettersTheNoMoreLettersDialogShows() throws Exception {
        ReadActivity read = read("fil", "");
        assertTrue(texts(dialog()).contains(read.getString(R.string.no_more_letter_text)));
        // With nothing to read, the next button is hidden.
        assertEquals(View.GONE, read.findViewById(R.id.button6).getVisibility());
    }

    @Test
    public void oneReactionALetterAndReportsReachTheServer() throws Exception {
        letters(6, 6);
        ReadActivity read = read("ru", "");
        String id = read.all_Message.get(0).id;
        // Only the first reaction to a letter counts: after love, wow is ignored.
        click(read.findViewById(R.id.love_btn));
        click(read.findViewById(R.id.wow_btn));

        // Counts must be 1 and 0 both on screen and on the server, and the wow button switches to
        // its wow_bw drawable.
        assertEquals("1", text(read.getWindow().getDecorView(), R.id.love_count));
        assertEquals("0", text(read.getWindow().getDecorView(), R.id.wow_count));
        assertEquals(1, server.letter(id).get("love_count"));
        assertEquals(0, server.letter(id).get("wow_count"));
        assertEquals(R.drawable.wow_bw, shadowOf(((ImageView) read.findViewById(R.id.wow_btn)).getDrawable()).getCreatedFromResId());

        // A spam report raises warning1 and show_warning for the writer, moves on to another
        // letter and resets the wow drawable for it.
        click(read.findViewById(R.id.imageView7s));
        click(dialog().findViewById(R.id.spam_button));
        assertEquals("1", server.user("writer-" + uuid, "warning1"));
        assertEquals("0", server.user("writer-" + uuid, "warning2"));
        assertEquals("1", server.user("writer-" + uuid, "show_warning"));
        assertFalse(id.equals(read.all_Message.get(0).id));
        assertEquals(R.drawable.wow, shadowOf(((ImageView) read.findViewById(R.id.wow_btn)).getDrawable()).getCreatedFromResId());

        click(read.findViewById(R.id.imageView7s));
        // The ina report raises warning2 instead.
        click(dialog().findViewById(R.id.ina_button));
        assertEquals("1", server.user("writer-" + uuid, "warning2"));
    }
}
