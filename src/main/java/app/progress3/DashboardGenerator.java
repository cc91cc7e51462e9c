/*
 * Builds and animates a column of topic cards for one course and app type inside a scrollable
 * LinearLayout, and handles taps on the cards and their subtopics. generate() settles the course,
 * premium and adult-filter state, picks the ids to build and starts GenerateTask, which reads the
 * lessons from the course databases off the main thread. Its result starts a chain: processItemAt
 * either places a changed card on the UI thread and continues from ItemPlacer or
 * ItemLayoutListener once the card is laid out, or goes straight to processNextItem, which ends by
 * reporting currentTab to the listener. Card taps open and close sub-item layouts built by
 * TopicExpander.
 */
package app.progress3;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import app.animation.ViewHeightAnimation;
import app.database.DatabaseManager;
import app.database.DatabaseManager2;
import app.database.ProgressDatabaseHelper;
import app.database.UserDataDatabase;
import app.database.WordsDatabase;
import app.events.Bounds;
import app.events.Lesson;
import app.events.Section;
import app.events.Unit;
import app.progress2.Settings2;
import app.progress2.Step;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;
import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;
import com.norvotix.widgets.circleProgressDownloader.CircleProgressBar;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import compat.DrawableLoader;
import dialogs.MessageDialog;
import app.expandable.AnimationCallback;
import expander.TopicExpander;
import app.holders.TopicViewHolder;
import app.animation.SpringInterpolator;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import notifications.RegionDetector;
import org.greenrobot.eventbus.EventBus;
import phonetics.lesson.PhoneticMediaQueries;
import media.MediaAssets;
import tutorial.TutorialOptions;

public class DashboardGenerator {
    /**
     * The context is held weakly; the background task checks get() for null once before it starts
     * reading, and every other use calls get() again.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Both views are set only by the view constructor and stay null with the other one;
     * processItemAt and inflateTopicView test containerRef for null before touching the container.
     */
    private WeakReference<NestedScrollView> scrollViewRef;
    private WeakReference<LinearLayout> containerRef;

    /**
     * Lessons passed to the latest generate() call, that is, the cards shown before. isItemChanged
     * compares new lessons with them by position, and GenerateTask and the subtopic builders look
     * up old lessons and sections here to carry completed state and progress forward.
     */
    private ArrayList<Lesson> topics;
    /**
     * Lessons built by the latest GenerateTask, in the same order as topicIds; processNextItem
     * walks both lists by the same position.
     */
    private ArrayList<Lesson> loadedTopics = new ArrayList<>();
    /**
     * Set when a changed card is handed to ItemPlacer and reset by generate(); ItemPlacer and
     * ItemLayoutListener only continue the chain while it is true.
     */
    private boolean animating;
    private int languageId;
    /**
     * Course the dashboard was last completely placed for; processNextItem sets it when the chain
     * ends, and tap handlers compare it with the currently selected course.
     */
    private int loadedLanguage;
    private LayoutInflater inflater;
    /**
     * After a full build this holds the final size of mediaIds, so currentTab - 1 for type 1, or
     * currentTab - 2 for other types whose last entry is the footer, is the index of the last
     * topic card. Example: nine topics plus the footer give 10, and the last topic sits at index
     * 8.
     */
    private int currentTab = 0;

    /**
     * Title text size captured from the card of the last tapped subtopic, and passed to
     * TopicExpander when a card is expanded during placement.
     */
    private float textSize = 0;
    /**
     * True when generate() got no id list and so rebuilds every topic; only then does GenerateTask
     * update currentTab, and only then can computePositionType choose the lone-card direction 5.
     */
    private boolean fromScratch = false;
    /**
     * Holds the app-animations preference: when true, progress rings animate over 800 ms instead
     * of being drawn at once, and it is passed on to TopicExpander.
     */
    private boolean isLandscape;
    /**
     * Action bar height plus status bar height in pixels; screenHeight below is only measured for
     * an Activity context. Both feed the scroll time and collapse size sums in tap handling.
     */
    private int toolbarHeight;
    private int screenHeight;
    /**
     * Last scroll position kept by the scroll listener; it is restored when the first card is
     * placed and is set to a card's top before that card is scrolled to.
     */
    private int scrollOffset;

    /**
     * Created lazily by setListener; every callback site checks both the holder and its listener
     * for null, so a dashboard without a listener still builds.
     */
    private ListenerHolder listenerHolder;
    /**
     * Back container of the first sub-item of the first type-2 card when it is auto-expanded;
     * showTutorialOverlay points its tutorial at it.
     */
    private View backContainer;

    /**
     * isPaid is the premium state of the course, refreshed in generate(); purchased comes from
     * RegionDetector. The store button on a card is shown only when both are false.
     */
    private boolean isPaid, purchased;
    private Settings2 adultFilter;
    private int lastDisplayMode = -1;//-1 new start, 0 - adult ON , 1 - Adult Off

    /**
     * Only the latest task is kept; generate() cancels it whatever its state before starting a new
     * one, while cancelGeneration() cancels it only while it is running.
     */
    private GenerateTask generateTask;
    private ProgressTask dashboardCache;

    //LEFT LISTENER FOR DASHBOARD
    private static class ListenerHolder {
        /**
         * Single listener slot; setListener replaces any earlier listener, and passing null clears
         * it, which every call site tolerates.
         */
        private DashboardListener listener;

        private static DashboardListener getListener(ListenerHolder holder) {
            return holder.listener;
        }

        private static DashboardListener setListener(ListenerHolder holder, DashboardListener listener) {
            holder.listener = listener;
            return listener;
        }
    }


    /**
     * Callbacks out of the dashboard: onTopicShown after each placed card, onTabChanged with
     * currentTab when the placing chain ends, onItemShown when the tutorial card is tapped,
     * onSubtopicClicked for an accepted subtopic tap, and onDashboardEnd when a tap arrives while
     * the selected course no longer matches the built one.
     */
    public interface DashboardListener {
        void onTabChanged(int index);

        void onSubtopicClicked(int languageId, int appType, String topicTitle, int topicId, int topicPosition, String topicTransition, int subtopicId);

        void onItemShown(int languageId, int appType, int topicId, int topicPosition);

        void onDashboardEnd();

        void onTopicShown(int direction, int topicPosition, final Lesson lesson);
    }

    //USED FOR DASHBOARD IMAGE PREPARATION
    private ArrayList<Integer> mediaIds, topicIds;
    /**
     * The three icon fields hold one drawable id; getIconRes picks a field by appType and
     * bindTopicView sets it on every card.
     */
    private int alphabetIcon;
    private int wordsIcon;
    private int phrasesIcon;
    /**
     * Ring background colours, all read from the same colour resource; getBackgroundRes picks one
     * by appType.
     */
    private int alphabetBg;
    private int wordsBg;
    private int phrasesBg;

    /**
     * 1, 2 or 3 selects the database, queries, layouts and drawables used throughout: 1 runs the
     * alphabet path on the Media table, 2 reads WordsDatabase, and any other value reads
     * DatabaseManager2.
     */
    private final int appType;


    /**
     * Constructor without views: it fixes the course from the current selection, prepares the
     * progress cache and reads settings and premium state, but leaves the inflater, views and
     * screen sizes unset, so placing cards needs the other constructor.
     */
    public DashboardGenerator(Context context, int appType) {
        contextRef = new WeakReference<>(context);

        this.appType = appType;

        // The built course starts equal to the selected one, so taps pass the course check before
        // any build has finished.
        languageId = loadedLanguage = AppUtils.getCurrentCourseId(context);

        dashboardCache = new ProgressTask(context, languageId);
        dashboardCache.init(context, languageId);

        isLandscape = AppPreferences.isAppAnimationsEnabled(context);

        adultFilter = AppPreferences.getSettings(context);
        isPaid = SettingsStore.getInstance(context).isPremium(languageId);
    }

    //Initialization
    public DashboardGenerator(Context context, int lang_Id, int appType, NestedScrollView scrollViewRef, LinearLayout containerRef) {
        // Unlike the other constructor, the course comes from the caller rather than the current
        // selection; isPaid, adultFilter and the cache stay unset until generate() fills them.
        this.contextRef = new WeakReference<>(context);

        this.languageId = lang_Id;
        this.loadedLanguage = lang_Id;
        this.appType = appType;

        this.scrollViewRef = new WeakReference<>(scrollViewRef);
        this.containerRef = new WeakReference<>(containerRef);

        // Without an inflater inflateTopicView returns null and no card is placed.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        isLandscape = AppPreferences.isAppAnimationsEnabled(context);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Display metrics need an Activity; with any other context screenHeight stays 0 and the
        // height-based sums in tap handling work with 0.
        if (context instanceof Activity) {
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            screenHeight = displaymetrics.heightPixels;
        }
        if (context.getTheme() != null) {
            // actionBarSize is read from the theme in pixels and the status bar height is added,
            // giving the distance from the top of the screen to the content that getAnimDuration
            // subtracts and the collapse size adds.
            int[] attrs = {android.R.attr.actionBarSize};
            TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
            toolbarHeight = (int) ta.getDimension(0, 0);
            ta.recycle();
            toolbarHeight = toolbarHeight + getStatusBarHeight();
        }

        scrollViewRef.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // A scroll straight to 0 from more than 300 px keeps the stored offset, and every
                // other scroll records the new position. Example: at 800 a jump to 0 leaves 800,
                // which ItemPlacer restores once the first card is placed.
                scrollOffset = (scrollY == 0 && oldScrollY > 300) ? scrollOffset : scrollY;
            }
        });

        //generate dashboard icons
        alphabetIcon = 2131232391;
        wordsIcon = 2131232391;
        phrasesIcon = 2131232391;

        //obtain background colors
        alphabetBg = context.getResources().getColor(R.color.words_bg);
        wordsBg = context.getResources().getColor(R.color.words_bg);
        phrasesBg = context.getResources().getColor(R.color.words_bg);
    }

    // GENERATE DASHBOARD LESSONS
    private static class GenerateTask extends AsyncTask<Void, Void, ArrayList<Lesson>> {

        /**
         * The owner is held weakly; doInBackground checks it once before the loop and
         * onPostExecute checks it before using it.
         */
        private final WeakReference<DashboardGenerator> ownerRef;

        GenerateTask(DashboardGenerator owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        /**
         * Builds one Lesson per id of topicIds, in order. Type 1 reads the Media table and makes a
         * tutorial card for -145; other types read Topics and their subtopics. Ids that yield no
         * lesson are removed from topicIds and mediaIds, so index i of the result matches index i
         * of topicIds afterwards.
         */
        @Override
        protected ArrayList<Lesson> doInBackground(Void... params) {
            ArrayList<Lesson> generatedTopics = new ArrayList<>();

            if (ownerRef.get() != null && ownerRef.get().topicIds != null && ownerRef.get().contextRef.get() != null) {
                // The loop walks a copy because ids that yield no lesson are removed from topicIds
                // inside it.
                ArrayList<Integer> mediaIdCopy = new ArrayList<>(ownerRef.get().topicIds);

                for (int i = 0; i < mediaIdCopy.size(); i++) {
                    FirebaseCrashlytics.getInstance().setCustomKey("klejmrvelrvev", "t: " + mediaIdCopy.get(i));

                    int mediaId = mediaIdCopy.get(i);
                    int order = ownerRef.get().findMediaIndex(mediaId);
                    // The lesson shown for this id before, if any, supplies its completed state
                    // and the previous progress of its sections.
                    Lesson itemTopic = findTopicById(mediaId);
                    // The first-start flag is read for every id and cleared by the read that finds
                    // it set; while it is set, the item being built gets all-zero progress.
                    boolean isFirstStart = AppPreferences.isFirstApplicationStartUp(ownerRef.get().contextRef.get());

                    if (isFirstStart) {
                        AppPreferences.clearFirstApplicationStartUp(ownerRef.get().contextRef.get());
                    }

                    // Level ids in a form that is pasted straight into the IN (...) list of the
                    // subtopic query.
                    String levels = AppUtils.getLevelIds(ownerRef.get().contextRef.get(), ownerRef.get().appType);

                    FirebaseCrashlytics.getInstance().setCustomKey("uhreutrkbkbkgj" + ownerRef.get().appType, i + " " + mediaId + " " + order);

                    Lesson topic = null;
                    // For type 1 the footer id -147 matches neither branch, so topic stays null
                    // and the id is removed below; type 1 therefore has no footer card, and
                    // computePositionType marks its last topic with index size - 1 as last.
                    if (ownerRef.get().appType == 1) {
                        if (mediaId == -145) {
                            // The tutorial card gets only an id, a title and a fixed image; its
                            // null bounds and units make isItemChanged compare it by title and
                            // lock state.
                            topic = new Lesson(-145,
                                    ownerRef.get().contextRef.get().getString(R.string.tutorial_dashboard_button_name),
                                    2131230730,
                                    0, 0, 0, 0, 0, 0, null, null,
                                    false, false);
                        } else if (mediaId != -147) {
                            ProgressDatabaseHelper alphabetDatabase = DatabaseManager.getInstance(ownerRef.get().contextRef.get());

                            //get colors for alphabet
                            int marginColor = ownerRef.get().contextRef.get().getResources().getColor(R.color.words_margin_max);
                            int white = ownerRef.get().contextRef.get().getResources().getColor(R.color.white);
                            int transparent = ownerRef.get().contextRef.get().getResources().getColor(R.color.transparent);
                            int waveColor = ownerRef.get().contextRef.get().getResources().getColor(R.color.alphabet_wave_2);

                            // Only the first matching row is read; the id and name come from its
                            // first two columns.
                            String topicInfoQuery = "Select MediaID, InfoS1, InfoN1, InfoN2, ParentMediaID, InfoN3 from Media where LanguageID = " + ownerRef.get().languageId + " and TypeID = 7 and MediaID = " + mediaId;
                            FirebaseCrashlytics.getInstance().setCustomKey("uhreutrkbkbkgj" + ownerRef.get().appType, topicInfoQuery);

                            Cursor topicInfoCursor = alphabetDatabase.query(topicInfoQuery);
                            if (topicInfoCursor != null) {
                                if (topicInfoCursor.getCount() > 0) {
                                    topicInfoCursor.moveToFirst();

                                    int id = topicInfoCursor.getInt(0);
                                    String name = topicInfoCursor.getString(1);

                                    // Progress is all zero on first start, otherwise the topic
                                    // share computed by getTopicProgress from progressAbc.
                                    Bounds progress = isFirstStart ? new Bounds(0, 0, 0, 0, 0, 0) : ownerRef.get().getTopicProgress(ownerRef.get().contextRef.get(), itemTopic, id);
                                    // The position counts the tutorial entry too: from the fifth
                                    // id on, cards are locked unless the course is premium.
                                    // Example: [a, -145, b, c, d] locks d.
                                    boolean isLocked = (i >= 4 && !ownerRef.get().isPaid);

                                    int bg = ownerRef.get().getTopBackgroundRes(ownerRef.get().appType, id);

                                    ArrayList<Unit> sections = ownerRef.get().buildSubtopics(ownerRef.get().contextRef.get(), alphabetDatabase, itemTopic, id, isFirstStart);

                                    FirebaseCrashlytics.getInstance().setCustomKey("jehbrvuiebvueriv", mediaId + " , size: " + sections.size() + ", locked: " + isLocked);

                                    // An old lesson still marked completed passes that state on as
                                    // the rebuilt lesson's featured argument.
                                    boolean featured = itemTopic != null && itemTopic.isCompleted();
                                    topic = new Lesson(id, name, bg, marginColor, white, transparent, waveColor, 0, 0, progress, sections, featured, isLocked);
                                }
                                topicInfoCursor.close();
                            } else
                                FirebaseCrashlytics.getInstance().setCustomKey("mroeinvrevr", "alphabet cursor == null");
                        }
                    } else {
                        // For other types the footer gets a lesson with only its id, so it is kept
                        // and placed last.
                        if (mediaId == -147) {
                            topic = new Lesson(-147);
                        } else {
                            ProgressDatabaseHelper sharedDatabase = ownerRef.get().appType == 2 ? WordsDatabase.getInstance(ownerRef.get().contextRef.get()) : DatabaseManager2.getInstance(ownerRef.get().contextRef.get());
                            // With the adult filter on channel 1 adult topics are excluded, so no
                            // row may come back and the id is then dropped below. The title is the
                            // translation for the native language id from AppUtils.
                            String topicsQuery = "Select top.TopicID, tr.LanguageTranslation, top.OrderID from (Select TopicID, OrderID from Topics where TopicID = " + mediaId + (ownerRef.get().adultFilter.getChannel() == 1 ? " and Adult != 1" : " ") + ") as top Join TopicTranslations as tr on tr.LanguageID = " + AppUtils.getNativeLanguageId(ownerRef.get().contextRef.get()) + " and top.TopicID = tr.TopicID";
                            FirebaseCrashlytics.getInstance().setCustomKey("oeirhioeefdgddfr" + ownerRef.get().appType, topicsQuery);

                            Resources resources = ownerRef.get().contextRef.get().getResources();

                            //loading the units
                            ArrayList<String[]> topicsData = new ArrayList<>();
                            Cursor topicsCursor = sharedDatabase.query(topicsQuery);
                            if (topicsCursor != null) {
                                if (topicsCursor.getCount() > 0) {
                                    topicsCursor.moveToFirst();
                                    while (!topicsCursor.isAfterLast()) {
                                        topicsData.add(new String[]{topicsCursor.getString(0), topicsCursor.getString(1)});
                                        topicsCursor.moveToNext();
                                    }
                                }
                                topicsCursor.close();
                            }

                            // topic is overwritten per row, so if several rows come back the last
                            // one that has subtopics wins.
                            if (!topicsData.isEmpty()) {
                                for (String[] topicData : topicsData) {
                                    int topicMediaId = Integer.parseInt(topicData[0]);
                                    String title = topicData[1];

                                    ArrayList<Unit> subitems = ownerRef.get().loadSubtopics(ownerRef.get().contextRef.get(), itemTopic, topicMediaId, ownerRef.get().appType, levels, isFirstStart);
                                    // A topic with no subtopics for the current levels leaves
                                    // topic null, so its id is dropped from both id lists.
                                    if (subitems.isEmpty()) {
                                        StringBuilder eor = new StringBuilder()
                                                .append("subitems == null ")
                                                .append(topicMediaId).append(" ").append(ownerRef.get().appType).append(" ")
                                                .append(title);
                                        FirebaseCrashlytics.getInstance().setCustomKey("fmffllf", eor.toString());
                                    } else {
                                        int marginColor = resources.getColor(R.color.words_margin_max);
                                        int white = resources.getColor(R.color.white);
                                        int transparent = resources.getColor(R.color.transparent);
                                        int waveColor = resources.getColor(R.color.words_wave_2_inactive);
                                        int wave2 = resources.getColor(R.color.words_active);
                                        int know = resources.getColor(R.color.know_progress_color);


                                        int bg = ownerRef.get().getTopBackgroundRes(ownerRef.get().appType, topicMediaId);

                                        // The old completed state is carried over only when the
                                        // old lesson is the same topic.
                                        boolean featured = itemTopic != null && itemTopic.getId() == topicMediaId && itemTopic.isCompleted();
                                        // Types 2 and 3 never lock the whole card; the topic
                                        // progress is the average of its sections from
                                        // computeProgressAverage, or zero on first start.
                                        topic = new Lesson(topicMediaId, title, bg, marginColor, white, transparent, waveColor, wave2, know,
                                                isFirstStart ? new Bounds(0, 0, 0, 0, 0, 0) : ownerRef.get().computeProgressAverage(itemTopic, subitems),
                                                subitems, featured, false);
                                    }
                                }
                            }
                        }
                    }

                    // A task that generate() or cancelGeneration() cancelled stops here, before it
                    // writes the owner's lists, which a newer build now uses.
                    if (isCancelled()) {
                        break;
                    }

                    // Only lessons that exist are kept; a null topic removes its id from both
                    // lists so later positions still line up.
                    if (topic != null) {
                        generatedTopics.add(topic);
                    } else {
                        if (ownerRef.get().topicIds != null) {
                            int index = ownerRef.get().topicIds.indexOf(mediaId);
                            if (index != -1)
                                ownerRef.get().topicIds.remove(index);
                        }
                        if (ownerRef.get().mediaIds != null) {
                            int index = ownerRef.get().mediaIds.indexOf(mediaId);
                            if (index != -1)
                                ownerRef.get().mediaIds.remove(index);
                        }
                    }

                    // In a full build currentTab follows the shrinking mediaIds and ends at its
                    // final size.
                    if (ownerRef.get().mediaIds != null && !ownerRef.get().mediaIds.isEmpty() && ownerRef.get().fromScratch) {
                        ownerRef.get().currentTab = ownerRef.get().mediaIds.size();
                    }
                }
            }
            return generatedTopics;
        }

        /**
         * Linear search of the previously shown lessons by id; null when topics is null, empty or
         * has no match.
         */
        private Lesson findTopicById(int id) {
            if (ownerRef.get() != null && ownerRef.get().topics != null && !ownerRef.get().topics.isEmpty()) {
                for (Lesson topic : ownerRef.get().topics) {
                    if (topic.getId() == id)
                        return topic;
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, emptying the previous build's
            // lessons so the chain sees only this build's.
            if (ownerRef.get() != null)
                ownerRef.get().loadedTopics.clear();
            super.onPreExecute();
        }

        /**
         * AsyncTask calls onCancelled instead of this for a cancelled task, so only the newest
         * build appends to loadedTopics and starts the chain at position 0. An empty result places
         * nothing and never reaches onTabChanged.
         */
        @Override
        protected void onPostExecute(final ArrayList<Lesson> result) {
            if (ownerRef.get() != null && !result.isEmpty()) {
                ownerRef.get().loadedTopics.addAll(result);

                // The first id of topicIds pairs with the first result because ids without a
                // lesson were removed from topicIds in step.
                int mediaId = ownerRef.get().topicIds.get(0);
                int orderId = ownerRef.get().findMediaIndex(mediaId);
                int direction = ownerRef.get().computePositionType(mediaId);

                //HANDLE ITEMS DISPLAY
                ownerRef.get().processItemAt(direction, orderId, 0, ownerRef.get().loadedTopics.get(0));
            }
        }
    }

    //PROCESS ITEMS DISPLAY
    private void processItemAt(int direction, int itemOrderId, int itemPosition, Lesson item) {
        // Unchanged cards stay in place and the chain moves straight on; changed ones are placed
        // on the UI thread by ItemPlacer, which continues the chain itself. runOnUiThread needs
        // the context to be an Activity.
        boolean isContentChanged = isItemChanged(itemPosition, item);

        FirebaseCrashlytics.getInstance().setCustomKey("fliherveuiklvrev" + appType, isContentChanged + " " + item.getId());

        if (isContentChanged) {
            // From here on the chain continues from ItemPlacer and ItemLayoutListener, which only
            // proceed while this is set.
            animating = true;
            ((Activity) contextRef.get()).runOnUiThread(new ItemPlacer(this, direction, itemOrderId, item, itemPosition));

        } else {

            // An unchanged first card still has its store button refreshed, since premium or
            // purchase state can change without changing the lesson.
            if (itemPosition == 0) {
                if (containerRef != null && containerRef.get().getChildCount() > 0) {
                    View view = containerRef.get().getChildAt(itemPosition);
                    if (view != null) {
                        TopicViewHolder topicHolder = new TopicViewHolder(view);
                        View kingStoreButton = topicHolder.itemView.findViewById(R.id.kingStore_btn);
                        if (kingStoreButton != null) {
                            if (!isPaid && !purchased) {
                                kingStoreButton.setVisibility(View.VISIBLE);
                            } else {
                                kingStoreButton.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            // Runs synchronously, so a run of unchanged cards recurses through processNextItem and
            // processItemAt until a changed card or the end of the list.
            processNextItem(itemPosition + 1);
        }
    }

    /**
     * Returns a holder for the card at itemOrderId, either reusing the child already there or
     * replacing it with a layout picked by id and direction, then wires its buttons, content, tap
     * handling and automatic expansion. Returns null when the container, item or inflater is
     * missing.
     */
    private TopicViewHolder inflateTopicView(int direction, int itemOrderId, Lesson item) {
        View view = null;
        TopicViewHolder topicHolder = null;
        if (containerRef != null && item != null && inflater != null) {

            // An existing child is reused only when its root view has no tag, and for direction 3
            // only when it is the last child. Every layout inflated below gets a root tag except
            // the tutorial one, so inflated cards of the other kinds are replaced each time.
            if (containerRef.get().getChildAt(itemOrderId) != null
                    && (direction != 3 || containerRef.get().getChildCount() <= itemOrderId + 1)
                    && (containerRef.get().getChildAt(itemOrderId) == null || containerRef.get().getChildAt(itemOrderId).getTag() == null)) {
                //reuse the existing view
                view = containerRef.get().getChildAt(itemOrderId);
                topicHolder = new TopicViewHolder(view);
                if (topicHolder.getCardView() != null) {
                    // Tagging the card view with its index also tells ItemPlacer and bindTopicView
                    // that this card was reused rather than freshly inflated.
                    topicHolder.getCardView().setTag(itemOrderId);
                }
            } else {
                // The old child is removed first so the new one can be added at the same index.
                if (containerRef.get().getChildAt(itemOrderId) != null) {
                    containerRef.get().removeViewAt(itemOrderId);
                }

                // Layout order of checks: footer id first, then direction 1, then the type-1
                // tutorial card, then directions 2, 3 and 5.
                if (item.getId() == -147) {
                    view = inflater.inflate(R.layout.dashboard_topic_footer, null, false);
                    view.setTag("footer");
                    topicHolder = new TopicViewHolder(view);
                } else if (direction == 1) {
                    view = inflater.inflate(R.layout.dashboard_topic_first, null, false);
                    view.setTag("first");
                    topicHolder = new TopicViewHolder(view);
                } else if (appType == 1 && item.getId() == -145) {
                    view = inflater.inflate(R.layout.dashboard_topic_tutorial_center, null, false);
                    topicHolder = new TopicViewHolder(view);
                } else if (direction == 2) {
                    view = inflater.inflate(R.layout.dashboard_topic_center, null, false);
                    view.setTag("center");
                    topicHolder = new TopicViewHolder(view);
                } else if (direction == 3) {
                    view = inflater.inflate(R.layout.dashboard_topic_last, null, false);
                    view.setTag("last");
                    topicHolder = new TopicViewHolder(view);
                } else if (direction == 5) {
                    view = inflater.inflate(R.layout.dashboard_topic_first_last, null, false);
                    view.setTag("first_last");
                    topicHolder = new TopicViewHolder(view);
                }

                // An index past the end of the container appends instead of failing.
                if (itemOrderId < containerRef.get().getChildCount()) {
                    containerRef.get().addView(view, itemOrderId);
                } else {
                    containerRef.get().addView(view, containerRef.get().getChildCount());
                }
            }

            if (view != null) {

                // Shown, with a tap that posts Step(3), only when the course is neither premium
                // nor purchased; otherwise hidden.
                final View kingStoreButton = topicHolder.itemView.findViewById(R.id.kingStore_btn);
                if (kingStoreButton != null) {
                    if (!isPaid && !purchased) {
                        kingStoreButton.setVisibility(View.VISIBLE);
                        new ClickBinder(kingStoreButton, true).bind(new ClickBinder.ClickCallback() {
                            @Override
                            public boolean onClick(View view) {
                                EventBus.getDefault().post(new Step(3));
                                return false;
                            }
                        });
                    } else {
                        kingStoreButton.setVisibility(View.GONE);
                    }
                }

                View handsFreeButton = topicHolder.itemView.findViewById(R.id.hands_free_btn);
                if (handsFreeButton != null) {
                    handsFreeButton.setTag("hands_free_btn_" + appType);
                    // The background is one of two drawables chosen by the course's premium state.
                    boolean handsFreeSetOn = SettingsStore.getInstance(contextRef.get()).isPremium(this.languageId);
                    handsFreeButton.setBackgroundResource(handsFreeSetOn ? 2131231862 : 2131231861);

                    // Hidden for type 1 and when AppUtils reports hands-free unavailable;
                    // otherwise its tap posts Step(32, appType).
                    if (appType == 1 || !AppUtils.isHandsFreeAvailable(contextRef.get())) {
                        handsFreeButton.setVisibility(View.GONE);
                    } else {
                        handsFreeButton.setVisibility(View.VISIBLE);
                        new ClickBinder(handsFreeButton, true).bind(new ClickBinder.ClickCallback() {
                            @Override
                            public boolean onClick(View view) {
                                EventBus.getDefault().post(new Step(32, appType));
                                return false;
                            }
                        });
                    }
                }

                bindTopicView(topicHolder, item, itemOrderId);

                // The footer, and for type 1 the last topic card since type 1 has no footer, get a
                // bottom margin of action_bar_dash_size.
                if (item.getId() == -147 || (appType == 1 && direction == 3)) {
                    ((LinearLayout.LayoutParams) topicHolder.itemView.getLayoutParams()).setMargins(0, 0, 0, contextRef.get().getResources().getDimensionPixelSize(R.dimen.action_bar_dash_size));
                }

                if (item.getId() == -147) {
                    new ClickBinder(topicHolder.itemView, true).bind(new ClickBinder.ClickCallback() {
                        @Override
                        public boolean onClick(View view) {
                            // Type 2 posts Step(10) and other types Step(11), the same steps
                            // showSubtopicsDialog posts on the premium path.
                            EventBus.getDefault().post(new Step(appType == 2 ? 10 : 11));
                            return false;
                        }
                    });
                } else {
                    //binds tap listener for each topic
                    //CHANGE FOR ALPHA FIRST ELEMENT DISABLED
                    if (itemOrderId == 0 && appType == 1 && direction == 5) {
                        // A lone type-1 first card (direction 5) is marked completed and gets no
                        // tap handler, so it opens below and a tap cannot close it.
                        item.setCompleted(true);
                    } else {
                        new ClickBinder(topicHolder.getCardView(), true).bind(createTouchListener(topicHolder, item, itemOrderId, direction));
                    }

                    if (item.getId() != -145) {
                        // Cards expand during placement when their lesson is completed, or for
                        // types 2 and 3 the first card while the dash-first-start flag is unset;
                        // the flag is written here, so the next build finds it set.
                        if (item.isCompleted() || ((appType == 2 || appType == 3) && itemOrderId == 0 && !AppPreferences.isDashFirstStart(contextRef.get(), appType))) {
                            item.setCompleted(true);
                            AppPreferences.setDashFirstStart(contextRef.get(), appType, true);

                            //EXPAND LAST OPEN TOPIC
                            FirebaseCrashlytics.getInstance().setCustomKey("dfewofniorew", "Tab: " + itemOrderId + " " + textSize);
                            TopicExpander expander = new TopicExpander(contextRef.get(), inflater, topicHolder.getSubItemsContainer(), appType, item, itemOrderId, textSize, direction, isLandscape);
                            ExpandableRelativeLayout expendableRelative = expander.getExpandableLayout();

                            // For type 2 the first card's first sub-item back container is kept
                            // for showTutorialOverlay.
                            if (itemOrderId == 0 && appType == 2) {
                                View first = topicHolder.getSubItemsContainer().getChildAt(0);
                                if (first != null)
                                    backContainer = first.findViewById(R.id.topicBackContainer);
                            }

                            // Taps on the sub-items of this card go through
                            // createSubtopicCallback.
                            expander.setCallback(createSubtopicCallback(topicHolder, item));

                            if (expendableRelative != null) {
                                expendableRelative.setExpanded(true);
                                // A last card opened during placement gets the same background
                                // drawable that onExpandEnd gives the last card after a tap.
                                if (direction == 3)
                                    topicHolder.getBackgroundView().setBackground(DrawableLoader.getDrawable(contextRef.get(), 2131232347));
                            }
                        }
                    }
                }
            }
        }
        return topicHolder;
    }

    ///PROCESS DASHBOARD ITEMS
    private void processNextItem(int itemPosition) {
        // Stops when either topicIds or loadedTopics runs out, so a short build ends the chain
        // early. Otherwise it places the lesson at itemPosition at its mediaIds index, with the
        // direction computed from its id.
        if (topicIds != null && !topicIds.isEmpty() && itemPosition < topicIds.size() && itemPosition < loadedTopics.size()) {
            int mediaId = topicIds.get(itemPosition);
            int orderId = findMediaIndex(mediaId);
            final int direction = computePositionType(mediaId);

            FirebaseCrashlytics.getInstance().setCustomKey("rnoeivneokrvev" + appType, topicIds.size() + " " + mediaIds.size() + " " + mediaId + " " + orderId + " " + itemPosition + " " + direction + " " + loadedTopics.size());

            processItemAt(direction, orderId, itemPosition, loadedTopics.get(itemPosition));
        } else {
            // Reaching the end marks the dashboard as built for languageId, which tap handlers
            // then compare with the selected course.
            loadedLanguage = languageId;

            StringBuilder eml = new StringBuilder()
                    .append("end generate dashboard course: ")
                    .append(languageId)
                    .append(", app:")
                    .append(appType);
            FirebaseCrashlytics.getInstance().setCustomKey("jrenioregtrekv", eml.toString());

            if (listenerHolder != null && ListenerHolder.getListener(listenerHolder) != null) {
                // onTabChanged receives currentTab, which after a full build is the final size of
                // mediaIds.
                ListenerHolder.getListener(listenerHolder).onTabChanged(currentTab);
            }
        }
    }

    /**
     * Runs on the UI thread: places one card, reports it and continues the chain either at once or
     * after the card's first layout pass.
     */
    private final class ItemPlacer implements Runnable {
        private final DashboardGenerator generator;
        private final int positionType, index, itemPosition;
        private final Lesson lesson;


        ItemPlacer(DashboardGenerator generator, int positionType, int index, Lesson lesson, int itemPosition) {
            this.generator = generator;
            this.positionType = positionType;
            this.index = index;
            this.lesson = lesson;
            this.itemPosition = itemPosition;
        }

        @Override
        public void run() {
            TopicViewHolder topicHolder = inflateTopicView(positionType, index, lesson);

            if (topicHolder != null) {
                // Freshly inflated cards, whose card view has no tag, wait for their first global
                // layout so onTopicShown reports a measured view; the footer and reused cards
                // report and move on at once.
                if (lesson.getId() != -147 && topicHolder.getCardView().getTag() == null) {
                    topicHolder.getCardView().getViewTreeObserver().addOnGlobalLayoutListener(new ItemLayoutListener(this, topicHolder));
                } else {
                    if (generator.listenerHolder != null && ListenerHolder.getListener(generator.listenerHolder) != null)
                        ListenerHolder.getListener(generator.listenerHolder).onTopicShown(positionType, index, lesson);

                    // The chain only continues while animating is set, which processItemAt sets
                    // and generate() clears.
                    if (generator.animating) {
                        generator.processNextItem(itemPosition + 1);
                    }
                }
            }

            // After the first card is placed, a stored scroll offset is restored by a zero-length
            // scroll animation.
            if (positionType == 1 && scrollOffset > 0) {
                generator.animateScrollTo(scrollOffset, 0);
            }
        }
    }

    /**
     * One-shot layout listener: it removes itself so later layouts neither report the card again
     * nor advance the chain a second time.
     */
    private final class ItemLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private final ItemPlacer placer;
        private final TopicViewHolder holder;

        ItemLayoutListener(ItemPlacer placer, TopicViewHolder holder) {
            this.placer = placer;
            this.holder = holder;
        }

        @Override
        public void onGlobalLayout() {

            // Without an observer the card is not reported, but the chain still moves on.
            if (holder.getCardView().getViewTreeObserver() != null) {
                holder.getCardView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (placer.generator.listenerHolder != null && ListenerHolder.getListener(placer.generator.listenerHolder) != null) {
                    ListenerHolder.getListener(placer.generator.listenerHolder).onTopicShown(placer.positionType, placer.index, placer.lesson);
                }

                //-----------FOR ANIMATION SEQUENCE---------------------
                if (placer.generator.animating) {
                    placer.generator.processNextItem(placer.itemPosition + 1);
                }
            } else {
                //-----------FOR ANIMATION SEQUENCE-----------------------
                if (placer.generator.animating) {
                    placer.generator.processNextItem(placer.itemPosition + 1);
                }
            }
        }
    }

    ///APPLY DASHBOARD CONTENT
    private void bindTopicView(TopicViewHolder holder, Lesson topic, int position) {
        // Fills the card's icon, title, image and progress ring; the footer and holders without an
        // icon view are left untouched.
        if (topic != null && holder != null && holder.getIconView() != null && topic.getId() != -147) {

            // Only position 0 of the app type saved as last used gets the topicFirstDashboard
            // header tag.
            if (position == 0 && appType == AppPreferences.getLastApp(contextRef.get())) {
                if (holder.getHeaderView() != null)
                    holder.getHeaderView().setTag("topicFirstDashboard");
            }

            //SET DASHBOARD ICON
            holder.getIconView().setImageResource(getIconRes());

            // ------------- check if is tutorial labels, than do not draw progress ----------------
            if (appType == 1 && topic.getId() == -145) {
                // Tutorial lessons are built with null bounds, which is why they skip the progress
                // code below.
                holder.getTitleView().setText(topic.getTitle());
            } else {
                CircleProgressBar progressBar;
                ImageView imageView;

                if (appType == 1) {
                    // Only a freshly inflated card, whose card view has no tag yet, advances the
                    // switcher; a reused card was tagged with its index just before, so its
                    // switcher is left as it is.
                    if (holder.getCardView().getTag() == null) {
                        holder.getSwitcher().showNext();
                    }

                    progressBar = holder.getAlphabetProgressBar();
                    imageView = holder.getAlphabetImage();
                    // Without the alphabet pictures the card names its letter group.
                    holder.getTitleView().setText(topic.getTitle());

                    if (imageView != null)
                        imageView.setTag("tag_abc_topic_" + topic.getId());
                } else {
                    progressBar = holder.getProgressBar();
                    imageView = holder.getTopicImage();
                    holder.getTitleView().setText(topic.getTitle());
                }

                if (imageView != null) {
                    //SET IMAGE
                    imageView.setImageResource(topic.getIndex());

                    // Ring values are stacked: getPaddingBottom is the base, and the two other
                    // bands add getY and getPaddingTop to it; the From values stack getX and
                    // getPaddingLeft on getPaddingRight the same way. Example: Y 0.3, top 0.2 and
                    // bottom 0.5 give inactive 0.8, active 0.7 and know 0.5.
                    float knowProgress = topic.getBounds().getPaddingRight();
                    float knowX = topic.getBounds().getX() + knowProgress;
                    float wave2X = topic.getBounds().getPaddingLeft() + knowProgress;

                    float waveProgress = topic.getBounds().getPaddingBottom();
                    float knowY = topic.getBounds().getY() + waveProgress;
                    float wave2Y = topic.getBounds().getPaddingTop() + waveProgress;

                    // Once either stacked value reaches 1 the ring takes the getMaxScore colour,
                    // otherwise the getWordCount colour.
                    int color = ((knowY >= 1 || wave2Y >= 1) ? topic.getMaxScore() : topic.getWordCount());


                    FirebaseCrashlytics.getInstance().setCustomKey("trehrehthrtethrt" + appType, topic.getTitle() + " " + knowProgress + " " + waveProgress + " | " + knowX + " " + knowY + " | " + wave2X + " " + wave2Y);

                    //SET PROGRESS
                    if (progressBar != null) {
                        progressBar.setBackgroundColor(getBackgroundRes());
                        progressBar.setRingColor(color);
                        progressBar.setInactiveColor(topic.getAnsweredCount());
                        progressBar.setActiveColor(topic.getScore());
                        progressBar.setKnowColor(topic.getMaxScore());
                        progressBar.setProgressInactive(knowY);
                        progressBar.setProgressActive(wave2Y);
                        progressBar.setProgressKnow(waveProgress);
                        progressBar.setProgressInactiveFrom(knowX);
                        progressBar.setProgressActiveFrom(wave2X);
                        progressBar.setProgressKnowFrom(knowProgress);

                        // With the animations preference off, the final ring state is drawn at
                        // once.
                        if (isLandscape) {
                            progressBar.animateProgress(800L);
                        } else {
                            progressBar.showProgress();
                        }
                    }
                }
            }
        }
    }

    private ClickBinder.ClickCallback createTouchListener(TopicViewHolder holder, Lesson item, int index, int positionType) {
        return new TopicClickListener(this, item, index, holder, positionType);
    }

    //CLICK LISTENER FOR DASHBOARD ITEM
    private final class TopicClickListener implements ClickBinder.ClickCallback {
        /**
         * Tap handler for one card: while the dashboard still matches the selected course it
         * reports tutorial taps or opens and closes the card's sub-items; otherwise it asks the
         * listener to end the dashboard.
         */
        private final DashboardGenerator generator;
        private final Lesson lesson;
        private final TopicViewHolder holder;
        private final int index, positionType;

        TopicClickListener(DashboardGenerator generator, Lesson lesson, int index, TopicViewHolder holder, int positionType) {
            this.generator = generator;
            this.lesson = lesson;
            this.index = index;
            this.holder = holder;
            this.positionType = positionType;
        }

        @Override
        public boolean onClick(View view) {

            // loadedLanguage is the course of the last completed build, so a course switched since
            // then is not acted on here.
            if (isLanguageSelected(generator.loadedLanguage)) {

                // The tutorial card opens nothing itself; the listener gets onItemShown with the
                // course, type, id and card index.
                if (lesson.getId() == -145) {
                    //NOTIFY THE LISTENER THE TUTORIAL ITEM WAS CLICKED
                    if (generator.listenerHolder != null && ListenerHolder.getListener(generator.listenerHolder) != null) {
                        ListenerHolder.getListener(generator.listenerHolder).onItemShown(generator.languageId, generator.appType, lesson.getId(), index);
                    }
                } else {
                    // The tapped topic is saved as last opened; on the next build loadSubtopics,
                    // and buildSubtopics in portrait-only builds, start some of its section
                    // progress values at zero.
                    AppPreferences.setLastOpenedTopic(generator.contextRef.get(), generator.languageId,
                            generator.appType, lesson.getId());

                    //EXPAND THE ITEM
                    ExpandableRelativeLayout expendableRelative = holder.itemView.findViewById(R.id.expendableRelative);
                    // With no expandable layout yet, TopicExpander builds one. The finally block
                    // sets up and runs the toggle even if building throws; with no layout it does
                    // nothing, and the exception still propagates afterwards.
                    if (expendableRelative == null) {
                        try {
                            FirebaseCrashlytics.getInstance().setCustomKey("dfewofniorew", "Tab Click " + index + " " + holder.getTitleView().getText() + " " + holder.getTitleView().getTextSize());

                            TopicExpander expander = new TopicExpander(generator.contextRef.get(),
                                    generator.inflater, holder.getSubItemsContainer(), generator.appType, lesson,
                                    index, holder.getTitleView().getTextSize(), positionType, isLandscape);
                            expendableRelative = expander.getExpandableLayout();
                            expander.setCallback(generator.createSubtopicCallback(holder, lesson));
                        } finally {
                            if (expendableRelative != null) {
                                View bottomView = expendableRelative.findViewById(R.id.bottomView);
                                LinearLayout subItemsContainer = expendableRelative.findViewById(R.id.subitems_container);
                                expendableRelative.prepareItems(lesson.getUnits().size(), subItemsContainer);
                                if (bottomView != null) {

                                    final int size = lesson.getUnits().size();
                                    int rowHeight = 150;
                                    // Animation length is 150 ms per unit, so 4 units take 600 ms.
                                    final int duration = size * rowHeight;

                                    //start the opening animation
                                    expendableRelative.setDuration(duration);
                                    //----------------------------------------------

                                    /*Background will change from expendCompleted if true*/
                                    lesson.setCompleted(!lesson.isCompleted());

                                    expendableRelative.setListener(new ExpandAnimationListener(this, duration, bottomView));

                                    long delay;
                                    //OPEN AT THE TOP
                                    if (expendableRelative.isExpanded()) {
                                        //START ANIMATION
                                        int visiblePercent = getVisiblePercent(holder.getSubItemsContainer());

                                        // When the sub-items are partly off screen the closing is
                                        // shortened: the close size is that share of the screen
                                        // plus toolbar and card height, and the time is 250 ms per
                                        // visible unit share. Example: screen 1920, 40% visible, 5
                                        // units: 19 * 40 = 760 px plus toolbar and card, and
                                        // round(5 * 0.4) = 2, so 500 ms. A container that is not
                                        // shown reports -1, which also passes this check.
                                        if (visiblePercent < 100) {
                                            int layoutLocation = (screenHeight / 100) * visiblePercent + toolbarHeight + holder.itemView.getHeight();

                                            expendableRelative.setLayoutCloseSize(layoutLocation);
                                            expendableRelative.setDuration(Math.round(Math.round(size / (float) 100 * visiblePercent) * 250f));
                                        }

                                        delay = 0;

                                        //START EXPANSION ANIMATION
                                        expendableRelative.setInterpolator(new AccelerateDecelerateInterpolator());
                                        expendableRelative.toggle();
                                    } else {
                                        //SCROLL UP
                                        delay = generator.getAnimDuration(holder.itemView);
                                        // Cards well above the end, with index below currentTab -
                                        // 3 for type 1 or currentTab - 4 otherwise, are scrolled
                                        // to their top first over the time from getAnimDuration;
                                        // later cards keep a delay of 0.
                                        if (index < generator.currentTab - (generator.appType == 1 ? 3 : 4)) {
                                            generator.scrollOffset = holder.itemView.getTop();
                                            generator.animateScrollTo(generator.scrollOffset, delay);
                                        } else {
                                            delay = 0;
                                        }

                                        //PUT A SLIGHT DELAY ON THE EXPANSION ANIMATION
                                        final ExpandableRelativeLayout finalExpendableRelative = expendableRelative;
                                        // The toggle waits for the scroll time plus 10 ms, so the
                                        // card opens after it has reached the top; the Handler is
                                        // created on the thread of this tap.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                //START EXPANSION ANIMATION
                                                finalExpendableRelative.setInterpolator(new AccelerateDecelerateInterpolator());
                                                finalExpendableRelative.toggle();
                                            }
                                        }, delay + 10);
                                    }
                                }
                            }
                        }
                    } else {
                        // Same sequence as the branch above, for a card whose expandable layout
                        // already exists.
                        View bottomView = expendableRelative.findViewById(R.id.bottomView);
                        LinearLayout subItemsContainer = expendableRelative.findViewById(R.id.subitems_container);
                        expendableRelative.prepareItems(lesson.getUnits().size(), subItemsContainer);
                        if (bottomView != null) {

                            final int size = lesson.getUnits().size();
                            final int rowHeight = 150;
                            final int duration = size * rowHeight;

                            //start the opening animation
                            expendableRelative.setDuration(duration);
                            //----------------------------------------------

                            /*when true background will change from expendCompleted*/
                            lesson.setCompleted(!lesson.isCompleted());

                            expendableRelative.setListener(new ExpandAnimationListener(this, duration, bottomView));

                            long delay;
                            //OPEN AT THE TOP
                            if (expendableRelative.isExpanded()) {
                                //START ANIMATION
                                int visiblePercent = getVisiblePercent(holder.getSubItemsContainer());

                                if (visiblePercent < 100) {
                                    int layoutLocation = (screenHeight / 100) * visiblePercent + toolbarHeight + holder.itemView.getHeight();

                                    expendableRelative.setLayoutCloseSize(layoutLocation);
                                    expendableRelative.setDuration(Math.round(Math.round(size / (float) 100 * visiblePercent) * 250f));
                                }

                                delay = 0;

                                //START EXPANSION ANIMATION
                                expendableRelative.setInterpolator(new AccelerateDecelerateInterpolator());
                                expendableRelative.toggle();
                            } else {
                                //SCROLL UP
                                delay = generator.getAnimDuration(holder.itemView);
                                if (index < generator.currentTab - (generator.appType == 1 ? 3 : 4)) {
                                    generator.scrollOffset = holder.itemView.getTop();
                                    generator.animateScrollTo(generator.scrollOffset, delay);
                                } else {
                                    delay = 0;
                                }

                                //PUT A SLIGHT DELAY ON THE EXPANSION ANIMATION
                                final ExpandableRelativeLayout finalExpendableRelative = expendableRelative;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        //START EXPANSION ANIMATION
                                        finalExpendableRelative.setInterpolator(new AccelerateDecelerateInterpolator());
                                        finalExpendableRelative.toggle();
                                    }
                                }, delay + 10);
                            }
                        }
                    }
                }
            } else {
                //DASHBOARD CONTENT DOES NOT CORRESPOND WITH SELECTED LANGUAGE
                //START PROCESSING LATEST SELECTED LANGUAGE
                if (generator.listenerHolder != null && ListenerHolder.getListener(generator.listenerHolder) != null) {
                    ListenerHolder.getListener(generator.listenerHolder).onDashboardEnd();
                }
            }
            return false;
        }
    }

    /**
     * Reacts to one card's expand and collapse: it grows and shrinks the bottom pad of multi-unit
     * cards, swaps the last topic card's background, and scrolls cards near the end to their top.
     */
    private final class ExpandAnimationListener implements AnimationCallback {

        private final TopicClickListener owner;
        private final int duration;
        private final View bottomView;

        ExpandAnimationListener(TopicClickListener owner, int duration, View bottomView) {
            this.owner = owner;
            this.duration = duration;
            this.bottomView = bottomView;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onExpandStart() {
            long expendOpenTime = duration;

            if (owner.lesson.getUnits().size() > 1) {

                // The pad grows over 70% of the open time, in integer steps: 600 ms gives 600 /
                // 100 * 70 = 420 ms. Single-unit cards show no pad.
                long padExpendOpenTime = expendOpenTime / 100 * 70;

                bottomView.setVisibility(View.VISIBLE);

                Animation anim = new ViewHeightAnimation(bottomView, 100, 1);
                anim.setDuration(padExpendOpenTime);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                bottomView.startAnimation(anim);
            }
        }

        @Override
        public void onCollapseStart() {
            // currentTab - 1 for type 1, or currentTab - 2 otherwise, is the last topic card's
            // index; only that card changes background here and in onExpandEnd.
            if (owner.index == owner.generator.currentTab - (owner.generator.appType == 1 ? 1 : 2)) {
                Drawable newBackground = DrawableLoader.getDrawable(owner.generator.contextRef.get(), 2131232350);
                owner.holder.getBackgroundView().setBackground(newBackground);
            }
        }

        @Override
        public void onExpandEnd() {
            if (owner.index == owner.generator.currentTab - (owner.generator.appType == 1 ? 1 : 2)) {
                Drawable newBackground = DrawableLoader.getDrawable(owner.generator.contextRef.get(), 2131232347);
                owner.holder.getBackgroundView().setBackground(newBackground);
            }

            long expendOpenTime = duration;

            if (owner.lesson.getUnits().size() > 1) {
                // The pad shrinks over 40% of the open time: 600 ms gives 240 ms.
                long padCollapseTime = expendOpenTime / 100 * 40;
                Animation anim = new ViewHeightAnimation(bottomView, 100, 0);
                anim.setDuration(padCollapseTime);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                bottomView.startAnimation(anim);
            }

            // Cards near the end scroll to their own top with a 600 ms spring once opened.
            // Earlier cards are scrolled by the click handler instead, before opening.
            if (owner.index >= owner.generator.currentTab - (owner.generator.appType == 1 ? 3 : 4)) {
                // ObjectAnimator drives scrollY through the scroll view's setter, springing from
                // the current position to the card's top.
                ObjectAnimator objAnimator = ObjectAnimator.ofInt(owner.generator.scrollViewRef.get(), "scrollY", owner.holder.itemView.getTop());
                objAnimator.setInterpolator(new SpringInterpolator());
                objAnimator.setDuration(600);
                objAnimator.start();
            }
        }

        @Override
        public void onEnd() {

        }

        @Override
        public void onPrepare() {
            FirebaseCrashlytics.getInstance().setCustomKey("ljgrnevre", owner.index + " " + owner.generator.currentTab);

            // Before each animation, the last topic card's bottom pad is set to 100 px and shown.
            if (owner.index == owner.generator.currentTab - (owner.generator.appType == 1 ? 1 : 2)) {
                ViewGroup.LayoutParams params = bottomView.getLayoutParams();
                params.height = 100;
                bottomView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Decides whether the lesson at a position differs from the one shown there before. A
     * different id, a footer, a null lesson or a position past the old list counts as changed;
     * otherwise type 1 compares progress Y and lock state, and other types compare unit total,
     * title and three progress fields.
     */
    private boolean isItemChanged(int index, Lesson item) {
        if (topics != null && index < topics.size()) {
            Lesson prevItem = topics.get(index);
            if (prevItem != null && item != null && prevItem.getId() == item.getId()
                    && prevItem.getId() != -147 && item.getId() != -147) {
                if (appType == 1) {
                    // For type 1 the first card, or the second when the alphabet intro is shown
                    // and it is not the tutorial card (which has no units or bounds), compares
                    // progress Y and the lock of the first section in the last unit.
                    boolean alphabetPart0Visible = (index == 0 || (AppUtils.isAlphabetIntroShown(contextRef.get()) && index == 1 && item.getId() != -145));

                    if (!alphabetPart0Visible) {
                        StringBuilder sb = new StringBuilder().append(prevItem.isUnlocked()).append(" ").append(item.isUnlocked()).append(" ").append(item.getId());
                        FirebaseCrashlytics.getInstance().setCustomKey("jvnoeirnveoklvr", sb.toString());

                        // Lessons with null bounds, such as the tutorial card, are compared by
                        // title instead of progress.
                        if (item.getBounds() == null) {
                            return !(prevItem.getTitle().equalsIgnoreCase(item.getTitle())
                                    && prevItem.isUnlocked() == item.isUnlocked());
                        } else {
                            return !((prevItem.getBounds().getY() == item.getBounds().getY())
                                    && (prevItem.isUnlocked() == item.isUnlocked()));
                        }
                    } else {
                        // Uses the first section of the last unit of each lesson, so both lessons
                        // need at least one unit with a section here.
                        Section prevSubitem = prevItem.getUnits().get(prevItem.getUnits().size() - 1).getSections().get(0);
                        Section subitem = item.getUnits().get(item.getUnits().size() - 1).getSections().get(0);

                        return !((prevItem.getBounds().getY() == item.getBounds().getY()) && (prevSubitem.isLocked() == subitem.isLocked()));
                    }
                } else {
                    // Any difference in unit total, title (ignoring case), getY, getPaddingTop or
                    // getPaddingBottom counts as changed.
                    return !((topics.get(index).getUnitTotal() == item.getUnitTotal())
                            && (prevItem.getTitle().equalsIgnoreCase(item.getTitle()))
                            && (prevItem.getBounds().getY() == item.getBounds().getY())
                            && (prevItem.getBounds().getPaddingTop() == item.getBounds().getPaddingTop())
                            && (prevItem.getBounds().getPaddingBottom() == item.getBounds().getPaddingBottom())
                    );
                }
            }
        }
        return true;
    }

    /**
     * Visible share of the view's area in whole percent, from its on-screen rectangle; -1 when the
     * view or a parent is not shown. Example: a 1080 × 400 view with 1080 × 100 visible gives 25.
     */
    private static int getVisiblePercent(View v) {
        if (v.isShown()) {
            Rect r = new Rect();
            v.getGlobalVisibleRect(r);
            double sVisible = r.width() * r.height();
            double sView = v.getWidth() * v.getHeight();

            return (int) (sVisible * 100 / sView);
        } else {
            return -1;
        }
    }

    /**
     * Scroll time scaled by how far the card is from just below the toolbar, capped at 600 ms.
     * Example: screen 1920, card height 400, toolbar 200, padding 20 give a scroll range of 1300;
     * a card at y 870 is 650 away, so 600 * 0.5 = 300 ms. A card already at that spot gives 0.
     */
    private long getAnimDuration(View expendableRelative) {
        float padding = contextRef.get().getResources().getDimensionPixelSize(R.dimen.padding_normal);
        float distanceToScroll = (float) screenHeight - expendableRelative.getMeasuredHeight() - toolbarHeight - (padding);

        int[] location = new int[2];
        expendableRelative.getLocationOnScreen(location);
        float y = (float) location[1];

        float distanceToGo = Math.abs(y - toolbarHeight - (padding));
        float duration = 600;
        if (distanceToGo > 0) {
            float percent = 1;
            if (distanceToScroll > distanceToGo) {
                percent = (float) (distanceToGo / distanceToScroll);
            }
            duration = duration * percent;
            return (long) duration;
        }
        return 0;
    }

    /**
     * True when the second count from getSubtopicCounts is above zero; showSubtopicsDialog adds
     * that count to the first for the full total, and loadSubtopics adds the more-subtopics tile
     * only when this holds.
     */
    private boolean hasProgress(int appType, int topicId) {
        int[] total = AppUtils.getSubtopicCounts(contextRef.get(), appType, topicId);
        return total[1] > 0;
    }

    /**
     * True when the currently selected course equals set.
     */
    private boolean isLanguageSelected(int set) {
        return AppUtils.getCurrentCourseId(contextRef.get()) == set;
    }

    ///OBTAIN -THEME HOLDER OFFSET- IN PIXELS ACCORDING TO THE DEVICE STATUS BAR HEIGHT
    public int getStatusBarHeight() {
        // Zero when the app is configured full screen or the platform dimension is not found;
        // otherwise the platform's status_bar_height in pixels.
        int result = 0;
        if (!contextRef.get().getResources().getBoolean(R.bool.full_screen_app)) {
            int resourceId = contextRef.get().getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = contextRef.get().getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /// USED TO GENERATE ALPHABET SUBITEMS
    public ArrayList<Unit> buildSubtopics(Context context, ProgressDatabaseHelper helper, Lesson item, int topicId, boolean isFirstStart) {
        // Builds the alphabet sections of one topic from its child Media rows in OrderID order and
        // groups them into rows: portrait-only builds alternate two and one per row, others
        // alternate two and three cut to what remains. Progress comes from progressAbc unless it
        // is the first start, and a matching section of the old lesson keeps its current value.
        ArrayList<Unit> units = new ArrayList<>();
        ArrayList<Section> sections = new ArrayList<>();
        PhoneticMediaQueries mediaQueries = new PhoneticMediaQueries();

        String subtopicQuery = "Select MediaID, InfoS1, InfoS2 from Media where LanguageID = " + languageId
                + " and TypeID = 9 and ParentMediaID = " + topicId + " order by OrderID ASC";
        int waveColor = context.getResources().getColor(R.color.alphabet_wave_1);
        int wave2Color = context.getResources().getColor(R.color.alphabet_wave_2);

        FirebaseCrashlytics.getInstance().setCustomKey("gfegrdsfsdeger", "Alphabet Subtopic query: " + subtopicQuery);

        Cursor subtopicCursor = helper.query(subtopicQuery);
        if (subtopicCursor != null) {
            if (subtopicCursor.getCount() > 0) {
                if (context.getResources().getBoolean(R.bool.portrait_only)) {
                    int lastOpenTopic = AppPreferences.getLastOpenedTopic(context, languageId, appType);
                    subtopicCursor.moveToFirst();
                    int rowSize = 2;
                    while (!subtopicCursor.isAfterLast()) {
                        int subtopicId = subtopicCursor.getInt(0);
                        // A lone subtopic makes a single-item row.
                        if (subtopicCursor.getCount() == 1 && subtopicCursor.getPosition() == 0) {
                            rowSize = 1;
                        }

                        // A second name part is appended to the title, and only rows without it
                        // get a subtitle built from child titles.
                        String title = subtopicCursor.getString(2) != null
                                ? subtopicCursor.getString(1) + subtopicCursor.getString(2)
                                : subtopicCursor.getString(1);
                        String subtitle = subtopicCursor.getString(2) == null ? mediaQueries.buildChildTitlesHtml(context, subtopicId) : "";

                        float progress = isFirstStart ? 0 : getAlphabetSubtopicProgress(context, topicId, subtopicId);
                        // Only in this branch does the last opened topic start its current value
                        // at zero.
                        float currentProgress = lastOpenTopic == topicId ? 0 : progress;

                        Section section = findSubtopic(item, subtopicId);
                        if (section != null) {
                            currentProgress = section.getBounds().getY();
                        }

                        boolean hasSubtitle = subtitle != null && !subtitle.isEmpty();
                        Bounds bounds = new Bounds(currentProgress, progress);
                        // Sections without a subtitle from the 11th on (position above 9) are
                        // locked unless the course is premium.
                        boolean isLocked = !hasSubtitle && subtopicCursor.getPosition() > 9 && !isPaid;

                        sections.add(new Section(subtopicId, title, subtitle, -1, waveColor, wave2Color, 0, bounds, isLocked));

                        // A full row is stored and a new list started, so the stored row is not
                        // added to again.
                        if (sections.size() == rowSize) {
                            units.add(new Unit(rowSize, sections));
                            sections = new ArrayList<>();

                            //alternate rows of two and one items
                            if (rowSize == 2) {
                                rowSize = 1;
                            } else if (subtopicCursor.getCount() - 2 != subtopicCursor.getPosition()) {
                                // After a single row the next goes back to two, unless exactly one
                                // item remains. Example: 4 items give [0,1], [2], then position 2
                                // equals 4 - 2, so [3] alone; 5 items give [0,1], [2], [3,4].
                                rowSize = 2;
                            }
                        }
                        subtopicCursor.moveToNext();
                    }
                } else {
                    int count = subtopicCursor.getCount();
                    subtopicCursor.moveToFirst();
                    int rowSize = 2;
                    while (!subtopicCursor.isAfterLast()) {
                        int subtopicId = subtopicCursor.getInt(0);
                        if (count == 1) {
                            rowSize = 1;
                        }

                        String title = subtopicCursor.getString(2) != null
                                ? subtopicCursor.getString(1) + subtopicCursor.getString(2)
                                : subtopicCursor.getString(1);
                        String subtitle = subtopicCursor.getString(2) == null ? mediaQueries.buildChildTitlesHtml(context, subtopicId) : "";

                        float progress = isFirstStart ? 0 : getAlphabetSubtopicProgress(context, topicId, subtopicId);

                        Section section = findSubtopic(item, subtopicId);
                        float currentProgress = section != null ? section.getBounds().getY() : progress;

                        boolean hasSubtitle = subtitle != null && !subtitle.isEmpty();
                        Bounds bounds = new Bounds(currentProgress, progress);
                        boolean isLocked = !hasSubtitle && subtopicCursor.getPosition() > 9 && !isPaid;

                        sections.add(new Section(subtopicId, title, subtitle, -1, waveColor, wave2Color, 0, bounds, isLocked));

                        if (sections.size() == rowSize) {
                            units.add(new Unit(rowSize, sections));
                            sections = new ArrayList<>();

                            //alternate rows of two and three items, shortened by the remaining count
                            int remaining = count - (subtopicCursor.getPosition() + 1);
                            if (rowSize == 2) {
                                // Example: 6 items give [0,1], then 4 remain so [2,3,4], then 1
                                // remains so [5]; 7 items give [0,1], [2,3,4], [5,6].
                                rowSize = remaining >= 3 ? 3 : remaining;
                            } else if (rowSize == 3) {
                                rowSize = remaining >= 2 ? 2 : remaining;
                            }
                        }
                        subtopicCursor.moveToNext();
                    }
                }
            }
            subtopicCursor.close();
        }

        return units;
    }

    /**
     * Sum of stored progress for one subtopic of the course, capped at 1; 0 when the cursor is
     * null or empty.
     */
    private float getAlphabetSubtopicProgress(Context context, int topicId, int subtopicId) {
        Cursor progressCursor = UserDataDatabase.getInstance(context)
                .query("SELECT SUM(Progress) FROM progressAbc WHERE languageID = " + languageId + " and TopicID = " + topicId
                        + " and SubtopicID = " + subtopicId);
        float progress = 0;
        if (progressCursor != null) {
            if (progressCursor.getCount() > 0) {
                progressCursor.moveToFirst();
                progress = progressCursor.getFloat(0);
                if (progress >= 1) {
                    progress = 1;
                }
            }
            progressCursor.close();
        }
        return progress;
    }

    /**
     * Topic progress is the summed subtopic progress divided by the number of subtopic rows in
     * Media, raised to 1 from 0.999. Example: 4.995 over 5 subtopics gives 0.999, stored as 1. The
     * returned Bounds also carries the old lesson's Y, or 0 without one.
     */
    public Bounds getTopicProgress(Context context, Lesson item, int topicId) {
        Cursor progressCursor = UserDataDatabase.getInstance(context)
                .query("SELECT SUM(Progress) FROM progressAbc WHERE languageID = " + languageId + " and TopicID = " + topicId);
        float progress;
        if (progressCursor != null) {
            if (progressCursor.getCount() > 0) {
                progressCursor.moveToFirst();
                progress = progressCursor.getFloat(0);
            } else {
                progress = 0;
            }
            progressCursor.close();
        } else {
            progress = 0;
        }

        String countQuery = "Select Count() from Media where LanguageID = " + languageId + " and TypeID = 9 and ParentMediaID = " + topicId;
        Cursor countCursor = DatabaseManager.getInstance(context).query(countQuery);
        float count;
        if (countCursor != null) {
            if (countCursor.getCount() > 0) {
                countCursor.moveToFirst();
                count = countCursor.getFloat(0);
            } else {
                count = 0;
            }
            countCursor.close();
        } else {
            count = 0;
        }

        // A zero count or zero sum leaves the value as it is, so no division by zero happens.
        if (progress > 0 && count > 0) {
            progress /= count;
            if (progress >= 0.999f) {
                progress = 1;
            }
        }

        // The old lesson's Y is kept next to the new share; without an old lesson or bounds it is
        // 0.
        float currentProgress = item != null && item.getBounds() != null ? item.getBounds().getY() : 0;
        return new Bounds(currentProgress, progress);
    }

    /**
     * Callback for a sub-item tap in an expanded card: it saves the topic as last opened unless it
     * is the tutorial, then, while the dashboard matches the selected course, opens the subtopic,
     * shows the more-subtopics dialog or shows a locked message; otherwise it ends the dashboard.
     */
    private TopicExpander.ExpanderCallback createSubtopicCallback(final TopicViewHolder holder, final Lesson lesson) {
        return new TopicExpander.ExpanderCallback() {
            @Override
            public void onSubtopicClick(View view, final int topicId, final String topicTitle, final int topicPosition, int mediaId, Section section) {
                //UPDATE LASTLY OPEN TOPIC
                if (topicId != -145)
                    AppPreferences.setLastOpenedTopic(contextRef.get(), languageId, appType, topicId);

                //VERIFY IF CURRENT PROCESSING LANG IS THE SAME AS CLICKED ITEM LANG
                if (isLanguageSelected(loadedLanguage)) {
                    boolean hasSubtitle = section.getSubtitle() != null && !section.getSubtitle().isEmpty();
                    // A tap goes through when a section without a subtitle is not locked, or when
                    // a section with a subtitle belongs to a lesson whose isUnlocked() is false;
                    // every other case shows the locked dialog.
                    boolean pressLockedMessage = !((!hasSubtitle && !section.isLocked())
                            || (hasSubtitle && !lesson.isUnlocked()));

                    if (!pressLockedMessage) {
                        if (section.getId() == -146) {
                            showSubtopicsDialog(topicTitle, topicId);
                        } else {
                            //CACHE HEADER TEXT SIZE FOR REUSAGE ON DYNAMIC CHILD CARD GEN
                            textSize = holder.getTitleView().getTextSize();

                            if (listenerHolder != null && ListenerHolder.getListener(listenerHolder) != null)
                                ListenerHolder.getListener(listenerHolder).onSubtopicClicked(languageId, appType, topicTitle, topicId, topicPosition, section.getTransition(), section.getId());
                        }
                    } else {
                        //SHOW LOCKED TOPIC MESSAGE
                        boolean isAlphabetLocked = !hasSubtitle;

                        // Sections without a subtitle get the letter-specific title and message;
                        // the right button posts Step(3) and the left one only closes.
                        MessageDialog messageDialog = new MessageDialog(contextRef.get());
                        messageDialog.showSimple(contextRef.get().getResources().
                                        getString(isAlphabetLocked ? R.string.dialog_dashboard_locked_letter_title : R.string.dialog_dashboard_locked_title),
                                contextRef.get().getResources().getString(isAlphabetLocked ? R.string.dialog_dashboard_locked_letter_message : R.string.dialog_dashboard_locked_message),
                                contextRef.get().getResources().getString(R.string.dialog_dashboard_locked_negative_btn),
                                contextRef.get().getResources().getString(R.string.dialog_dashboard_locked_positive_btn), true);
                        messageDialog.setListeners(new MessageDialog.ButtonListener() {
                            @Override
                            public boolean onRightClick() {
                                EventBus.getDefault().post(new Step(3));
                                return false;
                            }

                            @Override
                            public boolean onLeftClick() {
                                return false;
                            }
                        });
                    }
                } else {
                    if (listenerHolder != null && ListenerHolder.getListener(listenerHolder) != null) {
                        ListenerHolder.getListener(listenerHolder).onDashboardEnd();
                    }
                }
            }
        };
    }

    /**
     * Premium courses go straight to Step(10) for type 2 or Step(11) otherwise. Free ones see a
     * dialog quoting the full and free counts: counts {10, 15} give 25 and 10.
     */
    private void showSubtopicsDialog(String topicTitle, int topicId) {
        if (isPaid) {
            EventBus.getDefault().post(new Step(appType == 2 ? 10 : 11));
        } else {
            MessageDialog messageDialog = new MessageDialog(contextRef.get());
            Resources resources = contextRef.get().getResources();
            int[] total = AppUtils.getSubtopicCounts(contextRef.get(), appType, topicId);
            int lockedTotal = total[0] + total[1];
            int freeTotal = total[0];

            messageDialog.showSimple(resources.getString(R.string.dialog_dash_more_subtopics_title),
                    resources.getString(R.string.dialog_dash_more_subtopics_message, topicTitle, String.valueOf(lockedTotal), String.valueOf(freeTotal)),
                    resources.getString(R.string.dialog_dash_more_subtopics_later_btn),
                    resources.getString(R.string.dialog_dash_more_subtopics_add_btn), true);
            messageDialog.setListeners(new MessageDialog.ButtonListener() {
                @Override
                public boolean onRightClick() {
                    EventBus.getDefault().post(new Step(appType == 2 ? 10 : 11));
                    return false;
                }

                @Override
                public boolean onLeftClick() {
                    return false;
                }
            });
        }
    }

    /**
     * Animates the scroll view from its current position to scrollY; the view is looked up again
     * on each frame, so a collected view just stops being scrolled. A zero duration jumps to the
     * end value.
     */
    private void animateScrollTo(int scrollY, long duration) {
        ValueAnimator animator = ValueAnimator.ofInt(scrollViewRef.get().getScrollY(), scrollY);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                if (scrollViewRef.get() != null) {
                    scrollViewRef.get().scrollTo(0, value);
                }
            }
        });
        animator.start();
    }

    /// USED TO GENERATE SUBITEMS
    public ArrayList<Unit> loadSubtopics(Context context, Lesson item, int topicId, int appType, String levels, boolean isFirstStart) {
        // Builds the sections of one type 2 or 3 topic for the given levels in the subtopics'
        // OrderID order, grouped into rows of 2, 1, 2, 1 in portrait-only builds and 2, 3, 2, 3
        // otherwise, plus a more-subtopics tile (-146) after the last section when hasProgress
        // holds. Each section's progress comes from ProgressCalculator, or zeros on first start.
        ProgressDatabaseHelper helper;
        if (appType == 2) {
            helper = WordsDatabase.getInstance(context);
        } else {
            helper = DatabaseManager2.getInstance(context);
        }

        int transLanguage = AppUtils.getNativeLanguageId(context);

        // Only channel 1 of the adult filter excludes adult subtopics.
        String adultCross = adultFilter.getChannel() == 1 ? "and c.Adult != 1" : " ";

        // When per-language databases exist, the query adds a condition on presentations whose ids
        // appear in the translation tables of both attached databases.
        boolean is3DB = new AvailabilityChecker(context).hasLanguageDatabases(appType, languageId);

        String presentationQuery;
        if (!is3DB) {
            presentationQuery = "Select sub.SubtopicID, tr.LanguageTranslation from (Select SubtopicID from Groups where TopicID = " + topicId + " and LevelID in ("
                    + levels + ") group by SubtopicID) as sub Join SubtopicTranslations as tr on LanguageID = " + transLanguage + " and sub.SubtopicID = tr.SubtopicID " +
                    "Join Subtopics as c on c.SubtopicID = sub.SubtopicID " + adultCross + " order by c.OrderID";

        } else {
            String prefix = appType == 2 ? "Words_" : "Phrases_";
            String header = appType == 2 ? "WordID" : "PhraseID";
            String table = appType == 2 ? ".WordTranslations" : ".PhraseTranslations";

            // Attached database names are the type prefix plus a language id: one for the native
            // language and one for the course.
            String tTable = prefix + transLanguage;
            String qTable = prefix + languageId;
            helper.attachDatabase(context, tTable);
            helper.attachDatabase(context, qTable);


            presentationQuery = "Select sub.SubtopicID, tr.LanguageTranslation from (Select SubtopicID from Groups where TopicID = " + topicId + " and LevelID in ("
                    + levels + ") and (Select " + header + " from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from " +
                    "Groups where LevelID in (" + levels + ") and TopicID = " + topicId + ")) and " + header + " in (Select " + header + " from " + tTable + table + ") and " +
                    header + " in (Select " + header + " from " + qTable + table +
                    ")) != 0 group by SubtopicID) as sub Join SubtopicTranslations as tr on LanguageID = " + transLanguage + " and sub.SubtopicID = tr.SubtopicID " +
                    "Join Subtopics as c on c.SubtopicID = sub.SubtopicID " + adultCross + " order by c.OrderID";
        }

        FirebaseCrashlytics.getInstance().setCustomKey("oeirhioeefdgddfr" + this.appType, presentationQuery);

        ArrayList<Unit> units = new ArrayList<>();
        ArrayList<Section> mSubitems = new ArrayList<>();

        Cursor codeCursor = helper.query(presentationQuery);
        if (codeCursor != null) {
            if (codeCursor.getCount() > 0) {
                Resources resources = context.getResources();
                int w = resources.getColor(R.color.know_progress_color);
                int wv2Color = resources.getColor(R.color.words_subtopic_inactive);
                int wvColor = resources.getColor(R.color.words_active);

                boolean isPortrait = resources.getBoolean(R.bool.portrait_only);
                boolean addOrReduce = !isPortrait;
                int rowCount = (isPortrait ? 1 : 2);

                // Computed once per topic; it decides whether the more-subtopics tile is added
                // after the last section.
                boolean paidCondition = hasProgress(appType, topicId);

                int lastOpenTopic = AppPreferences.getLastOpenedTopic(context, languageId, this.appType);

                codeCursor.moveToFirst();

                while (!codeCursor.isAfterLast()) {
                    int subtopicId = codeCursor.getInt(0);
                    String subtopicTitle = codeCursor.getString(1);
                    int topSubtopicIcon = getTopIcon(appType, subtopicId);

                    float[] result;
                    if (isFirstStart) {
                        result = new float[3];
                    } else {
                        result = new ProgressCalculator().getSubtopicProgress(context, languageId, appType, topicId, subtopicId);
                    }

                    // For the last opened topic the first, third and fifth Bounds values start at
                    // 0 while the computed results stay; a matching old section then overrides
                    // those three values.
                    boolean isOpenLastItem = (lastOpenTopic == topicId);
                    float knowCurrentProgress = isOpenLastItem ? 0 : result[0];
                    float knowCurrentProgress2 = isOpenLastItem ? 0 : result[1];
                    float knowProgress = isOpenLastItem ? 0 : result[2];

                    //FIND ITEM PROGRESS POSITION
                    Section section = findSubtopic(item, subtopicId);

                    FirebaseCrashlytics.getInstance().setCustomKey("ifjruiortbtr" + this.appType, subtopicTitle);

                    if (section != null) {
                        knowCurrentProgress = section.getBounds().getY();
                        knowCurrentProgress2 = section.getBounds().getPaddingTop();
                        knowProgress = section.getBounds().getPaddingBottom();
                    }

                    Bounds progress = new Bounds(knowCurrentProgress, result[0], knowCurrentProgress2, result[1], knowProgress, result[2]);

                    // Row counting: portrait starts at 1 and bumps the first row to 2, landscape
                    // starts at 2; the counter drops per item, a row closes when it reaches 0, and
                    // addOrReduce alternates the next size. Portrait gives rows of 2, 1, 2, 1 and
                    // landscape 2, 3, 2, 3.
                    if (codeCursor.isFirst() && isPortrait)
                        rowCount++;
                    rowCount = rowCount - 1;

                    if (rowCount > 0) {
                        mSubitems.add(new Section(subtopicId, subtopicTitle, "", topSubtopicIcon, wv2Color, wvColor, w, progress));
                    } else {
                        //swap flag if need odd row
                        addOrReduce = !addOrReduce;

                        if (addOrReduce) {
                            rowCount = (isPortrait ? 1 : 2);
                        } else {
                            rowCount = (isPortrait ? 2 : 3);
                        }

                        mSubitems.add(new Section(subtopicId, subtopicTitle, "", topSubtopicIcon, wv2Color, wvColor, w, progress));
                        units.add(new Unit(mSubitems.size(), mSubitems));
                        //Re-init list
                        mSubitems = new ArrayList<>();

                        // When the last section closes a row, the more tile, with one of two icons
                        // chosen by premium state, gets a row of its own.
                        if (codeCursor.isLast() && paidCondition) {
                            String more = resources.getString(appType == 2 ? R.string.dashboard_more_subtopics_title_words : R.string.dashboard_more_subtopics_title_phr);
                            Section moreSection = new Section(-146, more, null, isPaid ? 2131231973 : 2131231974,
                                    wv2Color, wvColor, w, new Bounds(0, 0, 0, 0, 0, 0));
                            mSubitems.add(moreSection);
                            units.add(new Unit(mSubitems.size(), mSubitems));
                            //Re-init list
                            mSubitems = new ArrayList<>();
                        }
                    }


                    //IF LAST ADD UNCOMPLETED ROW-
                    if (codeCursor.isLast() && (!mSubitems.isEmpty())) {

                        // A partial last row gets the more tile appended to it. Example: 4
                        // sections in portrait give [0,1], [2], [3, more].
                        if (mSubitems.size() == (isPortrait ? 2 : 3)) {
                            units.add(new Unit(mSubitems.size(), mSubitems));
                            //Re-init list
                            mSubitems = new ArrayList<>();
                        }

                        //JUST ONE MORE ICON ITEM FOR HALF EMPTY ROW
                        if (paidCondition) {
                            String name = resources.getString(appType == 2 ? R.string.dashboard_more_subtopics_title_words : R.string.dashboard_more_subtopics_title_phr);
                            Section moreSection = new Section(-146, name, null, isPaid ? 2131231973 : 2131231974,
                                    wv2Color, wvColor, w, new Bounds(0, 0, 0, 0, 0, 0));
                            mSubitems.add(moreSection);
                        }

                        units.add(new Unit(mSubitems.size(), mSubitems));
                    }

                    codeCursor.moveToNext();
                }
            } else {
                FirebaseCrashlytics.getInstance().setCustomKey("fdsfmsdfsd", "cursor == 0");
            }
            codeCursor.close();
        } else {
            FirebaseCrashlytics.getInstance().setCustomKey("fdsfmsdfsd", "cursor == null");
        }

        return units;
    }

    /**
     * Looks up a drawable named by a type prefix and the subtopic id; type 1 and unknown types get
     * the transparent item drawable.
     */
    private int getTopIcon(int appType, int mediaId) {
        switch (appType) {
            case 2: {
                return AppUtils.getDrawableId(contextRef.get(), "d_words_sub_" + mediaId);
            }
            case 3: {
                return AppUtils.getDrawableId(contextRef.get(), "d_ph_sub_" + mediaId);
            }
        }
        return R.drawable.item_transparency;
    }

    /**
     * Linear search through every unit's sections of the old lesson; null for no lesson, no units
     * or no match.
     */
    private Section findSubtopic(Lesson item, int subitemId) {
        if (item != null && item.getUnits() != null) {
            for (Unit unit : item.getUnits()) {
                if (unit != null) {
                    for (Section section : unit.getSections()) {
                        if (section.getId() == subitemId)
                            return section;
                    }
                }
            }
        }
        return null;
    }

    ///APPLY IMAGE SPECIFIC TO TOPIC
    private int getTopBackgroundRes(int appType, int topicId) {
        // Looks up the topic image by a type prefix and the topic id; unknown types get the
        // transparent item drawable.
        switch (appType) {
            case 1: {
                return AppUtils.getDrawableId(contextRef.get(), "d_alph_top_" + topicId);
            }

            case 2: {
                return AppUtils.getDrawableId(contextRef.get(), "d_words_top_" + topicId);
            }

            case 3: {
                return AppUtils.getDrawableId(contextRef.get(), "d_ph_top_" + topicId);
            }
        }
        return R.drawable.item_transparency;
    }

    /**
     * Unknown types get the transparent item drawable instead of an icon.
     */
    private int getIconRes() {
        switch (appType) {
            case 1: {
                return alphabetIcon;
            }

            case 2: {
                return wordsIcon;
            }

            case 3: {
                return phrasesIcon;
            }
        }
        return R.drawable.item_transparency;
    }

    /**
     * Returns the ring background colour for the type; unknown types get the transparent item
     * drawable id.
     */
    private int getBackgroundRes() {
        switch (appType) {
            case 1: {
                return alphabetBg;
            }

            case 2: {
                return wordsBg;
            }

            case 3: {
                return phrasesBg;
            }
        }
        return R.drawable.item_transparency;
    }


    /**
     * Returns the ids to build. It reloads mediaIds from the database when no ids are given or
     * mediaIds is empty, and then returns a copy of it, so removals from topicIds do not reach
     * mediaIds through the same list.
     */
    private ArrayList<Integer> loadMediaIds(ArrayList<Integer> ids) {
        // A full build (no ids given) reads the topics again: a topic dropped for having no
        // subtopics in the levels then on the device comes back once a level is added.
        if (ids == null || mediaIds == null || mediaIds.isEmpty()) {

            String adultCross = adultFilter.getChannel() == 1 ? "where Adult != 1" : " ";

            ProgressDatabaseHelper helper = appType == 2 ? WordsDatabase.getInstance(contextRef.get()) : appType == 1 ? DatabaseManager.getInstance(contextRef.get()) : DatabaseManager2.getInstance(contextRef.get());

            // Type 1 takes every Media row whose parent is a TypeID 5 row of the course; other
            // types take all Topics, without adult ones when the filter channel is 1.
            String topicsQuery = appType == 1 ? "Select MediaID from Media where ParentMediaID in (Select MediaID from Media where LanguageID = " + languageId + " and TypeID = 5 order by orderID) order by orderID" : "Select TopicID from Topics " + adultCross + " order by OrderID";

            Cursor topicCursor = helper.query(topicsQuery);

            if (topicCursor != null) {
                if (topicCursor.getCount() > 0) {
                    mediaIds = new ArrayList<>();

                    topicCursor.moveToFirst();
                    while (!topicCursor.isAfterLast()) {
                        // Type 1 inserts the tutorial id before the second row, except for course
                        // 35 or a single row. Example: rows 501, 502, 503 give [501, -145, 502,
                        // 503, -147].
                        if (appType == 1 && topicCursor.getPosition() == 1 && languageId != 35 && topicCursor.getCount() > 1) {
                            mediaIds.add(-145);
                        }

                        mediaIds.add(topicCursor.getInt(0));
                        topicCursor.moveToNext();
                    }

                    mediaIds.add(-147); // add footer item
                }
                topicCursor.close();
            }
        }

        // Given ids are returned as they are, so topicIds then is the caller's list itself, and
        // GenerateTask removes dropped ids from it.
        if (ids == null && mediaIds != null) {
            ids = new ArrayList<>(mediaIds);
        }

        return ids;
    }

    /**
     * Index of the id in mediaIds; an absent id gives 0, the same as the first card.
     */
    private int findMediaIndex(int mediaId) {
        int orderId = 0;
        if (mediaIds != null) {
            for (int i = 0; i < mediaIds.size(); i++) {
                if (mediaIds.get(i) == mediaId) {
                    orderId = i;
                    break;
                }
            }
        }
        return orderId;
    }

    /**
     * Averages getY, getPaddingTop and getPaddingBottom over all sections except the more tile, as
     * the second, fourth and sixth Bounds values; the old lesson's three values, or zeros, fill
     * the others. Example: section Y values 0.2 and 0.6 average to 0.4.
     */
    private Bounds computeProgressAverage(Lesson item, ArrayList<Unit> sections) {
        float[] sum = new float[]{0, 0, 0};
        float step = 0;
        for (Unit unit : sections) {
            for (Section section : unit.getSections()) {
                if (section.getId() != -146) {
                    sum[0] += section.getBounds().getY();
                    sum[1] += section.getBounds().getPaddingTop();
                    sum[2] += section.getBounds().getPaddingBottom();
                    step++;
                }
            }
        }

        sum[0] = sum[0] / step;
        sum[1] = sum[1] / step;
        sum[2] = sum[2] / step;

        return (item != null ? new Bounds(item.getBounds().getY(), sum[0], item.getBounds().getPaddingTop(), sum[1], item.getBounds().getPaddingBottom(), sum[2])
                : new Bounds(0, sum[0], 0, sum[1], 0, sum[2]));
    }

    /**
     * Direction codes for layout choice: 1 for the first id, 3 for the last topic (index size - 1
     * for type 1, size - 2 otherwise where the footer is last), 4 for any other last id, 2 for the
     * rest, and 5 for a lone type-1 card in a full build. An id not in mediaIds gets 1. Example:
     * [10, 11, 12, -147] gives 1, 2, 3, 4.
     */
    private int computePositionType(int mediaId) {
        int mediaBottomId = appType == 1 ? 1 : 2;
        int direction = 1;
        if (appType == 1 && fromScratch && topicIds.size() == 1) {
            direction = 5;
        } else {
            for (int i = 0; i < mediaIds.size(); i++) {
                if (mediaIds.get(i) == mediaId) {
                    if (i == 0) {
                        direction = 1;
                    } else if (i == (mediaIds.size() - mediaBottomId)) {
                        direction = 3;
                    } else {
                        if (i == mediaIds.size() - 1) {
                            direction = 4;
                        } else {
                            direction = 2;
                        }
                    }
                    break;
                }
            }
        }
        return direction;
    }

    //CANCEL GENERATION
    public void cancelGeneration() {
        // Only a running task is cancelled; cancel(true) also interrupts its thread, and the
        // task's isCancelled check stops its loop before it edits the id lists again.
        if (generateTask != null && generateTask.getStatus() == AsyncTask.Status.RUNNING) {
            StringBuilder sb3 = new StringBuilder()
                    .append("destroy generate dashboard ")
                    .append(languageId)
                    .append(" ")
                    .append(appType);
            FirebaseCrashlytics.getInstance().setCustomKey("jrenioregtrekv", sb3.toString());

            generateTask.cancel(true);
        }
    }

    //LEFT LISTENERS
    private ListenerHolder ensureListenerHolder() {
        // Created on first use so setListener always has a holder to write to.
        if (listenerHolder == null) {
            listenerHolder = new ListenerHolder();
        }
        return listenerHolder;
    }

    public void setListener(DashboardListener listener) {
        ListenerHolder.setListener(ensureListenerHolder(), listener);
    }

    //SYSTEM FLOW METHODS
    public void showTutorialOverlay(MediaAssets mediaAssets) {
        // Needs a MainActivity context and the back container captured from an auto-expanded first
        // type-2 card; the tutorial is shown after 200 ms only while that container is visible.
        if (mediaAssets != null && contextRef != null && backContainer != null && contextRef.get() instanceof MainActivity) {
            if (backContainer.getVisibility() == View.VISIBLE)
                mediaAssets.showTutorial((Activity) contextRef.get(), new TutorialOptions(appType, -1, backContainer, null, false, null, -1, -1), 200L);
        }
    }

    /**
     * Starts a build. lessons are the cards shown so far, used for comparison and carried-over
     * state; mediaIds names the ids to build, or null for every topic of the course.
     */
    public void generate(ArrayList<Lesson> lessons, ArrayList<Integer> mediaIds) {
        // The previous task is cancelled whatever its state, unlike in cancelGeneration.
        if (generateTask != null) {
            generateTask.cancel(true);
        }

        // prevIsPaid holds the current premium state; comparing it with isPaid before isPaid is
        // updated below detects a change since the last build.
        boolean prevIsPaid = SettingsStore.getInstance(contextRef.get()).isPremium(languageId);
        adultFilter = AppPreferences.getSettings(contextRef.get());

        if (prevIsPaid != isPaid || AppUtils.getCurrentCourseId(contextRef.get()) != languageId) {
            // A premium or course change drops the cached ids; the parameter mediaIds, which
            // shadows the field, is cleared too, forcing a full build.
            this.mediaIds = null;
            languageId = AppUtils.getCurrentCourseId(contextRef.get());
            mediaIds = null;
        } else if (lastDisplayMode != -1 && lastDisplayMode != adultFilter.getChannel()) {
            this.mediaIds = null;
            languageId = AppUtils.getCurrentCourseId(contextRef.get());
            mediaIds = null;
        }

        // Stored for the next call's comparison.
        lastDisplayMode = adultFilter.getChannel();

        // The lessons shown before stay available to the task and to isItemChanged for the whole
        // build.
        topics = lessons;

        // Read by GenerateTask and computePositionType during this build.
        fromScratch = mediaIds == null;

        this.topicIds = loadMediaIds(mediaIds);

        isPaid = prevIsPaid;
        dashboardCache = new ProgressTask(contextRef.get(), languageId);
        dashboardCache.init(contextRef.get(), languageId);
        purchased = new RegionDetector(contextRef.get()).isPurchased();

        StringBuilder sb = new StringBuilder()
                .append("start generate dashboard course: ")
                .append(languageId)
                .append(", app:")
                .append(appType);
        FirebaseCrashlytics.getInstance().setCustomKey("jrenioregtrekv", sb.toString());

        // Reset before the new task starts; processItemAt sets it again for the first changed
        // card.
        animating = false;
        generateTask = new GenerateTask(this);
        generateTask.execute();
    }
}
