package favoriteui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;

import org.greenrobot.eventbus.EventBus;

import adapters.FavoriteAdapter;

import app.events.DataChangedEvent;
import app.progress2.Step;
import app.sync2.FavoriteRepository;
import app.util.AppUtils;
import favoritemodel.FavoriteItem;
import favorites2.FavoritesFragment;
import favorites2.ItemActionsListener;

/**
 * The content of a favourite list (argument "table"): its groups in their order, each with its
 * words, which play, practise and open their options as on Show items. Back closes it and Step 7
 * brings the bottom navigation back.
 */
public class ContentFragment extends FavoritesFragment {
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
        // The whole list (id 0), as on the tab: its words' options and games act on this table.
        favorite = new FavoriteItem();
        favorite.setTable(table);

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
            // The group's words, in the rows and with the actions they have on Show items.
            final FavoriteAdapter words = new FavoriteAdapter(view.getContext(), item.getKey(), item.getItems(), null, item);
            words.setActionListener(new FavoriteAdapter.FavoriteActionListener() {
                @Override
                public void onPlay(FavoriteItem word, int position) {
                    startGame(word, 11);
                }

                @Override
                public void onPractice(FavoriteItem word, int position) {
                    startGame(word, 12);
                }

                @Override
                public void onItemClicked(FavoriteItem word, int position) {
                    adapter = words;
                    openTypedList(7, word, position);
                }

                @Override
                public void onRemoveRequested(FavoriteItem word, int position) {
                    adapter = words;
                    new ItemActionsListener(ContentFragment.this, word, position).onDelete();
                }

                @Override
                public void onItemDeleted() {
                    // The tab beneath counts the group's words again.
                    EventBus.getDefault().post(new DataChangedEvent(1));
                }
            });
            RecyclerView wordList = new RecyclerView(view.getContext());
            wordList.setLayoutManager(new LinearLayoutManager(view.getContext()));
            wordList.setAdapter(words);
            list.addView(wordList);
        }
    }

    public final void close() {
        EventBus.getDefault().post(new Step(7));
        if (getActivity() != null) {
            AppUtils.removeFragment(getActivity(), this);
        }
    }
}
