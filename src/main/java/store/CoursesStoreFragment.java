package store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;

import java.util.ArrayList;

import app.model.store.PurchaseItem;
import app.model.store.StoreItem;
import app.progress3.LaunchCounter;
import app.progress3.SettingsStore;
import app.util.AppUtils;
import store.ui.StoreAdapter;

/**
 * The courses tab of the store: one StoreAdapter row per started course, the current one first.
 * A course with Premium shows as subscribed (type 4), any other as free and unsubscribed (type 2,
 * status 5), from where Premium is offered.
 */
public class CoursesStoreFragment extends Fragment {

    public RecyclerView storeRecycler;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_courses_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        storeRecycler = view.findViewById(R.id.storeRecycler);
        storeRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        refresh();
    }

    /**
     * Builds the rows again from the stored purchases.
     */
    public void refresh() {
        if (getContext() == null || storeRecycler == null) return;
        ArrayList<Integer> courses = new ArrayList<>(new LaunchCounter(getContext()).getCourses());
        Integer current = AppUtils.getCurrentCourseId(getContext());
        courses.remove(current);
        courses.add(0, current);

        SettingsStore settingsStore = SettingsStore.getInstance(getContext());
        ArrayList<StoreItem> items = new ArrayList<>();
        for (Integer courseId : courses) {
            boolean premium = settingsStore.isPremium(courseId);
            PurchaseItem purchase = new PurchaseItem(premium ? 4 : 2, premium ? 6 : 5, courseId,
                    AppUtils.getLanguageName(getContext(), courseId), null, 0, "");
            items.add(new StoreItem(purchase.getType(), purchase, null, null, null, null));
        }
        storeRecycler.setAdapter(new StoreAdapter(getContext(), items));
    }
}
