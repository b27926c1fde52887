/*
 * Checks XMLParser lookups: model and key names ignore case, a model's own text overrides the
 * general entry, unknown keys give null, and SetParserType switches to other sets of entries.
 */
package rego.printlib.printutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {

    @Test
    public void modelTextWinsOverGeneralAndUnknownGivesNull() {
        XMLParser parser = new XMLParser();
        assertEquals("1D 56 42 00", parser.GetXMLText("dtv1", "CUT"));
        // An unknown model falls back to the general entry.
        assertEquals("1D 56 00", parser.GetXMLText("other", "cut"));
        assertEquals("1B 40", parser.GetXMLText("DTV1", "init"));
        assertNull(parser.GetXMLText("DTV1", "beep"));

        parser.SetParserType(XMLParser.ParserType.PT_CONFIG);
        assertEquals("58", parser.GetXMLText("DTV1", "paperwidth"));
        parser.SetParserType(XMLParser.ParserType.PT_PAGEMODE);
        assertEquals("1B 0C", parser.GetXMLText("DTV1", "printpage"));
    }

    @Test
    public void attributeListsPrinterNamesInFileOrder() {
        // Printer names under print come back in file order, general first.
        assertEquals(Arrays.asList("general", "DTV1"), new XMLParser().GetXMLAttribute("print", 0));
    }
}
