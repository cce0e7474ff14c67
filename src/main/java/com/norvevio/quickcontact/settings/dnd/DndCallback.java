package com.norvevio.quickcontact.settings.dnd;

public interface DndCallback {
    void onMove(int count, int index);

    boolean canDrag(int index);

    boolean canDrop(int fromIndex, int offset);
}
