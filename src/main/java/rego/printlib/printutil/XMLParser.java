/*
 * Looks up printer command strings and attribute lists in one of three bundled XML resources by
 * streaming through their start tags with an Android pull parser. The public mParserType field
 * picks which resource both lookup methods read, so it must be set before a call; each call opens,
 * scans and closes its own stream, with no state carried between calls. Parse and I/O errors are
 * printed and end the scan early, leaving whatever result has been gathered so far.
 */
package rego.printlib.printutil;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLParser {

    private static final String PRINT_CMDFILE = "printcmd.xml";
    private static final String PRINT_CONFFILE = "printconf.xml";
    private static final String PAGE_CMDFILE = "pagecmd.xml";
    /**
     * Tag whose first attribute names the printer that the following command tags belong to.
     */
    private static final String PRT_NODE = "print";

    /**
     * Defaults to the command file; stays in effect until SetParserType changes it.
     */
    public ParserType mParserType = ParserType.PT_COMMAND;

    public void SetParserType(ParserType pt) {
        this.mParserType = pt;
    }

    /**
     * Returns the text of the first tag named cmdName (case-insensitive) in the section for
     * strPrintName, or else the text from the "general" section, or null if neither is found.
     */
    public String GetXMLText(String strPrintName, String cmdName) {
        InputStream xmlFile = null;
        String strCmd = null;

        int event = 0;
        String curNode = null;
        String strPrt = null;

        String strAssetsPath = "/assets/";
        // Same resource selection as in GetXMLAttribute; keep both switches in step when adding a
        // type.
        switch (this.mParserType) {
            case PT_COMMAND:
                strAssetsPath += PRINT_CMDFILE;
                break;
            case PT_CONFIG:
                strAssetsPath += PRINT_CONFFILE;
                break;
            case PT_PAGEMODE:
                strAssetsPath += PAGE_CMDFILE;
                break;
        }

        try {
            // A leading slash makes the path resolve from the classpath root rather than this
            // class's package.
            xmlFile = this.getClass().getResourceAsStream(strAssetsPath);
            XmlPullParser xmlBody = Xml.newPullParser();
            xmlBody.setInput(xmlFile, "UTF-8");

            event = xmlBody.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {

                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        curNode = xmlBody.getName();
                        if (PRT_NODE.equals(curNode)) {
                            // strPrt keeps this value for every later tag until the next print
                            // tag, so a command is matched against the section it sits in.
                            strPrt = xmlBody.getAttributeValue(0);
                        }

                        if (strPrt != null) {
                            if (strPrt.equalsIgnoreCase(strPrintName)) {
                                // A printer-specific command wins over the "general" one
                                if (cmdName.equalsIgnoreCase(curNode)) {
                                    return xmlBody.nextText();
                                }

                            } else if (strPrt.equalsIgnoreCase("general")) {
                                // If the general section has <cut>A</cut> and the P1 section has
                                // <cut>B</cut>, asking P1 for cut returns B in either order; a
                                // later general match overwrites strCmd.
                                if (cmdName.equalsIgnoreCase(curNode)) {
                                    strCmd = xmlBody.nextText();
                                }
                            }
                        }

                        break;

                    case XmlPullParser.END_TAG:
                        break;
                }

                // After nextText the parser is already on the matching END_TAG, so next() moves on
                // past it.
                event = xmlBody.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            try {
                xmlFile.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return strCmd;
    }

    /**
     * Collects, in document order and with duplicates, the attribute at index pos from every tag
     * named exactly strNode (case-sensitive).
     */
    public ArrayList<String> GetXMLAttribute(String strNode, int pos) {
        InputStream xmlFile = null;
        ArrayList<String> nodeList = new ArrayList<String>();
        int event = 0;
        String curNode = null;

        String strAssetsPath = "/assets/";
        switch (this.mParserType) {
            case PT_COMMAND:
                strAssetsPath += PRINT_CMDFILE;
                break;
            case PT_CONFIG:
                strAssetsPath += PRINT_CONFFILE;
                break;
            case PT_PAGEMODE:
                strAssetsPath += PAGE_CMDFILE;
                break;
        }

        try {
            xmlFile = this.getClass().getResourceAsStream(strAssetsPath);
            XmlPullParser xmlBody = Xml.newPullParser();
            xmlBody.setInput(xmlFile, "UTF-8");

            event = xmlBody.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {

                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        curNode = xmlBody.getName();

                        if (curNode.equals(strNode)) {
                            nodeList.add(xmlBody.getAttributeValue(pos));
                        }

                        break;

                    case XmlPullParser.END_TAG:
                        break;
                }

                event = xmlBody.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            try {
                xmlFile.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Empty when no tag matched or the scan stopped on an error before any match.
        return nodeList;
    }

    /**
     * Selects which bundled XML file the parser reads.
     */
    public enum ParserType {
        PT_COMMAND(0), PT_CONFIG(1), PT_PAGEMODE(2);

        private int iValue = 0;

        private ParserType(int index) {
            this.iValue = index;
        }
    }

}
