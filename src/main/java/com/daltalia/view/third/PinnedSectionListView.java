package com.daltalia.view.third;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The list with pinned section headers of de.halfbit:pinned-section-listview, under the name the
 * layouts and screens use. Adapters implement the inherited PinnedSectionListAdapter.
 */
public class PinnedSectionListView extends de.halfbit.pinnedsection.PinnedSectionListView {

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
