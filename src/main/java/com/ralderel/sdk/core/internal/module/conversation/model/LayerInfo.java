/*
 * Immutable description of one conversation layer, whose fields mirror the LayersChanged payload
 * keys. It can be carried between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor serialize the fields in one fixed order.
 */
package com.ralderel.sdk.core.internal.module.conversation.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LayerInfo implements Parcelable {

    public final String id;
    public final ELayerType type;
    public final ELayerState state;
    public final String layerOwnerPersonId;
    public final boolean myLayer;
    public final boolean displayed;
    public final boolean switchAllowed;

    public LayerInfo(String id, ELayerType elayerType, ELayerState state, String layerOwnerPersonId,
                     boolean isMyLayer, boolean displayed, boolean switchAllowed) {
        this.id = id;
        this.type = elayerType;
        this.state = state;
        this.layerOwnerPersonId = layerOwnerPersonId;
        this.myLayer = isMyLayer;
        this.displayed = displayed;
        this.switchAllowed = switchAllowed;
    }

    /**
     * Android uses CREATOR to rebuild LayerInfo objects and arrays from a Parcel.
     */
    public static final Creator<LayerInfo> CREATOR = new Creator<LayerInfo>() {
        @Override
        public LayerInfo createFromParcel(Parcel in) {
            return new LayerInfo(in);
        }

        @Override
        public LayerInfo[] newArray(int size) {
            return new LayerInfo[size];
        }
    };

    /**
     * Reads must follow writeToParcel's order exactly. Enums travel as name strings and come back
     * through valueOf, which throws IllegalArgumentException on a name that is not a constant.
     */
    protected LayerInfo(Parcel in) {
        id = in.readString();
        type = ELayerType.valueOf(in.readString());
        state = ELayerState.valueOf(in.readString());
        layerOwnerPersonId = in.readString();
        // Each boolean takes one byte, and any nonzero value reads back as true.
        myLayer = in.readByte() != 0;
        displayed = in.readByte() != 0;
        switchAllowed = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        // type and state must be non-null here, because name() is called on them.
        dest.writeString(type.name());
        dest.writeString(state.name());
        dest.writeString(layerOwnerPersonId);
        dest.writeByte((byte) (myLayer ? 1 : 0));
        dest.writeByte((byte) (displayed ? 1 : 0));
        dest.writeByte((byte) (switchAllowed ? 1 : 0));
    }
}
