/*
 * Lists the favourites passed in, shows a name field and a confirm button, and on confirm writes
 * those favourites into a group of the passed list through FavoriteRepository, then removes
 * itself. The group and the selection are read from the arguments in onViewCreated, so saveGroup
 * does nothing before the view exists. A group id of 0 marks a group that must first be created,
 * and the same flag picks which callback method runs.
 */
package favoriteui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.norvotix.turkish.R;

import java.util.ArrayList;

import app.sync2.FavoriteRepository;
import app.util.AppUtils;
import favoritemodel.FavoriteItem;

/**
 * Puts the selected favourites (argument "listToGroup") into a group of the list
 * "favoriteMainData": a new group named here when the group has no row yet (callback
 * onGroupCreated), otherwise the existing group (onGroupUpdated).
 * Changes are stored unsynced (sync 0).
 */
public class GroupFragment extends Fragment {
    /**
     * Read from the arguments; its table names the list that is written to, and its id decides
     * between creating a group (0) and adding to the one with that id.
     */
    public FavoriteItem group;
    /**
     * Starts empty, so without a "listToGroup" argument no rows are drawn and saveGroup stores no
     * items.
     */
    public ArrayList<FavoriteItem> selected = new ArrayList<>();
    public GroupCallback callback;

    public interface GroupCallback {
        void onGroupCreated();

        void onGroupUpdated();
    }

    public static GroupFragment newInstance() {
        return new GroupFragment();
    }

    public void setGroupCallback(GroupCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.favorite_list_screen_layout, container, false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            group = (FavoriteItem) getArguments().getSerializable("favoriteMainData");
            ArrayList<FavoriteItem> items = (ArrayList<FavoriteItem>) getArguments().getSerializable("listToGroup");
            if (items != null) {
                selected = items;
            }
        }

        final EditText nameEdit = view.findViewById(R.id.favScreenNameEdit);
        nameEdit.setVisibility(View.VISIBLE);
        // A new group usually has no title, so its field stays empty for the user to fill in.
        if (group != null && group.getTitle() != null) {
            nameEdit.setText(group.getTitle());
        }

        LinearLayout list = view.findViewById(R.id.favScreenList);
        for (FavoriteItem item : selected) {
            TextView row = new TextView(view.getContext());
            row.setText(item.getTitle());
            row.setPadding(0, 12, 0, 12);
            list.addView(row);
        }

        view.findViewById(R.id.favScreenBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        View confirm = view.findViewById(R.id.favScreenConfirmBtn);
        confirm.setVisibility(View.VISIBLE);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so that a name of only spaces counts as empty and cannot create a group.
                saveGroup(nameEdit.getText().toString().trim());
            }
        });
    }

    public final void saveGroup(String name) {
        // Without a group or a context nothing is stored and the screen stays open.
        if (group == null || getContext() == null)
            return;

        FavoriteRepository repository = new FavoriteRepository(getContext());
        int courseId = AppUtils.getCurrentCourseId(getContext());
        String table = group.getTable();
        boolean created = group.getId() == 0;

        // A new group takes the next free item id and the last place in the list.
        int groupId = group.getId();
        if (created) {
            // An empty name stops a new group before anything is written, leaving the screen open;
            // for an existing group the name is not used at all.
            if (name.isEmpty())
                return;
            ArrayList<FavoriteItem> groups = repository.queryItems(table, null);
            for (FavoriteItem existing : groups) {
                groupId = Math.max(groupId, existing.getId());
            }
            // The highest id among the rows queryItems returns, plus one: ids 3, 7 and 5 give 8,
            // and an empty list gives 1. The position passed is the row count, 3 in that example,
            // which places the group after the existing ones.
            groupId++;
            repository.saveGroup(table, courseId, 0, groupId, name, groups.size(), 0);
        }

        for (FavoriteItem item : selected) {
            // One saveItem call per selected favourite, each under groupId with the item's own id
            // and type and the current time.
            repository.saveItem(table, courseId, groupId, item.getId(), item.getType(), 0, 0, 0, AppUtils.currentTimeMillis(), 0);
        }

        // The callback is optional; close runs either way, after the callback.
        if (callback != null) {
            if (created) {
                callback.onGroupCreated();
            } else {
                callback.onGroupUpdated();
            }
        }
        close();
    }

    public final void close() {
        // getActivity is null once the fragment is detached, and then nothing is removed.
        if (getActivity() != null) {
            AppUtils.removeFragment(getActivity(), this);
        }
    }
}
