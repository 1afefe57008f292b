package jp.ac.renrovik.sdm.visiblelightidreader02;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = true;
}
