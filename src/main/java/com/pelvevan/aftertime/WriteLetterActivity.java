/*
 * Lets the user write a letter with optional images and one voice clip, then hands them all to
 * SendLetterActivity. onCreate finds the views in init, then setClick attaches every listener and
 * restores the saved draft text, then init_img draws the image slots. The image count and the URIs
 * img1 to img5 are kept packed from the first slot, and each add or remove redraws the slots.
 * Three flags (recording, recorded, playing_recording) drive the record and play buttons. The
 * recorder, the player and the delete step all use the path in AudioSavePathInDevice, which
 * start_recording sets first.
 */
package com.pelvevan.aftertime;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class WriteLetterActivity extends AppCompatActivity {
    ImageView headerImage, recordButton, playButton, decorImageOne, decorImageTwo, decorImageThree;
    ImageView imageSlot1, imageSlot2, imageSlot3, imageSlot4, imageSlot5;
    /**
     * Images held, from 0 to 5; img1 up to img{number_of_img} are non-null and the later ones are
     * null.
     */
    int number_of_img = 0;
    boolean recorded = false, recording = false, playing_recording = false;
    TextView timerLabel;
    Uri img1, img2, img3, img4, img5;
    private static final int OPEN_DOCUMENT_CODE = 2;
    public static final int RequestPermissionCode = 1;
    /**
     * Letters that CreateRandomAudioFileName draws from at random to build audio file names.
     */
    String RandomAudioFileName = "ABCDEFGHIJKLMNOP";
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    Random random;
    Timer recordTimer;
    MediaRecorder mediaRecorder;
    MediaPlayer mediaPlayer;
    String AudioSavePathInDevice = null;
    /**
     * Next seconds value the recording timer will show; it starts at 1 because the first tick
     * comes one second after recording begins.
     */
    int timer_counter = 1;
    /**
     * Seconds value kept by stop_recording so the label can show the finished clip's length.
     */
    int last_timer_counter = 1;
    EditText main_text;
    Button back_btn;
    TextView word_counter;
    /**
     * Rejects any inserted text that holds a UTF-16 surrogate char, which covers characters
     * outside the Basic Multilingual Plane such as most emoji; returning "" drops the whole
     * inserted chunk, not just the surrogate, and returning null keeps the input as typed.
     */
    public static InputFilter EMOJI_FILTER = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            for (int index = start; index < end; index++) {

                int type = Character.getType(source.charAt(index));

                if (type == Character.SURROGATE) {
                    return "";
                }
            }

            return null;
        }
    };
    int currentLength = 0;
    SharedPreferences sharedPrefs;
    SharedPreferences.Editor editor;
    /**
     * Value taken from the launching intent and passed on unchanged to SendLetterActivity.
     */
    String tnc = "";
    ProgressBar loading_show_case;
    /**
     * Time of the last accepted back-button tap, on the elapsedRealtime clock, used to ignore
     * repeat taps.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_writeletter);

        Bundle extras = getIntent().getExtras();
        tnc = extras.getString("tnc");

        random = new Random();
        // On Lollipop and later, the status bar is drawn white and asked to use dark icons so they
        // stay visible on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorWhite));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }


        // init must run before setClick and init_img, since both use the views it looks up.
        init();
        setClick();
        init_img();
    }

    /**
     * Draws the slots from number_of_img: the first N slots show their URIs, slot N+1 shows the
     * add icon, and the rest are blank. For example, with 2 images, slots 1 and 2 show img1 and
     * img2, slot 3 shows the plus and slots 4 and 5 are blank. With 5 there is no plus slot, so no
     * more images can be picked.
     */
    public void init_img() {
        if (number_of_img == 0) {
            imageSlot1.setImageResource(R.drawable.plus_photo_icon);
            imageSlot2.setImageResource(R.drawable.blank_trans);
            imageSlot3.setImageResource(R.drawable.blank_trans);
            imageSlot4.setImageResource(R.drawable.blank_trans);
            imageSlot5.setImageResource(R.drawable.blank_trans);
        } else if (number_of_img == 1) {
            imageSlot1.setImageURI(img1);
            imageSlot2.setImageResource(R.drawable.plus_photo_icon);
            imageSlot3.setImageResource(R.drawable.blank_trans);
            imageSlot4.setImageResource(R.drawable.blank_trans);
            imageSlot5.setImageResource(R.drawable.blank_trans);
        } else if (number_of_img == 2) {
            imageSlot1.setImageURI(img1);
            imageSlot2.setImageURI(img2);
            imageSlot3.setImageResource(R.drawable.plus_photo_icon);
            imageSlot4.setImageResource(R.drawable.blank_trans);
            imageSlot5.setImageResource(R.drawable.blank_trans);
        } else if (number_of_img == 3) {
            imageSlot1.setImageURI(img1);
            imageSlot2.setImageURI(img2);
            imageSlot3.setImageURI(img3);
            imageSlot4.setImageResource(R.drawable.plus_photo_icon);
            imageSlot5.setImageResource(R.drawable.blank_trans);
        } else if (number_of_img == 4) {
            imageSlot1.setImageURI(img1);
            imageSlot2.setImageURI(img2);
            imageSlot3.setImageURI(img3);
            imageSlot4.setImageURI(img4);
            imageSlot5.setImageResource(R.drawable.plus_photo_icon);
        } else if (number_of_img == 5) {
            imageSlot1.setImageURI(img1);
            imageSlot2.setImageURI(img2);
            imageSlot3.setImageURI(img3);
            imageSlot4.setImageURI(img4);
            imageSlot5.setImageURI(img5);
        }
    }

    public void init() {
        loading_show_case = findViewById(R.id.progressBar4);
        loading_show_case.setVisibility(View.GONE);


        main_text = findViewById(R.id.letter_editText);

        // The filter list is replaced, so the emoji filter is the only one on this field.
        main_text.setFilters(new InputFilter[]{
                EMOJI_FILTER
        });

        word_counter = findViewById(R.id.textView3);

        back_btn = findViewById(R.id.back_btn);
        headerImage = findViewById(R.id.imageView7);
        recordButton = findViewById(R.id.imageView8);
        timerLabel = findViewById(R.id.textView2);
        timerLabel.setText("0s");
        playButton = findViewById(R.id.imageView10);
        // The play button stays blank until a recording exists.
        playButton.setImageResource(R.drawable.blank_trans);
        decorImageOne = findViewById(R.id.imageView11);
        decorImageOne.setImageResource(R.drawable.blank_trans);
        decorImageTwo = findViewById(R.id.imageView12);
        decorImageThree = findViewById(R.id.imageView1);
        imageSlot1 = findViewById(R.id.imageView2);
        imageSlot2 = findViewById(R.id.imageView3);
        imageSlot3 = findViewById(R.id.imageView4);
        imageSlot4 = findViewById(R.id.imageView5);
        imageSlot5 = findViewById(R.id.imageView6);
    }

    public void setClick() {
        main_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String txt = s.toString();
                currentLength = txt.length();
                word_counter.setText(currentLength + "/1000");

                editor.putString("letter_text", String.valueOf(main_text.getText()));
                editor.commit();

            }
        });

        // The editor is created here, after the watcher is added but before setText below. The
        // setText call fires afterTextChanged, which needs the editor already set.
        sharedPrefs = getApplicationContext().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        editor = sharedPrefs.edit();
        String letter_text = sharedPrefs.getString("letter_text", "");

        // Restores the saved draft, or sets empty text if none was saved; the watcher then updates
        // the counter and saves the same text back.
        main_text.setText(letter_text);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without microphone permission the tap only asks for it; once it is granted, the
                // user must tap again to record.
                if (checkPermission()) {

                    // The button moves through three states: idle to recording, recording to
                    // recorded (stop), and recorded back to idle (delete). recording and recorded
                    // are never both true.
                    if (!recording && !recorded) {
                        // The flag and the icon change only if the recorder actually started.
                        if (start_recording()) {
                            recordButton.setImageResource(R.drawable.stoprecord);
                            recording = true;
                        }
                    } else if (recording && !recorded) {
                        stop_recording();
                        recording = false;
                        recorded = true;
                        playButton.setImageResource(R.drawable.playlah);
                        recordButton.setImageResource(R.drawable.throwaway);
                    } else if (!recording && recorded) {
                        // Playback is stopped before the file is deleted so the player is not left
                        // reading a removed file.
                        if (playing_recording) {
                            stop_play_recording();
                        }
                        delete_recording();
                        recorded = false;
                        playing_recording = false;
                        playButton.setImageResource(R.drawable.blank_trans);
                        recordButton.setImageResource(R.drawable.record);
                    }

                } else {
                    requestPermission();
                }

            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps do nothing until a recording exists; after that they switch between playing
                // and stopped.
                if (recorded && !playing_recording) {
                    play_recording();
                    playing_recording = true;
                    playButton.setImageResource(R.drawable.pauselah);
                } else if (recorded && playing_recording) {
                    stop_play_recording();
                    playing_recording = false;
                    playButton.setImageResource(R.drawable.playlah);
                }
            }
        });

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps less than 1000 ms after the last accepted one are ignored. elapsedRealtime
                // is used because it is not affected by changes to the wall clock.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                // At least 50 characters are needed to go on; shorter letters only get the warning
                // dialog.
                if (currentLength < 50) {
                    show_not_enough_word();
                } else {
                    // The button stays disabled and the spinner stays visible until onResume
                    // resets them when the user comes back.
                    back_btn.setEnabled(false);

                    loading_show_case.setVisibility(View.VISIBLE);
                    Intent intent = new Intent(WriteLetterActivity.this, SendLetterActivity.class);
                    // Pass images
                    if (number_of_img > 0) {
                        // Because the URIs are kept packed, only the trailing ones can be null, so
                        // the extras filled are always imagePath1 up to imagePath{number_of_img}.
                        intent.putExtra("imagePath1", img1.toString());
                        if (img2 != null) {
                            intent.putExtra("imagePath2", img2.toString());
                        }
                        if (img3 != null) {
                            intent.putExtra("imagePath3", img3.toString());
                        }
                        if (img4 != null) {
                            intent.putExtra("imagePath4", img4.toString());
                        }
                        if (img5 != null) {
                            intent.putExtra("imagePath5", img5.toString());
                        }
                    }

                    // Pass audio
                    if (recorded) {
                        // The audio path is sent only once a clip is finished, not while one is
                        // still being recorded.
                        intent.putExtra("audioPath", AudioSavePathInDevice);
                    }

                    // Pass main letter

                    intent.putExtra("main_letter", main_text.getText().toString());

                    // Pass tnc
                    intent.putExtra("tnc", tnc);

                    startActivity(intent);

                }
            }
        });

        // Slot 1 picks an image only when it shows the plus icon (no images yet). Otherwise
        // tapping it removes img1 and moves each later URI down one slot. For example, with 3
        // images, img1 becomes the old img2, img2 becomes the old img3, img3 becomes null, and the
        // count drops to 2.
        imageSlot1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (number_of_img == 0) {
                    pickFromGallery();
                }else if (number_of_img >= 1) {
                    if (number_of_img == 1) {
                        img1 = null;
                    } else if (number_of_img == 2) {
                        img1 = img2;
                        img2 = null;
                    } else if (number_of_img == 3) {
                        img1 = img2;
                        img2 = img3;
                        img3 = null;
                    } else if (number_of_img == 4) {
                        img1 = img2;
                        img2 = img3;
                        img3 = img4;
                        img4 = null;
                    } else if (number_of_img == 5) {
                        img1 = img2;
                        img2 = img3;
                        img3 = img4;
                        img4 = img5;
                        img5 = null;
                    }
                    number_of_img -= 1;
                    init_img();

                }

            }
        });

        // Same rule for slot 2: it picks when exactly one image is held, removes and shifts when
        // it holds an image, and does nothing when it is blank (count 0).
        imageSlot2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (number_of_img == 1) {
                    pickFromGallery();
                }else if (number_of_img >= 2) {
                    if (number_of_img == 2) {
                        img2 = null;
                    } else if (number_of_img == 3) {
                        img2 = img3;
                        img3 = null;
                    } else if (number_of_img == 4) {
                        img2 = img3;
                        img3 = img4;
                        img4 = null;
                    } else if (number_of_img == 5) {
                        img2 = img3;
                        img3 = img4;
                        img4 = img5;
                        img5 = null;
                    }
                    number_of_img -= 1;
                    init_img();

                }
            }
        });

        // Slot 3 picks at count 2, removes at count 3 or more, and ignores taps while blank.
        imageSlot3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (number_of_img == 2) {
                    pickFromGallery();
                }else if (number_of_img >= 3) {
                    if (number_of_img == 3) {
                        img3 = null;
                    } else if (number_of_img == 4) {
                        img3 = img4;
                        img4 = null;
                    } else if (number_of_img == 5) {
                        img3 = img4;
                        img4 = img5;
                        img5 = null;
                    }
                    number_of_img -= 1;
                    init_img();

                }
            }
        });

        // Slot 4 picks at count 3, removes at count 4 or 5, and ignores taps while blank.
        imageSlot4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (number_of_img == 3) {
                    pickFromGallery();
                }else if (number_of_img >= 4) {
                    if (number_of_img == 4) {
                        img4 = null;
                    } else if (number_of_img == 5) {
                        img4 = img5;
                        img5 = null;
                    }
                    number_of_img -= 1;
                    init_img();

                }
            }
        });

        // Slot 5 picks at count 4 and at count 5 clears img5. No later URIs exist to shift down.
        imageSlot5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (number_of_img == 4) {
                    pickFromGallery();
                }else if (number_of_img >= 5) {
                    if (number_of_img == 5) {
                        img5 = null;
                    }
                    number_of_img -= 1;
                    init_img();
                }
            }
        });
    }

    /**
     * Shows a custom warning dialog over a transparent background. It cannot be cancelled by the
     * back key or an outside touch, so only its button closes it.
     */
    public void show_not_enough_word(){
        View mView = LayoutInflater.from(WriteLetterActivity.this).inflate(R.layout.not_enough_word,null);

        AlertDialog.Builder builder = new AlertDialog.Builder(WriteLetterActivity.this);

        builder.setView(mView);

        Button button = mView.findViewById(R.id.button4);

        final android.app.AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(false);

        // The window is made non-focusable while it is shown and the immersive flags are applied,
        // then focusable again so its button can take input.
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        alertDialog.show();
        alertDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });


    }

    public boolean start_recording() {
        // The path is set before MediaRecorderReady because that method passes it to
        // setOutputFile. The name is five random letters from the pool plus a fixed suffix, in the
        // app's own external Music folder.
        AudioSavePathInDevice =
                getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/" +
                        CreateRandomAudioFileName(5) + "AudioRecording.mp3";
        MediaRecorderReady();
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();

            recordTimer = new Timer();
            // Ticks every second, starting one second after start. Each tick runs on the UI
            // thread, shows the current count and adds one. Ticks show 1s to 59s, and the 60th
            // tick (counter at 60) stops the recording and switches the buttons just as a manual
            // stop does.
            recordTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (timer_counter >= 60) {
                                // stop_recording cancels the timer again; a second cancel on a
                                // Timer has no effect.
                                recordTimer.cancel();
                                stop_recording();
                                recording = false;
                                recorded = true;
                                playButton.setImageResource(R.drawable.playlah);
                                recordButton.setImageResource(R.drawable.throwaway);
                            } else {
                                timerLabel.setText(timer_counter + "s");
                                timer_counter += 1;
                            }
                        }
                    });
                }
            }, 1000, 1000);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        Toast.makeText(this, "Recording started",
                Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Keeps the reached count for the label and resets the counter to 1 for the next recording.
     * After an automatic stop at 60 the label reads 60s.
     */
    public void stop_recording() {
        mediaRecorder.stop();
        last_timer_counter = timer_counter;
        timer_counter = 1;
        timerLabel.setText(Integer.toString(last_timer_counter) + "s");

        recordTimer.cancel();

        Toast.makeText(this, "Recording Completed",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Resets both counters and the label, then removes the file at the current path; the result of
     * delete is not checked.
     */
    public void delete_recording() {
        timer_counter = 1;
        last_timer_counter = 1;
        timerLabel.setText("0s");
        File file = new File(AudioSavePathInDevice);
        file.delete();

        Toast.makeText(WriteLetterActivity.this, "Recording Deleted",
                Toast.LENGTH_LONG).show();
    }

    /**
     * A new player is made on every play. If the data source or prepare throws, the error is only
     * printed and playback is still started.
     */
    public void play_recording() {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(AudioSavePathInDevice);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }



        // When playback ends, the player is released, a new recorder is set up through
        // MediaRecorderReady, and the button shows play again.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                WriteLetterActivity.this.mediaPlayer.release();
                MediaRecorderReady();
                playing_recording = false;
                playButton.setImageResource(R.drawable.playlah);
            }

        });

        mediaPlayer.start();
        Toast.makeText(WriteLetterActivity.this, "Recording Playing",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Does nothing if no player was ever created. Otherwise it stops and releases the player and
     * prepares a new recorder.
     */
    public void stop_play_recording() {
        if (mediaPlayer != null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            MediaRecorderReady();
        }
    }

    private void pickFromGallery(){
        //Create an Intent with action as ACTION_OPEN_DOCUMENT
        Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Sets the type as image/*. This ensures only components of type image are selected
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // Launching the Intent
        startActivityForResult(intent,OPEN_DOCUMENT_CODE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Result code is RESULT_OK only if the user selects an Image
        if (resultCode == Activity.RESULT_OK)
            switch (requestCode){
                case OPEN_DOCUMENT_CODE:
                    //data.getData return the content URI for the selected Document
                    Uri uri=data.getData();
                    // The picked URI goes into the first empty slot, the one after the current
                    // count. For example, with 2 images it becomes img3 and the count becomes 3.
                    if (number_of_img == 0) {
                        img1 = uri;
                    }else if (number_of_img == 1) {
                        img2 = uri;
                    } else if (number_of_img == 2) {
                        img3 = uri;
                    } else if (number_of_img == 3) {
                        img4 = uri;
                    } else if (number_of_img == 4) {
                        img5 = uri;
                    }
                    number_of_img += 1;
                    init_img();
                    break;
            }

    }

    /**
     * Releases any earlier recorder before making a new one. The calls run in the order
     * MediaRecorder requires: audio source, then output format, then encoder, then output file.
     * The recorder writes 3GPP with AMR narrowband audio to the current path, and prepare comes
     * later in start_recording.
     */
    public void MediaRecorderReady(){
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        mediaRecorder=new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder
                .OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setOutputFile(AudioSavePathInDevice);
    }

    /**
     * Builds a string of the given length, with each character drawn at random from the letter
     * pool. For example, an argument of 5 gives five letters.
     */
    public String CreateRandomAudioFileName(int string){
        StringBuilder stringBuilder = new StringBuilder( string );
        int i = 0 ;
        while(i < string ) {
            stringBuilder.append(RandomAudioFileName.
                    charAt(random.nextInt(RandomAudioFileName.length())));

            i++ ;
        }
        return stringBuilder.toString();
    }

    public boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.RECORD_AUDIO);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(WriteLetterActivity.this, new
                String[]{Manifest.permission.RECORD_AUDIO}, RequestPermissionCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case RequestPermissionCode:
                // An empty result array, which can happen when the request is interrupted, shows
                // no toast. Otherwise grantResults[0] is the answer for the one permission asked
                // for.
                if (grantResults.length > 0) {
                    boolean StoragePermission = grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED;
                    if (StoragePermission) {
                        Toast.makeText(WriteLetterActivity.this, "Permission Granted",
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(WriteLetterActivity.this,"Permission Denied",
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resets the state set by the back-button tap, so the user can send again after returning
        // from SendLetterActivity.
        back_btn.setEnabled(true);
        loading_show_case.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recording still running when the screen closes stops, and the microphone is given back.
        if (recording) {
            recordTimer.cancel();
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
    }
}
