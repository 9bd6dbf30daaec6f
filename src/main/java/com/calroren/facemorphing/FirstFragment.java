package com.calroren.facemorphing;

import ui.params.VideoParamsDialog;

import common.PlaybackRunnable;

import tasks.UpdateFrameRunnable;

import app.morph.AppUtils;
import app.morph.DisplayUtils;
import morph.PermissionHelper;

import app.face.features.FirstFragmentClickListener;
import app.face.features.MorphDocument;
import features.PendingRequest;
import features.PermissionDialogListener;
import app.face.features.ProjectResultListener;
import features.StoragePermissionRequest;
import features.StripAdapter;
import app.face.features.SwipeItemCallback;
import app.face.features.ZoomConstants;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.io.FilesKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Shows the morph project: a strip of source images, a preview of the morph at the current frame,
 * and play and step controls. The image list lives in the shared ZoomConstants.defaults document,
 * not in this fragment.
 */
public final class FirstFragment extends Fragment {
    /**
     * Pixel size passed to renderFrame for each preview image.
     */
    public final int previewSize = 320;
    /**
     * Frames between two neighbouring images. Image k sits at frame k * 20, so three images span
     * frames 0 to 40.
     */
    public final int frameStep = 20;

    public MediaPlayer mediaPlayer;
    /**
     * -1 means no strip item is selected.
     */
    public int selectedIndex = -1;
    public int currentFrame;
    public RecyclerView stripView;
    public ItemTouchHelper itemTouchHelper;
    /**
     * Non-null only while playback is running; stopPlayback uses it as the "is playing" test.
     */
    public Handler handler;
    public AppCompatImageView previewView;
    public final PlaybackRunnable playbackTask = new PlaybackRunnable(6, this);

    /**
     * Shows a disabled button at 30% opacity and clears the filter once it is enabled again. Call
     * it after every setEnabled change.
     */
    public static void dimIfDisabled(ImageButton imageButton) {
        Drawable drawable = imageButton.getDrawable();
        // Mutate first so the color filter changes only this button's drawable and not others that
        // share its state.
        drawable.mutate();
        if (imageButton.isEnabled()) {
            drawable.setColorFilter(null);
            return;
        }
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setScale(1.0f, 1.0f, 1.0f, 0.3f);
        drawable.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Returns false in every case, so the menu call is never reported as handled here.
        if (id == R.id.action_params) {
            new VideoParamsDialog().showVideoParams(requireActivity(), null);
        } else if (id == R.id.action_export) {
            // Playback stops before the size check, so it stops even when export is refused.
            stopPlayback();
            // Export needs at least two images to morph between.
            if (ZoomConstants.defaults.images.size() < 2) {
                Toast.makeText(requireContext(), R.string.need_pick_two, Toast.LENGTH_LONG).show();
            } else {
                NavHostFragment.findNavController(this).navigate(R.id.ExportFragment);
            }
        }
        return false;
    }

    @Override
    public final void onActivityResult(int i, int i2, Intent intent) {
        // -1 is Activity.RESULT_OK. Cancelled or failed results go to the superclass unchanged.
        if (i2 != -1) {
            super.onActivityResult(i, i2, intent);
            return;
        }
        // Request 1309 accepts many images. Every URI from a multi-select ClipData, or the single
        // data URI, goes to face detection.
        if (i == 1309) {
            if (intent != null) {
                if (intent.getClipData() != null) {
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        ArrayList arrayList = new ArrayList();
                        int itemCount = clipData.getItemCount();
                        for (int i3 = 0; i3 < itemCount; i3++) {
                            Uri uri = clipData.getItemAt(i3).getUri();
                            arrayList.add(uri);
                        }
                        ZoomConstants.defaults.detectFacesFromList(requireActivity(), arrayList, this);
                        return;
                    }
                    return;
                }
                Uri data = intent.getData();
                if (data != null) {
                    ArrayList arrayList2 = new ArrayList();
                    arrayList2.add(data);
                    ZoomConstants.defaults.detectFacesFromList(requireActivity(), arrayList2, this);
                    return;
                }
                return;
            }
            return;
        }
        // Request 1310 reads the camera photo from the file at AppUtils.outputFolder, not from the
        // intent.
        if (i == 1310) {
            // Rotate the captured photo upright according to its EXIF orientation.
            float f = 0.0f;
            try {
                // Standard EXIF orientation values: 3 means 180°, 6 means 90°, 8 means 270°. Any
                // other value, or a read failure, leaves f at 0 and the file is not touched.
                int attributeInt = new ExifInterface(AppUtils.outputFolder).getAttributeInt("Orientation", 1);
                if (attributeInt == 3) {
                    f = 180.0f;
                } else if (attributeInt == 6) {
                    f = 90.0f;
                } else if (attributeInt == 8) {
                    f = 270.0f;
                }
            } catch (Exception unused) {
            }
            if (f != 0.0f) {
                Bitmap decodeFile = BitmapFactory.decodeFile(AppUtils.outputFolder);
                if (decodeFile != null) {
                    try {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(f, 0.0f, 0.0f);
                        int width = decodeFile.getWidth();
                        int height = decodeFile.getHeight();
                        // Rotating changes the size; a 90° turn of a 4000x3000 photo gives
                        // 3000x4000.
                        Bitmap rotated = Bitmap.createBitmap(decodeFile, 0, 0, width, height, matrix, true);
                        decodeFile.recycle();
                        // Overwrites the source file in place at JPEG quality 75. If decoding,
                        // rotating or writing fails, the error is ignored and the file is passed
                        // on as it is.
                        OutputStream fileOutputStream = new FileOutputStream(new File(AppUtils.outputFolder));
                        rotated.compress(Bitmap.CompressFormat.JPEG, 75, fileOutputStream);
                        fileOutputStream.close();
                    } catch (Exception | OutOfMemoryError e) {
                    }
                }
            }
            // Face detection runs even when no rotation took place.
            ArrayList arrayList3 = new ArrayList();
            arrayList3.add(Uri.fromFile(new File(AppUtils.outputFolder)));
            ZoomConstants.defaults.detectFacesFromList(requireActivity(), arrayList3, this);
            return;
        }
        // Request 1311 uses only the first ClipData item. It goes through detectFacesFromUri, not
        // the list variant.
        if (i == 1311) {
            if (intent != null) {
                if (intent.getClipData() != null) {
                    ClipData clipData2 = intent.getClipData();
                    if (clipData2 != null) {
                        MorphDocument morphDocument = ZoomConstants.defaults;
                        FragmentActivity activity = requireActivity();
                        Uri uri2 = clipData2.getItemAt(0).getUri();
                        morphDocument.detectFacesFromUri(activity, uri2, this);
                        return;
                    }
                    return;
                }
                Uri data2 = intent.getData();
                if (data2 != null) {
                    ZoomConstants.defaults.detectFacesFromUri(requireActivity(), data2, this);
                    return;
                }
                return;
            }
            return;
        }
        super.onActivityResult(i, i2, intent);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_first, menu);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_first, viewGroup, false);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The player is released whether or not it is playing; stop() is called first only when it
        // is playing. The field is nulled so it is never released twice.
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                MediaPlayer mediaPlayer2 = this.mediaPlayer;
                mediaPlayer2.stop();
                MediaPlayer mediaPlayer3 = this.mediaPlayer;
                mediaPlayer3.release();
                this.mediaPlayer = null;
            } else {
                MediaPlayer mediaPlayer4 = this.mediaPlayer;
                mediaPlayer4.release();
                this.mediaPlayer = null;
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        // Only the request stored in PermissionHelper.pendingRequest is handled, and only if its
        // code matches. Any other result is ignored.
        PendingRequest pendingRequest = PermissionHelper.pendingRequest;
        if (pendingRequest == null || pendingRequest.requestCode != i) {
            return;
        }
        boolean denied = false;
        for (int i2 = 0; i2 < strArr.length; i2++) {
            // 0 is PackageManager.PERMISSION_GRANTED. One denial shows the dialog and the request
            // does not proceed. An empty result array counts as granted.
            if (iArr[i2] != 0) {
                denied = true;
                break;
            }
        }
        if (denied) {
            Activity activity = getActivity();
            PermissionDialogListener listener = new PermissionDialogListener(1);
            new AlertDialog.Builder(activity).setTitle(activity.getTitle()).setMessage(R.string.need_storage).setPositiveButton(android.R.string.ok, listener).show();
            return;
        }
        PendingRequest pendingRequest2 = PermissionHelper.pendingRequest;
        pendingRequest2.proceed(this);
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // onViewCreated reads both keys back. The document is reloaded from its directory rather
        // than saved into the bundle.
        bundle.putInt("curFrame", this.currentFrame);
        MorphDocument morphDocument = ZoomConstants.defaults;
        bundle.putString("docPath", morphDocument.directory);
    }

    /**
     * Call this after images are added or removed. It moves the preview to the last image; for 4
     * images that is currentIndex 3 and frame 60.
     */
    public final void refreshStrip() {
        RecyclerView.Adapter adapter = getStripView().getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // previewView is null until onViewCreated, so the preview is only moved once the view
        // exists.
        if (this.previewView != null) {
            ZoomConstants.defaults.currentIndex = ZoomConstants.defaults.images.size() - 1;
            this.currentFrame = ZoomConstants.defaults.currentIndex * this.frameStep;
            updatePreview();
        }
        updateControls();
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        getParentFragmentManager().setFragmentResultListener("openProject", this, new ProjectResultListener(this, 0)::invoke);
        getParentFragmentManager().setFragmentResultListener("editImage", this, new ProjectResultListener(this, 1)::invoke);

        // Restore before the controls are built, so that updateControls and updatePreview below
        // see the reloaded document and frame.
        if (bundle != null) {
            this.currentFrame = bundle.getInt("curFrame");
            MorphDocument morphDocument = ZoomConstants.defaults;
            String string = bundle.getString("docPath");
            if (string != null) {
                morphDocument.load(string);
            }
        }
        ImageButton imageButton2 = (ImageButton) view.findViewById(R.id.add);
        imageButton2.setOnClickListener(new FirstFragmentClickListener(this, 1));

        ImageButton imageButton3 = (ImageButton) view.findViewById(R.id.help);
        imageButton3.setOnClickListener(new FirstFragmentClickListener(this, 2));

        ImageButton imageButton4 = (ImageButton) view.findViewById(R.id.delete);
        imageButton4.setOnClickListener(new FirstFragmentClickListener(this, 3));

        ImageButton imageButton5 = (ImageButton) view.findViewById(R.id.book);
        imageButton5.setOnClickListener(new FirstFragmentClickListener(this, 4));

        ImageButton imageButton6 = (ImageButton) view.findViewById(R.id.save);
        imageButton6.setOnClickListener(new FirstFragmentClickListener(this, 5));

        ImageButton imageButton7 = (ImageButton) view.findViewById(R.id.edit);
        imageButton7.setOnClickListener(new FirstFragmentClickListener(this, 6));

        View stripRoot = view.findViewById(R.id.strip);
        this.stripView = (RecyclerView) stripRoot;

        // 0 is RecyclerView.HORIZONTAL, so the strip scrolls sideways.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), 0, false);
        getStripView().setLayoutManager(layoutManager);

        StripAdapter stripAdapter = new StripAdapter(getContext(), this);
        stripAdapter.fragment = this;

        getStripView().setAdapter(stripAdapter);

        SwipeItemCallback callback = new SwipeItemCallback(stripAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        this.itemTouchHelper = touchHelper;
        touchHelper.attachToRecyclerView(getStripView());
        View previewImage = view.findViewById(R.id.previewImage);
        this.previewView = (AppCompatImageView) previewImage;

        ImageButton play = (ImageButton) view.findViewById(R.id.play);
        play.setOnClickListener(new FirstFragmentClickListener(this, 7));

        ImageButton rewind = (ImageButton) view.findViewById(R.id.rewind);
        rewind.setOnClickListener(new FirstFragmentClickListener(this, 8));

        ImageButton nextFrame = (ImageButton) view.findViewById(R.id.nextFrame);
        nextFrame.setOnClickListener(new FirstFragmentClickListener(this, 9));

        ImageButton rename = (ImageButton) view.findViewById(R.id.rename);
        rename.setOnClickListener(new FirstFragmentClickListener(this, 0));
        // The export screen hides the feedback button; it shows again with this screen.
        requireActivity().findViewById(R.id.fab_dice).setVisibility(View.VISIBLE);

        // Controls are set up only after all views and the strip adapter exist, because
        // updateControls reads them.
        updateControls();
        updatePreview();

        // An image shared from another app arrives in the launching intent. It is stored as a
        // pending storage permission request; when access is granted, the request proceeds through
        // onRequestPermissionsResult.
        // The shared Uris are taken out of the intent, so a view created again (or a recreated
        // activity, bundle != null) does not import them twice.
        if (getActivity() != null && bundle == null) {
            Intent intent = requireActivity().getIntent();
            Bundle extras = intent.getExtras();
            String action = intent.getAction();
            intent.getType();
            if ("android.intent.action.SEND".equals(action) && extras != null && extras.containsKey("android.intent.extra.STREAM")) {
                try {
                    Uri uri = (Uri) extras.getParcelable("android.intent.extra.STREAM");
                    if (uri != null) {
                        ArrayList arrayList2 = new ArrayList();
                        arrayList2.add(uri);
                        View findViewById = requireView().findViewById(R.id.coordinator);
                        PermissionHelper.pendingRequest = new StoragePermissionRequest(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, findViewById, this, arrayList2);
                    }
                } catch (Throwable unused) {
                }
            }
            if ("android.intent.action.SEND_MULTIPLE".equals(action)) {
                ArrayList parcelableArrayListExtra = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                // Null entries are skipped. An empty or missing list creates no request.
                if (parcelableArrayListExtra != null && parcelableArrayListExtra.size() > 0) {
                    try {
                        ArrayList arrayList3 = new ArrayList();
                        for (Parcelable parcelable : (ArrayList<Parcelable>) parcelableArrayListExtra) {
                            Uri uri2 = (Uri) parcelable;
                            if (uri2 != null) {
                                arrayList3.add(uri2);
                            }
                        }
                        View findViewById2 = requireView().findViewById(R.id.coordinator);
                        PermissionHelper.pendingRequest = new StoragePermissionRequest(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, findViewById2, this, arrayList3);
                    } catch (Exception unused2) {
                    }
                }
            }
            intent.removeExtra("android.intent.extra.STREAM");
        }
    }

    /**
     * Runs after each step of an import: hides the progress view shown when it started and
     * refreshes the strip, the preview and the controls.
     */
    public final void dismissProgress() {
        View view = getView();
        View progressView = view != null ? view.findViewById(R.id.progressView) : null;
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        refreshStrip();
    }

    public final RecyclerView getStripView() {
        return this.stripView;
    }

    /**
     * Hides R.id.overlay. setOverlayVisible controls the separate R.id.overlayView.
     */
    public final void hideOverlay() {
        View view = getView();
        View findViewById = view != null ? view.findViewById(R.id.overlay) : null;
        if (findViewById != null) {
            findViewById.setVisibility(4);
        }
    }

    public final void setOverlayVisible(boolean z) {
        View view = getView();
        View findViewById = view != null ? view.findViewById(R.id.overlayView) : null;
        if (findViewById != null) {
            // 4 is View.INVISIBLE, so the view keeps its place in the layout.
            findViewById.setVisibility(z ? 0 : 4);
        }
        View view2 = getView();
        if (view2 != null) {
            view2.invalidate();
        }
    }

    public final void stopPlayback() {
        // Does nothing if playback is not running. Otherwise it cancels the pending playback task
        // and puts back the play icon and the step buttons.
        if (this.handler != null) {
            Handler handler = this.handler;
            handler.removeCallbacks(playbackTask);
            this.handler = null;
            View view = getView();
            if (view != null) {
                ImageView findViewById = (ImageButton) view.findViewById(R.id.play);
                if (findViewById != null) {
                    findViewById.setImageResource(R.drawable.ic_play);
                }
            }
            View view2 = getView();
            View findViewById2 = view2 != null ? (ImageButton) view2.findViewById(R.id.rewind) : null;
            if (findViewById2 != null) {
                findViewById2.setVisibility(View.VISIBLE);
            }
            View view3 = getView();
            View findViewById3 = view3 != null ? (ImageButton) view3.findViewById(R.id.nextFrame) : null;
            if (findViewById3 != null) {
                findViewById3.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the controls for three states. With no images only the overlay shows and add, delete
     * and book are disabled. With one image the strip shows but the playback buttons stay hidden.
     * With two or more everything shows and the overlay is hidden.
     */
    public final void updateControls() {
        View view = getView();
        // Called before the view exists or after it is gone, this does nothing.
        if (view == null) {
            return;
        }
        ImageButton imageButton = (ImageButton) requireView().findViewById(R.id.rewind);
        ImageButton imageButton2 = (ImageButton) requireView().findViewById(R.id.play);
        ImageButton imageButton3 = (ImageButton) requireView().findViewById(R.id.nextFrame);
        ImageButton imageButton4 = (ImageButton) requireView().findViewById(R.id.add);
        ImageButton imageButton5 = (ImageButton) requireView().findViewById(R.id.help);
        ImageButton imageButton6 = (ImageButton) requireView().findViewById(R.id.delete);
        ImageButton imageButton7 = (ImageButton) requireView().findViewById(R.id.book);
        ImageButton imageButton8 = (ImageButton) requireView().findViewById(R.id.rename);
        TextView textView = (TextView) requireView().findViewById(R.id.title);
        ImageView imageView = (ImageView) requireView().findViewById(R.id.titleIcon);

        if (ZoomConstants.defaults.images.size() == 0) {
            imageButton.setVisibility(View.INVISIBLE);
            imageButton2.setVisibility(View.INVISIBLE);
            imageButton3.setVisibility(View.INVISIBLE);
            imageButton8.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.INVISIBLE);
            getStripView().setVisibility(View.INVISIBLE);
            imageButton4.setEnabled(false);
            dimIfDisabled(imageButton4);
            imageButton6.setEnabled(false);
            dimIfDisabled(imageButton6);
            imageButton7.setEnabled(false);
            dimIfDisabled(imageButton7);
            setOverlayVisible(true);
        } else if (ZoomConstants.defaults.images.size() < 2) {
            imageButton.setVisibility(View.INVISIBLE);
            imageButton2.setVisibility(View.INVISIBLE);
            imageButton3.setVisibility(View.INVISIBLE);
            imageButton8.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            getStripView().setVisibility(View.VISIBLE);
            imageButton4.setEnabled(true);
            dimIfDisabled(imageButton4);
            imageButton6.setEnabled(true);
            dimIfDisabled(imageButton6);
            imageButton7.setEnabled(true);
            dimIfDisabled(imageButton7);
            setOverlayVisible(true);
        } else {
            imageButton.setVisibility(View.VISIBLE);
            imageButton2.setVisibility(View.VISIBLE);
            imageButton3.setVisibility(View.VISIBLE);
            imageButton8.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            getStripView().setVisibility(View.VISIBLE);
            imageButton4.setEnabled(true);
            dimIfDisabled(imageButton4);
            imageButton6.setEnabled(true);
            dimIfDisabled(imageButton6);
            imageButton7.setEnabled(true);
            dimIfDisabled(imageButton7);
            setOverlayVisible(false);
        }
        // With no title the rename button is hidden whatever the image count set above. The screen
        // then shows a generic project name instead of the file's display name.
        if (ZoomConstants.defaults.title.length() == 0) {
            imageButton8.setVisibility(View.INVISIBLE);
            textView.setText(requireContext().getString(R.string.active_project));
            return;
        }
        imageButton8.setVisibility(View.VISIBLE);
        textView.setText(FilesKt.getNameWithoutExtension(new File(ZoomConstants.defaults.title)));
    }

    /**
     * Renders the morph at currentFrame. The fraction is frame / ((images - 1) * frameStep); with
     * 3 images and frame 30 that is 30 / 40 = 0.75.
     */
    public final void updatePreview() {
        // With no images the preview is cleared and currentIndex is reset to -1.
        if (ZoomConstants.defaults.images.size() == 0) {
            AppCompatImageView imageView = this.previewView;
            imageView.setImageBitmap(null);
            View view = this.previewView;
            view.invalidate();
            ZoomConstants.defaults.currentIndex = -1;
            return;
        }
        // Rendering is skipped while the fragment has no context.
        if (getContext() != null) {
            float position = (float) this.currentFrame;
            int size = ZoomConstants.defaults.images.size() - 1;
            int step = this.frameStep;
            AppCompatImageView imageView = this.previewView;
            Bitmap bitmap = ZoomConstants.defaults.renderFrame(position / ((float) (size * step)), this.previewSize, false, false, DisplayUtils.getScale(requireContext()));
            imageView.setImageBitmap(bitmap);
            View view2 = this.previewView;
            view2.postInvalidate();

            MorphDocument morphDocument = ZoomConstants.defaults;
            int i = morphDocument.currentIndex;
            // Integer division gives the image the frame has reached; frame 30 with step 20 gives
            // index 1. The UI update is posted only when the index changes.
            morphDocument.currentIndex = this.currentFrame / step;
            if (i != morphDocument.currentIndex) {
                requireActivity().runOnUiThread(new UpdateFrameRunnable(i, 1, this));
            }
        }
    }
}
