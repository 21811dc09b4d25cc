package com.zalvotec.appchooser;

/** An integrated app: its title, icon name, package, activity and the intent filters it accepts. */
public class App
{
    public final String title, iconName, packageName, activityClassName;
    public final IFilter[] filters;

    public App(String title, String iconName, String packageName, String activityClassName, IFilter[] filters) {
        this.title = title;
        this.iconName = iconName;
        this.packageName = packageName;
        this.activityClassName = activityClassName;
        this.filters = filters;
    }
}
