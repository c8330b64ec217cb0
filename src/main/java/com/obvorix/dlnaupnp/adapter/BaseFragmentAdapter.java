package com.obvorix.dlnaupnp.adapter;

import android.widget.BaseAdapter;

/**
 * Common base of the grid adapters in the album and folder fragments.
 */
public abstract class BaseFragmentAdapter extends BaseAdapter {
}
