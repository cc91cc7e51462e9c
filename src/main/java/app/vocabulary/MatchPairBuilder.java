/*
 * Keeps the state of a two-column matching game over Note items identified by getPosition(); side
 * 1 shows a Note's title and side 2 its body. initPools splits the notes into first and second
 * pools and stores each "title_body" pair in words. refillPools tops the pools up from reserve
 * lists, and pickNextPair or pickPairs place ids into the board lists (the copies), where -1 marks
 * an empty slot. Each change comes back as MatchItems carrying side, text, slot index and a flag.
 * findMatch finds an id shown on both sides, and checkPair with matchWord confirms a title/body
 * pair against words.
 */
package app.vocabulary;

import android.content.Context;

import androidx.annotation.NonNull;

import app.quiz.QuizBase;

import app.progress2.Note;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

import app.model.MatchItem;

public class MatchPairBuilder extends QuizBase {

    /**
     * Slot indexes of the pair found by the last successful findMatch; they stay unchanged when it
     * finds none.
     */
    public int matchedRow;
    public int matchedCol;
    /**
     * Pools hold ids waiting to be shown, and copies hold ids by board slot; initPools creates all
     * four.
     */
    public ArrayList<Integer> secondIdsPool, firstIdsPool, firstIdsCopy;
    /**
     * Written only by refillPools, as copies of the pools it has just built.
     */
    public ArrayList<Integer> firstIdsUsed;
    public ArrayList<Integer> secondIdsUsed;
    /**
     * One "title_body" string per note, read by matchWord; entries may be removed as pairs are
     * confirmed.
     */
    public ArrayList<String> words;
    public ArrayList<Integer> secondIdsCopy;

    public MatchPairBuilder(@NonNull Context context) {
        super(context);
    }

    /**
     * Moves ids from list1 into firstIdsPool, and from secondIdsCopy into secondIdsPool, until
     * each pool holds count ids or the source runs out, removing them from the source. Example:
     * count 4, a first pool of 1 id and list1 [7,8,9,10] take 7, 8 and 9, leave [10], and yield
     * four side-1 items. The parameters shadow the same-named fields; only firstIdsUsed and
     * secondIdsUsed are written as fields.
     */
    public ArrayList<MatchItem> refillPools(
            @NonNull ArrayList<Note> list,
            @NonNull ArrayList<Integer> firstIdsPool,
            @NonNull ArrayList<Integer> secondIdsPool,
            @NonNull ArrayList<Integer> list1,
            @NonNull ArrayList<Integer> secondIdsCopy,
            int count
    ) {
        ArrayList<MatchItem> allToUpdate = new ArrayList<>();

        ArrayList<Integer> tempFirstSet = new ArrayList<>(firstIdsPool);
        Iterator<Integer> firstItr = list1.iterator();

        int k = 0;
        // The bound uses the pool size from before any additions, because the pool is not changed
        // until it is cleared; a count no larger than the pool adds nothing.
        while (firstItr.hasNext() && k < count - firstIdsPool.size()) {
            Integer newFirstSetId = firstItr.next();
            Note newContainer = findItem(list, newFirstSetId);
            firstItr.remove();
            tempFirstSet.add(newContainer.getPosition());
            k++;
        }

        // The pool is rebuilt in shuffled order, so the slot index k matches each id's new place;
        // every item is emitted with flag false.
        firstIdsPool.clear();
        Collections.shuffle(tempFirstSet);

        k = 0;
        for (Integer firstIndex : tempFirstSet) {
            firstIdsPool.add(firstIndex);
            allToUpdate.add(new MatchItem(1, findItem(list, firstIndex).getTitle(), k, false));
            k++;
        }

        ArrayList<Integer> tempSecondSet = new ArrayList<>(secondIdsPool);
        Iterator<Integer> secondItr = secondIdsCopy.iterator();

        k = 0;
        while (secondItr.hasNext() && k < count - secondIdsPool.size()) {
            Integer newSecondSetId = secondItr.next();
            Note newContainer = findItem(list, newSecondSetId);
            secondItr.remove();
            tempSecondSet.add(newContainer.getPosition());
            k++;
        }

        secondIdsPool.clear();
        Collections.shuffle(tempSecondSet);

        k = 0;
        for (Integer secondIndex : tempSecondSet) {
            secondIdsPool.add(secondIndex);
            allToUpdate.add(new MatchItem(2, findItem(list, secondIndex).getBody(), k, false));
            k++;
        }

        // Fresh copies, so later changes to a pool do not alter the used lists.
        firstIdsUsed = new ArrayList<>();
        firstIdsUsed.addAll(firstIdsPool);

        secondIdsUsed = new ArrayList<>();
        secondIdsUsed.addAll(secondIdsPool);

        return allToUpdate;
    }

    /**
     * Linear search by getPosition(); returns the first match, or null when no note has that id.
     */
    public Note findItem(@NonNull ArrayList<Note> TMEntries, int id) {
        Note ret = null;
        for (Note n : TMEntries) {
            if (n.getPosition() == id) {
                ret = n;
                break;
            }
        }

        return ret;
    }

    /**
     * Fills one empty slot on each side. It takes the first row whose first-side slot is -1 while
     * some second-side slot fis is also -1.
     */
    public ArrayList<MatchItem> pickNextPair(
            @NonNull ArrayList<Note> list,
            @NonNull
            ArrayList<Integer> firstCopy,
            @NonNull
            ArrayList<Integer> secondCopy,
            @NonNull
            ArrayList<Integer> firstPool,
            @NonNull
            ArrayList<Integer> secondPool) {
        ArrayList<MatchItem> updatedItems = new ArrayList<>();

        int position = -1;
        int row = -1;
        int fis = -1;
        boolean isFilled = false;

        for (int i = 0; i < firstCopy.size(); i++) {
            for (int j = 0; j < secondCopy.size(); j++) {
                if (firstCopy.get(i) == -1 && secondCopy.get(j) == -1) {
                    row = i;
                    fis = j;
                    isFilled = true;
                    break;
                }
            }
            if (isFilled) {
                break;
            }
        }

        // Takes the first pool id not already on the second side, unless the second side holds
        // every pool id. That id becomes the row's title and leaves the pool by value. If every id
        // is skipped, nothing is placed and position keeps the last id checked.
        for (int i = 0; i < firstPool.size(); i++) {
            position = firstPool.get(i);
            if (secondCopy.contains(position)) {
                if (!secondCopy.containsAll(firstPool)) {
                    continue;
                }
            }

            firstCopy.set(row, position);
            updatedItems.add(new MatchItem(1, findItem(list, position).getTitle(), row, true));
            firstPool.remove(firstPool.get(i));
            break;

        }

        // Places as a body the first first-side id that is not yet on the second side and is not
        // the title just placed. Empty first-side slots are skipped because secondCopy still holds
        // -1 at fis. Example: firstCopy [4,-1], secondCopy [6,-1] and firstPool [9] give row 1,
        // fis 1; 9 is placed as the title, then 4 as the body, and 4 is removed from secondPool if
        // present.
        for (int i = 0; i < firstCopy.size(); i++) {
            int secondId = firstCopy.get(i);
            if (secondCopy.contains(secondId) || secondId == position) {
                continue;
            }

            secondCopy.set(fis, secondId);
            updatedItems.add(new MatchItem(2, findItem(list, secondId).getBody(), fis, true));
            Iterator<Integer> itr = secondPool.iterator();
            while (itr.hasNext()) {
                Integer current = itr.next();
                if (current == secondId) {
                    itr.remove();
                    break;
                }
            }

            break;
        }

        return updatedItems;
    }

    /**
     * Getters return the live lists, not copies, so a caller's changes alter this builder's state.
     */
    public ArrayList<Integer> getFirstIdsPool() {
        return firstIdsPool;
    }

    public ArrayList<Integer> getSecondIdsPool() {
        return secondIdsPool;
    }

    public ArrayList<String> getWords() {
        return words;
    }

    public void setWords(ArrayList<String> words) {
        this.words = words;
    }

    public ArrayList<Integer> getFirstIdsCopy() {
        return firstIdsCopy;
    }

    public ArrayList<Integer> getSecondIdsCopy() {
        return secondIdsCopy;
    }

    public ArrayList<Integer> getSecondIdsUsed() {
        return secondIdsUsed;
    }

    public ArrayList<Integer> getFirstIdsUsed() {
        return firstIdsUsed;
    }

    public int getMatchedRow() {
        return matchedRow;
    }

    public int getMatchedCol() {
        return matchedCol;
    }

    public String topPrefix() {
        return "Top_";
    }

    public String bottomPrefix() {
        return "Bottom_";
    }

    /**
     * True when every entry is -1, and also for an empty list.
     */
    public boolean allUnset(ArrayList<Integer> list1) {
        for (Integer val : list1) {
            if (val != -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Like pickNextPair, but the slots are given, the scan direction is random, and used lists bar
     * ids already placed. The first side shuffles firstPool and takes the first acceptable id from
     * the front or the back. The second side then places an id shown on the first side, or the
     * first id of the shuffled secondPool when none qualifies. A side is skipped when its pool is
     * null or empty, and firstIdsUsed and secondIdsUsed are the arguments, which shadow the
     * fields.
     */
    public ArrayList<MatchItem> pickPairs(int firstIndex,
                                          int secondIndex,
                                          @NonNull ArrayList<Note> firstGroup,
                                          @NonNull
                                          ArrayList<Integer> firstPool,
                                          @NonNull
                                          ArrayList<Integer> secondPool,
                                          @NonNull ArrayList<Integer> firstCopy,
                                          @NonNull
                                          ArrayList<Integer> secondCopy,
                                          @NonNull ArrayList<Integer> firstIdsUsed,
                                          @NonNull
                                          ArrayList<Integer> secondIdsUsed
    ) {

        ArrayList<MatchItem> updatedItems = new ArrayList<>();

        // Keeps the last id checked below, whether it was placed or skipped
        int pickedId = -1;
        if (firstPool != null && firstPool.size() > 0) {
            Collections.shuffle(firstPool);
            boolean startFirst = new Random().nextBoolean();

            if (startFirst) {
                for (int i = 0; i < firstPool.size(); i++) {
                    int id = firstPool.get(i);
                    pickedId = id;
                    // skip ids already in secondCopy (unless it holds the whole pool) and ids already used
                    if (secondCopy.contains(id) && !secondCopy.containsAll(firstPool)) continue;

                    if (firstIdsUsed.contains(id)) {
                        continue;
                    }

                    firstCopy.set(firstIndex, id);
                    firstIdsUsed.add(id);
                    updatedItems.add(new MatchItem(1, findItem(firstGroup, id).getTitle(), firstIndex, true));
                    // Removes by value (the first occurrence of id), not by index.
                    firstPool.remove(firstPool.get(i));

                    break;
                }
            } else {
                for (int i = firstPool.size() - 1; i >= 0; i--) {
                    int id = firstPool.get(i);
                    pickedId = id;
                    // skip ids already in secondCopy (unless it holds the whole pool) and ids already used
                    if (secondCopy.contains(id) && !secondCopy.containsAll(firstPool)) continue;

                    if (firstIdsUsed.contains(id)) {
                        continue;
                    }

                    firstCopy.set(firstIndex, id);
                    firstIdsUsed.add(id);
                    updatedItems.add(new MatchItem(1, findItem(firstGroup, id).getTitle(), firstIndex, true));
                    firstPool.remove(firstPool.get(i));

                    break;
                }
            }
        }

        // Try to choose an id that: exists in firstCopy, not in secondCopy, not in secondIdsUsed, not equal to the last id checked above
        if (secondPool != null && secondPool.size() > 0) {
            // Shuffling makes the fallback at index 0 a random pool id; the direction flag only
            // sets the order in which firstCopy is scanned.
            Collections.shuffle(secondPool);
            boolean startFirst = new Random().nextBoolean();

            if (startFirst) {
                boolean placed = false;
                for (int i = 0; i < firstCopy.size(); i++) {
                    int cand = firstCopy.get(i);
                    // skip if already in secondCopy, equal to the last checked id, or already used
                    if (secondCopy.contains(cand)) continue;
                    if (cand == pickedId) continue;
                    if (secondIdsUsed.contains(cand)) continue;

                    secondCopy.set(secondIndex, cand);
                    secondIdsUsed.add(cand);
                    // The body text is looked up in the same firstGroup list as the titles.
                    updatedItems.add(new MatchItem(2, findItem(firstGroup, cand).getBody(), secondIndex, true));

                    // remove from pool if present
                    Iterator<Integer> itr = secondPool.iterator();
                    while (itr.hasNext()) {
                        int v = itr.next();
                        if (v == cand) {
                            itr.remove();
                            break;
                        }
                    }

                    placed = true;
                    break;
                }

                // If no candidate placed, fall back to the first id of secondPool
                if (!placed && secondPool.size() > 0) {
                    // The fallback is placed without the candidate checks, so it may already be on
                    // the board or in secondIdsUsed.
                    int fallback = secondPool.get(0);

                    secondCopy.set(secondIndex, fallback);
                    secondIdsUsed.add(fallback);
                    updatedItems.add(new MatchItem(2, findItem(firstGroup, fallback).getBody(), secondIndex, true));

                    secondPool.remove(secondPool.get(0));
                }
            } else {
                boolean placed = false;
                for (int i = firstCopy.size() - 1; i >= 0; i--) {
                    int cand = firstCopy.get(i);
                    // skip if already in secondCopy, equal to the last checked id, or already used
                    if (secondCopy.contains(cand)) continue;
                    if (cand == pickedId) continue;
                    if (secondIdsUsed.contains(cand)) continue;

                    secondCopy.set(secondIndex, cand);
                    secondIdsUsed.add(cand);
                    updatedItems.add(new MatchItem(2, findItem(firstGroup, cand).getBody(), secondIndex, true));

                    // remove from pool if present
                    Iterator<Integer> itr = secondPool.iterator();
                    while (itr.hasNext()) {
                        int v = itr.next();
                        if (v == cand) {
                            itr.remove();
                            break;
                        }
                    }

                    placed = true;
                    break;
                }

                // If no candidate placed, fall back to the first id of secondPool
                if (!placed && secondPool.size() > 0) {
                    int fallback = secondPool.get(0);

                    secondCopy.set(secondIndex, fallback);
                    secondIdsUsed.add(fallback);
                    updatedItems.add(new MatchItem(2, findItem(firstGroup, fallback).getBody(), secondIndex, true));

                    secondPool.remove(secondPool.get(0));
                }
            }
        }

        return updatedItems;
    }


    /**
     * Looks for an id that appears in both lists, scanning from the back or the front by a coin
     * flip. Example: firstCopy [3,-1,5] and secondCopy [5,2,3] give row 0, col 2 going forward,
     * but row 2, col 0 going backward. It sets matchedRow and matchedCol only when it returns
     * true.
     */
    public boolean findMatch(ArrayList<Integer> firstCopy, ArrayList<Integer> secondCopy) {
        boolean found = false;
        boolean start = new Random().nextBoolean();

        if (start) {
            for (int i = firstCopy.size() - 1; i >= 0; i--) {
                Integer current1 = firstCopy.get(i);
                // -1 marks an empty slot and never counts as a match.
                if (current1 > -1) {
                    for (int j = secondCopy.size() - 1; j >= 0; j--) {
                        if (current1.equals(secondCopy.get(j))) {
                            matchedRow = i;
                            matchedCol = j;
                            found = true;
                            break;
                        }
                    }
                }

                if (found) {
                    break;
                }
            }
        } else {
            for (int i = 0; i < firstCopy.size(); i++) {
                Integer current1 = firstCopy.get(i);
                if (current1 > -1) {
                    for (int j = 0; j < secondCopy.size(); j++) {
                        if (current1.equals(secondCopy.get(j))) {
                            matchedRow = i;
                            matchedCol = j;
                            found = true;
                            break;
                        }
                    }
                }

                if (found) {
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Replaces the pools, copies and words with new lists; the used lists are not reset here.
     */
    public void initPools(ArrayList<Note> list1) {
        words = new ArrayList<>();
        secondIdsPool = new ArrayList<>();
        firstIdsPool = new ArrayList<>();
        secondIdsCopy = new ArrayList<>();
        firstIdsCopy = new ArrayList<>();
        int k = 0;

        // The first two items go to the first pools, the rest to the second pools
        for (Note wordItem : list1) {
            words.add(wordItem.getTitle() + "_" + wordItem.getBody());

            int position = wordItem.getPosition();
            if (k < 2) {
                firstIdsPool.add(position);
                firstIdsCopy.add(position);
                k++;
            } else {
                secondIdsPool.add(position);
                secondIdsCopy.add(position);
            }
        }

        // Only the second lists are shuffled, each on its own, so the first two ids keep list
        // order while secondIdsPool and secondIdsCopy can differ in order.
        Collections.shuffle(secondIdsPool);
        Collections.shuffle(secondIdsCopy);
    }

    /**
     * Looks up both ids, then compares the first note's title with the second note's body; returns
     * false if either id is missing.
     */
    public boolean checkPair(
            @NonNull ArrayList<Note> listMatchEntry,
            int listIndex1,
            int listIndex2,
            boolean removeRight
    ) {
        Note item1 = findItem(listMatchEntry, listIndex1);
        Note item2 = findItem(listMatchEntry, listIndex2);

        if (item1 != null && item2 != null) {
            return matchWord(item1.getTitle(), item2.getBody(), removeRight);
        } else {
            return false;
        }
    }

    /**
     * A null words gives false, and fewer than two entries give true without comparing. Otherwise
     * "word1_word2" is matched ignoring case, and with removeRight the matched entry is removed so
     * a pair confirms only once. Returning right after the removal keeps the loop from stepping
     * over a changed list.
     */
    public final boolean matchWord(String word1, String word2, boolean removeRight) {
        if (words != null) {
            if (words.size() < 2) {
                return true;
            }

            String matchFor = word1 + "_" + word2;
            for (String current : words) {
                if (current.equalsIgnoreCase(matchFor)) {
                    if (removeRight) {
                        words.remove(current);
                    }
                    return true;
                }
            }
        }

        return false;
    }
}
