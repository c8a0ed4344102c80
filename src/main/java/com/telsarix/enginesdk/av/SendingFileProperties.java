/*
 * Describes a file to be sent, its path and a type code, built through a Builder that validates
 * both before construction.
 */
package com.telsarix.enginesdk.av;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.telsarix.enginesdk.AntiVirus;

public class SendingFileProperties {

    String path;
    int fileType;

    /**
     * Package-private, and it skips the Builder checks, leaving path null and fileType 0.
     */
    SendingFileProperties() {

    }

    private SendingFileProperties(Builder builder) {

        this.path = builder.path;
        this.fileType = builder.fileType;
    }

    public static class Builder {

        private String path = null;
        /**
         * Starts at -1, outside the 0 to 1 range that setFileType declares, so a builder that
         * never sets a type fails the type check in build.
         */
        private int fileType = -1;

        public SendingFileProperties build() {

            if (this.path == null) {
                throw new IllegalArgumentException("SendingFileProperties path cannot be null.");
            }

            // only file types 0 and 1 are accepted
            if (this.fileType != AntiVirus.FILE_UPLOAD_FILE_TYPE.TYPE_APK &&
                    this.fileType != AntiVirus.FILE_UPLOAD_FILE_TYPE.TYPE_AAPK) {
                throw new IllegalArgumentException("SendingFileProperties fileType is invalid.");
            }

            return new SendingFileProperties(this);
        }

        /**
         * IntRange is only an annotation for tooling; nothing is enforced here, and the runtime
         * check happens in build.
         */
        public Builder setFileType(@IntRange(from = 0L,
                                             to = 1L) int fileType) {

            this.fileType = fileType;
            return this;
        }

        public Builder setPath(@NonNull String path) {

            this.path = path;
            return this;
        }
    }
}
