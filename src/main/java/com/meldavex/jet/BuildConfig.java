package com.meldavex.jet;

public final class BuildConfig {
}
