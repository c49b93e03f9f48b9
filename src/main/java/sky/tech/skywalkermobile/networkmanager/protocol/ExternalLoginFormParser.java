package sky.tech.skywalkermobile.networkmanager.protocol;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the login form: its action is the URL to post to, and the value of its _csrf_token input
 * is the token to send back.
 */
public class ExternalLoginFormParser {

    private String postUrl;
    private String token;

    /**
     * @param in the login page; its first element must be the form, as well-formed XML
     * @throws XmlPullParserException if the page is not a well-formed form
     * @throws IOException if the input cannot be read
     */
    public void parse(String in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(in));
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "form");
        postUrl = parser.getAttributeValue(null, "action");

        // Only the inputs that are direct children of the form are looked at.
        int inputDepth = parser.getDepth() + 1;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == inputDepth
                    && "input".equals(parser.getName())
                    && "_csrf_token".equals(parser.getAttributeValue(null, "name"))) {
                token = parser.getAttributeValue(null, "value");
                return;
            }
        }
    }

    public String getPostUrl() {
        return postUrl;
    }

    public String getToken() {
        return token;
    }
}
