/*
 * Shows the saved projects as a grid. The file paths are read once when the view is created, from
 * the Projects folder under the app's external Documents directory. Only files accepted by
 * ProjectFileFilter are listed, sorted with ProjectComparator, and the adapter's fields are filled
 * directly before it is attached.
 */
package com.calroren.facemorphing;

import sorting.ProjectComparator;

import features.ProjectFileFilter;
import features.ProjectListAdapter;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public final class ProjectsFragment extends Fragment {
    public RecyclerView projectsList;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_projects, viewGroup, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstance) {
        projectsList = (RecyclerView) view.findViewById(R.id.projectsList);

        // Three columns in landscape, two in portrait.
        int spanCount = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
        if (projectsList != null) {
            projectsList.setLayoutManager(layoutManager);
        }

        FragmentActivity context = getActivity();
        ProjectListAdapter adapter = new ProjectListAdapter();
        // The adapter starts with nothing selected.
        adapter.selectedIndex = -1;
        adapter.inflater = LayoutInflater.from(context);
        adapter.fragment = this;
        adapter.context = context;
        File projectsDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Projects");
        adapter.paths = new ArrayList();
        // listFiles returns null when the folder is missing or unreadable. The list then stays
        // empty, and the grid is still set up.
        File[] projects = projectsDir.listFiles(new ProjectFileFilter(0));
        if (projects != null) {
            for (File project : projects) {
                adapter.paths.add(project.getPath());
            }
        }
        // Sorting runs before the adapter is attached, so the first layout already shows the final
        // order.
        Collections.sort(adapter.paths, new ProjectComparator(1));
        if (projectsList != null) {
            projectsList.setAdapter(adapter);
        }
    }
}
