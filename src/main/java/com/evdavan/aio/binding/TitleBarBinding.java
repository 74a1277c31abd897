/*
 * Binds the back image and title text of the title bar section, searching inside the view passed
 * to bind, which the screen bindings find as title_bar_container. A missing id throws a
 * NullPointerException naming it.
 */
package com.evdavan.aio.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garsatix.snore.insomnia.R;

public final class TitleBarBinding {
  @NonNull
  public final ImageView backImage;

  @NonNull
  public final TextView titleText;

  private TitleBarBinding(@NonNull RelativeLayout rootView, @NonNull ImageView backImage,
      @NonNull RelativeLayout titleBar, @NonNull TextView titleText) {
    this.backImage = backImage;
    this.titleText = titleText;
  }

  @NonNull
  public static TitleBarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.back_image;
      ImageView backImage = rootView.findViewById(id);
      if (backImage == null) {
        break missingId;
      }

      // The root is cast between the two lookups, so a root that is not a RelativeLayout throws
      // ClassCastException only after back_image is found and before title_text is checked.
      RelativeLayout titleBar = (RelativeLayout) rootView;

      id = R.id.title_text;
      TextView titleText = rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      return new TitleBarBinding((RelativeLayout) rootView, backImage, titleBar, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
