package app.face.features;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import app.facedetect.DialogClickListener;
import app.morph.PermissionHolder;

import com.calroren.facemorphing.FirstFragment;
import com.calroren.facemorphing.R;

import java.io.File;

/**
 * Kinds: 0 play audio, 1 new project, 2 and 3 navigate, 4 audio dialog, 5 and 6 permission
 * requests, 7 play or stop, 8 next frame, anything else previous frame.
 */
public final class FirstFragmentClickListener implements View.OnClickListener {
    public final int kind;
    public final FirstFragment fragment;

    public FirstFragmentClickListener(FirstFragment target, int i2) {
        this.kind = i2;
        this.fragment = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        FirstFragment firstFragment;
        try {
            switch (this.kind) {
                case 0:
                    firstFragment = this.fragment;
                    m2.c.e("this$0", firstFragment);
                    // A tap while playing stops and releases the player and returns, so the button
                    // toggles. A tap on an idle player releases it and starts a new one.
                    MediaPlayer mediaPlayer = firstFragment.mediaPlayer;
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            MediaPlayer mediaPlayer2 = firstFragment.mediaPlayer;
                            m2.c.b(mediaPlayer2);
                            mediaPlayer2.stop();
                            MediaPlayer mediaPlayer3 = firstFragment.mediaPlayer;
                            m2.c.b(mediaPlayer3);
                            mediaPlayer3.release();
                            firstFragment.mediaPlayer = null;
                            return;
                        }
                        MediaPlayer mediaPlayer4 = firstFragment.mediaPlayer;
                        m2.c.b(mediaPlayer4);
                        mediaPlayer4.release();
                        firstFragment.mediaPlayer = null;
                    }
                    String name = ZoomConstants.defaults.audio;
                    // With no audio chosen or no project directory nothing plays, and any old
                    // player is already released.
                    if (name.length() == 0 || ZoomConstants.defaults.directory == null) {
                        return;
                    }
                    firstFragment.mediaPlayer = new MediaPlayer();
                    String directory = ZoomConstants.defaults.directory;
                    m2.c.b(directory);
                    // A path inside the project directory is played from disk, anything else from the bundled assets.
                    if (u2.j_2.d(0, 6, name, directory, false) == 0) {
                        MediaPlayer mediaPlayer5 = firstFragment.mediaPlayer;
                        m2.c.b(mediaPlayer5);
                        mediaPlayer5.setDataSource(name);
                    } else {
                        MediaPlayer mediaPlayer6 = firstFragment.mediaPlayer;
                        m2.c.b(mediaPlayer6);
                        // Asset names are relative to the Audio folder, so "a.mp3" opens
                        // "Audio/a.mp3".
                        mediaPlayer6.setDataSource(firstFragment.requireActivity().getAssets().openFd("Audio/".concat(name)));
                    }
                    MediaPlayer mediaPlayer7 = firstFragment.mediaPlayer;
                    m2.c.b(mediaPlayer7);
                    // prepare blocks until the source is ready, and it must succeed before start.
                    // I/O failures here reach the catch below.
                    mediaPlayer7.prepare();
                    MediaPlayer mediaPlayer8 = firstFragment.mediaPlayer;
                    m2.c.b(mediaPlayer8);
                    mediaPlayer8.setVolume(1.0f, 1.0f);
                    MediaPlayer mediaPlayer9 = firstFragment.mediaPlayer;
                    m2.c.b(mediaPlayer9);
                    mediaPlayer9.setLooping(false);
                    MediaPlayer mediaPlayer10 = firstFragment.mediaPlayer;
                    m2.c.b(mediaPlayer10);
                    mediaPlayer10.start();
                    return;
                case 1:
                    firstFragment = this.fragment;
                    m2.c.e("this$0", firstFragment);
                    // The open project is saved before it is replaced by an empty one.
                    ZoomConstants.defaults.save();
                    ZoomConstants.defaults = new MorphDocument();
                    l0.D_2 adapter = firstFragment.getStripView().getAdapter();
                    if (adapter != null) {
                        // Every strip item changed, so the whole list is refreshed.
                        adapter.a.b();
                    }
                    firstFragment.updatePreview();
                    firstFragment.updateControls();
                    return;
                case 2:
                    firstFragment = this.fragment;
                    m2.c.e("this$0", firstFragment);
                    U0.I2.a(firstFragment).g(R.id.thirdFragment);
                    return;
                case 3:
                    firstFragment = this.fragment;
                    m2.c.e("this$0", firstFragment);
                    U0.I2.a(firstFragment).g(R.id.action_SecondFragment);
                    return;
                case 4:
                    firstFragment = this.fragment;
                    m2.c.e("this$0", firstFragment);
                    String[] list = firstFragment.requireActivity().getAssets().list("Audio");
                    // With no asset listing, no dialog is shown.
                    if (list == null) {
                        return;
                    }
                    // -1 means no match yet. It is resolved after the loop.
                    firstFragment.selectedIndex = -1;
                    // Two extra slots hold none at 0 and load at the end. With 3 assets, itemCount
                    // is 5 and load sits at 4.
                    int itemCount = list.length + 2;
                    CharSequence[] charSequenceArr = new CharSequence[itemCount];
                    for (int index = 0; index < itemCount; index++) {
                        charSequenceArr[index] = "";
                    }
                    String audio = ZoomConstants.defaults.audio;
                    String noneLabel = firstFragment.requireActivity().getString(R.string.none);
                    m2.c.d("requireActivity().getString(R.string.none)", noneLabel);
                    charSequenceArr[0] = noneLabel;
                    int length = list.length;
                    int position = 0;
                    while (position < length) {
                        int itemIndex = position + 1;
                        String fileName = list[position];
                        charSequenceArr[itemIndex] = j2.a_2.a(new File(list[position]));
                        // The raw asset name is compared with the saved audio, not the display
                        // label.
                        if (fileName.compareTo(audio) == 0) {
                            firstFragment.selectedIndex = itemIndex;
                        }
                        position = itemIndex;
                    }
                    // After the loop, position equals list.length, so this is the last slot.
                    int loadIndex = 1 + position;
                    String loadLabel = firstFragment.requireActivity().getString(R.string.load);
                    m2.c.d("requireActivity().getString(R.string.load)", loadLabel);
                    charSequenceArr[loadIndex] = loadLabel;
                    // A saved name matching no asset preselects load. An empty one preselects
                    // none.
                    if (firstFragment.selectedIndex == -1) {
                        if (audio.length() == 0) {
                            firstFragment.selectedIndex = 0;
                        } else {
                            firstFragment.selectedIndex = list.length + 1;
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(firstFragment.i());
                    String audioTitle = firstFragment.requireActivity().getString(R.string.audio);
                    m2.c.d("requireActivity().getString(R.string.audio)", audioTitle);
                    builder.setTitle(audioTitle);
                    builder.setSingleChoiceItems(charSequenceArr, firstFragment.selectedIndex, new DialogClickListener(2, firstFragment));
                    // OK reads fragment.selectedIndex, not a click position, so the chosen item
                    // must be stored there.
                    builder.setPositiveButton(firstFragment.L().getString(android.R.string.ok), new DialogClickHandler(firstFragment, list));
                    builder.show();
                    return;
                case 5:
                    androidx.fragment.app.s_2 storageHost = this.fragment;
                    m2.c.e("this$0", storageHost);
                    View storageView = storageHost.G;
                    // Replaces any earlier pending permission request.
                    PermissionHolder.pending = new StoragePermissionRequest(storageHost, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 2, storageView, R.string.strage_manual);
                    return;
                case 6:
                    androidx.fragment.app.s_2 cameraHost = this.fragment;
                    m2.c.e("this$0", cameraHost);
                    View cameraView = cameraHost.G;
                    PermissionHolder.pending = new CameraPermissionRequest(cameraHost, new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, cameraView, cameraHost);
                    return;
                case 7:
                    firstFragment = this.fragment;
                    m2.c.e("this$0", firstFragment);
                    // A null handler means playback is stopped and a non-null one means it runs,
                    // so this button toggles.
                    Handler handler = firstFragment.handler;
                    if (handler == null) {
                        if (handler == null) {
                            Handler newHandler = new Handler();
                            firstFragment.handler = newHandler;
                            // The playback task starts after 1 ms.
                            newHandler.postDelayed(firstFragment.playbackTask, 1L);
                            View rootView = firstFragment.G;
                            if (rootView != null) {
                                ImageButton playButton = (ImageButton) rootView.findViewById(R.id.play);
                                if (playButton != null) {
                                    playButton.setImageResource(R.drawable.baseline_pause_black_24dp);
                                }
                            }
                            View rootView2 = firstFragment.G;
                            ImageButton nextButton;
                            if (rootView2 != null) {
                                nextButton = (ImageButton) rootView2.findViewById(R.id.next);
                            } else {
                                nextButton = null;
                            }
                            if (nextButton != null) {
                                // 4 is View.INVISIBLE, so the step buttons hide during playback
                                // but keep their layout space.
                                nextButton.setVisibility(4);
                            }
                            View rootView3 = firstFragment.G;
                            ImageButton previousButton = null;
                            if (rootView3 != null) {
                                previousButton = (ImageButton) rootView3.findViewById(R.id.previous);
                            }
                            if (previousButton != null) {
                                previousButton.setVisibility(4);
                            }
                            return;
                        }
                        return;
                    }
                    firstFragment.stopPlayback();
                    return;
                case 8:
                    firstFragment = this.fragment;
                    m2.c.e("this$0", firstFragment);
                    // Frames run from 0 to (images - 1) * frameStep - 1 and wrap. With 3 images
                    // and frameStep 10, that range is 0 to 19, and next from 19 gives 0. With
                    // fewer than 2 images the frame stays 0.
                    int nextFrame = firstFragment.currentFrame + 1;
                    firstFragment.currentFrame = nextFrame;
                    if (nextFrame >= (ZoomConstants.defaults.images.size() - 1) * firstFragment.frameStep) {
                        firstFragment.currentFrame = 0;
                    }
                    firstFragment.updatePreview();
                    return;
                default:
                    firstFragment = this.fragment;
                    m2.c.e("this$0", firstFragment);
                    int previousFrame = firstFragment.currentFrame - 1;
                    firstFragment.currentFrame = previousFrame;
                    if (previousFrame < 0) {
                        // In the same example, previous from 0 wraps to 19.
                        firstFragment.currentFrame = ((ZoomConstants.defaults.images.size() - 1) * firstFragment.frameStep) - 1;
                    }
                    firstFragment.updatePreview();
                    return;
            }
        } catch (Throwable thrown) {
            // Any exception, including checked I/O ones from the player or assets, leaves onClick
            // unchecked.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as I/O failures) without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
