/*
 * Abstract DashboardActivity base whose subclasses must handle AdapterView item clicks.
 */
package com.mivorio.dev601399.app707611;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
