/*
 * Robolectric tests that drive WriteLetterActivity through its views and check what it shows, what
 * it saves and which intents it fires. Each test opens the screen with write() or its own
 * controller, taps views with click(), reads each intent that is fired with next(), and uses
 * settle() to let queued work finish before checking. Some tests read or set the activity's fields
 * directly (number_of_img, img1 to img3, timer_counter, mediaRecorder, mediaPlayer,
 * AudioSavePathInDevice). Image slots are filled by answering the document picker, and voice notes
 * go through Robolectric's shadow media recorder, shadow media player and permission shadows.
 */
package com.pelvevan.aftertime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

public class WriteLetterActivityTest extends AppTest {

    /**
     * Exactly 50 characters, so FIFTY.substring(1) has 49, one short of what the next button needs
     * in the last test.
     */
    private static final String FIFTY = "Dear future me, this letter has fifty characters!!";

    private WriteLetterActivity write() throws Exception {
        // The "tnc" extra is expected to come back unchanged on the intent to the send screen.
        return start(WriteLetterActivity.class, new Intent().putExtra("tnc", "Be kind."));
    }

    /** Taps a slot and answers the picker that it opens with the image. */
    private void pick(WriteLetterActivity write, int slot, Uri image) throws Exception {
        click(write.findViewById(slot));
        Intent picker = next();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The picked Uri reaches the activity as an OK result for the picker intent it started,
        // just as a real picker would return it.
        shadowOf(write).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
    }

    private int drawn(WriteLetterActivity write, int id) {
        // The resource id that the view's drawable was made from, so a check can compare it with
        // an R.drawable constant.
        return shadowOf(((ImageView) write.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theEmojiFilterDropsAnInsertionWithAnyEmoji() throws Exception {
        // The three appends together show that a filter rejects the whole insertion: " there 😀" is
        // dropped as one piece, not just the emoji, so "!" lands right after "Hi".
        EditText text = write().findViewById(R.id.letter_editText);
        text.append("Hi");
        text.append(" there 😀");
        text.append("!");
        assertEquals("Hi!", text.getText().toString());
    }

    @Test
    public void theCounterFollowsTheTextAndTheDraftComesBack() throws Exception {
        WriteLetterActivity write = write();
        ((EditText) write.findViewById(R.id.letter_editText)).setText("A draft");
        // "A draft" has 7 characters, so the counter reads 7 out of the 1000 limit.
        assertEquals("7/1000", text(write.getWindow().getDecorView(), R.id.textView3));
        // The draft is saved to preferences under "letter_text" as the text changes, with no save
        // step.
        assertEquals("A draft", prefs().getString("letter_text", null));

        // A fresh activity has to restore both the text and the counter from that saved draft.
        write = write();
        assertEquals("A draft", ((EditText) write.findViewById(R.id.letter_editText)).getText().toString());
        assertEquals("7/1000", text(write.getWindow().getDecorView(), R.id.textView3));
    }

    @Test
    public void imageSlotsStayPackedWhenImagesAreAddedAndRemoved() throws Exception {
        WriteLetterActivity write = write();
        Uri a = image(), b = image(), c = image();
        pick(write, R.id.imageView2, a);
        pick(write, R.id.imageView3, b);
        pick(write, R.id.imageView4, c);
        // With three slots filled, only the fourth slot (imageView5) is open: tapping a slot past
        // it opens no picker, and imageView5 shows the plus icon.
        click(write.findViewById(R.id.imageView6));
        assertNull(next());
        assertEquals(R.drawable.plus_photo_icon, drawn(write, R.id.imageView5));

        // Tapping a filled slot removes its image, and the rest shift down: b and c move to img1
        // and img2, img3 is cleared, the plus moves back to imageView4, and imageView5 goes blank.
        click(write.findViewById(R.id.imageView2));
        assertEquals(2, write.number_of_img);
        assertEquals(b, write.img1);
        assertEquals(c, write.img2);
        assertNull(write.img3);
        assertEquals(R.drawable.plus_photo_icon, drawn(write, R.id.imageView4));
        assertEquals(R.drawable.blank_trans, drawn(write, R.id.imageView5));
    }

    @Test
    public void voiceIsRecordedUpToSixtySecondsPlayedAndDeleted() throws Exception {
        WriteLetterActivity write = write();
        // Without the permission, the first tap only requests RECORD_AUDIO, and the button keeps
        // its record icon.
        click(write.findViewById(R.id.imageView8));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(write).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(R.drawable.record, drawn(write, R.id.imageView8));

        shadowOf(write.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(write.findViewById(R.id.imageView8));
        assertEquals(R.drawable.stoprecord, drawn(write, R.id.imageView8));
        // Setting the counter to the 60-second cap makes the timer's next tick end the recording;
        // the real-time sleep gives it time to tick, and settle() then runs the UI updates that
        // tick posts.
        write.timer_counter = 60;
        Thread.sleep(1500);
        settle();
        // Once recording stops, the record button becomes a delete button, the play button
        // appears, and the label shows the final 60s.
        assertEquals(R.drawable.throwaway, drawn(write, R.id.imageView8));
        assertEquals(R.drawable.playlah, drawn(write, R.id.imageView10));
        assertEquals("60s", text(write.getWindow().getDecorView(), R.id.textView2));

        // Registers media info (3000 ms long, no preparation delay) for the saved file with the
        // shadow player, which needs it before it can play that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(write.AudioSavePathInDevice), new ShadowMediaPlayer.MediaInfo(3000, 0));
        write.findViewById(R.id.imageView10).performClick();
        assertEquals(R.drawable.pauselah, drawn(write, R.id.imageView10));
        write.findViewById(R.id.imageView10).performClick();
        assertEquals(R.drawable.playlah, drawn(write, R.id.imageView10));

        // Starts playback, then presses delete while it plays: the player must be released (state
        // END), and the record button, play button and label must all go back to their starting
        // state.
        write.findViewById(R.id.imageView10).performClick();
        write.findViewById(R.id.imageView8).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(write.mediaPlayer).getState());
        settle();
        assertEquals(R.drawable.record, drawn(write, R.id.imageView8));
        assertEquals(R.drawable.blank_trans, drawn(write, R.id.imageView10));
        assertEquals("0s", text(write.getWindow().getDecorView(), R.id.textView2));
    }

    @Test
    public void closingTheScreenWhileRecordingReleasesTheRecorderAndStopsTheTimer() throws Exception {
        // The permission is granted before the activity starts, so the first tap starts recording
        // at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A controller is built here, not taken from write(), so the test can step the activity
        // through pause, stop and destroy.
        ActivityController<WriteLetterActivity> controller = Robolectric.buildActivity(WriteLetterActivity.class,
                new Intent(app(), WriteLetterActivity.class).putExtra("tnc", "Be kind.")).setup();
        WriteLetterActivity write = controller.get();
        click(write.findViewById(R.id.imageView8));
        // The recorder is kept before teardown so its state can still be checked afterwards.
        MediaRecorder recorder = write.mediaRecorder;
        controller.pause().stop().destroy();
        Thread.sleep(1500);
        settle();

        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        // If the timer were still running, the sleep would have let it tick; the label staying at
        // 0s shows the timer stopped.
        assertEquals("0s", text(write.getWindow().getDecorView(), R.id.textView2));
    }

    @Test
    public void nextNeedsFiftyCharactersAndHandsTheLetterToTheSendScreen() throws Exception {
        WriteLetterActivity write = write();
        EditText text = write.findViewById(R.id.letter_editText);
        text.setText(FIFTY.substring(1));
        // With 49 characters, the next button shows the not-enough-words dialog and starts
        // nothing.
        click(write.findViewById(R.id.back_btn));
        assertTrue(texts(dialog()).contains(write.getString(R.string.not_enough_word_text)));
        assertNull(next());

        Uri image = image();
        pick(write, R.id.imageView2, image);
        shadowOf(write.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Two taps record a clip and then stop it, so audioPath has a file to carry.
        click(write.findViewById(R.id.imageView8));
        click(write.findViewById(R.id.imageView8));
        text.setText(FIFTY);
        // Runs main-looper work due within two seconds of fake time before next is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(write.findViewById(R.id.back_btn));

        Intent send = next();
        assertEquals(SendLetterActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(FIFTY, send.getStringExtra("main_letter"));
        // Only the first image slot is filled, and its Uri travels as a string under "imagePath1".
        assertEquals(image.toString(), send.getStringExtra("imagePath1"));
        assertEquals(write.AudioSavePathInDevice, send.getStringExtra("audioPath"));
        assertEquals("Be kind.", send.getStringExtra("tnc"));
    }
}
