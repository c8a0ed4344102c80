/*
 * Creates, parses and deletes command files, each an empty file in the command history directory
 * named by a 15-digit request timestamp followed by a 4-digit command ID. Instance methods pass
 * the path from SDKContext.getCommandHistoryPath to the static ones. A static counter shared by
 * all instances rises when a command is created and falls when creation fails or the command is
 * destroyed. CommandInfo either builds a name from the clock or reads one back from an existing
 * file, and COMMAND_NAME_FILTER selects matching files in a directory listing.
 */
package com.telsarix.enginesdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Command 경로 및 파일 관리자
 */
class SDKCommandManager {
    /**
     * Nineteen digits: the yyMMddHHmmssSSS stamp, then the %04d command ID, so command 7 ends in
     * 0007. An ID above 9999 or below 0 produces a name that this pattern rejects.
     */
    private static final Pattern COMMAND_NAME_PATTERN = Pattern.compile("[0-9]{15}[0-9]{4}");
    private static final SimpleDateFormat COMMAND_REQUEST_TIME_FORMAT = new SimpleDateFormat("yyMMddHHmmssSSS");
    private static final String STRING_FORMAT_COMMAND = "%04d";
    static final FilenameFilter COMMAND_NAME_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            // Accepts only non-directories whose whole name matches; the full path is rebuilt
            // because filename is relative to dir.
            return !new File(dir.getAbsolutePath() + File.separator + filename).isDirectory() && COMMAND_NAME_PATTERN.matcher(filename).matches();
        }
    };

    private static int commandsCount = 0;

    private String commandPath;

    protected SDKCommandManager(@NonNull SDKContext context) {
        commandPath = context.getCommandHistoryPath();

        if(SDKUtils.isEmptyString(commandPath))
            throw new IllegalArgumentException("Commnad history path cannot be null or emtpy.");
    }

    public CommandInfo createCommand(int commandID) {
        return createStaticCommand(commandID, commandPath);
    }

    public static CommandInfo createStaticCommand(int commandID, String commandPath) {
        increaseReferenceCount();
        CommandInfo commandInfo = new CommandInfo(commandID, commandPath);

        try {
            File commandFile = new File(commandInfo.logFile);
            File parentFile = commandFile.getParentFile();

            // A regular file sitting at the parent path is removed so the directory can take its
            // place; if that removal fails, the command is abandoned.
            if(parentFile.isFile() && !parentFile.delete())
                throw new IOException(parentFile + " is not a directory and cannot delete.");

            if(!parentFile.exists())
                parentFile.mkdirs();

            if(!parentFile.isDirectory())
                throw new IOException(parentFile + " cannot be created.");

            // Creates an empty file; a false return because the file already exists is not treated
            // as a failure.
            commandFile.createNewFile();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            decreaseReferenceCount();
            commandInfo = null;
        }

        return commandInfo;
    }

    public boolean destroyCommand(@Nullable CommandInfo commandInfo) {
        return destroyStaticCommand(commandInfo);
    }

    public static boolean destroyStaticCommand(@Nullable CommandInfo commandInfo) {
        boolean ret = false;

        // Null does nothing and returns false. Otherwise the count falls even when the file is
        // missing or cannot be deleted, and true means an existing file was deleted.
        if(commandInfo != null) {
            decreaseReferenceCount();
            File file = new File(commandInfo.logFile);

            if (file.exists())
                ret = file.delete();
        }

        return ret;
    }

    /**
     * Returns null instead of throwing when the file is missing, is a directory, has the wrong
     * name or has a stamp that cannot be parsed.
     */
    protected static CommandInfo getCommandInfo(@NonNull File commandFile) {
        CommandInfo commandInfo;

        try {
            commandInfo = new CommandInfo(commandFile);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            commandInfo = null;
        }

        return commandInfo;
    }

    public static synchronized int getCommandsCount() {
        return commandsCount;
    }

    private static synchronized void increaseReferenceCount() {
        ++commandsCount;
    }

    private static synchronized void decreaseReferenceCount() {
        --commandsCount;
    }

    public static class CommandInfo {
        private final String logFile;

        final int commandID;
        final String requestDate;
        final long requestTime;

        CommandInfo(int commandID, String basePath) {
            this.commandID = commandID;
            // The shared format is not thread-safe, so each use holds it.
            synchronized (COMMAND_REQUEST_TIME_FORMAT) {
                requestDate = COMMAND_REQUEST_TIME_FORMAT.format(new Date());

                try {
                    // Parsing the just-formatted stamp gives epoch milliseconds in the default
                    // time zone, the same value the File constructor derives from the name.
                    requestTime = COMMAND_REQUEST_TIME_FORMAT.parse(requestDate).getTime();
                } catch (ParseException parseException) {
                    throw new IllegalArgumentException("Invalid Command file name format.");
                }
            }

            logFile = basePath + File.separator + requestDate +
                    String.format(Locale.US, STRING_FORMAT_COMMAND, this.commandID);
        }

        CommandInfo(@NonNull File file) throws FileNotFoundException, IllegalArgumentException {
            if(!file.exists())
                throw new FileNotFoundException(file.getAbsolutePath() + " does not exist.");

            if(file.isDirectory())
                throw new IllegalArgumentException("Command file cannot be directory.");

            String fileName = file.getName();
            if(!COMMAND_NAME_PATTERN.matcher(fileName).matches())
                throw new IllegalArgumentException("Invalid Command file name format.");

            // Characters 0 to 14 are the stamp and the rest is the ID; parseInt drops leading
            // zeros, so 0042 gives 42.
            requestDate = fileName.substring(0, 15);
            commandID = Integer.parseInt(fileName.substring(15));

            try {
                synchronized (COMMAND_REQUEST_TIME_FORMAT) {
                    requestTime = COMMAND_REQUEST_TIME_FORMAT.parse(requestDate).getTime();
                }
            } catch (ParseException parseException) {
                throw new IllegalArgumentException("Invalid Command file time format.");
            }

            // The absolute path is kept so that destroyStaticCommand deletes this exact file.
            logFile = file.getAbsolutePath();
        }
    }
}
