package com.nakivo.nbr.controller.remote.protocol;

/**
 * Hand-written companion of the generated JavaProtocol: entry types and the flags of
 * Office365Info.DriveItem.
 */
public final class JavaProtocolExtender {

    /**
     * Bit flags to be ORed: a drive is 1 | 2 = 3, a folder 2, a file 0.
     */
    public static final int FLAG_DRIVE = 1;
    public static final int FLAG_CONTAINER = 1 << 1;

    public enum EntryType {
        USER_ONE_DRIVE
    }

    private JavaProtocolExtender() {
    }

    public static int getDriveFlag() {
        // A drive is also a container, so this is always 3.
        return FLAG_DRIVE | FLAG_CONTAINER;
    }

    /**
     * The container flag for folders, no flag ("nothing") for files.
     */
    public static int getContainerOrNothingFlag(boolean container) {
        return container ? FLAG_CONTAINER : 0;
    }
}
