/*
 * Holds the string settings for an SMTP report. Builder collects values through chained setters,
 * and build() checks the five required ones before calling the private Context constructor. That
 * constructor reads the app label through the PackageManager, appends a WORK_PATH subfolder to the
 * work path, and creates it on disk. The package-private constructor instead stores every value
 * verbatim, with no label lookup, subfolder or directory creation. issueID and issuer are optional
 * and may be null only on the Builder path.
 */
package com.telsarix.enginesdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * Settings for an SMTP report.
 */
public class SMTPClientProperties {

    final String appName;
    final String recipient;
    final String workPath;
    final String templatePath;
    final String attachmentPath;
    final String issueID;
    final String issuer;

    /**
     * An instance field rather than static, used only by the Context constructor to name the
     * subfolder.
     */
    final String WORK_PATH = "smtp_temp";
    private SMTPClientProperties(@NonNull Context context, @NonNull String recipient, @NonNull String workPath,
                                @NonNull String smtpTemplatePath, @NonNull String attachmentPath, @Nullable String issueID, @Nullable String issuer) {

        ApplicationInfo appInfo = context.getApplicationInfo();
        PackageManager pmgr = context.getPackageManager();
        this.appName = appInfo.loadLabel(pmgr).toString();

        this.recipient = recipient;
        // For example, a workPath of "/data/app/files" becomes "/data/app/files/smtp_temp".
        this.workPath = workPath + File.separator + WORK_PATH;

        File tempDir = new File(this.workPath);
        // mkdirs returns false when the folder already exists; the result is ignored, so an
        // existing folder is reused.
        tempDir.mkdirs();

        this.templatePath = smtpTemplatePath;
        this.attachmentPath = attachmentPath;

        this.issueID = issueID;
        this.issuer = issuer;
    }

    /**
     * Takes appName directly instead of resolving it from a Context, and uses workPath without
     * appending WORK_PATH.
     */
    SMTPClientProperties(@NonNull String appName, @NonNull String recipient, @NonNull String workPath,
                         @NonNull String smtpTemplatePath, @NonNull String attachmentPath, @NonNull String issueID, @NonNull String issuer) {

        this.appName = appName;
        this.recipient = recipient;
        this.workPath = workPath;
        this.templatePath = smtpTemplatePath;
        this.attachmentPath = attachmentPath;
        this.issueID = issueID;
        this.issuer = issuer;
    }

    protected static class Builder {
        Context context;
        String recipient;
        String workPath;
        String templatePath;
        String attachmentPath;
        String issueID = null;
        String issuer = null;

        Builder(@NonNull Context context) {
            this.context = context;
        }

        public Builder setRecipient(String recipient) {
            this.recipient = recipient;
            return this;
        }

        public Builder setWorkPath(String workPath) {
            this.workPath = workPath;
            return this;
        }

        public Builder setTemplatePath(String templatePath) {
            this.templatePath = templatePath;
            return this;
        }

        public Builder setAttachmentPath(String attachmentPath) {
            this.attachmentPath = attachmentPath;
            return this;
        }

        Builder setIssueID(String issueID) {
            this.issueID = issueID;
            return this;
        }

        Builder setIssuer(String issuer) {
            this.issuer = issuer;
            return this;
        }

        /**
         * Throws IllegalStateException if the context or any of the four required paths and
         * recipient is null. Empty strings pass, and issueID and issuer may remain null.
         */
        SMTPClientProperties build() {
            if (this.context == null ||
                    this.recipient == null ||
                    this.workPath == null ||
                    this.templatePath == null ||
                    this.attachmentPath == null)
                throw new IllegalStateException("Insufficient Properties.");

            return new SMTPClientProperties(
                    this.context,
                    this.recipient,
                    this.workPath,
                    this.templatePath,
                    this.attachmentPath,
                    this.issueID,
                    this.issuer
            );
        }

    }

}
