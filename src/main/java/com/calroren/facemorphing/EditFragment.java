/*
 * Edits one project image's face rectangle and feature points on a separate working copy, and
 * writes that copy back only on save. onViewCreated either restores the copy and view mode from
 * saved state or deep-copies the project's current image, then loads the full or cropped bitmap
 * and wires the EditImageView, the six tool buttons and the zoom attacher. The view calls back
 * through ButtonUpdater after each change so updateButtonStates can refresh the reset and mode
 * buttons. saveImage is reached from the save menu item or from the back dialog's listener, and it
 * stores the crop and the project.
 */
package com.calroren.facemorphing;

import zoom.ZoomBgFull;

import androidx.core.os.BundleKt;

import app.face.features.ButtonUpdater;
import app.face.features.EditDialogClickListener;
import app.face.features.FaceFeatures;
import app.face.features.ImageZoomAttacher;
import app.face.features.MorphDocument;
import app.face.features.MorphPoint;
import app.face.features.MorphRect;
import app.face.features.SlotCache;
import app.face.features.ZoomConstants;
import app.morph.EncoderSettings;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;

import kotlin.Pair;

import java.io.File;
import java.io.FileOutputStream;

import kotlin.jvm.internal.Intrinsics;

/**
 * Implements ButtonUpdater because EditImageView casts its updater straight to EditFragment to
 * call updateButtonStates, so any other ButtonUpdater would fail that cast.
 */
public final class EditFragment
extends Fragment
implements ButtonUpdater, View.OnClickListener {
    /**
     * Set in onViewCreated from the layout and null before it; most methods check it before use.
     */
    public EditImageView editView;
    /**
     * The working copy that every gesture and button changes; the project list keeps the old entry
     * until saveImage replaces it with this object.
     */
    public FaceFeatures morphImage;
    /**
     * Each button is found by id in onViewCreated and may stay null if the layout lacks it, so
     * every use is null-checked.
     */
    public ImageButton fullModeButton;
    public ImageButton zoomInButton;
    public ImageButton zoomOutButton;
    public ImageButton rotateLeftButton;
    public ImageButton rotateRightButton;
    public ImageButton resetButton;

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // Saving runs before the result is posted and the navigation starts, so the next screen
        // finds the project already stored; listeners on the parent FragmentManager for
        // "editImage" get "result" set to "saved".
        if (item.getItemId() == R.id.action_edit_save) {
            this.saveImage();
            getParentFragmentManager().setFragmentResult("editImage", BundleKt.bundleOf(new Pair("result", "saved")));
            NavHostFragment.findNavController(this).navigate(R.id.action_EditToFirst);
        }
        // Returns false for every item, the handled save item included.
        return false;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Nothing is stored when no view exists; a later restore then finds no "morphImage", gets
        // null, and onViewCreated leaves through back.
        EditImageView image = this.editView;
        if (image == null) {
            return;
        }
        outState.putBoolean("fullMode", image.getMFullMode());
        // The working copy itself is serialized so unsaved edits survive recreation instead of
        // being replaced by a fresh copy of the project image.
        outState.putSerializable("morphImage", this.morphImage);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        EditImageView imageView = (EditImageView) view.findViewById(R.id.editImageView);
        this.editView = imageView;
        // A saved bundle takes precedence over the project: mode and working copy come back
        // exactly as they were stored.
        if (savedInstanceState != null) {
            Intrinsics.checkNotNull(imageView);
            imageView.setMFullMode(savedInstanceState.getBoolean("fullMode"));
            this.morphImage = (FaceFeatures) savedInstanceState.getSerializable("morphImage");
        } else {
            // Work on a deep copy of the current image of the project
            MorphDocument project = ZoomConstants.defaults;
            // The shared project's currentIndex picks the image; a null result leaves the blank
            // defaults below in place.
            FaceFeatures original = project.getImage(project.currentIndex);
            // Defaults used when the project has no current image: an all-zero rectangle, empty
            // paths and no point rows.
            FaceFeatures newItem = new FaceFeatures();
            Rect zero = new Rect(0, 0, 0, 0);
            newItem.faceRect = new MorphRect(zero);
            newItem.imagePath = "";
            newItem.outputPath = "";
            newItem.featurePoints = new MorphPoint[0][];
            // Copies field by field, so edits to the copy's rectangle and points cannot reach the
            // project's objects before saveImage; a null row stays null, a null point stays null,
            // and each other point becomes a new MorphPoint with the same x and y.
            if (original != null) {
                RectF rect = original.faceRect;
                Intrinsics.checkNotNullParameter(rect, "rect");
                MorphRect mrect = new MorphRect();
                mrect.left = rect.left;
                mrect.top = rect.top;
                mrect.right = rect.right;
                mrect.bottom = rect.bottom;
                newItem.faceRect = mrect;
                newItem.imagePath = original.imagePath;
                newItem.outputPath = original.outputPath;
                newItem.hasMissingPoints = original.hasMissingPoints;
                MorphPoint[][] otherPoints = original.featurePoints;
                int rowCount = otherPoints.length;
                MorphPoint[][] points = new MorphPoint[rowCount][];
                for (int i = 0; i < rowCount; ++i) {
                    points[i] = null;
                }
                newItem.featurePoints = points;
                for (int part = 0; part < rowCount; ++part) {
                    MorphPoint[] sourceRow = otherPoints[part];
                    if (sourceRow != null) {
                        int size = sourceRow.length;
                        MorphPoint[][] targetPoints = newItem.featurePoints;
                        MorphPoint[] rowCopy = new MorphPoint[size];
                        for (int i = 0; i < size; ++i) {
                            rowCopy[i] = null;
                        }
                        targetPoints[part] = rowCopy;
                        // lastIndex is -1 for an empty row, which skips the copy loop; otherwise
                        // the loop copies indices 0 through lastIndex and breaks after the last
                        // one.
                        int lastIndex = size - 1;
                        if (lastIndex >= 0) {
                            int index = 0;
                            while (true) {
                                MorphPoint[] partPoints = newItem.featurePoints[part];
                                Intrinsics.checkNotNull(partPoints);
                                MorphPoint[] source = otherPoints[part];
                                Intrinsics.checkNotNull(source);
                                MorphPoint pointCopy;
                                if (source[index] == null) {
                                    pointCopy = null;
                                } else {
                                    MorphPoint[] sourceX = otherPoints[part];
                                    Intrinsics.checkNotNull(sourceX);
                                    PointF pointX = sourceX[index];
                                    Intrinsics.checkNotNull(pointX);
                                    float x = pointX.x;
                                    MorphPoint[] sourceY = otherPoints[part];
                                    Intrinsics.checkNotNull(sourceY);
                                    PointF pointY = sourceY[index];
                                    Intrinsics.checkNotNull(pointY);
                                    float y = pointY.y;
                                    pointCopy = new MorphPoint(x, y);
                                }
                                partPoints[index] = pointCopy;
                                if (index == lastIndex) break;
                                ++index;
                            }
                        }
                    }
                }
            }
            this.morphImage = newItem;
        }
        // The else branch always assigns a copy, so null here only comes from a restored bundle
        // without "morphImage"; the fragment then backs out instead of editing nothing.
        if (this.morphImage == null) {
            FragmentActivity activity = this.getActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
            return;
        }
        // Cleared before loadCroppedBitmap, the same order that saveImage and toggleFullMode
        // follow before they load a crop.
        SlotCache.clear();
        EditImageView editImageView = this.editView;
        Intrinsics.checkNotNull(editImageView);
        Bitmap bitmap;
        // A fresh start leaves fullMode false and shows the crop; only a restored session can open
        // on the full image decoded from imagePath.
        if (editImageView.getMFullMode()) {
            FaceFeatures image = this.morphImage;
            Intrinsics.checkNotNull(image);
            bitmap = BitmapFactory.decodeFile(image.imagePath);
        } else {
            FaceFeatures image = this.morphImage;
            Intrinsics.checkNotNull(image);
            bitmap = image.loadCroppedBitmap();
        }
        // If the chosen bitmap fails to load, the fragment backs out rather than showing an empty
        // editor.
        if (bitmap == null) {
            FragmentActivity activity = this.getActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
            return;
        }
        if (this.editView != null) {
            this.editView.setImageBitmap(bitmap);
        }
        if (this.editView != null) {
            FaceFeatures faceFeatures = this.morphImage;
            Intrinsics.checkNotNull(faceFeatures);
            this.editView.setMImage(faceFeatures);
        }
        if (this.editView != null) {
            // Registers this fragment as the view's button updater; the view casts it back to
            // EditFragment on every refresh.
            this.editView.setUpdateBtn(this);
        }
        this.fullModeButton = (ImageButton) view.findViewById(R.id.fullModeButton);
        this.zoomInButton = (ImageButton) view.findViewById(R.id.scaleUp);
        this.zoomOutButton = (ImageButton) view.findViewById(R.id.scaleDown);
        this.rotateLeftButton = (ImageButton) view.findViewById(R.id.rotateLeft);
        this.rotateRightButton = (ImageButton) view.findViewById(R.id.rotateRight);
        this.resetButton = (ImageButton) view.findViewById(R.id.resetSelection);
        // All six buttons share onClick, which tells them apart by view id.
        if (this.fullModeButton != null) {
            this.fullModeButton.setOnClickListener(this);
        }
        if (this.zoomInButton != null) {
            this.zoomInButton.setOnClickListener(this);
        }
        if (this.zoomOutButton != null) {
            this.zoomOutButton.setOnClickListener(this);
        }
        if (this.rotateLeftButton != null) {
            this.rotateLeftButton.setOnClickListener(this);
        }
        if (this.rotateRightButton != null) {
            this.rotateRightButton.setOnClickListener(this);
        }
        if (this.resetButton != null) {
            this.resetButton.setOnClickListener(this);
        }
        ViewGroup zoomLayoutContainer = (ViewGroup) view.findViewById(R.id.zoomContainer);
        DecelerateInterpolator interpolator = ImageZoomAttacher.DECELERATE_INTERPOLATOR;
        Intrinsics.checkNotNullExpressionValue(zoomLayoutContainer, "container");
        // The attacher gets the edit view and its container, and the view is also set as gesture
        // and scale listener, so its tap, scroll and pinch handlers carry out the edits.
        ImageZoomAttacher attacher = new ImageZoomAttacher(editImageView, zoomLayoutContainer);
        attacher.listener = new ZoomBgFull(3);
        attacher.gestureListener = editImageView;
        attacher.scaleListener = editImageView;
        FaceFeatures faceFeatures = this.morphImage;
        Intrinsics.checkNotNull(faceFeatures);
        // An image with missing points opens in full mode: toggleFullMode swaps in the full bitmap
        // and sets needsUpdate, so the face rectangle starts selected and can be dragged at once.
        if (faceFeatures.hasMissingPoints && !editImageView.getMFullMode()) {
            if (this.editView != null) {
                this.editView.toggleFullMode();
            }
        }
        // Back with unsaved changes asks whether to save or discard them; otherwise it leaves.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // morphImage is non-null here because the callback is registered only after the
                // null check above has passed.
                if (morphImage.modified) {
                    // Save and discard each get an EditDialogClickListener on this fragment, told
                    // apart by 0 and 1; the callback stays enabled while the dialog is shown.
                    new AlertDialog.Builder(requireContext())
                            .setMessage(R.string.save_changes)
                            .setPositiveButton(R.string.save, new EditDialogClickListener(EditFragment.this, 0))
                            .setNegativeButton(R.string.discard, new EditDialogClickListener(EditFragment.this, 1))
                            .show();
                    return;
                }
                // Disabling first keeps this callback out of the activity's own back handling;
                // while it is enabled, onBackPressed would dispatch straight back here in a loop.
                setEnabled(false);
                requireActivity().onBackPressed();
            }
        });
        // Sets the first reset visibility and mode icon; after this the view triggers refreshes
        // only when something changes.
        this.updateButtonStates();
    }

    /**
     * Drops state derived from the old points, marks the copy unmodified with no missing points,
     * and only when the project has a current index writes the crop and the project.
     */
    public final void saveImage() {
        try {
            SlotCache.clear();
            // The points change under the same outputPath, so the pair is triangulated afresh.
            EncoderSettings.triangles = null;
            FaceFeatures image = this.morphImage;
            if (image != null) {
                // These flags are cleared even when currentIndex is -1 and nothing gets written.
                image.modified = false;
            }
            if (image != null) {
                image.hasMissingPoints = false;
            }
            MorphDocument project = ZoomConstants.defaults;
            if (project.currentIndex != -1 && image != null) {
                image.modified = false;
                Bitmap bitmap = image.loadCroppedBitmap();
                // A crop that fails to load skips the file write, but the project entry is still
                // replaced and saved.
                if (bitmap != null) {
                    // try-with-resources closes the stream even when compress fails; the crop goes
                    // to outputPath as JPEG at quality 85, replacing any earlier file there.
                    try (FileOutputStream out = new FileOutputStream(new File(image.outputPath))) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                    }
                }
                // The working copy object itself becomes the project's entry at currentIndex
                // before the whole project is saved.
                project.images.set(project.currentIndex, image);
                project.save();
            }
        }
        catch (Throwable throwable) {
            // Any exception, including checked ones from the file stream, propagates unchanged;
            // rethrow only spares a throws clause.
            throw rethrow(throwable);
        }
    }

    /**
     * Reset is visible only when there is something to reset: in full mode the face rectangle
     * is selected, in cropped mode a part is selected. Otherwise it is INVISIBLE and keeps its
     * layout space.
     */
    public final void updateButtonStates() {
        EditImageView view = this.editView;
        if (view == null) {
            return;
        }
        if (this.resetButton != null) {
            boolean canReset;
            // Full mode requires the view to hold an image, since checkNotNull throws otherwise;
            // cropped mode tolerates null and then hides reset.
            if (view.fullMode) {
                FaceFeatures image = view.morphImage;
                Intrinsics.checkNotNull(image);
                canReset = image.needsUpdate;
            } else {
                FaceFeatures image = view.morphImage;
                canReset = (image != null ? image.selectedFeature : null) != null;
            }
            this.resetButton.setVisibility(canReset ? View.VISIBLE : View.INVISIBLE);
        }
        // The mode button shows ic_mode_full while in full mode and ic_mode_crop otherwise.
        EditImageView editView = this.editView;
        if (editView != null) {
            if (editView.getMFullMode()) {
                if (this.fullModeButton != null) {
                    this.fullModeButton.setImageResource(R.drawable.ic_mode_full);
                }
            } else {
                if (this.fullModeButton != null) {
                    this.fullModeButton.setImageResource(R.drawable.ic_mode_crop);
                }
            }
        }
    }

    @Override
    public final void onClick(View v) {
        // A null view gives a null id, which matches no branch, so the click is ignored.
        Integer viewId = v != null ? v.getId() : null;
        if (viewId != null && viewId == R.id.fullModeButton) {
            EditImageView editView = this.editView;
            if (editView != null) {
                editView.toggleFullMode();
            }
        } else if (viewId != null && viewId == R.id.scaleUp) {
            EditImageView editView = this.editView;
            if (editView != null) {
                FaceFeatures faceFeatures = editView.morphImage;
                if (faceFeatures != null) {
                    // Each tap scales by 1.03 up or 0.97 down, passing true where pinch scaling in
                    // the view passes false; the steps are not inverses, since 1.03 × 0.97 =
                    // 0.9991, so one up and one down leave 99.91 % of the size.
                    faceFeatures.transformFeatures(1 * 0.03f + 1, editView.fullMode, true);
                }
                editView.postInvalidate();
            }
        } else if (viewId != null && viewId == R.id.scaleDown) {
            EditImageView editView = this.editView;
            if (editView != null) {
                FaceFeatures faceFeatures = editView.morphImage;
                if (faceFeatures != null) {
                    faceFeatures.transformFeatures(-1 * 0.03f + 1, editView.fullMode, true);
                }
                editView.postInvalidate();
            }
        } else if (viewId != null && viewId == R.id.rotateLeft) {
            EditImageView editView = this.editView;
            if (editView != null) {
                // Each tap turns by 5 degrees, left as -1 and right as +1, through
                // rotateSelection.
                editView.rotateSelection(-1);
            }
        } else if (viewId != null && viewId == R.id.rotateRight) {
            EditImageView editView = this.editView;
            if (editView != null) {
                editView.rotateSelection(1);
            }
        } else if (viewId != null && viewId == R.id.resetSelection) {
            EditImageView editView = this.editView;
            if (editView != null) {
                FaceFeatures faceFeatures = editView.morphImage;
                if (faceFeatures != null) {
                    // Clears both kinds of selection, the cropped-mode part and the full-mode
                    // rectangle, so the refresh below hides the reset button.
                    faceFeatures.selectedFeature = null;
                    faceFeatures.needsUpdate = false;
                }
                editView.postInvalidate();
                ButtonUpdater buttonUpdater = editView.updateButtons;
                if (buttonUpdater != null) {
                    ((EditFragment) buttonUpdater).updateButtonStates();
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment receives neither onCreateOptionsMenu nor
        // onOptionsItemSelected, so the save item would not appear.
        this.setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // menu_edit supplies the action_edit_save item that onOptionsItemSelected handles.
        inflater.inflate(R.menu.menu_edit, menu);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return inflater.inflate(R.layout.fragment_edit, container, false);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The RuntimeException return type only lets callers write throw rethrow(t) so the
        // compiler sees the branch end; the method never returns, and the unchecked cast to T is
        // erased, so the original throwable is thrown as is.
        throw (T) thrown;
    }
}
