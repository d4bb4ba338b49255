/*
 * Reuses the config checker's logic for version files, matching version and software keywords
 * anywhere in a line.
 */
package com.galvivex.portal;

import java.util.HashSet;

public class VersionFileSanityChecker extends ConfigFileSanityChecker {

    public VersionFileSanityChecker(String fileName) {
        super(fileName);
    }

    private static HashSet<String> iosVerTokenSet = new HashSet<String>();

    static {
        // Assigns an inherited static field, so the change is shared by every checker once this
        // class loads.
        LINE_BEGINS_WITH_TOKEN = false;
        iosVerTokenSet.add("Version");
        iosVerTokenSet.add("version");

        iosVerTokenSet.add("software");
        iosVerTokenSet.add("Software");
    }

    @Override
    protected HashSet<String> getIosTokenSet() {
        return iosVerTokenSet;
    }
}
