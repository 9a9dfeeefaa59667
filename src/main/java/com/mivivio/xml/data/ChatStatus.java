/*
 * Models a tree of chat items. Each node has a title, an item type, a conversation link and three
 * boolean flags, plus a list of child nodes of the same type. Children are fixed at construction
 * and read back through getChildren, which returns a copy rather than the stored list.
 */
package com.mivivio.xml.data;

import java.util.ArrayList;
import java.util.List;

public final class ChatStatus {
    private final List<ChatStatus> mChildren;
    private final String mConvLink;
    private final boolean mMiviVioAdvisories;
    private final String mItemType;
    private final String mTitle;
    private final boolean mUserAdvisories;
    private final boolean mUserComments;

    public ChatStatus(List<ChatStatus> p_children, String p_convlink,
                            boolean p_coocooadvisories, String p_itemtype, String p_title,
                            boolean p_useradvisories, boolean p_usercomments) {
        this.mChildren = p_children;
        this.mConvLink = p_convlink;
        this.mMiviVioAdvisories = p_coocooadvisories;
        this.mItemType = p_itemtype;
        this.mTitle = p_title;
        this.mUserAdvisories = p_useradvisories;
        this.mUserComments = p_usercomments;
    }

    /**
     * The copy is shallow. Adding or removing entries in the returned list leaves this node
     * untouched, but the child objects themselves are shared. A null children list makes the
     * ArrayList constructor throw NullPointerException here.
     */
    public List<ChatStatus> getChildren() {
        return new ArrayList<>(this.mChildren);
    }

    public String getConvLink() {
        return this.mConvLink;
    }

    public boolean getMiviVioAdvisories() {
        return this.mMiviVioAdvisories;
    }

    public String getItemType() {
        return this.mItemType;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public boolean getUserAdvisories() {
        return this.mUserAdvisories;
    }

    public boolean getUserComments() {
        return this.mUserComments;
    }
}
