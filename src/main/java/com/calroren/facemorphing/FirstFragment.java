/*
 * Drives the main editing screen around the shared document in ZoomConstants.defaults, whose image
 * list, current index, title and directory are read and changed here. Images arrive from picker,
 * camera or share intents and go to the document's face detection with this fragment as callback;
 * dismissProgress then calls refreshStrip, which jumps to the last image, redraws the preview and
 * updates the controls. The playback position is kept in frames: each image spans frameStep
 * frames, so currentFrame / frameStep is the document's current index. The options menu opens the
 * video parameter dialog or navigates to export.
 */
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
import android.content.pm.PackageManager;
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
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.io.FilesKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class FirstFragment extends Fragment {
    /**
     * Passed as the size argument to the document's renderFrame call in updatePreview.
     */
    public final int previewSize = 320;
    /**
     * Frames between two neighbouring images. With 3 images the last frame is 2 * 20 = 40, and
     * frame 30 lies between images 1 and 2, at 30 / 40 = 0.75 of the whole morph.
     */
    public final int frameStep = 20;

    public MediaPlayer mediaPlayer;
    public int selectedIndex = -1;
    /**
     * Playback position in frames. It is saved under "curFrame" and restored in onViewCreated.
     */
    public int currentFrame;
    public RecyclerView stripView;
    public ItemTouchHelper itemTouchHelper;
    /**
     * stopPlayback treats a non-null handler as running playback: it removes playbackTask from it
     * and then clears it.
     */
    public Handler handler;
    public AppCompatImageView previewView;
    public final PlaybackRunnable playbackTask = new PlaybackRunnable(6, this);

    /**
     * Must run after setEnabled, because it reads isEnabled. mutate() gives this drawable its own
     * state, so the filter does not change other users of the same resource. A disabled button's
     * alpha is scaled to 0.3; an enabled one loses any filter.
     */
    public static void dimIfDisabled(ImageButton imageButton) {
        Drawable drawable = imageButton.getDrawable();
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
        if (id == R.id.action_params) {
            new VideoParamsDialog().showVideoParams(requireActivity(), null);
        } else if (id == R.id.action_export) {
            // Playback is stopped before the export check, so it does not keep running while the
            // export screen opens.
            stopPlayback();
            // With fewer than two images a toast is shown and the screen stays.
            if (ZoomConstants.defaults.images.size() < 2) {
                Toast.makeText(requireContext(), R.string.need_pick_two, Toast.LENGTH_LONG).show();
            } else {
                NavHostFragment.findNavController(this).navigate(R.id.ExportFragment);
            }
        }
        // Returning false even for handled items lets normal menu processing go on elsewhere.
        return false;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results go to the superclass unchanged.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        // Picker result: a multi-select result carries ClipData, a single pick carries getData.
        // Either way all Uris go to detectFacesFromList. A null intent does nothing.
        if (requestCode == 1309) {
            if (intent != null) {
                if (intent.getClipData() != null) {
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        ArrayList uris = new ArrayList();
                        int itemCount = clipData.getItemCount();
                        for (int i = 0; i < itemCount; i++) {
                            uris.add(clipData.getItemAt(i).getUri());
                        }
                        ZoomConstants.defaults.detectFacesFromList(requireActivity(), uris, this);
                        return;
                    }
                    return;
                }
                Uri data = intent.getData();
                if (data != null) {
                    ArrayList uris = new ArrayList();
                    uris.add(data);
                    ZoomConstants.defaults.detectFacesFromList(requireActivity(), uris, this);
                    return;
                }
                return;
            }
            return;
        }
        // Request 1310 reads the camera photo from the file at AppUtils.photoPath, not from the
        // intent.
        if (requestCode == 1310) {
            // Rotate the captured photo upright according to its EXIF orientation.
            float degrees = 0.0f;
            try {
                // Any other orientation, or a read failure, leaves degrees at 0 and the file is not
                // touched.
                int orientation = new ExifInterface(AppUtils.photoPath).getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    degrees = 180.0f;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    degrees = 90.0f;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    degrees = 270.0f;
                }
            } catch (Exception unused) {
            }
            if (degrees != 0.0f) {
                Bitmap photo = BitmapFactory.decodeFile(AppUtils.photoPath);
                if (photo != null) {
                    try {
                        Matrix matrix = new Matrix();
                        // createBitmap moves the rotated image back into positive coordinates, so
                        // rotating about the origin is fine. A 4000x3000 photo at 90 degrees
                        // becomes 3000x4000.
                        matrix.postRotate(degrees, 0.0f, 0.0f);
                        int width = photo.getWidth();
                        int height = photo.getHeight();
                        Bitmap rotated = Bitmap.createBitmap(photo, 0, 0, width, height, matrix, true);
                        // The source bitmap is freed before the rotated copy is written, so both
                        // are not held while compressing.
                        photo.recycle();
                        // The rotated pixels overwrite the photo file as JPEG at quality 75, so
                        // detection below reads the upright image.
                        OutputStream fileOutputStream = new FileOutputStream(new File(AppUtils.photoPath));
                        rotated.compress(Bitmap.CompressFormat.JPEG, 75, fileOutputStream);
                        fileOutputStream.close();
                    } catch (Exception | OutOfMemoryError e) {
                    }
                }
            }
            // The photo file is imported whether or not it was rotated.
            ArrayList uris = new ArrayList();
            uris.add(Uri.fromFile(new File(AppUtils.photoPath)));
            ZoomConstants.defaults.detectFacesFromList(requireActivity(), uris, this);
            return;
        }
        // Only one image is taken: the first ClipData item or getData. It goes to
        // detectFacesFromUri instead of the list route.
        if (requestCode == 1311) {
            if (intent != null) {
                if (intent.getClipData() != null) {
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        ZoomConstants.defaults.detectFacesFromUri(requireActivity(), clipData.getItemAt(0).getUri(), this);
                        return;
                    }
                    return;
                }
                Uri data = intent.getData();
                if (data != null) {
                    ZoomConstants.defaults.detectFacesFromUri(requireActivity(), data, this);
                    return;
                }
                return;
            }
            return;
        }
        // Other request codes go to the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without this the menu callbacks in this class would not be called.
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
        // Stops the player only if it is playing, but always releases it and clears the field, so
        // the next use must create a new player.
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            } else {
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The pending request is one static slot. Results for another request code, or with
        // nothing pending, are ignored.
        PendingRequest pendingRequest = PermissionHelper.pendingRequest;
        if (pendingRequest == null || pendingRequest.requestCode != requestCode) {
            return;
        }
        boolean denied = false;
        for (int i = 0; i < permissions.length; i++) {
            // One denial shows the dialog and the request does not proceed. An empty result array
            // counts as granted.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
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
        // Every permission was granted, so the stored request continues with this fragment. The
        // slot is not cleared here.
        PermissionHelper.pendingRequest.proceed(this);
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // Keys must match the ones read in onViewCreated. The document is restored later by
        // reloading from its directory.
        bundle.putInt("curFrame", this.currentFrame);
        bundle.putString("docPath", ZoomConstants.defaults.directory);
    }

    /**
     * Selects the last image: with 4 images the index becomes 3 and the frame 3 * 20 = 60. With no
     * images the index briefly becomes -1 and the frame -20, then updatePreview resets the index
     * to -1 and clears the preview. Before previewView exists, only the adapter and controls are
     * refreshed.
     */
    public final void refreshStrip() {
        RecyclerView.Adapter adapter = getStripView().getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (this.previewView != null) {
            ZoomConstants.defaults.currentIndex = ZoomConstants.defaults.images.size() - 1;
            this.currentFrame = ZoomConstants.defaults.currentIndex * this.frameStep;
            updatePreview();
        }
        updateControls();
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        // Registered with this fragment as lifecycle owner, so results are delivered only while it
        // is at least started and the listeners go away with it. The two listeners differ only in
        // the integer passed.
        getParentFragmentManager().setFragmentResultListener("openProject", this, new ProjectResultListener(this, 0)::invoke);
        getParentFragmentManager().setFragmentResultListener("editImage", this, new ProjectResultListener(this, 1)::invoke);

        // After recreation the frame and document are restored before the controls and preview are
        // built below, so these see the reloaded images.
        if (bundle != null) {
            this.currentFrame = bundle.getInt("curFrame");
            String docPath = bundle.getString("docPath");
            if (docPath != null) {
                ZoomConstants.defaults.load(docPath);
            }
        }
        ImageButton add = (ImageButton) view.findViewById(R.id.add);
        add.setOnClickListener(new FirstFragmentClickListener(this, 1));

        ImageButton help = (ImageButton) view.findViewById(R.id.help);
        help.setOnClickListener(new FirstFragmentClickListener(this, 2));

        ImageButton delete = (ImageButton) view.findViewById(R.id.delete);
        delete.setOnClickListener(new FirstFragmentClickListener(this, 3));

        ImageButton book = (ImageButton) view.findViewById(R.id.book);
        book.setOnClickListener(new FirstFragmentClickListener(this, 4));

        ImageButton save = (ImageButton) view.findViewById(R.id.save);
        save.setOnClickListener(new FirstFragmentClickListener(this, 5));

        ImageButton edit = (ImageButton) view.findViewById(R.id.edit);
        edit.setOnClickListener(new FirstFragmentClickListener(this, 6));

        // Assigned before any getStripView call below, which would otherwise return null.
        this.stripView = (RecyclerView) view.findViewById(R.id.strip);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        getStripView().setLayoutManager(layoutManager);

        StripAdapter stripAdapter = new StripAdapter(getContext(), this);
        stripAdapter.fragment = this;

        getStripView().setAdapter(stripAdapter);

        // The swipe callback works on the adapter. The ItemTouchHelper is kept in a field and
        // attached to the strip.
        SwipeItemCallback callback = new SwipeItemCallback(stripAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        this.itemTouchHelper = touchHelper;
        touchHelper.attachToRecyclerView(getStripView());
        // updatePreview dereferences previewView, so it must be assigned before the calls below.
        this.previewView = (AppCompatImageView) view.findViewById(R.id.previewImage);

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
            // A single shared image comes as a Uri under EXTRA_STREAM. A non-Uri value throws and
            // is ignored by the catch.
            if ("android.intent.action.SEND".equals(action) && extras != null && extras.containsKey("android.intent.extra.STREAM")) {
                try {
                    Uri uri = (Uri) extras.getParcelable("android.intent.extra.STREAM");
                    if (uri != null) {
                        ArrayList uris = new ArrayList();
                        uris.add(uri);
                        View coordinator = requireView().findViewById(R.id.coordinator);
                        // A later share replaces any earlier pending request, since there is only
                        // one slot.
                        PermissionHelper.pendingRequest = new StoragePermissionRequest(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, coordinator, this, uris);
                    }
                } catch (Throwable unused) {
                }
            }
            // Multiple shared images: null entries are skipped, and a non-Uri entry fails the cast
            // inside the try, so that share is dropped.
            if ("android.intent.action.SEND_MULTIPLE".equals(action)) {
                ArrayList streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                if (streams != null && streams.size() > 0) {
                    try {
                        ArrayList uris = new ArrayList();
                        for (Parcelable parcelable : (ArrayList<Parcelable>) streams) {
                            Uri uri = (Uri) parcelable;
                            if (uri != null) {
                                uris.add(uri);
                            }
                        }
                        View coordinator = requireView().findViewById(R.id.coordinator);
                        PermissionHelper.pendingRequest = new StoragePermissionRequest(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, coordinator, this, uris);
                    } catch (Exception unused) {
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
        // An import ends by jumping to its last image, through refreshStrip.
        refreshStrip();
    }

    public final RecyclerView getStripView() {
        return this.stripView;
    }

    /**
     * Hides the view with id overlay. setOverlayVisible controls the separate overlayView.
     */
    public final void hideOverlay() {
        View view = getView();
        View overlay = view != null ? view.findViewById(R.id.overlay) : null;
        if (overlay != null) {
            overlay.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * INVISIBLE keeps the overlay's space in the layout. The root view is invalidated so the
     * change is redrawn.
     */
    public final void setOverlayVisible(boolean visible) {
        View view = getView();
        View overlayView = view != null ? view.findViewById(R.id.overlayView) : null;
        if (overlayView != null) {
            overlayView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * Does nothing when playback is not running. Otherwise it restores the play icon and shows
     * rewind and nextFrame again.
     */
    public final void stopPlayback() {
        if (this.handler != null) {
            this.handler.removeCallbacks(playbackTask);
            this.handler = null;
            View view = getView();
            if (view != null) {
                ImageView play = (ImageButton) view.findViewById(R.id.play);
                if (play != null) {
                    play.setImageResource(R.drawable.ic_play);
                }
            }
            View rewind = view != null ? (ImageButton) view.findViewById(R.id.rewind) : null;
            if (rewind != null) {
                rewind.setVisibility(View.VISIBLE);
            }
            View nextFrame = view != null ? (ImageButton) view.findViewById(R.id.nextFrame) : null;
            if (nextFrame != null) {
                nextFrame.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Three states by image count. With none, the playback controls, title and strip are hidden,
     * add, delete and book are disabled and dimmed, and the overlay is shown. With one, everything
     * but the playback controls is shown, the buttons are enabled and the overlay stays. With two
     * or more, everything is shown and the overlay is hidden.
     */
    public final void updateControls() {
        View view = getView();
        if (view == null) {
            return;
        }
        ImageButton rewind = (ImageButton) requireView().findViewById(R.id.rewind);
        ImageButton play = (ImageButton) requireView().findViewById(R.id.play);
        ImageButton nextFrame = (ImageButton) requireView().findViewById(R.id.nextFrame);
        ImageButton add = (ImageButton) requireView().findViewById(R.id.add);
        ImageButton help = (ImageButton) requireView().findViewById(R.id.help);
        ImageButton delete = (ImageButton) requireView().findViewById(R.id.delete);
        ImageButton book = (ImageButton) requireView().findViewById(R.id.book);
        ImageButton rename = (ImageButton) requireView().findViewById(R.id.rename);
        TextView title = (TextView) requireView().findViewById(R.id.title);
        ImageView titleIcon = (ImageView) requireView().findViewById(R.id.titleIcon);

        if (ZoomConstants.defaults.images.size() == 0) {
            rewind.setVisibility(View.INVISIBLE);
            play.setVisibility(View.INVISIBLE);
            nextFrame.setVisibility(View.INVISIBLE);
            rename.setVisibility(View.INVISIBLE);
            title.setVisibility(View.INVISIBLE);
            titleIcon.setVisibility(View.INVISIBLE);
            getStripView().setVisibility(View.INVISIBLE);
            add.setEnabled(false);
            dimIfDisabled(add);
            delete.setEnabled(false);
            dimIfDisabled(delete);
            book.setEnabled(false);
            dimIfDisabled(book);
            setOverlayVisible(true);
        } else if (ZoomConstants.defaults.images.size() < 2) {
            rewind.setVisibility(View.INVISIBLE);
            play.setVisibility(View.INVISIBLE);
            nextFrame.setVisibility(View.INVISIBLE);
            rename.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
            titleIcon.setVisibility(View.VISIBLE);
            getStripView().setVisibility(View.VISIBLE);
            add.setEnabled(true);
            dimIfDisabled(add);
            delete.setEnabled(true);
            dimIfDisabled(delete);
            book.setEnabled(true);
            dimIfDisabled(book);
            setOverlayVisible(true);
        } else {
            rewind.setVisibility(View.VISIBLE);
            play.setVisibility(View.VISIBLE);
            nextFrame.setVisibility(View.VISIBLE);
            rename.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
            titleIcon.setVisibility(View.VISIBLE);
            getStripView().setVisibility(View.VISIBLE);
            add.setEnabled(true);
            dimIfDisabled(add);
            delete.setEnabled(true);
            dimIfDisabled(delete);
            book.setEnabled(true);
            dimIfDisabled(book);
            setOverlayVisible(false);
        }
        // The title check runs last, so it decides rename's visibility in every state. An empty
        // title shows the default project label; otherwise the file name without extension, so
        // "/x/Trip.morph" shows "Trip".
        if (ZoomConstants.defaults.title.length() == 0) {
            rename.setVisibility(View.INVISIBLE);
            title.setText(requireContext().getString(R.string.active_project));
            return;
        }
        rename.setVisibility(View.VISIBLE);
        title.setText(FilesKt.getNameWithoutExtension(new File(ZoomConstants.defaults.title)));
    }

    public final void updatePreview() {
        // Empty document: the preview is cleared and the index set to -1.
        if (ZoomConstants.defaults.images.size() == 0) {
            this.previewView.setImageBitmap(null);
            this.previewView.invalidate();
            ZoomConstants.defaults.currentIndex = -1;
            return;
        }
        // Nothing is rendered while the fragment is not attached to a context.
        if (getContext() != null) {
            float position = this.currentFrame;
            int lastIndex = ZoomConstants.defaults.images.size() - 1;
            int step = this.frameStep;
            // position is a float, so the division gives the fraction through the whole morph: 3
            // images at frame 30 give 30 / (2 * 20) = 0.75.
            Bitmap bitmap = ZoomConstants.defaults.renderFrame(position / (lastIndex * step), this.previewSize, false, false, DisplayUtils.getScreenAspectRatio(requireContext()));
            this.previewView.setImageBitmap(bitmap);
            this.previewView.postInvalidate();

            MorphDocument morphDocument = ZoomConstants.defaults;
            int previousIndex = morphDocument.currentIndex;
            // Integer division picks the image: frame 30 / 20 = 1. Only a change of index posts
            // UpdateFrameRunnable with the previous index.
            morphDocument.currentIndex = this.currentFrame / step;
            if (previousIndex != morphDocument.currentIndex) {
                requireActivity().runOnUiThread(new UpdateFrameRunnable(previousIndex, 1, this));
            }
        }
    }
}
