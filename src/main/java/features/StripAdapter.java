/*
 * Binds each face of the shared ZoomConstants.defaults document to a strip item and turns strip
 * gestures into document changes. The adapter keeps no list of its own: count and contents are
 * read from the document at bind time. Taps, drags and swipes change the document's images or
 * currentIndex, then set FirstFragment's currentFrame to the current face's first frame and
 * refresh the preview. The touch callbacks and Holder's alpha changes implement
 * ItemTouchHelperAdapter and ItemTouchViewHolder.
 */
package features;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.face.features.FaceFeatures;
import app.face.features.ItemTouchHelperAdapter;
import app.face.features.ItemTouchViewHolder;
import app.face.features.MorphDocument;
import app.face.features.ZoomConstants;

import com.calroren.facemorphing.FirstFragment;
import com.calroren.facemorphing.R;

import java.util.Collections;

/**
 * The strip of faces under the preview: a thumbnail per face, the current one highlighted. A tap
 * moves the preview to that face, a drag reorders the faces and a swipe deletes one.
 */
public final class StripAdapter extends RecyclerView.Adapter<StripAdapter.Holder> implements ItemTouchHelperAdapter {
    /**
     * Background of the current face's item.
     */
    public static final int HIGHLIGHT = 0xFF3F51B5;

    public final LayoutInflater inflater;
    /**
     * Receives the preview and playback calls; each frame position written here is a face index
     * times the fragment's frameStep.
     */
    public FirstFragment fragment;

    public StripAdapter(Context context, FirstFragment fragment) {
        this.inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return ZoomConstants.defaults.images.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.strip_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        FaceFeatures face = ZoomConstants.defaults.getImage(position);
        // A missing face binds no bitmap, so a recycled holder does not keep showing another
        // face's thumbnail.
        holder.image.setImageBitmap(face != null ? loadThumbnail(face.outputPath) : null);
        holder.itemView.setBackgroundColor(position == ZoomConstants.defaults.currentIndex ? HIGHLIGHT : Color.TRANSPARENT);
        // The position is read when the tap happens, not when the item was bound, so a face moved
        // since binding is selected at its new place; NO_POSITION (-1) is dropped by select's
        // range check.
        holder.itemView.setOnClickListener(v -> select(holder.getAdapterPosition()));
    }

    /**
     * Moves the preview to the first frame of the face at position.
     */
    public void select(int position) {
        if (position < 0 || position >= getItemCount()) {
            return;
        }
        fragment.stopPlayback();
        // For example, position 2 with frameStep 30 starts the preview at frame 60.
        fragment.currentFrame = position * fragment.frameStep;
        fragment.updatePreview();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        MorphDocument document = ZoomConstants.defaults;
        // The swap runs under the document's lock, so code taking the same lock never reads the
        // list halfway through it.
        synchronized (document.getLock()) {
            Collections.swap(document.images, fromPosition, toPosition);
        }
        // The current face keeps being the current one at its new place.
        if (document.currentIndex == fromPosition) {
            document.currentIndex = toPosition;
        } else if (document.currentIndex == toPosition) {
            document.currentIndex = fromPosition;
        }
        notifyItemMoved(fromPosition, toPosition);
        // The new order is written out on each move step of a drag, not only when the drag ends.
        document.save();
        // A currentIndex of -1 (no current face) is raised to 0, giving frame 0.
        fragment.currentFrame = Math.max(document.currentIndex, 0) * fragment.frameStep;
        fragment.updatePreview();
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        MorphDocument document = ZoomConstants.defaults;
        document.removeImage(position);
        notifyItemRemoved(position);
        int size = document.images.size();
        // Keeps currentIndex inside the shrunk list: with 3 faces left and index 3 it becomes 2;
        // with none left, min(0, -1) gives -1.
        document.currentIndex = Math.min(Math.max(document.currentIndex, 0), size - 1);
        fragment.currentFrame = Math.max(document.currentIndex, 0) * fragment.frameStep;
        // Only an existing item is redrawn, so its highlight follows the index.
        if (document.currentIndex >= 0) {
            notifyItemChanged(document.currentIndex);
        }
        fragment.updatePreview();
        fragment.updateControls();
    }

    /**
     * Decodes the face crop at about the strip's height.
     */
    private Bitmap loadThumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size into outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        // A 960-pixel-high crop gives 960 / 160 = 6, which the decoder rounds down to the power of
        // two 4; a crop under 160 pixels gives 0, raised to 1 for full size.
        options.inSampleSize = Math.max(1, options.outHeight / 160);
        return BitmapFactory.decodeFile(path, options);
    }

    public static final class Holder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        public final ImageView image;

        public Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.stripImage);
        }

        @Override
        public void onItemSelected() {
            // Dims the item while the touch helper has it picked up; onItemClear restores it.
            itemView.setAlpha(0.7f);
        }

        @Override
        public void onItemClear() {
            itemView.setAlpha(1.0f);
        }
    }
}
