package com.caldedex.koplojaranan;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The grid settings that ColumnGridLayoutManager reads.
 */
final class GridSettings {

    private GridSettings() {
    }

    /**
     * The settings screen's checkbox; on by default.
     */
    static boolean isAutoFitEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_auto_fit_key), true);
    }

    /**
     * The grid width, in pixels, that the initial column count is made for.
     */
    static int getPreferredGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }
}
