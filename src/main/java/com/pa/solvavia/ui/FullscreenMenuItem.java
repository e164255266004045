/*
 * Holds one fullscreen menu entry: the id reported on click, its title, the description shown when
 * it is selected, and an icon resource.
 */
package com.pa.solvavia.ui;

public final class FullscreenMenuItem {
    String title,description;
    int iconRes;
    int id;
    public FullscreenMenuItem(int id,String title, String description,int iconRes){
        this.title = title;
        this.iconRes = iconRes;
        this.description = description;
        this.id = id;
    }
}
