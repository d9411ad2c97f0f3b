/*
 * Prepares strings for command lines. It trims paths and strips one trailing backslash from each,
 * and it quotes or escapes arguments according to the OS family. escapeAndJoinArgs runs each
 * non-blank argument through escapeArg and joins the results with single spaces.
 */
package com.branovia.utils;

import com.branovia.os.OsFamily;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class CommandLineUtils {

    public String[] normalizeFileSystemPaths(String... paths) {
        // A null or empty array is returned as the same reference; otherwise a new array is built.
        String[] result = paths;
        if(paths!= null && paths.length > 0) {
            result = new String[paths.length];
            for(int i=0; i<paths.length; i++) {
                result[i] = normalizeFileSystemPath(paths[i]);
            }
        }
        return result;
    }

    /**
     * Trims spaces from path and cuts a single trailing backslash
     *
     * @param path
     * @return
     */
    public String normalizeFileSystemPath(String path) {
        if(path != null) {
            path = path.trim();
            // Only one backslash is removed: " C:\tmp\ " becomes "C:\tmp", but a path ending in
            // two backslashes keeps one.
            if(path.endsWith("\\")) {
                path = path.substring(0, path.length() - 1);
            }
        }
        return path;
    }

    /**
     * Escapes an argument according to OS
     *
     * @param osFamily the actual OS
     * @param arg the argument to escape
     * @return the escaped argument
     */
    public String escapeArg(OsFamily osFamily, String arg) {
        String result = arg;

        // Null or blank arguments are returned unchanged, without looking at the OS family.
        if(StringUtils.isNotBlank(arg)) {
            switch (osFamily) {
                case LINUX:
                case SOLARIS:
                case AIX:
                case MAC:
                    result = escapeUnixArg(arg);
                    break;
                case WINDOWS:
                    result = escapeWindowsArg(arg);
                    break;
                default: {
                    // Any family not listed above throws.
                    throw new IllegalStateException("Encountered an unsupported OS type "
                            + osFamily + " when attempting to escape parameters");
                }
            }
        }

        return result;
    }

    private String escapeWindowsArg(String arg) {
        // The argument is wrapped in double quotes as is, with no escaping of its content.
        return "\"" + arg + "\"";
    }

    private String escapeUnixArg(String arg) {
        // Each space gets a backslash, so "a b" becomes "a\ b".
        String result = arg.replace(" ", "\\ ");

        if(result.contains(";")) {
            // The quotes wrap the original arg, so the backslash escapes are dropped: "a b;c"
            // becomes "\"a b;c\"".
            result = "\"" + arg +"\"";
        }
        return result;
    }

    /**
     * Escapes and joins arguments using heuristics provided by OS family
     * @param osFamily
     * @param args
     * @return
     */
    public String escapeAndJoinArgs(OsFamily osFamily, String... args) {
        // A null array gives null, while an empty array or one holding only blank arguments gives
        // "".
        String result = null;
        if(args != null) {
            Collection<String> escapedArgs = new ArrayList<>();

            if(args.length > 0) {
                for (String arg : args) {
                    if (StringUtils.isNotBlank(arg)) {
                        escapedArgs.add(escapeArg(osFamily, arg));
                    }
                }
            }
            result = StringUtils.join(escapedArgs, " ");
        }

        return result;
    }
}
