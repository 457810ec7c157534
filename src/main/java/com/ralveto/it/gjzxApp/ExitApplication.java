/*
 * Holds one shared, eagerly created instance that collects activities as they register themselves,
 * usually from their onCreate; the list only grows through addActivity.
 */
package com.ralveto.it.gjzxApp;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the open settings screens together.
 */
public class ExitApplication {
    private static final ExitApplication INSTANCE = new ExitApplication();
    private final List<Activity> activities = new LinkedList<>();

    public static ExitApplication getInstance() {
        return INSTANCE;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }
}
