/*
 * Builds one Conversation from a SAX stream of conversation XML, using fields as shared scratch
 * state across callbacks. startElement only tracks whether parsing is inside the
 * ConversationEntries or ConversationSubEntries section. endElement stores each closed element's
 * text, turns each closed comment element into a Conversation.Comment filed under the open
 * section, and assembles the Conversation when GetConversationRESTResult closes. The result
 * therefore exists only after the whole document has been fed through.
 */
package com.mivivio.xml;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.Utilities;
import com.mivivio.xml.data.Conversation;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the GetConversation REST XML Results
 */
public final class ConversationParser extends XmlParser
{
    private String mBranch;
    private String mCarrier;
    private final List<Conversation.Comment> mConversationEntries = new ArrayList<>();
    /**
     * Set from the opening of a ConversationEntries element until its closing tag; decides which
     * list a finished comment joins.
     */
    private boolean inConversationEntries;
    private final List<Conversation.Comment> mConversationSubEntries = new ArrayList<>();
    private boolean inConversationSubEntries;
    private String mCommentContent;
    private final Calendar mCommentDateTime = Calendar.getInstance();
    private int mCommentId;
    private String mCommentTitle;
    private String mCommentType;
    private int mParentId;
    private String mTitle;
    private String mTrainNumber;
    private String mUserName;
    private Conversation mConversation;
    private final Calendar mLastUpdated = Calendar.getInstance();
    private final List<String> mUsers = new ArrayList<>();

    public ConversationParser()
    {
        super();
    }

    /**
     * Returns null until the GetConversationRESTResult element has closed, since only that step
     * assigns the conversation.
     */
    public Conversation getConversation()
    {
        return mConversation;
    }

    @Override public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException
    {
        super.startElement(uri, localName, qName, attributes);
        // The OR keeps the flag set while child elements open; only the matching closing tag in
        // endElement clears it.
        inConversationEntries = inConversationEntries || localName.equals("ConversationEntries");
        inConversationSubEntries = inConversationSubEntries || localName.equals("ConversationSubEntries");
    }

    @Override public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);

        try
        {
            // Comment fields are not reset between comments, so a comment lacking, for example, a
            // ParentID child reuses the previous comment's value. A non-integer CommentID or
            // ParentID throws NumberFormatException, which this try does not catch.
            if (localName.equals("Branch"))
                mBranch = mBuffer.toString();
            else if (localName.equals("Carrier"))
                mCarrier = mBuffer.toString();
            else if (localName.equals("CommentContent"))
                mCommentContent = mBuffer.toString();
            else if (localName.equals("CommentDateTime"))
                mCommentDateTime.setTime(Utilities.DATE_TIME_FORMAT.parse(mBuffer.toString()));
            else if (localName.equals("CommentID"))
                mCommentId = Integer.parseInt(mBuffer.toString());
            else if (localName.equals("CommentTitle"))
                mCommentTitle = mBuffer.toString();
            else if (localName.equals("CommentType"))
                mCommentType = mBuffer.toString();
            else if (localName.equals("ParentID"))
                mParentId = Integer.parseInt(mBuffer.toString());
            else if (localName.equals("UserName"))
                mUserName = mBuffer.toString();
            else if (localName.equals("DevilCode.ConversationChat.Comment"))
            {
                // The clone matters because mCommentDateTime is one reused Calendar that later
                // CommentDateTime elements overwrite.
                Conversation.Comment comment =
                        new Conversation.Comment(mCommentContent, (Calendar) mCommentDateTime.clone(), mCommentId,
                                                 mCommentTitle, mCommentType, mParentId, mUserName);

                // Entries wins if both flags are set; with neither set the comment is dropped.
                if (inConversationEntries)
                    mConversationEntries.add(comment);
                else if (inConversationSubEntries)
                    mConversationSubEntries.add(comment);
            } else if (localName.equals("ConversationEntries"))
                inConversationEntries = false;
            else if (localName.equals("ConversationSubEntries"))
                inConversationSubEntries = false;
            else if (localName.equals("LastUpdated"))
                mLastUpdated.setTime(Utilities.DATE_TIME_FORMAT.parse(mBuffer.toString()));
            else if (localName.equals("Title"))
                mTitle = mBuffer.toString();
            else if (localName.equals("TrainNumber"))
                mTrainNumber = mBuffer.toString();
            else if (localName.equals("string"))
                mUsers.add(mBuffer.toString());
            else if (localName.equals("GetConversationRESTResult"))
                mConversation = new Conversation(mBranch, mCarrier, mConversationEntries, mConversationSubEntries,
                                                 mLastUpdated, mTitle, mTrainNumber, mUsers);
        }
        catch (ParseException e)
        {
            // The Calendar keeps its earlier value because parse throws before setTime, and
            // parsing continues.
            MyLog.e("ConversationParser", e.getMessage());
        }
    }
}
