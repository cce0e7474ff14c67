/*
 * Hooks to allow a drag, allow a drop and apply a move between indices.
 */
package com.norvevio.quickcontact.settings.dnd;

public interface DndCallback {
    void onMove(int from, int to);

    boolean canDrag(int index);

    boolean canDrop(int from, int to);
}
