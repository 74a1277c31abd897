/*
 * Holds the author image, name and description views, each looked up once by id in the row view
 * given to the constructor, so callers can fill them without repeated lookups.
 */
package com.garsatix.snore.insomnia.lullabies;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsatix.snore.insomnia.R;

public class AuthorViewHolder {

    ImageView authorImage;
    TextView authorName;
    TextView authorDesc;

    AuthorViewHolder(View v) {
        authorImage = v.findViewById(R.id.author_image);
        authorName = v.findViewById(R.id.author_name_text);
        authorDesc = v.findViewById(R.id.author_desc_text);
    }

}
