/*
 * Orders files by the part of the name before the first underscore, ranked by where that prefix
 * sits in a fixed list built once in a static block. Sorting with it puts the group marked as full
 * scripts first, then the index group, then the four-letter prefixes.
 */
package com.sydalia.shared.dbms.install;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

public class ManualSchemaScriptFileComparator implements Comparator<File> {
    /**
     * Position in this list is the sort rank. A prefix not in the list gets index -1, so it sorts
     * before every listed prefix.
     */
    private static final ArrayList<String> sortedManualScriptsPrefixes = new ArrayList<>();

    static {
        //Full scripts
        sortedManualScriptsPrefixes.add("DBA");
        sortedManualScriptsPrefixes.add("IN1");
        sortedManualScriptsPrefixes.add("PW");
        sortedManualScriptsPrefixes.add("IN2");
        sortedManualScriptsPrefixes.add("FS");
        sortedManualScriptsPrefixes.add("PU");

        //Indexes
        sortedManualScriptsPrefixes.add("OR");
        sortedManualScriptsPrefixes.add("SQ");
        sortedManualScriptsPrefixes.add("DN");
        sortedManualScriptsPrefixes.add("WW");
        sortedManualScriptsPrefixes.add("JE");
        sortedManualScriptsPrefixes.add("SP");
        sortedManualScriptsPrefixes.add("ST");
        sortedManualScriptsPrefixes.add("SY");
        sortedManualScriptsPrefixes.add("RS");
        sortedManualScriptsPrefixes.add("UD");
        sortedManualScriptsPrefixes.add("IS");

        //These are added last so they sort after all the others
        sortedManualScriptsPrefixes.add("ISDN");
        sortedManualScriptsPrefixes.add("ISJE");
        sortedManualScriptsPrefixes.add("ISSP");
        sortedManualScriptsPrefixes.add("ISSQ");
        sortedManualScriptsPrefixes.add("ISWW");
        sortedManualScriptsPrefixes.add("ISOR");
    }

    @Override
    public int compare(File o1, File o2) {
        // For "IN1_tables.sql" the prefix is "IN1", which has rank 1. A name with no underscore
        // gives indexOf -1, and substring then throws.
        String file1Prefix = o1.getName().substring(0, o1.getName().indexOf("_"));
        String file2Prefix = o2.getName().substring(0, o2.getName().indexOf("_"));

        // Two unlisted prefixes both rank -1 and compare as equal.
        if (sortedManualScriptsPrefixes.indexOf(file1Prefix) == sortedManualScriptsPrefixes.indexOf(file2Prefix)) {
            return 0;
        }

        if (sortedManualScriptsPrefixes.indexOf(file1Prefix) > sortedManualScriptsPrefixes.indexOf(file2Prefix)) {
            return 1;
        }

        return -1;
    }
}
