/*
 * Holds theme attribute ids grouped into public int arrays. Each group gathers related attributes,
 * such as bar states, clock parts, calendar day styles, graph marks or logger colours, so callers
 * can read a whole group together.
 */
package com.evdavan.aio;

import com.garsatix.snore.insomnia.R;

/**
 * Attribute id arrays of the app's styleables.
 */

public final class ThemeAttrIds {

    /**
     * Single-entry array; the trailing comma adds no element.
     */
    public static final int[] singleAttrIds = new int[]{
            R.attr.background_notify,

    };

    /**
     * Eleven ids. When an array like this is passed to Context.obtainStyledAttributes, values come
     * back at the same positions, so inserting or reordering entries shifts the index every reader
     * uses.
     */
    public static final int[] groupAttrIdsB = new int[]{
            R.attr.bar_active,
            R.attr.bar_inactive,
            R.attr.bar_loading,
            R.attr.bar_progress,
            R.attr.bar_success,
            R.attr.bar_void,
            R.attr.pin_plus_bg,
            R.attr.stat_bar_active,
            R.attr.stat_bar_inactive,
            R.attr.stat_bar_loading,
            R.attr.stat_bar_void,
    };

    /**
     * Six clock attributes, named exactly as declared in the resources.
     */
    public static final int[] groupAttrIdsC = new int[]{
            R.attr.clock_backgroud,
            R.attr.clock_needle_backgroud_variants,
            R.attr.clock_needle_backgroud_volume,
            R.attr.clock_needle_color,
            R.attr.clock_numbers_color,
            R.attr.clock_pin_color,
    };

    /**
     * Seven ids for backgrounds, buttons, text fields and field states.
     */
    public static final int[] groupAttrIdsD = new int[]{
            R.attr.bg,
            R.attr.big_button_background_activate,
            R.attr.button_selected_color,
            R.attr.def_background,
            R.attr.edit_text,
            R.attr.field_focused,
            R.attr.field_pressed,
    };

    /**
     * Eleven ids: calendar day backgrounds and day number text colours for each day state, plus a
     * passive button background and a divider.
     */
    public static final int[] groupAttrIdsE = new int[]{
            R.attr.big_button_background_passive,
            R.attr.day_background_normal,
            R.attr.day_background_selected,
            R.attr.day_background_skiped,
            R.attr.day_num_txt_normal,
            R.attr.day_num_txt_other_month,
            R.attr.day_num_txt_out_of_range,
            R.attr.day_num_txt_selected,
            R.attr.day_num_txt_skiped,
            R.attr.day_num_txt_weekend,
            R.attr.divider,
    };

    /**
     * Twelve ids for the water graph and its marks.
     */
    public static final int[] groupAttrIdsF = new int[]{
            R.attr.graph_water_dr,
            R.attr.graph_water_dr_null,
            R.attr.graph_water_n_dr,
            R.attr.graph_water_n_dr_mart_center,
            R.attr.graph_water_n_dr_mark,
            R.attr.graph_water_n_dr_mark_calm,
            R.attr.graph_water_n_dr_mark_greater_calm,
            R.attr.graph_water_n_dr_mark_null,
            R.attr.graph_water_n_dr_mark_snore_deep,
            R.attr.graph_water_n_dr_mark_snore_light,
            R.attr.graph_water_n_dr_mark_snore_normal,
            R.attr.graph_water_n_dr_mark_txt_right,
    };

    /**
     * Five logger button and colour ids.
     */
    public static final int[] groupAttrIdsG = new int[]{
            R.attr.logger_btn_bg,
            R.attr.logger_btn_stop_bg,
            R.attr.logger_idle_col1,
            R.attr.logger_idle_col2,
            R.attr.logger_movment_col,
    };

    /**
     * Nine ids for content, list and edit text backgrounds, list dividers and progress marks.
     */
    public static final int[] groupAttrIdsH = new int[]{
            R.attr.big_button_background,
            R.attr.content_background,
            R.attr.edit_text_holo_dark,
            R.attr.edit_text_holo_light,
            R.attr.list_background,
            R.attr.list_divider_color,
            R.attr.list_divider_color_inv,
            R.attr.mark_progress_2,
            R.attr.mark_progress_center_color,
    };

    /**
     * Twenty-four consecutive literal integers, from 2130969198 to 2130969221, held as written
     * rather than through R.attr names.
     */
    public static final int[] groupAttrIdsI = new int[]{
            2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204,
            2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213,
            2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221,
    };

    /**
     * Ten ids: bar button and user bar states, plus begin-screen background, image, progress bar
     * and four text colours.
     */
    public static final int[] groupAttrIdsJ = new int[]{
            R.attr.bar_button,
            R.attr.bar_user_inactive,
            R.attr.bar_users_active,
            R.attr.begin_background,
            R.attr.begin_image_src,
            R.attr.begin_progressbar_color,
            R.attr.begin_textcolor1,
            R.attr.begin_textcolor2,
            R.attr.begin_textcolor3,
            R.attr.begin_textcolor4,
    };
}
