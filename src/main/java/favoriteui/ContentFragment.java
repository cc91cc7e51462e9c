package favoriteui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.norvotix.turkish.R;

import org.greenrobot.eventbus.EventBus;

import app.progress2.Step;
import app.sync2.FavoriteRepository;
import app.util.AppUtils;
import favoritemodel.FavoriteItem;

/**
 * The content of a favourite list (argument "table"): its groups in their order, each with its
 * words. Back closes it and Step 7 brings the bottom navigation back.
 */
public class ContentFragment extends Fragment {
    public String table;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.favorite_list_screen_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            table = getArguments().getString("table");
        }

        view.findViewById(R.id.favScreenBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        LinearLayout list = view.findViewById(R.id.favScreenList);
        for (FavoriteItem item : new FavoriteRepository(view.getContext()).queryItems(table, null)) {
            TextView row = new TextView(view.getContext());
            row.setText(item.getTitle());
            row.setTextSize(18f);
            row.setPadding(0, 16, 0, 16);
            list.addView(row);
            for (FavoriteItem word : item.getItems()) {
                TextView wordRow = new TextView(view.getContext());
                wordRow.setText(word.getTitle());
                wordRow.setTextSize(16f);
                wordRow.setPadding(32, 8, 0, 8);
                list.addView(wordRow);
            }
        }
    }

    public final void close() {
        EventBus.getDefault().post(new Step(7));
        if (getActivity() != null) {
            AppUtils.removeFragment(getActivity(), this);
        }
    }
}
