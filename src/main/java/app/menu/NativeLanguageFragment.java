/*
 * Lists the selectable languages as switch rows and replaces the stored native language with the
 * row the user taps. onCreateView inflates the layout and onViewCreated builds the rows and wires
 * the adapter. onResume marks menu 8 as current and takes focus so the back key can close the
 * screen. A tap and the back key both end in closeMenu(8). A tap first saves the row id and posts
 * Step(8) on the default EventBus.
 */
package app.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import app.model.MenuItem2;
import app.progress2.Step;
import app.util.AppPreferences;
import app.util.AppUtils;
import store.ui.MoreMenuAdapter;

/**
 * The interface (native) language of the More list (row 8): one row per language, the current one
 * switched on. A tap stores the choice (AppPreferences.setNativeLanguageCode, which also syncs it)
 * and Step 8 relabels the app in it; the screen then closes.
 */
public class NativeLanguageFragment extends BaseFragment {
    /**
     * Rebuilt on each onViewCreated call; the adapter is given this same list object, not a copy.
     */
    public ArrayList<MenuItem2> menuItems;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_menu_parent_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = view.getContext();
        menuItems = buildMenuItems(context);
        RecyclerView list = view.findViewById(R.id.recycle_view);
        list.setLayoutManager(new LinearLayoutManager(context));
        // The 8 given to the adapter is the same menu number used by setCurrentMenu and closeMenu.
        MoreMenuAdapter adapter = new MoreMenuAdapter(context, menuItems, 8);
        list.setAdapter(adapter);
        adapter.setOnItemClickListener(new MoreMenuAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int id) {
                // id is the tapped row's id, which buildMenuItems set to the language index, so
                // that index is what gets stored. It is stored before Step(8) is posted and before
                // the menu closes.
                AppPreferences.setNativeLanguageCode(context, id);
                EventBus.getDefault().post(new Step(8));
                closeMenu(8);
            }
        });
    }

    public final ArrayList<MenuItem2> buildMenuItems(Context context) {
        ArrayList<MenuItem2> items = new ArrayList<>();
        int current = AppUtils.getNativeLanguageId(context);
        // The loop starts at 1, so index 0 of LANGUAGE_CODES never gets a row; 5 codes give rows
        // with ids 1 to 4. If current falls outside that range, no row is checked.
        for (int id = 1; id < AppUtils.LANGUAGE_CODES.length; id++) {
            // Type 2 is the switch row and icon 0 means none; the checked flag is true only for
            // the stored language.
            items.add(new MenuItem2(id, 2, AppUtils.getLanguageName(context, id), 0, id == current));
        }
        return items;
    }

    @Override
    public void onResume() {
        super.onResume();
        setCurrentMenu(8);
        // getView() is null when no view was created, so focus and the key listener are set only
        // when a view exists.
        if (getView() != null) {
            // The root view must be focusable in touch mode and hold focus, or its key listener
            // gets no key events.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-up of back closes the menu and is consumed; the key-down and
                    // every other key return false and pass on.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        closeMenu(8);
                        return true;
                    }
                    return false;
                }
            });
        }
    }
}
