/*
 * Static logger with one global threshold, level. Each public call passes its level and message to
 * log, which drops entries more verbose than level and hands the rest to performLog. performLog
 * prefixes the caller's class, method, line and thread, appends any throwable's stack trace, and
 * writes to android.util.Log under the tag "APPKIT" or, when useDefaultJavaLogging is set, to
 * System.out. The format-string overloads check the level before formatting, and LogMessage defers
 * building the text until the level passes.
 */
package fi.selbenix.common;

public class Log
{

    /**
     * Smaller values are more severe, and an entry is written only when its level is at most
     * Log.level.
     */
    public static class Level
    {
        public static final int ERROR = 2;
        public static final int WARN = 3;
        public static final int INFO = 4;
        public static final int DEBUG = 5;
        public static final int VERBOSE = 6;
    }

    static public interface LogMessage
    {
        String message();
    }

    /**
     * Shared by all callers; the default WARN lets ERROR and WARN through and drops INFO, DEBUG
     * and VERBOSE.
     */
    public static int level = Level.WARN;
    /**
     * When true, lines go to System.out prefixed with the level name instead of to
     * android.util.Log.
     */
    public static boolean useDefaultJavaLogging = false;

    // Static methods
    public static void debug(String message)
    {
        log(Level.DEBUG, message, null);
    }

    public static void error(String message)
    {
        log(Level.ERROR, message, null);
    }

    public static void info(String message)
    {
        log(Level.INFO, message, null);
    }

    public static boolean isDebug()
    {
        return level >= Level.DEBUG;
    }

    public static boolean isVerbose()
    {
        return level >= Level.VERBOSE;
    }

    public static void log(int logLevel, String message, Throwable throwable)
    {
        // A null message with a null throwable still logs "(null)". The level test comes before
        // performLog, so the stack walk is paid only for entries that are written.
        if (message == null && throwable == null)
        {
            message = "(null)";
        }
        if (logLevel > level)
        {
            return;
        }
        performLog(logLevel, message, throwable, 0);
    }

    static private String getLevelDescription(int logLevel)
    {
        switch (logLevel)
        {
            case Level.ERROR:
                return "ERROR";
            case Level.WARN:
                return "WARN";
            case Level.INFO:
                return "INFO";
            case Level.DEBUG:
                return "DEBUG";
            case Level.VERBOSE:
                return "VERBOSE";
        }
        return "UNKNOWN";
    }

    static private void performLog(int logLevel, String message, Throwable throwable, int stackFrameOffset)
    {
        // prefix with the caller's class, method, line number and thread name
        StackTraceElement stackTraceElements[] = Thread.currentThread().getStackTrace();
        // Index 5 plus stackFrameOffset selects the frame treated as the caller. A caller that
        // reaches this method through an extra wrapper layer must raise stackFrameOffset by one
        // for each layer.
        StackTraceElement callerStackTraceElement = stackTraceElements[5 + stackFrameOffset];
        String prefix = "[" + callerStackTraceElement.getClassName() + "." + callerStackTraceElement.getMethodName() + ":" + callerStackTraceElement.getLineNumber() + " (" + Thread.currentThread().getName() + ")]";
        if (throwable != null)
        {
            String throwableString;
            try
            {
                // The catch keeps logging working where getStackTraceString throws a
                // RuntimeException, such as outside an Android runtime.
                throwableString = android.util.Log.getStackTraceString(throwable);
            }
            catch (RuntimeException e)
            {
                // fall back to the plain description
                throwableString = throwable.toString();
            }
            // message is null only when a Throwable-only overload such as error(Throwable) was
            // used.
            if (message == null)
            {
                message = throwableString;
            }
            else
            {
                message += ", " + throwableString;
            }
        }
        String line = prefix + " " + message;
        if (useDefaultJavaLogging)
        {
            System.out.println(getLevelDescription(logLevel) + " " + line);
        }
        else
        {
            // A level outside the five constants passes the log filter but writes nothing on this
            // branch.
            switch (logLevel)
            {
                case Level.ERROR:
                    android.util.Log.e("APPKIT", line);
                    break;
                case Level.WARN:
                    android.util.Log.w("APPKIT", line);
                    break;
                case Level.INFO:
                    android.util.Log.i("APPKIT", line);
                    break;
                case Level.DEBUG:
                    android.util.Log.d("APPKIT", line);
                    break;
                case Level.VERBOSE:
                    android.util.Log.v("APPKIT", line);
                    break;
            }
        }
    }

    public static void verbose(String message)
    {
        log(Level.VERBOSE, message, null);
    }

    public static void warn(String message)
    {
        log(Level.WARN, message, null);
    }

    public static void debug(String messageFormat, Object... args)
    {
        // Checking the level first skips the String.format cost for entries that would be dropped
        // anyway.
        if (isDebug())
        {
            log(Level.DEBUG, String.format(messageFormat, args), null);
        }
    }

    public static void error(Throwable throwable)
    {
        log(Level.ERROR, null, throwable);
    }

    public static void info(String messageFormat, Object... args)
    {
        if (level >= Level.INFO)
        {
            log(Level.INFO, String.format(messageFormat, args), null);
        }
    }

    public static void verbose(String messageFormat, Object... args)
    {
        if (level >= Level.VERBOSE)
        {
            log(Level.VERBOSE, String.format(messageFormat, args), null);
        }
    }

    public static void warn(String messageFormat, Object... args)
    {
        if (level >= Level.WARN)
        {
            log(Level.WARN, String.format(messageFormat, args), null);
        }
    }

    public static void error(String message, Throwable throwable)
    {
        log(Level.ERROR, message, throwable);
    }

    public static void debug(Throwable throwable)
    {
        log(Level.DEBUG, null, throwable);
    }

    public static void error(LogMessage messageObject)
    {
        log(Level.ERROR, messageObject);
    }

    public static void info(LogMessage messageObject)
    {
        log(Level.INFO, messageObject);
    }

    /**
     * stackFrameOffset lets wrappers around Log still report their own caller in the prefix.
     */
    public static void log(int logLevel, String message, Throwable throwable, int stackFrameOffset)
    {
        if (message == null && throwable == null)
        {
            message = "(null)";
        }
        if (logLevel > level)
        {
            return;
        }
        performLog(logLevel, message, throwable, stackFrameOffset);
    }

    public static void verbose(LogMessage messageObject)
    {
        log(Level.VERBOSE, messageObject);
    }

    public static void warn(String message, Throwable throwable)
    {
        log(Level.WARN, message, throwable);
    }

    public static void debug(LogMessage messageObject)
    {
        log(Level.DEBUG, messageObject);
    }

    public static void warn(Throwable throwable)
    {
        log(Level.WARN, null, throwable);
    }

    public static void warn(LogMessage messageObject)
    {
        log(Level.WARN, messageObject);
    }

    static private void log(int logLevel, LogMessage messageObject)
    {
        // A null LogMessage logs nothing, unlike a null String, which logs "(null)". message() is
        // called only when the level passes.
        if (messageObject != null)
        {
            if (logLevel > level)
            {
                return;
            }
            performLog(logLevel, messageObject.message(), null, 0);
        }
    }

}
