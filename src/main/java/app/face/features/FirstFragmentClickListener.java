/*
 * Click handler for the main screen, with the action chosen by kind. The actions are audio
 * preview, new project, navigation to two other screens, the audio picker dialog, storage and
 * camera permission requests, animation play/stop, and single-frame stepping. Most branches read
 * or replace the shared document in ZoomConstants.defaults and then ask the fragment to refresh
 * its strip, preview or controls. Checked exceptions from media and asset I/O are rethrown
 * unchecked through rethrow, so they propagate out of onClick.
 */
package app.face.features;

import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.facedetect.DialogClickListener;
import kotlin.jvm.internal.Intrinsics;

import features.StoragePermissionRequest;

import morph.PermissionHelper;

import com.calroren.facemorphing.FirstFragment;
import com.calroren.facemorphing.R;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

public final class FirstFragmentClickListener implements View.OnClickListener {
    public final int kind;
    public final FirstFragment fragment;

    public FirstFragmentClickListener(FirstFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        FirstFragment firstFragment;
        try {
            switch (this.kind) {
                case 0:
                    firstFragment = this.fragment;
                    Intrinsics.checkNotNullParameter(firstFragment, "this$0");
                    // Kind 0 toggles audio. An existing player is always released; if it was
                    // playing, that stop is the whole action. Otherwise a new player is built for
                    // the current title.
                    MediaPlayer mediaPlayer = firstFragment.mediaPlayer;
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            MediaPlayer mediaPlayer2 = firstFragment.mediaPlayer;
                            Intrinsics.checkNotNull(mediaPlayer2);
                            mediaPlayer2.stop();
                            MediaPlayer mediaPlayer3 = firstFragment.mediaPlayer;
                            Intrinsics.checkNotNull(mediaPlayer3);
                            mediaPlayer3.release();
                            firstFragment.mediaPlayer = null;
                            return;
                        }
                        MediaPlayer mediaPlayer4 = firstFragment.mediaPlayer;
                        Intrinsics.checkNotNull(mediaPlayer4);
                        mediaPlayer4.release();
                        firstFragment.mediaPlayer = null;
                    }
                    String name = ZoomConstants.defaults.title;
                    // With an empty title or no project directory there is nothing to play.
                    if (name.length() == 0 || ZoomConstants.defaults.directory == null) {
                        return;
                    }
                    firstFragment.mediaPlayer = new MediaPlayer();
                    String directory = ZoomConstants.defaults.directory;
                    Intrinsics.checkNotNull(directory);
                    // A path inside the project directory is played from disk, anything else from the bundled assets.
                    if (StringsKt.indexOf(name, directory, 0, false) == 0) {
                        MediaPlayer mediaPlayer5 = firstFragment.mediaPlayer;
                        Intrinsics.checkNotNull(mediaPlayer5);
                        mediaPlayer5.setDataSource(name);
                    } else {
                        MediaPlayer mediaPlayer6 = firstFragment.mediaPlayer;
                        Intrinsics.checkNotNull(mediaPlayer6);
                        // MediaPlayer lets the caller close the asset descriptor once
                        // setDataSource returns, so try-with-resources closes it here.
                        try (AssetFileDescriptor fd = firstFragment.requireActivity().getAssets().openFd("Audio/".concat(name))) {
                            mediaPlayer6.setDataSource(fd);
                        }
                    }
                    MediaPlayer mediaPlayer7 = firstFragment.mediaPlayer;
                    Intrinsics.checkNotNull(mediaPlayer7);
                    // prepare is synchronous, so start runs only once the source is ready; an
                    // unreadable file throws here.
                    mediaPlayer7.prepare();
                    MediaPlayer mediaPlayer8 = firstFragment.mediaPlayer;
                    Intrinsics.checkNotNull(mediaPlayer8);
                    mediaPlayer8.setVolume(1.0f, 1.0f);
                    MediaPlayer mediaPlayer9 = firstFragment.mediaPlayer;
                    Intrinsics.checkNotNull(mediaPlayer9);
                    mediaPlayer9.setLooping(false);
                    MediaPlayer mediaPlayer10 = firstFragment.mediaPlayer;
                    Intrinsics.checkNotNull(mediaPlayer10);
                    mediaPlayer10.start();
                    return;
                case 1:
                    firstFragment = this.fragment;
                    Intrinsics.checkNotNullParameter(firstFragment, "this$0");
                    // Kind 1 saves the current project before replacing it with an empty document,
                    // then refreshes the whole strip because every item changed.
                    ZoomConstants.defaults.save();
                    ZoomConstants.defaults = new MorphDocument();
                    RecyclerView.Adapter adapter = firstFragment.getStripView().getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    firstFragment.updatePreview();
                    firstFragment.updateControls();
                    return;
                case 2:
                    firstFragment = this.fragment;
                    Intrinsics.checkNotNullParameter(firstFragment, "this$0");
                    NavHostFragment.findNavController(firstFragment).navigate(R.id.thirdFragment);
                    return;
                case 3:
                    firstFragment = this.fragment;
                    Intrinsics.checkNotNullParameter(firstFragment, "this$0");
                    NavHostFragment.findNavController(firstFragment).navigate(R.id.action_SecondFragment);
                    return;
                case 4:
                    firstFragment = this.fragment;
                    Intrinsics.checkNotNullParameter(firstFragment, "this$0");
                    // Kind 4 builds the audio picker, whose labels follow the index layout that
                    // DialogClickHandler decodes. A missing Audio asset folder ends the action
                    // silently.
                    String[] list = firstFragment.requireActivity().getAssets().list("Audio");
                    if (list == null) {
                        return;
                    }
                    // -1 means the stored title has not matched any asset yet.
                    firstFragment.selectedIndex = -1;
                    int itemCount = list.length + 2;
                    CharSequence[] labels = new CharSequence[itemCount];
                    for (int index = 0; index < itemCount; index++) {
                        labels[index] = "";
                    }
                    String audio = ZoomConstants.defaults.title;
                    String noneLabel = firstFragment.requireActivity().getString(R.string.none);
                    Intrinsics.checkNotNullExpressionValue(noneLabel, "requireActivity().getString(R.string.none)");
                    labels[0] = noneLabel;
                    int length = list.length;
                    int position = 0;
                    while (position < length) {
                        int itemIndex = position + 1;
                        String fileName = list[position];
                        labels[itemIndex] = FilesKt.getNameWithoutExtension(new File(list[position]));
                        // The match uses the full asset file name, extension included, although
                        // the label shows the name without it.
                        if (fileName.compareTo(audio) == 0) {
                            firstFragment.selectedIndex = itemIndex;
                        }
                        position = itemIndex;
                    }
                    // After the loop, position equals list.length, so load sits in the last slot.
                    // For example, 3 files give 5 labels with load at index 4.
                    int loadIndex = 1 + position;
                    String loadLabel = firstFragment.requireActivity().getString(R.string.load);
                    Intrinsics.checkNotNullExpressionValue(loadLabel, "requireActivity().getString(R.string.load)");
                    labels[loadIndex] = loadLabel;
                    // When no asset matched, an empty title selects none and any other title
                    // selects load.
                    if (firstFragment.selectedIndex == -1) {
                        if (audio.length() == 0) {
                            firstFragment.selectedIndex = 0;
                        } else {
                            firstFragment.selectedIndex = list.length + 1;
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(firstFragment.getContext());
                    String audioTitle = firstFragment.requireActivity().getString(R.string.audio);
                    Intrinsics.checkNotNullExpressionValue(audioTitle, "requireActivity().getString(R.string.audio)");
                    builder.setTitle(audioTitle);
                    // The item listener and the OK handler share firstFragment.selectedIndex,
                    // which the OK handler reads when the dialog is confirmed.
                    builder.setSingleChoiceItems(labels, firstFragment.selectedIndex, new DialogClickListener(2, firstFragment));
                    builder.setPositiveButton(firstFragment.requireContext().getString(android.R.string.ok), new DialogClickHandler(firstFragment, list));
                    builder.show();
                    return;
                case 5:
                    Fragment storageHost = this.fragment;
                    Intrinsics.checkNotNullParameter(storageHost, "this$0");
                    View storageView = storageHost.getView();
                    // Kinds 5 and 6 store a new request in PermissionHelper.pendingRequest,
                    // replacing any earlier one.
                    PermissionHelper.pendingRequest = new StoragePermissionRequest(storageHost, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 2, storageView, R.string.strage_manual);
                    return;
                case 6:
                    Fragment cameraHost = this.fragment;
                    Intrinsics.checkNotNullParameter(cameraHost, "this$0");
                    View cameraView = cameraHost.getView();
                    PermissionHelper.pendingRequest = new CameraPermissionRequest(cameraHost, new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, cameraView, cameraHost);
                    return;
                case 7:
                    firstFragment = this.fragment;
                    Intrinsics.checkNotNullParameter(firstFragment, "this$0");
                    // Kind 7 toggles the animation. A null handler means stopped, so a handler is
                    // created and playbackTask is posted after 1 ms; otherwise stopPlayback is
                    // called.
                    Handler handler = firstFragment.handler;
                    if (handler == null) {
                        if (handler == null) {
                            Handler newHandler = new Handler();
                            firstFragment.handler = newHandler;
                            newHandler.postDelayed(firstFragment.playbackTask, 1L);
                            // While playing, the play button shows the pause icon and the two
                            // frame-step buttons are hidden. Each lookup tolerates a missing root
                            // view or button.
                            View rootView = firstFragment.getView();
                            if (rootView != null) {
                                ImageButton playButton = (ImageButton) rootView.findViewById(R.id.play);
                                if (playButton != null) {
                                    playButton.setImageResource(R.drawable.baseline_pause_black_24dp);
                                }
                            }
                            View rootView2 = firstFragment.getView();
                            ImageButton nextButton;
                            if (rootView2 != null) {
                                nextButton = (ImageButton) rootView2.findViewById(R.id.rewind);
                            } else {
                                nextButton = null;
                            }
                            if (nextButton != null) {
                                nextButton.setVisibility(View.INVISIBLE);
                            }
                            View rootView3 = firstFragment.getView();
                            ImageButton previousButton = null;
                            if (rootView3 != null) {
                                previousButton = (ImageButton) rootView3.findViewById(R.id.nextFrame);
                            }
                            if (previousButton != null) {
                                previousButton.setVisibility(View.INVISIBLE);
                            }
                            return;
                        }
                        return;
                    }
                    firstFragment.stopPlayback();
                    return;
                case 8:
                    firstFragment = this.fragment;
                    Intrinsics.checkNotNullParameter(firstFragment, "this$0");
                    // Kind 8 steps one frame forward. There are (images - 1) * frameStep frames,
                    // and reaching that count wraps to 0: with 3 images and frameStep 10, frames
                    // run 0..19 and next from 19 gives 0. With one image or none the bound is 0 or
                    // less, so the frame always resets to 0.
                    int nextFrame = firstFragment.currentFrame + 1;
                    firstFragment.currentFrame = nextFrame;
                    if (nextFrame >= (ZoomConstants.defaults.images.size() - 1) * firstFragment.frameStep) {
                        firstFragment.currentFrame = 0;
                    }
                    firstFragment.updatePreview();
                    return;
                default:
                    firstFragment = this.fragment;
                    Intrinsics.checkNotNullParameter(firstFragment, "this$0");
                    // Any other kind steps one frame back.
                    int previousFrame = firstFragment.currentFrame - 1;
                    firstFragment.currentFrame = previousFrame;
                    if (previousFrame < 0) {
                        // In the same example, previous from 0 wraps to 19; with fewer than 2
                        // images it stays 0.
                        firstFragment.currentFrame = Math.max(0, ((ZoomConstants.defaults.images.size() - 1) * firstFragment.frameStep) - 1);
                    }
                    firstFragment.updatePreview();
                    return;
            }
        } catch (Throwable thrown) {
            // The thrown value keeps its own type; checked exceptions pass through unwrapped.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as I/O failures) without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
