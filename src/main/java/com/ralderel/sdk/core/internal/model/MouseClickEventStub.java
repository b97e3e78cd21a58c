/*
 * Records a click at an integer position, with the owning participant's id and name and a color.
 * Every value is set once in the constructor and read through getters, since the class has no
 * setters.
 */
package com.ralderel.sdk.core.internal.model;

import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP;

import androidx.annotation.RestrictTo;

@RestrictTo(LIBRARY_GROUP)
public class MouseClickEventStub {
    private int posX;
    private int posY;
    private String ownerId;
    private String ownerName;
    /**
     * May be the shared DeviceColorStub.INVALID sentinel or any other color; nothing here checks
     * it.
     */
    private DeviceColorStub color;

    public MouseClickEventStub(int posX, int posY, String ownerId, String ownerName, DeviceColorStub color) {
        this.posX = posX;
        this.posY = posY;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.color = color;
    }

    public DeviceColorStub getColor() {
        return color;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }
}
