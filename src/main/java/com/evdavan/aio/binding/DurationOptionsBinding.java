/*
 * Binds the five text views of the duration option row, searching inside the view given to bind,
 * which BreathSettingBinding finds as dur_options. A missing view stops binding with a
 * NullPointerException that names its resource id.
 */
package com.evdavan.aio.binding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garsatix.snore.insomnia.R;

public final class DurationOptionsBinding {
  @NonNull
  public final TextView fifthText;

  @NonNull
  public final TextView firstText;

  @NonNull
  public final TextView fourthText;

  @NonNull
  public final TextView secondText;

  @NonNull
  public final TextView thirdText;

  private DurationOptionsBinding(@NonNull RelativeLayout rootView, @NonNull TextView fifthText,
      @NonNull TextView firstText, @NonNull TextView fourthText, @NonNull TextView secondText,
      @NonNull TextView thirdText) {
    this.fifthText = fifthText;
    this.firstText = firstText;
    this.fourthText = fourthText;
    this.secondText = secondText;
    this.thirdText = thirdText;
  }

  /**
   * Lookups run fifth, first, fourth, second, third rather than in ordinal order. If both
   * first_text and fifth_text are missing, the message names fifth_text because it is checked
   * first.
   */
  @NonNull
  public static DurationOptionsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fifth_text;
      TextView fifthText = rootView.findViewById(id);
      if (fifthText == null) {
        break missingId;
      }

      id = R.id.first_text;
      TextView firstText = rootView.findViewById(id);
      if (firstText == null) {
        break missingId;
      }

      id = R.id.fourth_text;
      TextView fourthText = rootView.findViewById(id);
      if (fourthText == null) {
        break missingId;
      }

      id = R.id.second_text;
      TextView secondText = rootView.findViewById(id);
      if (secondText == null) {
        break missingId;
      }

      id = R.id.third_text;
      TextView thirdText = rootView.findViewById(id);
      if (thirdText == null) {
        break missingId;
      }

      // The given view is cast to RelativeLayout, so the row's root must be one or a
      // ClassCastException follows the lookups.
      return new DurationOptionsBinding((RelativeLayout) rootView, fifthText, firstText, fourthText,
          secondText, thirdText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
