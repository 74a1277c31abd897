/*
 * Told each phase as CircleViews starts animating it with dispatch on.
 */
package com.garsatix.snore.insomnia.breath.view;

public interface PhaseListener {

    void onPhaseChanged(BreathPhase phase);
}
