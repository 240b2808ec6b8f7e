package de.solvovia.main;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
