/*
 * Immutable settings for a root check: a context, an options bit set, an interval in seconds and a
 * check-scope bit set. Builder collects them, OR-ing options and scopes into their starting values
 * and clamping the interval. build() asserts a context is present, then copies the builder's
 * values into the final fields.
 */
package com.telsarix.enginesdk.rc;

import android.content.Context;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.telsarix.enginesdk.RootChecker;

import junit.framework.Assert;

public class RootCheckElement {
    final Context context;

    final int options;

    final int interval;

    final int checkScopes;

    /**
     * Package-private constructor that RCSymTable calls with sentinel values; it bypasses the
     * Builder's defaults and clamping.
     */
    RootCheckElement(Context context, int options, int interval, int checkScopes) {
        this.context = context;
        this.options = options;
        this.interval = interval;
        this.checkScopes = checkScopes;
    }

    private RootCheckElement(Builder builder) {
        context = builder.context;
        options = builder.options;
        interval = builder.interval;
        checkScopes = builder.checkScopes;
    }

    public int getCheckScopes() {
        return checkScopes;
    }

    public Context getContext() {
        return context;
    }

    public int getInterval() {
        return interval;
    }

    public int getOptions() {
        return options;
    }

    public static class Builder {
        private Context context;
        private int options = 0;
        /**
         * Stays 0 unless setInterval is called, since only that method clamps.
         */
        private int interval = 0;
        private int checkScopes = RootChecker.CHECK_SCOPE.DEFAULT;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public RootCheckElement build() {
            Assert.assertNotNull(context);
            return new RootCheckElement(this);
        }

        public Builder setCheckScope(@IntRange(from = 1L) int scope) {
            // Scopes accumulate: each call ORs its bits into a set that starts at
            // RootChecker.CHECK_SCOPE.DEFAULT, so bits already set can't be cleared.
            checkScopes |= scope;
            return this;
        }

        // Clamps the interval to the range 5..600
        public Builder setInterval(@IntRange(from = RootChecker.INTERVAL_MIN, to = RootChecker.INTERVAL_MAX) int second) {

            if (second < RootChecker.INTERVAL_MIN) {
                interval = RootChecker.INTERVAL_MIN;
            } else if (second > RootChecker.INTERVAL_MAX) {
                interval = RootChecker.INTERVAL_MAX;
            } else {
                interval = second;
            }

            return this;
        }

        public Builder setOptions(@IntRange(from = 0L) int options) {
            // Options accumulate the same way from 0, so setOptions(1) then setOptions(4) gives 5.
            this.options |= options;

            return this;
        }
    }
}
