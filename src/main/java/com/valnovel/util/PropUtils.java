package com.valnovel.util;

import org.gradle.api.Project;

public class PropUtils {
    public static String getStrPropFromRoot(Project project, String prop) {
        return getStrProp(project.getRootProject(), prop);
    }

    public static Integer getIntPropFromRoot(Project project, String prop) {
        return getIntProp(project.getRootProject(), prop);
    }

    public static <T> T getProp(Project project, String prop) {
        // Unchecked cast: a wrong T fails with ClassCastException where the caller assigns the
        // result.
        // An absent property reads as null.
        return (T) project.findProperty(prop);
    }

    public static String getStrProp(Project project, String prop) {
        return getProp(project, prop);
    }

    public static Integer getIntProp(Project project, String prop) {
        // The property must be a String of decimal digits, or the cast or parse throws; absent is null.
        String value = getProp(project, prop);
        return value == null ? null : Integer.valueOf(value);
    }
}
