/*
 * Looks up the views of the breath_activity layout once and keeps typed references to them, so
 * callers can reach them without repeated findViewById calls. Both inflate overloads inflate the
 * layout and pass the root to bind. bind finds each required view, wraps the included circle and
 * title bar sections in their own bindings, and builds the instance. If a required view is absent,
 * bind stops at the first one and throws a NullPointerException naming that view's resource, so a
 * layout that drops or renames an id fails at binding time rather than later in the activity.
 */
package com.evdavan.aio.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garsatix.snore.insomnia.R;

import util.android.widget.RoundProgressLayout;

/**
 * Every field is final and set once by the private constructor, which only bind calls, so the
 * references never change after binding.
 */
public final class BreathActivityBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView animateStateText;

  @NonNull
  public final TextView animateTimeText;

  @NonNull
  public final TextView buttonRender;

  /**
   * Binding of the included circle section, built by CircleBinding.bind on the circle_container
   * view, so its three images are reached through this field.
   */
  @NonNull
  public final CircleBinding circleContainer;

  @NonNull
  public final ImageView infoArrow;

  @NonNull
  public final RelativeLayout infoContainer;

  @NonNull
  public final TextView infoPatternText;

  @NonNull
  public final TextView infoPeriodText;

  @NonNull
  public final RoundProgressLayout infoProgressbar;

  @NonNull
  public final TextView infoStateText;

  /**
   * Binding of the included title bar, resolved from the title_bar_container view.
   */
  @NonNull
  public final TitleBarBinding titleBar;

  private BreathActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout animateContainer, @NonNull TextView animateStateText,
      @NonNull TextView animateTimeText, @NonNull TextView buttonRender,
      @NonNull CircleBinding circleContainer, @NonNull ImageView infoArrow,
      @NonNull RelativeLayout infoContainer, @NonNull TextView infoPatternText,
      @NonNull TextView infoPeriodText, @NonNull RoundProgressLayout infoProgressbar,
      @NonNull TextView infoStateText, @NonNull TitleBarBinding titleBar) {
    this.rootView = rootView;
    this.animateStateText = animateStateText;
    this.animateTimeText = animateTimeText;
    this.buttonRender = buttonRender;
    this.circleContainer = circleContainer;
    this.infoArrow = infoArrow;
    this.infoContainer = infoContainer;
    this.infoPatternText = infoPatternText;
    this.infoPeriodText = infoPeriodText;
    this.infoProgressbar = infoProgressbar;
    this.infoStateText = infoStateText;
    this.titleBar = titleBar;
  }

  /**
   * Returns the layout's top view, the one to pass to setContentView or to add to a parent.
   */
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_* attributes are not resolved against any
   * container and the returned view is detached.
   */
  @NonNull
  public static BreathActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against parent so the root's layout_* attributes produce parent-appropriate params,
   * but always tells the inflater not to attach and calls addView itself when attachToParent is
   * true; in that case parent must be non-null.
   */
  @NonNull
  public static BreathActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.breath_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup first stores its id in id, so a null result breaks out of the labelled block with
   * id naming exactly the view that was missing. Lookups run in a fixed order, and only the first
   * missing view is reported. The root must be a RelativeLayout because it is cast when the
   * instance is built.
   */
  @NonNull
  public static BreathActivityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.animate_container;
      RelativeLayout animateContainer = rootView.findViewById(id);
      if (animateContainer == null) {
        break missingId;
      }

      id = R.id.animate_state_text;
      TextView animateStateText = rootView.findViewById(id);
      if (animateStateText == null) {
        break missingId;
      }

      id = R.id.animate_time_text;
      TextView animateTimeText = rootView.findViewById(id);
      if (animateTimeText == null) {
        break missingId;
      }

      id = R.id.button_render;
      TextView buttonRender = rootView.findViewById(id);
      if (buttonRender == null) {
        break missingId;
      }

      id = R.id.circle_container;
      View circleContainer = rootView.findViewById(id);
      if (circleContainer == null) {
        break missingId;
      }
      // The nested bind runs as soon as its container is found and throws its own missing-view
      // exception if one of the circle's images is absent, before any later lookup here runs.
      CircleBinding binding_circleContainer = CircleBinding.bind(circleContainer);

      id = R.id.info_arrow;
      ImageView infoArrow = rootView.findViewById(id);
      if (infoArrow == null) {
        break missingId;
      }

      id = R.id.info_container;
      RelativeLayout infoContainer = rootView.findViewById(id);
      if (infoContainer == null) {
        break missingId;
      }

      id = R.id.info_pattern_text;
      TextView infoPatternText = rootView.findViewById(id);
      if (infoPatternText == null) {
        break missingId;
      }

      id = R.id.info_period_text;
      TextView infoPeriodText = rootView.findViewById(id);
      if (infoPeriodText == null) {
        break missingId;
      }

      id = R.id.info_progressbar;
      RoundProgressLayout infoProgressbar = rootView.findViewById(id);
      if (infoProgressbar == null) {
        break missingId;
      }

      id = R.id.info_state_text;
      TextView infoStateText = rootView.findViewById(id);
      if (infoStateText == null) {
        break missingId;
      }

      id = R.id.title_bar_container;
      View titleBarContainer = rootView.findViewById(id);
      if (titleBarContainer == null) {
        break missingId;
      }
      TitleBarBinding binding_titleBar = TitleBarBinding.bind(titleBarContainer);

      return new BreathActivityBinding((RelativeLayout) rootView, animateContainer,
          animateStateText, animateTimeText, buttonRender, binding_circleContainer, infoArrow,
          infoContainer, infoPatternText, infoPeriodText, infoProgressbar, infoStateText,
          binding_titleBar);
    }
    // Reached only through a break, when id still holds the id whose lookup returned null;
    // getResourceName turns it into the package:type/name form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
