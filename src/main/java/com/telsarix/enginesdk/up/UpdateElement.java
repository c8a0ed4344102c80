/*
 * Carries the settings for one update run: the caller's context, country code, network option, SE
 * option and client id. It also holds values derived at build time: the platform SDK level, the
 * device ABI, the engine directory and whether writing to external storage is granted. Instances
 * are made through Builder, which supplies defaults and checks the client id.
 */
package com.telsarix.enginesdk.up;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.telsarix.enginesdk.Updater;

import java.io.File;

public class UpdateElement {
    int sdkVersion;
    Context context;
    int countryCode;
    int networkOpt;
    int seOpt;
    String telsarixPath;
    String abi;
    String clientID;
    boolean isWritableToSdcard;

    /**
     * Leaves every field except sdkVersion at its Java default.
     */
    UpdateElement()
    {
        sdkVersion = Build.VERSION.SDK_INT;
    }

    UpdateElement(Builder builder) {
        this.sdkVersion = Build.VERSION.SDK_INT;

        this.context = builder.context;
        this.countryCode = builder.countryCode;
        this.networkOpt = builder.networkOpt;
        this.abi = EngineManagerWrapper.getCurrentABI();
        // Ends with a separator, for example "<filesDir>/telsarix/".
        this.telsarixPath = builder.context.getFilesDir() + File.separator + "telsarix" + File.separator;

        PackageManager pk = context.getPackageManager();
        // Evaluated once at build time, so a permission granted later is not reflected.
        isWritableToSdcard = pk.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

        this.clientID = builder.clientID;
        this.seOpt = builder.seOpt;
    }

    protected String getAbi() {
        return abi;
    }

    protected String getTelsarixPath() {
        return telsarixPath;
    }

    public String getClientID() {
        return clientID;
    }

    public Context getContext() {
        return context;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public int getNetworkOpt() {
        return networkOpt;
    }

    protected int getSDKVersion() {
        return sdkVersion;
    }

    public int getSEOption() {
        return this.seOpt;
    }

    /** Builder Function */
    public static final class Builder {

        /**
         * 40 characters are accepted and 41 are rejected.
         */
        private static int MAX_DEVICE_IDENT_SIZE = 40;

        private Context context;
        private int countryCode;
        /**
         * Defaults to the Wi-Fi-only option and SE option 0 unless a setter changes them.
         */
        private int networkOpt = Updater.NETWORK_OPTION.OPT_WIFI;
        private int seOpt = 0;
        private String clientID = "";

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public UpdateElement build() {
            return new UpdateElement(this);
        }

        /**
         * Rejects null or anything longer than MAX_DEVICE_IDENT_SIZE, and keeps the previous value
         * when it throws.
         */
        public Builder setClientID(@NonNull String clientID) throws IllegalArgumentException {
            if (clientID == null) {
                throw new IllegalArgumentException("clientID is not null");
            }
            if (clientID.length() > MAX_DEVICE_IDENT_SIZE) {
                throw new IllegalArgumentException("clientID is too long");
            }
            this.clientID = clientID;
            return this;
        }

        public Builder setCountryCode(int countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        /**
         * The range annotation is only a lint hint, so no value is checked at runtime; the same
         * holds for setSEOption.
         */
        public Builder setNetworkOpt(@IntRange(from = 0, to = 1) int networkOpt) {
            this.networkOpt = networkOpt;
            return this;
        }

        public Builder setSEOption(@IntRange(from=0, to=1) int seOption) throws IllegalArgumentException {
            this.seOpt = seOption;
            return this;
        }
    }
}
