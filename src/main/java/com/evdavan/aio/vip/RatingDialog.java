/*
 * Shows a full-screen five-star rating prompt that sends the user to the store listing or to
 * feedback. After layout, startAnimations fades the five stars in one after another, then plays a
 * tap hint in which a circle pulses under a hand; the hint set restarts itself while the animating
 * flag is true. A star tap stops all animation through resetAnimations, logs the 1-based rating,
 * draws the selection and picks a destination by rating. onPause runs the same reset.
 */
package com.evdavan.aio.vip;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsatix.snore.common.base.BaseActivity2;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.view.TitleBar;
import com.evdavan.aio.MoreFragment;

import app.analytics.FirebaseUtil;
import app.context.IntentUtils;
import util.android.view.LayoutUtils;

import java.util.ArrayList;
import java.util.List;

public class RatingDialog extends BaseActivity2 implements View.OnClickListener {
    TitleBar titleBar;
    TextView positiveButton;
    View adLayout;
    View closeButton;
    /**
     * Star views in star_1 to star_5 order; each one's list position is also its tag, which
     * ratingClickListener reads as the 0-based rating.
     */
    List<ImageView> stars;
    /**
     * Drawable per tapped index, parallel to stars; indexes 3 and 4 both resolve to
     * rating_stars_5.
     */
    List<Integer> ratingImages;

    /**
     * Circle and hand form the tap hint; initViews makes them transparent, and afterwards only the
     * hint animators and resetViews change their alpha.
     */
    ImageView circleView;
    ImageView handView;
    /**
     * Multiplier on every phase duration: at 1 each hint phase lasts 300 ms and each star fade 100
     * ms.
     */
    int durationScale = 1;

    /**
     * Gates the hint loop's self-restart; resetAnimations sets it false and nothing in this class
     * sets it true again.
     */
    private boolean animating = true;
    /**
     * Top-level stars-then-hint set from startAnimations, kept so later calls and resetAnimations
     * can cancel it.
     */
    private AnimatorSet animatorSet;

    /**
     * Closes the dialog from the title bar, the close button or the positive button.
     */
    private final View.OnClickListener closeClickListener = v -> {
        if (titleBar == v || closeButton == v || positiveButton == v) {
            dismiss();
        }
    };

    /**
     * Handles a tap on one of the five stars; the tag is the 0-based index set in initViews, and a
     * view without a tag is ignored.
     */
    private final View.OnClickListener ratingClickListener = v -> {
        Integer index = (Integer) v.getTag();
        if (index != null) {
            // Event names are 1-based: tapping the third star (tag 2) logs more_rate_3.
            FirebaseUtil.logEvent(getContext(), "more_rate_" + (index + 1));
            // Must come first: the hint's start callback blanks every star and the star sequence
            // rewrites drawables and alpha, either of which would overwrite the selection drawn
            // next.
            resetAnimations();
            for (int i = 0; i < stars.size(); i++) {
                // Stars up to the tapped one share the drawable picked by the tapped index; for
                // tag 1, stars 0 and 1 get rating_stars_2 and stars 2 to 4 get rating_stars_0.
                if (i <= index) {
                    stars.get(i).setImageResource(ratingImages.get(index));
                } else {
                    stars.get(i).setImageResource(R.drawable.rating_stars_0);
                }
            }
            // Tags 3 and 4 (four or five stars) open the store URL and record the click; tags 0 to
            // 2 go to the feedback handler.
            if (index >= 3) {
                positiveButton.setVisibility(View.INVISIBLE);
                IntentUtils.openUrlFromResource(getContext(),R.string.url_google_play_sleep_tracker);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                // apply() writes the flag to the default preferences in the background without
                // blocking the click.
                preferences.edit().putBoolean("rating_dialog_clicked", true).apply();
                Log.i("RatingDialog", "RATE::checkShow, set clicked");
            } else {
                MoreFragment.handleFeedbackClick(getContext());
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.rating_dialog;
    }

    @Override
    protected int getThemeId() {
        return R.style.FullscreenNoNavigation;
    }

    @Override
    protected int getAnimStyle() {
        return -1;
    }

    @Override
    protected float getDimAmount() {
        return 0f;
    }

    @Override
    protected void setupListeners() {

    }

    @Override
    protected void initViews() {
        getActivity();
        titleBar = (TitleBar) findView(R.id.title_bar);
        titleBar.setTitle(getString(R.string.rating_dialog_fragment_title));
        titleBar.getLeftImg().setImageResource(R.drawable.base_menu_back);
        titleBar.setOnClickListener(closeClickListener);
        setupBaseViews();

        positiveButton = (TextView) findView(R.id.positive);
        positiveButton.setVisibility(View.INVISIBLE);
        positiveButton.setOnClickListener(closeClickListener);

        adLayout = findView(R.id.ad_layout);
        ImageView adImage = (ImageView) findView(R.id.ad_image);
        ImageView adIcon = (ImageView) findView(R.id.ad_icon);
        TextView adTitle = (TextView) findView(R.id.ad_title);
        TextView adBody = (TextView) findView(R.id.ad_body);

        closeButton = findView(R.id.close);
        closeButton.setOnClickListener(closeClickListener);

        stars = new ArrayList<>();
        stars.add((ImageView) findView(R.id.star_1));
        stars.add((ImageView) findView(R.id.star_2));
        stars.add((ImageView) findView(R.id.star_3));
        stars.add((ImageView) findView(R.id.star_4));
        stars.add((ImageView) findView(R.id.star_5));

        ratingImages = new ArrayList<>();
        ratingImages.add(R.drawable.rating_stars_1);
        ratingImages.add(R.drawable.rating_stars_2);
        ratingImages.add(R.drawable.rating_stars_3);
        ratingImages.add(R.drawable.rating_stars_5);
        ratingImages.add(R.drawable.rating_stars_5);
        // Tag i records the list position so one shared listener can tell the stars apart.
        for (int i = 0; i < stars.size(); i++) {
            stars.get(i).setTag(i);
            stars.get(i).setOnClickListener(ratingClickListener);
        }
        circleView = (ImageView) findView(R.id.circle);
        // Both hint views start at alpha 0 so nothing shows before the hint's first phase fades
        // the circle in and sets the hand to full alpha.
        circleView.setAlpha(0f);
        handView = (ImageView) findView(R.id.hand);
        handView.setAlpha(0f);

        LayoutUtils.runAfterLayout(titleBar.getRootView(), new Runnable() {
            @Override
            public void run() {
                startAnimations();
            }
        });
    }

    // Repeating tap hint: circle fades in while the hand moves up, circle grows and fades, hand moves back.
    private AnimatorSet createHintAnimator() {
        // Phase one: circle alpha rises from 0 to 1 while the hand moves up 50 px, translationY
        // going from 0 to -50.
        ValueAnimator alphaAnimator1 = ValueAnimator.ofFloat(0f, 1f);
        alphaAnimator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                circleView.setAlpha(alpha);
            }
        });
        ValueAnimator translationAnimator1 = ValueAnimator.ofFloat(0f, -50f);
        translationAnimator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float translation = (float) animation.getAnimatedValue();
                handView.setTranslationY(translation);
            }
        });
        AnimatorSet animatorSet1 = new AnimatorSet();
        animatorSet1.playTogether(alphaAnimator1, translationAnimator1);
        // Each phase takes durationScale × 300 ms, so one hint pass is 900 ms of motion after the
        // 500 ms start delay set below.
        animatorSet1.setDuration((long) (durationScale * 300f));
        animatorSet1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // At the start of every pass the hand becomes opaque and all stars switch to
                // rating_stars_0, so the hint plays over empty stars.
                handView.setAlpha(1f);
                for (int i = 0; i < stars.size(); i++) {
                    stars.get(i).setImageResource(R.drawable.rating_stars_0);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                Log.i("RatingDialog", "ANI::onAnimationRepeat");
            }
        });

        // Phase two: circle scale doubles from 1 to 2 while its alpha falls from 1 to 0, a
        // spreading pulse.
        ValueAnimator scaleAnimator2 = ValueAnimator.ofFloat(1f, 2f);
        scaleAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Log.i("RatingDialog", "ANI::onAnimationUpdate");
                float scale = (float) animation.getAnimatedValue();
                circleView.setScaleX(scale);
                circleView.setScaleY(scale);
            }
        });
        ValueAnimator alphaAnimator2 = ValueAnimator.ofFloat(1f, 0f);
        alphaAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Log.i("RatingDialog", "ANI::onAnimationUpdate");
                float alpha = (float) animation.getAnimatedValue();
                circleView.setAlpha(alpha);
            }
        });

        AnimatorSet animatorSet2 = new AnimatorSet();
        animatorSet2.playTogether(scaleAnimator2, alphaAnimator2);
        animatorSet2.setDuration((long) (durationScale * 300f));
        animatorSet2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Restores scale 1 so the next pass starts with a normal-size circle; alpha is
                // already 0 here.
                circleView.setScaleX(1f);
                circleView.setScaleY(1f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                Log.i("RatingDialog", "ANI::onAnimationRepeat");
            }
        });

        // Phase three: the hand returns from -50 to 0; the circle is already transparent, so only
        // the hand moves.
        ValueAnimator transAnimator3 = ValueAnimator.ofFloat(-50f, 0f);
        transAnimator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Log.i("RatingDialog", "ANI::onAnimationUpdate");
                float translation = (float) animation.getAnimatedValue();
                handView.setTranslationY(translation);
            }
        });
        AnimatorSet animatorSet3 = new AnimatorSet();
        animatorSet3.play(transAnimator3);
        animatorSet3.setDuration((long) (durationScale * 300f));

        // This local shadows the animatorSet field, so the end listener below restarts only the
        // hint set, not the stars-then-hint sequence.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(animatorSet1, animatorSet2, animatorSet3);
        // The 500 ms delay applies on every start, including each restart from the end listener,
        // giving the pause between passes.
        animatorSet.setStartDelay(500l);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Each end starts the set again while animating is true; cancel() also reports an
                // end, so resetAnimations clears the flag first.
                if (animating) {
                    animatorSet.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                Log.i("RatingDialog", "ANI::onAnimationRepeat");
                circleView.setAlpha(0f);
            }
        });
        return animatorSet;
    }

    /**
     * Builds the intro: a 500 ms pause whose end calls resetViews, then each star fades from 0 to
     * 1 in turn, 1000 ms in all at durationScale 1.
     */
    private AnimatorSet createStarsAnimator() {
        List<Animator> animators = new ArrayList<>();
        AnimatorSet animatorSet0 = createDelayAnimator(500l);
        animatorSet0.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs just before the first fade, setting every star to rating_stars_5 at alpha 0
                // so the fades reveal full stars.
                resetViews();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                Log.i("RatingDialog", "ANI::onAnimationRepeat");
            }
        });
        animators.add(animatorSet0);
        for (int i = 0; i < stars.size(); i++) {
            int index = i;
            ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0f, 1f);
            alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Log.i("RatingDialog", "ANI::onAnimationUpdate");
                    float alpha = (float) animation.getAnimatedValue();
                    stars.get(index).setAlpha(alpha);
                }
            });
            alphaAnimator.setDuration((long) (durationScale * 100f));
            animators.add(alphaAnimator);
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(animators);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                Log.i("RatingDialog", "ANI::onAnimationRepeat");
            }
        });
        return animatorSet;
    }

    // A constant-value animator that only serves as a pause of the given length.
    AnimatorSet createDelayAnimator(long delay) {
        AnimatorSet animatorSet = new AnimatorSet();
        ValueAnimator animator = ValueAnimator.ofFloat(-1f, -1f);
        animator.setDuration(delay);
        animatorSet.play(animator);
        return animatorSet;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops the hint loop and leaves all five stars blank and opaque.
        resetAnimations();
    }

    /**
     * Stops everything: clears animating, cancels the top-level set and each of its direct
     * children, hides the hint views, and shows all stars blank at full alpha.
     */
    private void resetAnimations() {
        // Must precede cancel(): a cancelled set still calls onAnimationEnd, and with the flag
        // still true the hint set would start itself again.
        animating = false;
        if (animatorSet != null) {
            animatorSet.cancel();
            ArrayList<Animator> animators = animatorSet.getChildAnimations();
            for (int i = 0; i < animators.size(); i++) {
                animators.get(i).cancel();
            }
        }
        circleView.setVisibility(View.INVISIBLE);
        handView.setVisibility(View.INVISIBLE);
        // Undoes the alpha 0 left by resetViews so every star shows as an empty star.
        for (int i = 0; i < stars.size(); i++) {
            stars.get(i).setAlpha(1f);
            stars.get(i).setImageResource(R.drawable.rating_stars_0);
        }
    }

    /**
     * Builds fresh stars and hint sets on every call and replaces the stored top-level set after
     * cancelling the old one.
     */
    private void startAnimations() {
        AnimatorSet starsAnimator = createStarsAnimator();
        AnimatorSet hintAnimator = createHintAnimator();
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        animatorSet = new AnimatorSet();
        animatorSet.playSequentially(starsAnimator, hintAnimator);
        animatorSet.start();
    }

    /**
     * Prepares the star sequence: full-star drawables at alpha 0, with circle and hand
     * transparent.
     */
    private void resetViews() {
        Log.i("RatingDialog", "ANI::onAnimatorPre");
        for (int i = 0; i < stars.size(); i++) {
            stars.get(i).setImageResource(R.drawable.rating_stars_5);
            stars.get(i).setAlpha(0f);
        }
        circleView.setAlpha(0);
        handView.setAlpha(0);
    }

    @Override
    public void onClick(View v) {
    }
}
