package com.mivivio.xml;

import com.mivivio.xml.data.ChatStatus;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler for nested conversation items. Each Children element hands events to a new child
 * parser, which hands them back when the Children element closes.
 */
public final class ChatStatusParser extends XmlParser {

    private final List<ChatStatus> mChildren = new ArrayList<ChatStatus>();
    private List<ChatStatus> mItemChildren = new ArrayList<ChatStatus>();

    private ChatStatusParser mParent;
    private String mConvLink;
    private boolean mMiviVioAdvisories;
    private String mItemType;
    private String mTitle;
    private boolean mUserAdvisories;

    private boolean mUserComments;

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        // Later events go to the child parser until the Children element closes, so this parser
        // gets none of the children's fields.
        if (localName.equals("Children")) {
            ChatStatusParser childParser = new ChatStatusParser();
            // The child shares the same reader so it can swap the content handler.
            childParser.setReader(this.mReader);
            childParser.parseInner(this);
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (localName.equals("ConvLink")) {
            mConvLink = mBuffer.toString();
        } else if (localName.equals("MiviVioAdvisories")) {
            mMiviVioAdvisories = Boolean.parseBoolean(mBuffer.toString());
        } else if (localName.equals("ItemType")) {
            mItemType = mBuffer.toString();
        } else if (localName.equals("Title")) {
            mTitle = mBuffer.toString();
        } else if (localName.equals("UserAdvisories")) {
            mUserAdvisories = Boolean.parseBoolean(mBuffer.toString());
        } else if (localName.equals("UserComments")) {
            mUserComments = Boolean.parseBoolean(mBuffer.toString());
        } else if (localName.equals("Children")) {
            // Hands control back to the parent after the last child item closes.
            mReader.setContentHandler(mParent);
        } else if (localName.equals("DevilCode.ConversationItem")) {
            // The item gets its own list, which holds the children added by the inner parser.
            final ChatStatus child = new ChatStatus(mItemChildren, this.mConvLink, this.mMiviVioAdvisories, this.mItemType, this.mTitle,
                    this.mUserAdvisories, this.mUserComments);
            mItemChildren = new ArrayList<ChatStatus>();
            // The top-level parser adds finished items to its own list, which getChatStatus
            // returns.
            if (mParent == null) {
                mChildren.add(child);
            } else {
                mParent.addChild(child);
            }
        }
    }

    /**
     * Sets this parser as the inner parser that will delegate to this outer
     * parser.
     */
    private void parseInner(final ChatStatusParser parent) {
        this.mParent = parent;
        mReader.setContentHandler(this);
    }

    private void addChild(final ChatStatus child) {
        this.mItemChildren.add(child);
    }

    /**
     * Returns a copy; the ChatStatus objects inside are shared.
     */
    public List<ChatStatus> getChatStatus() {
        return new ArrayList<ChatStatus>(this.mChildren);
    }
}
