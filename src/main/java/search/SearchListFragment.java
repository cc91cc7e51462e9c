package search;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.database.DatabaseManager2;
import app.database.ProgressDatabaseHelper;
import app.database.WordsDatabase;
import app.util.AppUtils;
import data.Category;

/**
 * One page of the search pager: the course's words (fragmentType 2) or phrases (3) whose text
 * holds the search text, with their translation, in id order or (sort type 1) alphabetically. In
 * favourite mode a tap picks or drops a row; the pager sends the picked ids to the favourite.
 */
public class SearchListFragment extends BaseSearchFragment {

    public boolean favouriteMode;
    public String searchText = "";
    public final ArrayList<int[]> resultIds = new ArrayList<>();
    public final ArrayList<String> resultTexts = new ArrayList<>();
    public RecyclerView resultsList;

    public static SearchListFragment newInstance(int fragmentType, boolean favouriteMode) {
        SearchListFragment fragment = new SearchListFragment();
        Bundle args = new Bundle();
        args.putInt("fragmentType", fragmentType);
        args.putBoolean("favouriteMode", favouriteMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_list_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            fragmentType = getArguments().getInt("fragmentType", 2);
            favouriteMode = getArguments().getBoolean("favouriteMode");
        }
        searchEnabled = true;
        if (selectedIds == null) {
            setSelectedIds(new ArrayList<>());
        }

        resultsList = view.findViewById(R.id.resultsList);
        resultsList.setLayoutManager(new LinearLayoutManager(getContext()));
        resultsList.setAdapter(new RecyclerView.Adapter<ResultHolder>() {
            @NonNull
            @Override
            public ResultHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new ResultHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_list_item, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull ResultHolder holder, int position) {
                int itemId = resultIds.get(position)[0];
                holder.titleText.setText(resultTexts.get(position));
                holder.translationText.setText(AppUtils.secondaryTextById(getContext(), fragmentType, itemId));
                holder.checkImage.setVisibility(favouriteMode ? View.VISIBLE : View.GONE);
                holder.checkImage.setImageResource(selectedIds.contains(itemId) ? R.drawable.blue_check : R.drawable.check_unselected);
                holder.itemView.setOnClickListener(v -> {
                    if (!favouriteMode) return;
                    if (!selectedIds.remove((Integer) itemId)) selectedIds.add(itemId);
                    setSelectedIds(selectedIds);
                    notifyItemChanged(holder.getAdapterPosition());
                });
            }

            @Override
            public int getItemCount() {
                return resultIds.size();
            }
        });
        refreshResults();
    }

    @Override
    public void refreshResults() {
        if (getContext() == null || resultsList == null) return;
        resultIds.clear();
        resultTexts.clear();

        int courseId = AppUtils.getCurrentCourseId(getContext());
        boolean words = fragmentType == 2;
        String table = (words ? "Words_" : "Phrases_") + courseId;
        String column = words ? "WordID" : "PhraseID";
        ProgressDatabaseHelper helper = words ? WordsDatabase.getInstance(getContext()) : DatabaseManager2.getInstance(getContext());
        helper.attachDatabase(getContext(), table);

        String query = "Select " + column + ", LanguageTranslation from " + table + (words ? ".WordTranslations" : ".PhraseTranslations")
                + " where LanguageID = ? and LanguageTranslation like ? order by " + (sortType == 1 ? "LanguageTranslation" : column);
        Cursor cursor = helper.query(query, new String[]{String.valueOf(courseId), "%" + searchText.trim() + "%"});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    resultIds.add(new int[]{cursor.getInt(0)});
                    resultTexts.add(cursor.getString(1));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        if (resultsList.getAdapter() != null) {
            resultsList.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onSearchTextChanged(String text) {
        searchText = text != null ? text : "";
        refreshResults();
    }

    @Override
    public void onCategoryEvent(Category event) {
        refreshResults();
    }

    /**
     * The page shows no filter count of its own; the pager's host reads countActiveFilters.
     */
    @Override
    public void updateFilterCount() {
    }

    public static class ResultHolder extends RecyclerView.ViewHolder {
        public final ImageView checkImage;
        public final TextViewCustom titleText;
        public final TextView translationText;

        public ResultHolder(@NonNull View itemView) {
            super(itemView);
            checkImage = itemView.findViewById(R.id.checkImg);
            titleText = itemView.findViewById(R.id.titleTxt);
            translationText = itemView.findViewById(R.id.translationTxt);
        }
    }
}
