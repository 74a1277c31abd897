/*
 * Resolves the views of the breath_setting_activity layout into one object: the three pattern
 * cards, the duration option row and its scroller, and the title bar. inflate builds the view tree
 * and passes it to bind. bind checks each required id in turn, wraps the included sections in
 * PatternBinding, DurationOptionsBinding and TitleBarBinding, and throws a NullPointerException
 * naming the first id it cannot find.
 */
package com.evdavan.aio.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.garsatix.snore.insomnia.R;

public final class BreathSettingBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each of the three pattern fields is a separate PatternBinding over its own container, so the
   * same child ids inside them resolve within that container's subtree only.
   */
  @NonNull
  public final PatternBinding boxPattern;

  @NonNull
  public final PatternBinding calmPattern;

  @NonNull
  public final PatternBinding deepPattern;

  /**
   * Binding of the five duration options inside dur_options; durOptionsContainer is the horizontal
   * scroller that holds them.
   */
  @NonNull
  public final DurationOptionsBinding durOptions;

  @NonNull
  public final HorizontalScrollView durOptionsContainer;

  @NonNull
  public final TitleBarBinding titleBar;

  private BreathSettingBinding(@NonNull RelativeLayout rootView,
      @NonNull PatternBinding boxPattern, @NonNull PatternBinding calmPattern,
      @NonNull NestedScrollView contentContainer, @NonNull PatternBinding deepPattern,
      @NonNull DurationOptionsBinding durOptions,
      @NonNull HorizontalScrollView durOptionsContainer, @NonNull TextView durationText,
      @NonNull TextView patternText, @NonNull TitleBarBinding titleBar) {
    this.rootView = rootView;
    this.boxPattern = boxPattern;
    this.calmPattern = calmPattern;
    this.deepPattern = deepPattern;
    this.durOptions = durOptions;
    this.durOptionsContainer = durOptionsContainer;
    this.titleBar = titleBar;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false), so the returned view is detached.
   */
  @NonNull
  public static BreathSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent; the inflater is always told not to attach, and
   * addView attaches instead.
   */
  @NonNull
  public static BreathSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.breath_setting_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires all nine ids looked up below, including content_container, duration_text and
   * pattern_text; removing any of them from the layout makes bind throw.
   */
  @NonNull
  public static BreathSettingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.box_pattern_container;
      View boxPattern = rootView.findViewById(id);
      if (boxPattern == null) {
        break missingId;
      }
      // PatternBinding.bind searches only inside this container and throws for a missing child
      // before any later id here is checked.
      PatternBinding binding_boxPattern = PatternBinding.bind(boxPattern);

      id = R.id.calm_pattern_container;
      View calmPattern = rootView.findViewById(id);
      if (calmPattern == null) {
        break missingId;
      }
      PatternBinding binding_calmPattern = PatternBinding.bind(calmPattern);

      id = R.id.content_container;
      NestedScrollView contentContainer = rootView.findViewById(id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.deep_pattern_container;
      View deepPattern = rootView.findViewById(id);
      if (deepPattern == null) {
        break missingId;
      }
      PatternBinding binding_deepPattern = PatternBinding.bind(deepPattern);

      id = R.id.dur_options;
      View durOptions = rootView.findViewById(id);
      if (durOptions == null) {
        break missingId;
      }
      DurationOptionsBinding binding_durOptions = DurationOptionsBinding.bind(durOptions);

      id = R.id.dur_options_container;
      HorizontalScrollView durOptionsContainer = rootView.findViewById(id);
      if (durOptionsContainer == null) {
        break missingId;
      }

      id = R.id.duration_text;
      TextView durationText = rootView.findViewById(id);
      if (durationText == null) {
        break missingId;
      }

      id = R.id.pattern_text;
      TextView patternText = rootView.findViewById(id);
      if (patternText == null) {
        break missingId;
      }

      id = R.id.title_bar_container;
      View titleBarContainer = rootView.findViewById(id);
      if (titleBarContainer == null) {
        break missingId;
      }
      TitleBarBinding binding_titleBar = TitleBarBinding.bind(titleBarContainer);

      // The layout's root must be a RelativeLayout; any other root type throws ClassCastException
      // here, after all lookups have succeeded.
      return new BreathSettingBinding((RelativeLayout) rootView, binding_boxPattern,
          binding_calmPattern, contentContainer, binding_deepPattern, binding_durOptions,
          durOptionsContainer, durationText, patternText, binding_titleBar);
    }
    // id still holds the last id tried, which is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
