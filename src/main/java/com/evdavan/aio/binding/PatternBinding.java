/*
 * Binds one pattern card, looking up its container, name, description and image inside the view
 * passed to bind. BreathSettingBinding calls it three times, once per card container, and each
 * call yields an independent instance.
 */
package com.evdavan.aio.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garsatix.snore.insomnia.R;

public final class PatternBinding {
  @NonNull
  public final RelativeLayout patternContainer;

  @NonNull
  public final TextView patternDesc;

  @NonNull
  public final TextView patternName;

  private PatternBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout patternContainer,
      @NonNull TextView patternDesc, @NonNull ImageView patternImage,
      @NonNull TextView patternName) {
    this.patternContainer = patternContainer;
    this.patternDesc = patternDesc;
    this.patternName = patternName;
  }

  /**
   * All four ids must exist under rootView, pattern_image included; the first one missing is named
   * in the thrown NullPointerException.
   */
  @NonNull
  public static PatternBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.pattern_container;
      RelativeLayout patternContainer = rootView.findViewById(id);
      if (patternContainer == null) {
        break missingId;
      }

      id = R.id.pattern_desc;
      TextView patternDesc = rootView.findViewById(id);
      if (patternDesc == null) {
        break missingId;
      }

      id = R.id.pattern_image;
      ImageView patternImage = rootView.findViewById(id);
      if (patternImage == null) {
        break missingId;
      }

      id = R.id.pattern_name;
      TextView patternName = rootView.findViewById(id);
      if (patternName == null) {
        break missingId;
      }

      // rootView itself must be a RelativeLayout, or this cast throws ClassCastException.
      return new PatternBinding((RelativeLayout) rootView, patternContainer, patternDesc,
          patternImage, patternName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
