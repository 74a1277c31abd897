/*
 * Caches a music row's root view together with its cover, name, duration, time icon, close icon
 * and circular progress indicator, each found once by id when the holder is built.
 */
package com.garsatix.snore.insomnia.lullabies;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dinuscxj.progressbar.CircleProgressBarWithIndicator;
import com.garsatix.snore.insomnia.R;

public class MusicItemViewHolder {

    /**
     * The root view is kept alongside its children so callers can act on the whole row, such as
     * toggling its visibility or attaching a click.
     */
    public View itemView;
    public ImageView musicImage;
    public TextView musicName;
    public TextView musicTime;
    public ImageView timeImage;
    public ImageView closeImage;
    public CircleProgressBarWithIndicator progressView;

    MusicItemViewHolder(View v) {
        itemView = v;
        musicImage = v.findViewById(R.id.music_iv);
        musicName = v.findViewById(R.id.music_name_tv);
        musicTime = v.findViewById(R.id.music_time_tv);
        timeImage = v.findViewById(R.id.music_time_iv);
        closeImage = v.findViewById(R.id.close_iv);
        progressView = v.findViewById(R.id.progress_view);
    }

}
