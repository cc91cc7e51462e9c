package search;

import android.database.Cursor;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import app.database.DatabaseManager2;
import app.database.ProgressDatabaseHelper;
import app.database.UserDataDatabase;
import app.database.WordsDatabase;
import app.util.AppUtils;
import data.Category;
import data.Score;

/**
 * One page of the search pager: the course's words (fragmentType 2) or phrases (3) whose text or
 * translation holds the search text (marked) and that pass the chosen filters, with their translation, in id order or
 * (sort type 1) alphabetically. In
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
        // The filter screen takes it as its hasAddContainer: the favourites' add bar, which only
        // favourite mode has, is shown again when it closes. Typing searches with the keyboard setting on.
        searchEnabled = favouriteMode;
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
                holder.titleText.setText(highlight(resultTexts.get(position)));
                holder.translationText.setText(highlight(AppUtils.secondaryTextById(getContext(), fragmentType, itemId)));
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

    /**
     * A page resumed (the one shown) offers its filters and lists what the search field already
     * holds, typed while another page was shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        showFilterButton();
        if (searchEdit != null && !searchEdit.getText().toString().trim().equals(searchText.trim())) {
            onSearchTextChanged(searchEdit.getText().toString());
        }
    }

    /**
     * The text with the first match of the search text marked by a HighlightSpan.
     */
    public CharSequence highlight(String text) {
        String query = searchText.trim();
        if (text == null || query.isEmpty() || getContext() == null) return text;
        SpannableString marked = new SpannableString(text);
        for (int i = 0; i + query.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, query, 0, query.length())) {
                marked.setSpan(new HighlightSpan(ContextCompat.getColor(getContext(), R.color.words_bg), ContextCompat.getColor(getContext(), R.color.words_active)),
                        i, i + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            }
        }
        return marked;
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

        // An item matches by its text in the course language or in the user's language.
        int nativeId = AppUtils.getNativeLanguageId(getContext());
        String nativeTable = (words ? "Words_" : "Phrases_") + nativeId;
        helper.attachDatabase(getContext(), nativeTable);

        String pattern = "%" + searchText.trim() + "%";
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(courseId));
        args.add(pattern);
        args.add(String.valueOf(nativeId));
        args.add(pattern);
        String translations = words ? ".WordTranslations" : ".PhraseTranslations";
        String query = "Select " + column + ", LanguageTranslation from " + table + translations
                + " where LanguageID = ? and (LanguageTranslation like ? or " + column + " in (Select " + column + " from " + nativeTable + translations
                + " where LanguageID = ? and LanguageTranslation like ?))" + filterClause(column, words, args)
                + " order by " + (sortType == 1 ? "LanguageTranslation" : column);
        Cursor cursor = helper.query(query, args.toArray(new String[0]));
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
        // The count the filter screen opens with (its resultCount) and, while it is open, its Show button's count.
        filterMode = resultIds.size();
        EventBus.getDefault().post(new Score(fragmentType, resultIds.size()));
    }

    /**
     * The filters chosen in SearchFilterFragment as conditions on the item (column): topics (3),
     * subtopics (4) and levels (6) of its groups, part of speech (7) and gender (9) of the word,
     * formality of the phrase (8), and hidden known (2: 1) or learned (2: 2) items. A single
     * choice undone (-1) filters nothing.
     */
    public String filterClause(String column, boolean words, ArrayList<String> args) {
        StringBuilder where = new StringBuilder();
        String groups = column + " in (Select p." + column + " from Presentations as p Join GroupRelations as r on r.PresentationID = p.PresentationID "
                + "Join Groups as g on g.GroupID = r.GroupID where g.";
        addFilter(where, args, 3, groups + "TopicID in (#))");
        addFilter(where, args, 4, groups + "SubtopicID in (#))");
        addFilter(where, args, 6, groups + "LevelID in (#))");
        if (words) {
            addFilter(where, args, 7, "PosID in (#)");
            addFilter(where, args, 9, "GenderID in (#)");
        } else {
            addFilter(where, args, 8, column + " in (Select PhraseID from Phrases where Informal in (#))");
        }
        ArrayList<Integer> hide = selectedFilters != null ? selectedFilters.get(2) : null;
        if (hide != null && !hide.isEmpty() && hide.get(0) != -1) {
            Cursor cursor = UserDataDatabase.getInstance(getContext()).query("Select p_WP_ID from " + AppUtils.getProgressTableName(getContext(), fragmentType)
                    + " where languageID = ? and " + (hide.get(0) == 1 ? "isKnow = 1" : "activityState != 0"), new String[]{args.get(0)});
            ArrayList<Integer> hidden = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) hidden.add(cursor.getInt(0));
                cursor.close();
            }
            addIds(where, args, column + " not in (#)", hidden);
        }
        return where.toString();
    }

    private void addFilter(StringBuilder where, ArrayList<String> args, int filterType, String condition) {
        ArrayList<Integer> ids = selectedFilters != null ? selectedFilters.get(filterType) : null;
        if (ids != null && !ids.isEmpty() && ids.get(0) != -1) {
            addIds(where, args, condition, ids);
        }
    }

    private static void addIds(StringBuilder where, ArrayList<String> args, String condition, ArrayList<Integer> ids) {
        if (ids.isEmpty()) return;
        StringBuilder marks = new StringBuilder();
        for (Integer id : ids) {
            marks.append(marks.length() > 0 ? ", ?" : "?");
            args.add(String.valueOf(id));
        }
        where.append(" and ").append(condition.replace("#", marks));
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
