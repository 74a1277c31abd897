/*
 * Drives three circle views with scale animations: an idle pulse (initAnimator) starts from
 * onCreate, and startLoop replaces it with a pattern run (loopAnimator) made of a prepare stage,
 * loopCount passes of the pattern's phases and a stop stage. Each phase becomes an AnimatorSet of
 * three ValueAnimators, one per circle, played together with growing start delays so the circles
 * follow one another. Phase sets in pattern runs publish their phase through the phase field and
 * phaseListener as they start. Durations come from the shared BreathPhase constants, so each
 * builder sets them first, and they are fixed into the animators when built. onDestroy tears both
 * animators down.
 */
package com.garsatix.snore.insomnia.breath.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.garsatix.snore.common.base.ActivityCallback;
import com.garsatix.snore.insomnia.breath.pattern.BreathPattern;
import com.evdavan.aio.binding.BreathActivityBinding;
import com.evdavan.aio.sleeping.SleepingLifecycleObserver;

import io.reactivex.disposables.Disposable;


import java.util.ArrayList;
import java.util.List;

/**
 * Scales the three breathing circles through the phases of a breathing pattern.
 */
public class CircleViews implements SleepingLifecycleObserver {

    /**
     * Last phase whose set started with dispatch on; null until a pattern run begins.
     */
    public BreathPhase phase;
    /**
     * Gates the idle pulse's restart; it is cleared before the init animator is cancelled or ended
     * so that its end callback does not start it again.
     */
    private boolean initRunning;
    public CircleListener callback;
    public PhaseListener phaseListener;
    public AnimationEndListener animationEndListener;

    private AnimatorSet initAnimator;
    private AnimatorSet loopAnimator;

    /**
     * First, second and third circle in that order; buildPhaseAnimator reads indexes 0 to 2 and
     * delays them in that order.
     */
    private final List<ImageView> circleImages = new ArrayList<>();
    private final List<ValueAnimator> pulseAnimators = new ArrayList<>();
    private Disposable disposable;

    /**
     * The binding's circle container must provide all three circle views.
     */
    public CircleViews(BreathActivityBinding binding) {
        circleImages.add(binding.circleContainer.first);
        circleImages.add(binding.circleContainer.second);
        circleImages.add(binding.circleContainer.third);
    }

    /**
     * Forwards only the end event, and only when endListener is non-null.
     */
    private void addEndCallback(ValueAnimator animator, final AnimationEndListener endListener) {
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (endListener != null) {
                    endListener.onAnimationEnd(animation);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Plays prepare, loop and stop stages one after another. PREPARE holds scale 0.5 for 3000 ms;
     * each pass runs IN, IN_HOLD, OUT and OUT_HOLD at 4000 × 0.51 = 2040 ms plus 2 × 1000 ms of
     * stagger, so 4040 ms per phase and 16160 ms per pass; a loopCount of 0 leaves only prepare
     * and stop.
     */
    private AnimatorSet buildBoxAnimator(long loopCount, Animator.AnimatorListener listener) {

        AnimatorSet prepareAnimatorSet = new AnimatorSet();
        List<Animator> prepareList = new ArrayList<>();
        // Duration and ratio are set here because the shared enum constant may still carry values
        // from another builder.
        prepareList.add(buildPhaseAnimator(BreathPhase.PREPARE.duration(3000).durationRatio(1), true, null));
        prepareAnimatorSet.playSequentially(prepareList);

        AnimatorSet loopAnimatorSet = new AnimatorSet();
        List<Animator> loopList = new ArrayList<>();
        for (int i = 0; i < loopCount; i++) {
            loopList.add(buildPhaseAnimator(BreathPhase.IN.duration(4000).durationRatio(0.51f), true, null));
            loopList.add(buildPhaseAnimator(BreathPhase.IN_HOLD.duration(4000).durationRatio(0.51f), true, null));
            loopList.add(buildPhaseAnimator(BreathPhase.OUT.duration(4000).durationRatio(0.51f), true, null));
            loopList.add(buildPhaseAnimator(BreathPhase.OUT_HOLD.duration(4000).durationRatio(0.51f), true, null));
        }
        loopAnimatorSet.playSequentially(loopList);

        AnimatorSet stopAnimatorSet = new AnimatorSet();
        List<Animator> stopList = new ArrayList<>();
        // STOPPED has zero duration, so each circle jumps to 0.5 at its delay of 0, 1000 or 2000
        // ms.
        stopList.add(buildPhaseAnimator(BreathPhase.STOPPED, true, null));
        stopAnimatorSet.play(stopList.get(0));

        AnimatorSet finalAnimatorSet = new AnimatorSet();
        finalAnimatorSet.playSequentially(prepareAnimatorSet, loopAnimatorSet, stopAnimatorSet);
        // This listener observes the whole run, not single phases.
        if (listener != null) {
            finalAnimatorSet.addListener(listener);
        }
        return finalAnimatorSet;

    }

    /**
     * Same three stages as the box run but with IN and OUT only, each 4000 × 0.52 = 2080 ms plus
     * 2000 ms of stagger, giving 8160 ms per pass.
     */
    private AnimatorSet buildCalmAnimator(long loopCount, Animator.AnimatorListener listener) {

        AnimatorSet prepareAnimatorSet = new AnimatorSet();
        List<Animator> prepareList = new ArrayList<>();
        prepareList.add(buildPhaseAnimator(BreathPhase.PREPARE.duration(3000).durationRatio(1), true, null));
        prepareAnimatorSet.playSequentially(prepareList);

        AnimatorSet loopAnimatorSet = new AnimatorSet();
        List<Animator> loopList = new ArrayList<>();
        for (int i = 0; i < loopCount; i++) {
            loopList.add(buildPhaseAnimator(BreathPhase.IN.duration(4000).durationRatio(0.52f), true, null));
            loopList.add(buildPhaseAnimator(BreathPhase.OUT.duration(4000).durationRatio(0.52f), true, null));
        }
        loopAnimatorSet.playSequentially(loopList);

        AnimatorSet stopAnimatorSet = new AnimatorSet();
        List<Animator> stopList = new ArrayList<>();
        stopList.add(buildPhaseAnimator(BreathPhase.STOPPED, true, null));
        stopAnimatorSet.play(stopList.get(0));

        AnimatorSet finalAnimatorSet = new AnimatorSet();
        finalAnimatorSet.playSequentially(prepareAnimatorSet, loopAnimatorSet, stopAnimatorSet);
        if (listener != null) {
            finalAnimatorSet.addListener(listener);
        }
        return finalAnimatorSet;

    }

    /**
     * Same three stages with IN 4000 × 0.68 = 2720, IN_HOLD 7000 × 0.68 = 4760 and OUT 8000 × 0.7
     * = 5600 ms, each plus 2000 ms of stagger, so 19080 ms per pass; no OUT_HOLD follows OUT.
     */
    private AnimatorSet buildDeepAnimator(long loopCount, Animator.AnimatorListener listener) {

        AnimatorSet prepareAnimatorSet = new AnimatorSet();
        List<Animator> prepareList = new ArrayList<>();
        prepareList.add(buildPhaseAnimator(BreathPhase.PREPARE.duration(3000).durationRatio(1), true, null));
        prepareAnimatorSet.playSequentially(prepareList);

        AnimatorSet loopAnimatorSet = new AnimatorSet();
        List<Animator> loopList = new ArrayList<>();
        for (int i = 0; i < loopCount; i++) {
            loopList.add(buildPhaseAnimator(BreathPhase.IN.duration(4000).durationRatio(0.68f), true, null));
            loopList.add(buildPhaseAnimator(BreathPhase.IN_HOLD.duration(7000).durationRatio(0.68f), true, null));
            loopList.add(buildPhaseAnimator(BreathPhase.OUT.duration(8000).durationRatio(0.7f), true, null));
        }
        loopAnimatorSet.playSequentially(loopList);

        AnimatorSet stopAnimatorSet = new AnimatorSet();
        List<Animator> stopList = new ArrayList<>();
        stopList.add(buildPhaseAnimator(BreathPhase.STOPPED, true, null));
        stopAnimatorSet.play(stopList.get(0));

        AnimatorSet finalAnimatorSet = new AnimatorSet();
        finalAnimatorSet.playSequentially(prepareAnimatorSet, loopAnimatorSet, stopAnimatorSet);
        if (listener != null) {
            finalAnimatorSet.addListener(listener);
        }
        return finalAnimatorSet;

    }

    /**
     * Idle pulse of IN then OUT without phase dispatch. Only the duration is set, so the ratio is
     * whatever IN and OUT last received: 0.5 on a fresh start, giving 2000 + 2000 ms of stagger =
     * 4000 ms per phase, but after a box, calm or deep run it is 0.51, 0.52, or 0.68 for IN and
     * 0.7 for OUT.
     */
    private AnimatorSet buildInitAnimator(Animator.AnimatorListener listener) {
        List<Animator> animatorList = new ArrayList<>();
        animatorList.add(buildPhaseAnimator(BreathPhase.IN.duration(4000), false, null));
        animatorList.add(buildPhaseAnimator(BreathPhase.OUT.duration(4000), false, null));
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(animatorList);
        if (listener != null) {
            animatorSet.addListener(listener);
        }
        return animatorSet;
    }

    /**
     * Wraps three scale animators, one per circle, with start delays of 0, eachDelay and 2 ×
     * eachDelay, so the set lasts getDurationWithRatio() + 2 × eachDelay. The duration is read
     * now, so later changes to the enum constant leave a built set unchanged.
     */
    private AnimatorSet buildPhaseAnimator(final BreathPhase phase, final boolean dispatch, final Animator.AnimatorListener listener) {

        List<Animator> animatorList = new ArrayList<>();

        ValueAnimator firstCircle = createScaleAnimator(circleImages.get(0), phase.startScale, phase.endScale, phase.getDurationWithRatio(), 0, null);
        animatorList.add(firstCircle);

        ValueAnimator secondCircle = createScaleAnimator(circleImages.get(1), phase.startScale, phase.endScale, phase.getDurationWithRatio(), phase.eachDelay, null);
        animatorList.add(secondCircle);

        ValueAnimator thirdCircle = createScaleAnimator(circleImages.get(2), phase.startScale, phase.endScale, phase.getDurationWithRatio(), phase.eachDelay * 2, null);
        animatorList.add(thirdCircle);

        AnimatorSet scaleAnimatorSet = new AnimatorSet();
        scaleAnimatorSet.playTogether(animatorList);

        scaleAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // With dispatch off, as in the idle pulse, no state changes and no listener is
                // called.
                if (!dispatch) return;
                // Set before phaseListener is notified, so a listener reading the phase field sees
                // the new value.
                CircleViews.this.phase = phase;
                if (phaseListener != null) {
                    phaseListener.onPhaseChanged(phase);
                }
                if (listener != null) {
                    listener.onAnimationStart(animator);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!dispatch) return;
                if (listener != null) {
                    listener.onAnimationEnd(animator);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                if (!dispatch) return;
                if (listener != null) {
                    listener.onAnimationCancel(animator);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                if (!dispatch) return;
                if (listener != null) {
                    listener.onAnimationRepeat(animator);
                }
            }
        });
        return scaleAnimatorSet;
    }


    /**
     * Animates a float from start to end over duration after delay; each frame sets it as both the
     * X and Y scale of v.
     */
    private ValueAnimator createScaleAnimator(final View v, float start, float end, long duration, long delay, final AnimationEndListener endListener) {
        final ValueAnimator animator = ValueAnimator.ofFloat(start, end);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        animator.addUpdateListener(animation -> onScaleUpdate(v, animator, animation));
        addEndCallback(animator, endListener);
        return animator;
    }

    /**
     * Logs on every frame as well as applying the scale.
     */
    private void onScaleUpdate(final View v, final ValueAnimator animator, final ValueAnimator animation) {
        final float anim = (float) animation.getAnimatedValue();
        applyScale(v, anim);
        Log.i("CircleViews", "8810::INIT::addUpdateListener, v, isRunning = " + anim + ", " + animator.isRunning());
    }

    private void applyScale(final View v, final float scale) {
        v.setScaleX(scale);
        v.setScaleY(scale);
    }

    /**
     * Acts only when a live disposable is set: it disposes it, pauses the pulse animators and
     * calls animationEndListener with a null animator; otherwise nothing happens, and loopAnimator
     * is not touched here.
     */
    public void stopLoop() {
        Log.i("CircleViews", "8810::cancelLoop");
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            if (pulseAnimators != null) {
                for (ValueAnimator animator : pulseAnimators) {
                    animator.pause();
                }
            }
            if (animationEndListener != null) {
                animationEndListener.onAnimationEnd(null);
            }
        }
    }

    /**
     * Reports on the pattern run only, not the idle pulse; false before the first startLoop.
     */
    public boolean isPaused() {
        if (loopAnimator != null) {
            return loopAnimator.isPaused();
        }
        return false;
    }

    public boolean isRunning() {
        if (loopAnimator != null) {
            return loopAnimator.isRunning();
        }
        return false;
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        startInitAnimator();
    }

    /**
     * Init listeners are removed before end() so the restart-on-end callback cannot start the
     * pulse again during teardown; end() jumps the pulse to its final values before the field is
     * cleared.
     */
    @Override
    public void onDestroy(LifecycleOwner owner) {
        Log.i("CircleViews", "8810::DES::onDestroy");
        stopLoop();
        if (loopAnimator != null) {
            loopAnimator.cancel();
        }
        if (initAnimator != null) {
            initRunning = false;
            initAnimator.removeAllListeners();
            initAnimator.end();
            initAnimator.cancel();
            initAnimator = null;
        }
    }

    @Override
    public void onLifecycleChanged(LifecycleOwner source, Lifecycle.Event event) {

    }

    /**
     * Registers this object on the callback's lifecycle only when the callback is a
     * LifecycleOwner; otherwise this method only logs.
     */
    public <T extends ActivityCallback> void onAttach(Context context, T callback) {
        Log.e("CircleViews", "onAttach");

        if (callback instanceof LifecycleOwner) {
            ((LifecycleOwner) callback).getLifecycle().addObserver(CircleViews.this);
        }
    }

    @Override
    public void onStart(LifecycleOwner owner) {

    }

    @Override
    public void onPause(LifecycleOwner owner) {

    }

    /**
     * pause and resume affect only the pattern run, not the idle pulse.
     */
    public void pause() {
        if (loopAnimator != null) {
            loopAnimator.pause();
        }
    }

    /**
     * Stops the idle pulse: clears initRunning, removes listeners from each phase set and from the
     * outer set, then ends and cancels them. initAnimator is kept, so a later startInitAnimator
     * cancels it and builds a new one.
     */
    public void pauseInitAnimator() {
        Log.i("CircleViews", "8810::INIT::START::pauseInitAnimator");
        if (initAnimator != null) {
            initRunning = false;
            List<Animator> animatorList = initAnimator.getChildAnimations();
            for (Animator animator : animatorList) {
                animator.removeAllListeners();
                animator.end();
                animator.cancel();
            }
            initAnimator.removeAllListeners();
            initAnimator.end();
            initAnimator.cancel();
        }
    }

    public void resume() {
        if (loopAnimator != null) {
            loopAnimator.resume();
        }
    }

    @Override
    public void onResume(LifecycleOwner owner) {

    }

    @Override
    public void onStop(LifecycleOwner owner) {

    }


    /**
     * Cancelling with initRunning already false keeps the old animator's end callback from
     * restarting it; initRunning must be true before start() so that the first end restarts the
     * new one.
     */
    public void startInitAnimator() {
        if (initAnimator != null) {
            initRunning = false;
            initAnimator.cancel();
        }

        // Restarts itself on end while initRunning is set, giving an idle pulse.
        initAnimator = buildInitAnimator(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.i("CircleViews" + hashCode(), "8810::startInitAnimator, onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.i("CircleViews" + hashCode(), "8810::INIT::START::onAnimationEnd, mInitAnimatorSetRunning = " + initRunning);
                // Restarting from the end callback reuses the already built phase sets, so
                // durations stay as they were at build time.
                if (initRunning && initAnimator != null) {
                    initAnimator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Log.i("CircleViews" + hashCode(), "8810::startInitAnimator, onAnimationCancel");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                Log.i("CircleViews" + hashCode(), "8810::startInitAnimator, onAnimationRepeat");
            }
        });
        initRunning = true;
        initAnimator.start();
    }

    /**
     * Stops the idle pulse and cancels any previous run before building a new one; a null pattern
     * starts nothing and leaves the old, cancelled loopAnimator in place.
     */
    public void startLoop(BreathPattern loopPattern, long loopCount) {
        Log.i("CircleViews", "8810::startLoop, loopPattern, loopCount = " + loopPattern + ", " + loopCount);

        pauseInitAnimator();
        if (loopAnimator != null) {
            loopAnimator.cancel();
        }

        if (loopPattern == BreathPattern.BOX) {
            loopAnimator = buildBoxAnimator(loopCount, null);
            loopAnimator.start();
        } else if (loopPattern == BreathPattern.DEEP) {
            loopAnimator = buildDeepAnimator(loopCount, null);
            loopAnimator.start();
        } else if (loopPattern == BreathPattern.CALM) {
            loopAnimator = buildCalmAnimator(loopCount, null);
            loopAnimator.start();
        }
    }
}
