package app.quiz;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.base.BaseQuizFragment;
import app.progress2.Option;
import app.util.ClickBinder;
import data.BundleWordList;

/**
 * Word list game (306): the lesson's rows (dataList) are listed by their translation, and the
 * learner recalls each course phrase and taps the row to check it. Every row opened is recorded
 * for its word; once all are open the game can be left.
 */
public class WordListFragment extends BaseQuizFragment {

    public ArrayList<Option> rows = new ArrayList<>();
    /**
     * Positions of the rows already opened.
     */
    public ArrayList<Integer> opened = new ArrayList<>();
    public View continueButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_word_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null && getArguments().getSerializable("dataList") != null) {
            rows = ((BundleWordList) getArguments().getSerializable("dataList")).getList();
        }
        if (savedInstanceState != null && savedInstanceState.getIntegerArrayList("openedRows") != null) {
            opened = savedInstanceState.getIntegerArrayList("openedRows");
        }

        continueButton = view.findViewById(R.id.continueBtn);
        continueButton.setVisibility(opened.size() >= rows.size() ? View.VISIBLE : View.GONE);
        new ClickBinder(continueButton, true).bind(v -> {
            // A second tap while the move is pending would open the next game twice.
            if (!shouldOpenNextGame) {
                endGame(500L);
            }
            return false;
        });

        RecyclerView list = view.findViewById(R.id.wordList);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(new RecyclerView.Adapter<RowHolder>() {
            @NonNull
            @Override
            public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.word_list_item, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull RowHolder holder, int position) {
                Option row = rows.get(position);
                holder.titleText.setText(row.getTitle());
                holder.descriptionText.setText(row.getDescription());
                holder.descriptionText.setVisibility(opened.contains(position) ? View.VISIBLE : View.INVISIBLE);
                new ClickBinder(holder.itemView, true).bind(v -> {
                    openRow(holder.getAdapterPosition(), holder);
                    return false;
                });
            }

            @Override
            public int getItemCount() {
                return rows.size();
            }
        });
    }

    /**
     * Shows the row's course text and records its word once; the last row offers the way on.
     */
    public void openRow(int position, RowHolder holder) {
        if (position < 0 || opened.contains(position)) return;
        opened.add(position);
        holder.descriptionText.setVisibility(View.VISIBLE);

        // The rank of a row is the word's place in the game's word list.
        int rank = rows.get(position).getRank();
        if (rank >= 0 && rank < allWords.size()) {
            int wordId = allWords.get(rank).getWordId();
            activityRef.get().playSound(gameId, allWords.get(rank).audioId, false, 0L);
            recordAnswer(circleGameId, activityRef.get().getCurrentGameId(), wordId, 1);
        }
        if (opened.size() >= rows.size()) {
            continueButton.setVisibility(View.VISIBLE);
        }
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        public TextViewCustom titleText, descriptionText;

        public RowHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.titleTxt);
            descriptionText = itemView.findViewById(R.id.descriptionTxt);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The view must hold focus to receive the back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    activityRef.get().onBackRequested(gameId, activityRef.get().getCurrentGameId());
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList("openedRows", opened);
    }
}
