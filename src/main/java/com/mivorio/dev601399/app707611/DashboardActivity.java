package com.mivorio.dev601399.app707611;

/**
 * Base of the dashboard screens, the screens that lead to others.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
