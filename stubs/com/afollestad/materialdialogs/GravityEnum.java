// Stand-in for material-dialogs 0.9.x's GravityEnum (the served 0.9.6.0 needs the old support
// library, whose resources can't merge here).
package com.afollestad.materialdialogs;

/**
 * Where a {@link MaterialDialog}'s buttons sit.
 */
public enum GravityEnum {
    START,
    CENTER,
    END
}
