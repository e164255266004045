/*
 * Wraps a guide Program for list display, adding a nowPlaying flag that ProgrammeAdapter
 * highlights.
 */
package com.pa.solvavia.ui;

import com.pa.solvavia.data.reader.epg.model.Program;

public final class ProgramItem {
    private final Program program;
    public int type;
    public boolean nowPlaying =false;

    public ProgramItem(Program program) {
        this.program = program;
        this.type = ITEM_TYPE_PROGRAM;
    }
    public static final int ITEM_TYPE_PROGRAM =0;

    public Program getProgram() {
        // Throws once type has been changed from ITEM_TYPE_PROGRAM, the value the constructor
        // sets.
        if(type == ITEM_TYPE_PROGRAM){
            return program;
        }
        throw new IllegalStateException("Item type is not ROGRAM_ITEM");
    }
}
