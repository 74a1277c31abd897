/*
 * Shows the info controls as enabled or dimmed: enabling sets the container enabled and five views
 * to full alpha, and disabling clears the flag and drops those views to 0.3 alpha. It only writes
 * view state, so the caller chooses when to switch.
 */
package com.garsatix.snore.insomnia.breath.view;

import com.evdavan.aio.binding.BreathActivityBinding;

public class ControlsDimmer {

    private BreathActivityBinding binding;

    public ControlsDimmer(BreathActivityBinding binding) {
        this.binding = binding;
    }

    public void setControlsEnabled(boolean enabled) {
        if (enabled) {
            binding.infoContainer.setEnabled(enabled);
            binding.infoStateText.setAlpha(1.0f);
            binding.infoPatternText.setAlpha(1.0f);
            binding.infoPeriodText.setAlpha(1.0f);
            binding.infoProgressbar.setAlpha(1.0f);
            binding.infoArrow.setAlpha(1.0f);
        } else {
            binding.infoContainer.setEnabled(enabled);
            binding.infoStateText.setAlpha(0.3f);
            binding.infoPatternText.setAlpha(0.3f);
            binding.infoPeriodText.setAlpha(0.3f);
            binding.infoProgressbar.setAlpha(0.3f);
            binding.infoArrow.setAlpha(0.3f);
        }
    }
}
