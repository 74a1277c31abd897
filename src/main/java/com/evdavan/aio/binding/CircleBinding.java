/*
 * Binds the three image views of the circle section, looking them up inside whatever view is
 * passed to bind, which BreathActivityBinding finds as circle_container. A missing image makes
 * bind throw a NullPointerException naming its id, and the passed view must be a RelativeLayout.
 */
package com.evdavan.aio.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.garsatix.snore.insomnia.R;

public final class CircleBinding {
  @NonNull
  public final ImageView first;

  @NonNull
  public final ImageView second;

  @NonNull
  public final ImageView third;

  private CircleBinding(@NonNull RelativeLayout rootView, @NonNull ImageView first,
      @NonNull ImageView second, @NonNull ImageView third) {
    this.first = first;
    this.second = second;
    this.third = third;
  }

  /**
   * Lookups go first, second, third, so if several images are missing the message names the
   * earliest of them.
   */
  @NonNull
  public static CircleBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.circle_first;
      ImageView first = rootView.findViewById(id);
      if (first == null) {
        break missingId;
      }

      id = R.id.circle_second;
      ImageView second = rootView.findViewById(id);
      if (second == null) {
        break missingId;
      }

      id = R.id.circle_third;
      ImageView third = rootView.findViewById(id);
      if (third == null) {
        break missingId;
      }

      return new CircleBinding((RelativeLayout) rootView, first, second, third);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
