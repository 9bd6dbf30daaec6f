/*
 * Lists project folder paths and hands the tapped one back to the screen below. The caller sets
 * the fields directly, and inflater, fragment and paths must be in place before the list is shown,
 * since getItemCount and binding read them. Each row shows the last part of its path, and a tap
 * calls open with the row's current position.
 */
package features;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calroren.facemorphing.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The projects grid: each saved project by its folder name. A tap hands the
 * project's path to the first screen (fragment result "openProject") and goes back there.
 */
public final class ProjectListAdapter extends RecyclerView.Adapter<ProjectListAdapter.Holder> {
    /**
     * Index of the last row opened; only open writes it.
     */
    public int selectedIndex;
    public LayoutInflater inflater;
    public Fragment fragment;
    public Context context;
    public ArrayList<String> paths;

    @Override
    public int getItemCount() {
        return paths.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.project_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.name.setText(new File(paths.get(position)).getName());
        // The position is read when the row is tapped, so a row moved since binding still opens
        // its own path.
        holder.itemView.setOnClickListener(v -> open(holder.getAdapterPosition()));
    }

    public void open(int position) {
        // Turns away NO_POSITION (-1) and positions past a list that has shrunk since binding.
        if (position < 0 || position >= paths.size()) {
            return;
        }
        selectedIndex = position;
        Bundle result = new Bundle();
        result.putString("projectPath", paths.get(position));
        fragment.getParentFragmentManager().setFragmentResult("openProject", result);
        NavHostFragment.findNavController(fragment).popBackStack();
    }

    public static final class Holder extends RecyclerView.ViewHolder {
        public final TextView name;

        public Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.projectName);
        }
    }
}
