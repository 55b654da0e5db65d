/*
 * Browses folders starting at the primary external storage root. `current` is the folder shown,
 * and refresh rebuilds the `entries` names from it. Row taps move `current` and refresh again, and
 * OK reports the folder being viewed rather than a row. Options and listener are set through
 * newInstance.
 */
package com.cysavan.android.gpulumera.ui.picker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * In-app folder picker (used where the system document tree is not available): lists the folders
 * of the current one, starting at the primary storage root; a tap opens a folder, ".." goes up, OK
 * reports the current folder to onPathSelected, Cancel to onPickerCancel, back to onPickerClose.
 */
public class FolderPickerDialog extends DialogFragment {

    public interface Listener {
        void onPathSelected(@NonNull String path);

        void onPickerCancel();

        void onPickerClose();

        void onPickerOpened();
    }

    /**
     * No real folder can be named "..", so the click handler can tell this entry apart by its name
     * alone.
     */
    private static final String PARENT = "..";

    /**
     * Defaults apply when newInstance gets null options: no title, hidden entries skipped, folders
     * only.
     */
    private PickerOptions options = PickerOptions.builder().build();
    private Listener listener;
    private File current = Environment.getExternalStorageDirectory();
    private final List<String> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;
    /**
     * Limits onPickerOpened to once, since onStart runs again each time the dialog returns to the
     * foreground.
     */
    private boolean opened = false;

    public static FolderPickerDialog newInstance(PickerOptions options, Listener listener) {
        FolderPickerDialog dialog = new FolderPickerDialog();
        if (options != null) {
            dialog.options = options;
        }
        dialog.listener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(getActivity());
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        pathView.setPadding(padding, padding / 2, padding, padding / 2);
        ListView listView = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, entries);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = entries.get(position);
                // Tapping ".." goes to the parent folder, and that entry exists only when a parent
                // exists. Targets that are not directories, such as files listed when
                // directoryOnly is off, fail the check, so the tap does nothing.
                File target = PARENT.equals(name) ? current.getParentFile() : new File(current, name);
                if (target != null && target.isDirectory()) {
                    current = target;
                    refresh();
                }
            }
        });
        content.addView(pathView);
        content.addView(listView);
        // Fills the list before the dialog is built; pathView and adapter exist by now.
        refresh();

        return new AlertDialog.Builder(getActivity())
                .setTitle(options.title)
                .setView(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onPathSelected(current.getAbsolutePath());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onPickerCancel();
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!opened) {
            opened = true;
            if (listener != null) listener.onPickerOpened();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // onCancel runs for back or an outside touch, but not for the Cancel button, which
        // dismisses the dialog. So each way of closing reaches only one callback.
        if (listener != null) listener.onPickerClose();
    }

    private void refresh() {
        entries.clear();
        if (current.getParentFile() != null) {
            entries.add(PARENT);
        }
        // listFiles returns null for an unreadable folder, which then shows only "..".
        File[] children = current.listFiles();
        if (children != null) {
            // File sorts by path name with case-sensitive comparison on Android, so "Zoo" comes
            // before "apps".
            Arrays.sort(children);
            for (File child : children) {
                // A name such as ".thumbnails" is skipped unless showHidden is set.
                if (!options.showHidden && child.getName().startsWith(".")) continue;
                if (options.directoryOnly && !child.isDirectory()) continue;
                entries.add(child.getName());
            }
        }
        if (pathView != null) pathView.setText(current.getAbsolutePath());
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
