package com.priberel.photoworld.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberel.photoworld.android.R;

/**
 * Intro app.
 */
public class IntroActivity extends Activity {
    /**
     * Intent extra key. When true, the FAQ box is shown, the menu offers skip and exit, and
     * reaching the last stage keeps the activity open instead of finishing it.
     */
    public static final String KEY_MENU_RUN = "menu-run";
    /**
     * Bundle key for mCurrentStage; on recreation the value comes back as mInitStage.
     */
    private static final String KEY_STAGE = "stage";
    private CustomScrollView mScrollView;
    private LinearLayout mContentView;
    private LinearLayout mFAQContent;

    private Handler mHandler;
    /**
     * Set after the scroll view's first layout. Stage boxes size themselves from its height, so no
     * stage is added before then.
     */
    private boolean mLayoutDone;
    private boolean mRunViaMenu;
    private boolean mHasEnded;
    private MenuItem mPlayMenuItem;
    private MenuItem mSkipMenuItem;
    private MenuItem mExitMenuItem;
    private DisplayMetrics mMetrics;
    private int mInitStage;
    private Animation mFadeInAnim;

    private static final int DEFAULT_STEP_DURATION_MILLIS = 6000;
    /**
     * Minimum milliseconds between two accepted ACTION_DOWN events; compared against MotionEvent
     * event times.
     */
    private static final int TOUCH_TO_SKIP_THRESHOLD = 800;
    private long mLastScreenTouch;

    static private final int MENU_SKIP = 1;
    static private final int MENU_PLAY = 2;
    static private final int MENU_EXIT = 3;

    /**
     * Stages are numbered 1 to NUM_STAGES, matching the cases in prepareStage. mCurrentStage 0
     * means none is shown.
     */
    static private final int NUM_STAGES = 8;
    private int mCurrentStage;


    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.intro);

        // If the activity was opened by the help menu, we show some
        // additional FAQ stuff.
        mRunViaMenu = false;
        Intent i = getIntent();
        if (i != null)
            mRunViaMenu = i.getBooleanExtra(KEY_MENU_RUN, false);

        mMetrics = getResources().getDisplayMetrics();
        mLayoutDone = false;
        mHandler = new Handler();

        mFadeInAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        mFadeInAnim.setDuration(1000);

        mScrollView = (CustomScrollView) findViewById(R.id.scroll);
        mScrollView.setOnLayoutListener(new CustomScrollView.OnLayoutListener() {
            public void onLayoutDone() {
                // Layout runs repeatedly; only the first pass starts the stage sequence.
                if (!mLayoutDone) {
                    // Add additional stages, if necessary, in one step.
                    mHandler.post(new Runnable() { public void run() {
                        // Posted, so views are not added from inside the layout callback. No
                        // scroll when jumping straight to the last stage, as in a menu run.
                        fastForwardToStage(mInitStage, mInitStage < NUM_STAGES);
                        // After this layout, we wait a bit for the user to take
                        // it in. We're also doing this when coming back from
                        // a previous state. The delay follows the stage just reached.
                        mHandler.postDelayed(mAddNewContent, getCurStageDelay());
                    }});
                    mLayoutDone = true;
                }
            }
        });

        mContentView = (LinearLayout) findViewById(R.id.content);

        // The FAQ box shown when opened from the help menu. The translator
        // credits are hidden if the credit string is only a placeholder.
        mFAQContent = (LinearLayout) getLayoutInflater().inflate(
            R.layout.faq, mContentView, false);
        String credit = getString(R.string.translator_credit);
        // A translator credit starting with "(" counts as a placeholder, and all three credit
        // views are hidden.
        if (credit.startsWith("(")) {
            mFAQContent.findViewById(R.id.credits_text).setVisibility(View.GONE);
            mFAQContent.findViewById(R.id.credits_title).setVisibility(View.GONE);
            mFAQContent.findViewById(R.id.credits_gradient).setVisibility(View.GONE);
        }
        else {
            ((TextView) mFAQContent
                .findViewById(R.id.credits_text))
                .setText(String.format(getString(R.string.credits_text), credit));
        }

        // Determine starting stage number. First one for beginner's guide (1),
        // the last one for FAQ, and for returning, the saved stage.
        mCurrentStage = 0;
        // When restoring, every stage up to the saved number is re-added at once after layout. A
        // saved 0 adds nothing.
        if (state != null)
            mInitStage = state.getInt(KEY_STAGE);
        else if (mRunViaMenu) {
            // When re-running the app from the help menu, add the FAQ box,
            // and display the last page immediately.
            mContentView.addView(mFAQContent, 0);
            // The fast-forward after layout then reaches the last stage and calls
            // onEndStageProcess. The FAQ box already has a parent, so it is not added twice.
            mInitStage = NUM_STAGES;
        }
        else
            mInitStage = 1;
            
        // Menu items do not exist yet; onBeginStageProcess only touches them when they are
        // non-null.
        onBeginStageProcess();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt(KEY_STAGE, mCurrentStage);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops auto-advance while paused; onResume schedules it again.
        mHandler.removeCallbacks(mAddNewContent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the first layout, the layout listener does the scheduling. After the end there is
        // nothing left to advance.
        if (mLayoutDone && !mHasEnded)
            mHandler.postDelayed(mAddNewContent, getCurStageDelay());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        mPlayMenuItem = menu.add(Menu.NONE, MENU_PLAY, Menu.NONE, R.string.play_steps);
        mPlayMenuItem.setIcon(R.drawable.play);

        // Outside a menu run, "Skip" carries MENU_EXIT, so it closes the activity rather than
        // fast-forwarding.
        mSkipMenuItem = menu.add(Menu.NONE, mRunViaMenu ? MENU_SKIP : MENU_EXIT, Menu.NONE, R.string.skip);
        mSkipMenuItem.setIcon(R.drawable.fastforward);

        mExitMenuItem = menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, R.string.close_help);
        mExitMenuItem.setIcon(R.drawable.exit);
        mExitMenuItem.setVisible(mRunViaMenu);

        // Matches the current state when the menu is created late; later changes go through
        // onBeginStageProcess and onEndStageProcess.
        mSkipMenuItem.setVisible(!mHasEnded);
        mPlayMenuItem.setVisible(mHasEnded);

        return true;
    }

    /**
     * Event handler for menu items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case MENU_SKIP:
                mHandler.removeCallbacks(mAddNewContent);
                // -1 means the last stage, which also calls onEndStageProcess.
                fastForwardToStage(-1, false);
                mScrollView.smoothScrollBy(0, 40);
                return true;
            case MENU_PLAY:
                mHandler.removeCallbacks(mAddNewContent);
                // This also detaches the FAQ box. onEndStageProcess adds it back because its
                // parent is then null.
                mContentView.removeAllViews();
                onBeginStageProcess();
                // Reset before the fast-forward, so stage 1 is built again from an empty
                // container.
                mCurrentStage = 0;
                fastForwardToStage(1, true);
                // mCurrentStage is 1 here, so the first step waits 1000 ms.
                mHandler.postDelayed(mAddNewContent, getCurStageDelay());
                return true;
            case MENU_EXIT:
                mHandler.removeCallbacks(mAddNewContent);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Allow a skip to the next stage when touching the screen, but only
     * with a certain minimum delay between touches (so the user has a chance
     * to read). Once the last stage has been reached, touch events are
     * handled normally again.
     *
     * As long as some intro stages are running, we intercept all touch
     * events.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!mHasEnded) {
            // Touches less than 800 ms after the last accepted one are consumed without advancing.
            if (event.getAction() == MotionEvent.ACTION_DOWN
                && ((event.getEventTime() - mLastScreenTouch) > TOUCH_TO_SKIP_THRESHOLD)) {
                mLastScreenTouch = event.getEventTime();
                // Remove currently pending callback; we will re-schedule
                // a processing cycle immediately afterwards.
                mHandler.removeCallbacks(mAddNewContent);
                // The runnable reschedules itself. Removing the pending one first keeps a single
                // chain of steps.
                mHandler.post(mAddNewContent);
            }
            // Every event is consumed until the end, so scrolling and taps on views do nothing
            // meanwhile.
            return true;
        }
        else
            return super.dispatchTouchEvent(event);
    }

    /**
     * As long as the animation is running, swallow all trackball events.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (!mHasEnded) {
            return true;
        }
        else
            return super.onTrackballEvent(event);
    }

    /**
     * Create the views for a specific stage, but don't display them yet.
     * Returns null if there is no such stage.
     */
    private View[] prepareStage(int which) {
        View views[];
        switch(which) {
            case 1:
                TextView introText = makeText(R.string.intro_title, false);
                introText.setTextSize(30);
                introText.setTextColor(getResources().getColor(R.color.blue_header));
                views = new View[] { introText, makeSeparator() };
                break;
            case 2:
                views = new View[] {
                    makeText(R.string.intro_spin_title),
                    makeText(R.string.intro_spin_text, true),
                    makeImage(R.drawable.intro_spin)
                };
                break;
            case 3:
                views = new View[] {
                    makeText(R.string.intro_select_title),
                    makeText(R.string.intro_select_text, true),
                    makeImage(R.drawable.intro_select)
                };
                break;
            case 4:
                views = new View[] {
                    makeText(R.string.intro_receive_photo_title),
                    makeImage(R.drawable.intro_receive_photo)
                };
                break;
            case 5:
                views = new View[] {
                    makeText(R.string.intro_peerspin_title),
                    makeText(R.string.intro_peerspin_text, true),
                    makeImage(R.drawable.intro_peerspin)
                };
                break;
            case 6:
                views = new View[] {
                    makeText(R.string.intro_repeat_title),
                    makeImage(R.drawable.intro_repeat)
                };
                break;
            case 7:
                views = new View[] {
                    makeText(R.string.intro_send_photo_title),
                    makeImage(R.drawable.intro_send_photo)
                };
                break;
            case 8:
                views = new View[] {
                    makeText(R.string.intro_final_title),
                    makeText(R.string.intro_final_text, true)
                };
                break;
            default:
                views = null;
        }
        return views;
    }

    /**
     * For example, stage 1 waits 1000 ms and every other stage waits 6000 ms.
     */
    private int getCurStageDelay() {
        // Shorter delay after the title stage.
        return (mCurrentStage == 1 ? 1000 : DEFAULT_STEP_DURATION_MILLIS);
    }

    /**
     * Add the views of a stage to the content, optionally fading them in
     * and scrolling to them. Returns the added container, or null if the
     * stage does not exist.
     */
    private View doStage(int which, boolean animate) {
        View views[] = prepareStage(which);
        FrameLayout outer = null;
        if (views != null) {
            outer = new FrameLayout(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            outer.setLayoutParams(params);
            // Give the appearing box a minimum height relative to the
            // visible area.
            if (which == 1)
                outer.setMinimumHeight(mScrollView.getHeight() / 4);
            else
                outer.setMinimumHeight(mScrollView.getHeight() / 2);

            LinearLayout inner = new LinearLayout(this);
            inner.setOrientation(LinearLayout.VERTICAL);
            inner.setPadding(10, 10, 10, 10);
            FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
                lparams.gravity = Gravity.CENTER;
            inner.setLayoutParams(lparams);
            // Assemble views.
            for (View v : views)
                inner.addView(v);
            // Add the new element.
            outer.addView(inner);
            // Stages append at the bottom; the FAQ box is always inserted at index 0.
            mContentView.addView(outer);
            
            // The stage has been added to the container. Scroll
            // to the element that has been added.
            if (animate) {
                outer.startAnimation(mFadeInAnim);
                mScrollView.scrollToChildCustom(outer);
            }
        }
        return outer;
    }

    /**
     * This method allows us to quickly get to a specific stage from
     * any previously reached stage. All stages in between are only inflated
     * and added as views, but no animations etc. run, and thus an almost
     * instant display of all stages is achieved.
     *
     * The target stage number can be -1, which means go to the last
     * stage.
     */
    private void fastForwardToStage(int targetStage, boolean scroll) {
        View lastView = null;
        int stageToProcess = targetStage;
        if (targetStage == -1)
            stageToProcess = NUM_STAGES;
        // Only stages after mCurrentStage are built. A target at or below it adds nothing, but
        // mCurrentStage is still set to it.
        for (int i = mCurrentStage + 1; i <= stageToProcess; i++)
            lastView = doStage(i, false);

        // Set the new last stage number.
        mCurrentStage = stageToProcess;

        if (mCurrentStage == NUM_STAGES)
            onEndStageProcess();
        // lastView is null when no stage was added.
        if (lastView != null && scroll)
            mScrollView.requestChildFocus(lastView, lastView);
    }

    /**
     * Each run adds one stage and reschedules itself. At the last stage, a menu run ends the
     * process and stays open; otherwise the activity finishes after one more delay.
     */
    private Runnable mAddNewContent = new Runnable() {
        public void run() {
            mCurrentStage += 1;
            doStage(mCurrentStage, true);
            if (mCurrentStage >= NUM_STAGES) {
                if (mRunViaMenu)
                    onEndStageProcess();
                else
                    mHandler.postDelayed(new Runnable() { public void run() {
                        finish();
                    }}, getCurStageDelay());
            }
            else mHandler.postDelayed(this, getCurStageDelay());
        }
    };

    /**
     * Hides the scrollbar and keeps the screen on while stages play.
     */
    private void onBeginStageProcess() {
        mHasEnded = false;
        if (mPlayMenuItem != null) {
            mPlayMenuItem.setVisible(false);
            mSkipMenuItem.setVisible(true);
        }
        mScrollView.setVerticalScrollBarEnabled(false);
        mScrollView.setKeepScreenOn(true);
    }

    private void onEndStageProcess() {
        mHandler.removeCallbacks(mAddNewContent);
        mHasEnded = true;
        if (mPlayMenuItem != null) {
            mPlayMenuItem.setVisible(true);
            mSkipMenuItem.setVisible(false);
        }
        mScrollView.setVerticalScrollBarEnabled(true);
        mScrollView.setKeepScreenOn(false);

        // At the end, we add a FAQ box.
        if (mRunViaMenu && mFAQContent.getParent() == null)
            mContentView.addView(mFAQContent, 0);
    }

    /**
     * Padding and bottom margin are in dp; text sizes are 14 sp for small text and 20 sp
     * otherwise.
     */
    private TextView makeText(int resid, int marginBottom, boolean small) {
        TextView result = new TextView(this);
        result.setGravity(Gravity.CENTER_HORIZONTAL);
        result.setText(resid);
        result.setPadding(asDIP(20), 0, asDIP(20), 0);
        result.setTextSize(small ? 14 : 20);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = asDIP(marginBottom);
        result.setLayoutParams(params);
        return result;
    }
    
    private TextView makeText(int resid, boolean small) {
        return makeText(resid, 10, small);
    }
    
    private TextView makeText(int resid) {
        return makeText(resid, false);
    }

    private ImageView makeImage(int resid) {
        ImageView result = new ImageView(this);
        result.setImageResource(resid);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = asDIP(10);
        result.setLayoutParams(params);
        return result;
    }

    private ImageView makeSeparator() {
        ImageView result = new ImageView(this);
        result.setImageResource(R.drawable.blue_gradient);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                1);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        result.setLayoutParams(params);
        return result;
    }

    /**
     * Truncates, so at density 1.5, 20 dp gives 30 px.
     */
    private int asDIP(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, mMetrics);
    }
}
