package sky.tech.skywalkermobile.networkmanager.protocol;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExternalRegisterFormParser {

    // We don't use namespaces
    private static final String ns = null;
    /**
     * postUrl and token are set only by a parse that finds them.
     */
    private String postUrl;
    private String token;
    /**
     * Grows with each error-list parse and is never cleared.
     */
    private String errors = new String();

    /**
     *
     * @param in		incoming html format
     * @param listErrors	only validation errors related
     * @return true if the registration token was found, always false when reading errors
     * @throws XmlPullParserException if the form cannot be parsed
     * @throws IOException if the input cannot be read
     */
    public boolean parse(String in, boolean listErrors) throws XmlPullParserException, IOException {
        // The text is re-encoded as UTF-8. The null encoding below lets the parser detect it from
        // the bytes.
        InputStream inputStream = new ByteArrayInputStream(in.getBytes("UTF-8"));


        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);
            // Moves to the first start tag, which both readers require to be form. The input must
            // be well-formed XML, or parsing throws XmlPullParserException.
            parser.nextTag();
            if (!listErrors) {
                return readForm(parser);
            } else {
                return readFormErrors(parser);
            }
        } finally {
            // Closed whether the branch returns or throws.
            inputStream.close();
        }
    }

    // Reads the form action and looks for the registration token input. Other tags are skipped.
    private boolean readForm(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "form");
        String actionValue = parser.getAttributeValue(null, "action");
        if (actionValue!=null) {
            setPostUrl(actionValue);
        }
        // Any element other than input is skipped with its whole subtree, so an input inside
        // another element, such as a div, is never examined.
        while (true) {
            int type = parser.next();
            if (type== XmlPullParser.END_DOCUMENT) {
                return false;
            }
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the input tag
            if (!name.equals("input")) {
                skip(parser);
                continue;
            }

            // registration token input
            String nameValue = parser.getAttributeValue(null, "name");
            // Only the first token input that has a value attribute counts. Inputs with other
            // names are passed over.
            if (nameValue!=null && nameValue.equals("fos_user_registration_form[_token]")) {
                String tokenValue = parser.getAttributeValue(null, "value");
                if (tokenValue!=null) {
                    setToken(tokenValue);
                    return true;
                }
            }
        }
    }

    // Reads the form action and collects the text of each error list.
    private boolean readFormErrors(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "form");
        String actionValue = parser.getAttributeValue(null, "action");
        if (actionValue!=null) {
            setPostUrl(actionValue);
        }
        while (true) {
            int type = parser.next();
            if (type== XmlPullParser.END_DOCUMENT) {
                // Always false: errors are collected until the document ends.
                return false;
            }
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // error list
            if (name.equals("ul")) {
                // Advances to the first text event after the ul start, and that text is appended.
                while (parser.getEventType() != XmlPullParser.TEXT) {
                    parser.next();
                }
                errors += parser.getText() + "\n";
            } else {
                // The loop's own next() moves on, so a list right after this tag is still seen.
                continue;
            }
        }
    }

    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must be called on a start tag.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting from the current start tag and stops on its matching end tag, e.g.
        // <a><b/></a> goes 1, 2, 1, 0.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    public String getPostUrl() {
        return postUrl;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getErrors() {
        return errors;
    }
}
