/*
 * Builds the key-to-value table in a single left-to-right pass over argv. An argument without "-"
 * that does not follow an option is skipped, and a repeated option keeps its last value because
 * put replaces the earlier one.
 */
package ch.infogrips.util;

import java.util.Hashtable;

/**
 * Reads command-line options. Each argument starting with "-" names an option; its key is the name
 * without the "-", and its value is the next argument as a String, whatever it starts with, so
 * "-offsetx -0.5" gives offsetx "-0.5". An option with no argument after it is left out.
 */
public class ArgumentUtil {

    public static Hashtable getArguments(String argv[]) {
        Hashtable args=new Hashtable();
        for (int i=0; i<argv.length-1; i++) {
            if (argv[i].startsWith("-")) {
                args.put(argv[i].substring(1),argv[i+1]);
                i++;
            }
        }
        return args;
    }
}
