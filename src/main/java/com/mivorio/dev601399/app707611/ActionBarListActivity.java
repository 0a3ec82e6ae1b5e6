/*
 * Abstract MivorioActivity base whose subclasses must handle AdapterView item clicks.
 */
package com.mivorio.dev601399.app707611;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
