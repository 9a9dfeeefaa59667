/*
 * Builds a map of Branch objects from SAX end-element events. Each field element stores its text
 * in a member, and when the entry element closes, those members become one Branch stored under the
 * latest Key text. Members are never reset between entries, so a field missing from one entry
 * keeps the previous entry's value.
 */
package com.mivivio.xml;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.Utilities;
import com.mivivio.xml.data.Branch;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

public final class BranchesParser extends XmlParser {

    private final Map<String, Branch> mBranches = new HashMap<String, Branch>();

    /**
     * The same two Calendar instances are passed to every Branch, and setTime changes them in
     * place whenever a later time element closes.
     */
    private final Calendar mStation1Time = Calendar.getInstance();
    private final Calendar mStation2Time = Calendar.getInstance();
    private String mKey;
    private String mBranchName;
    private String mDescription;
    private String mSocialConversationLink;
    private String mStation1;
    private String mStation2;
    private String mTrainNumber;

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        try {
            if (localName.equals("Key")) {
                mKey = mBuffer.toString();
            } else if (localName.equals("BranchName")) {
                mBranchName = mBuffer.toString();
            } else if (localName.equals("Description")) {
                mDescription = mBuffer.toString();
            } else if (localName.equals("SocialConversationLink")) {
                mSocialConversationLink = mBuffer.toString();
            } else if (localName.equals("Station1")) {
                mStation1 = mBuffer.toString();
            } else if (localName.equals("Station1Time")) {
                // A ParseException skips only this update: the catch below logs it, and the time
                // keeps its previous value.
                mStation1Time.setTime(Utilities.DATE_TIME_FORMAT.parse(mBuffer.toString()));
            } else if (localName.equals("Station2")) {
                mStation2 = mBuffer.toString();
            } else if (localName.equals("Station2Time")) {
                mStation2Time.setTime(Utilities.DATE_TIME_FORMAT.parse(mBuffer.toString()));
            } else if (localName.equals("TrainNumber")) {
                mTrainNumber = mBuffer.toString();
            } else if (localName.equals("KeyValueOfstringDevilCode.TrainInfoNnVtlx9T")) {
                // A repeated Key replaces the earlier Branch in the HashMap. An entry that closes
                // before any Key element is stored under null, which HashMap accepts.
                this.mBranches.put(mKey,
                        new Branch(mBranchName, mDescription, mSocialConversationLink, mStation1, mStation1Time, mStation2, mStation2Time, mTrainNumber));
            }
        } catch (ParseException e) {
            MyLog.e("BranchesParser", e.getMessage());
        }
    }

    public Map<String, Branch> getBranches() {
        return new HashMap<String, Branch>(mBranches);
    }
}
