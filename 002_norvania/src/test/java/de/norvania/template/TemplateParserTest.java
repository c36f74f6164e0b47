package de.norvania.template;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import de.norvania.codecs.HTMLFormatCodec;

class TemplateParserTest {

    private static TestClass item(String s, boolean b) {
        TestClass t = new TestClass();
        t.strVAL = s;
        t.blnVAL = b;
        return t;
    }

    @Test
    void fillsVariablesFieldsMethodsFormatsConditionsAndLoops() {
        // Variable names are case-insensitive: "Title" is set but read as [%title%].
        TemplateParser tp = new TemplateParser();
        tp.setTextCodec(new HTMLFormatCodec());
        tp.setVar("Title", "a<b");
        tp.setVar("pi", 3.14159);
        tp.setVar("count", 3);
        tp.setVar("obj", item("val", true));
        tp.setVar("arr", new Object[] {"x", "y"});
        Vector v = new Vector();
        v.addElement(item("one", true));
        v.addElement(item("two", false));
        tp.setVar("items", v);

        tp.setVar("s", "ab");
        // [%pi,3,2%] gives 3 integer places and 2 decimals, so "  3.14". [%s,4,0%] pads on the
        // right and [%s,4,1%] pads on the left. The HTML codec escapes the '<'.
        assertEquals("a&lt;b|3.14|  3.14|val|AB|2|[ab  ]|[  ab]",
                tp.process("[%title%]|[%pi%]|[%pi,3,2%]|[%obj.strVAL%]|[%s.toUpperCase()%]"
                        + "|[%arr.length%]|[[%s,4,0%]]|[[%s,4,1%]]"));
        // A condition takes a comparison, a boolean field or its negation with '!'.
        assertEquals("big,true,no", tp.process(
                "[%if count>2%]big[%else%]small[%endif%],[%if obj.blnVAL%]true[%endif%],"
                        + "[%if !obj.blnVAL%]yes[%else%]no[%endif%]"));
        // inside a loop the loop variable (or any unknown name) is the element, globals stay global
        assertEquals("+one:a&lt;b;-two:a&lt;b;end",
                tp.process("[%loop items%][%if elem.blnVAL%]+[%else%]-[%endif%][%items.strVAL%]:[%title%];[%endloop%]end"));
        // the character after a closing control token at the end, and the line end of a line with text, stay
        tp.setVar("vip", true);
        tp.setVar("nl", false);
        tp.setVar("tags", new Object[] {"bio", "fair"});
        tp.setVar("none", new Vector());
        // The '!' right after [%endif%] must survive even though a control token ends there.
        assertEquals("VIP!", tp.process("[%if vip%]VIP[%endif%]!"));
        assertEquals("Items: bio fair.", tp.process("Items:[%loop tags%] [%tags%][%endloop%]."));
        // Lines holding only control tokens vanish with their line end. Lines with text keep
        // theirs.
        assertEquals("Newsletter: nein\nGruss\n", tp.process("[%if vip%]\nNewsletter: [%if nl%]ja[%else%]nein[%endif%]\nGruss\n[%endif%]\n"));
        // an empty loop leaves nothing behind for the next one
        assertEquals("A:B:(bio)(fair)end", tp.process("A:[%loop none%]<[%n.name%]>[%endloop%]B:[%loop tags%]([%tags%])[%endloop%]end"));
        // With the codec off, the value "a<b" is written through raw.
        tp.setTextCodecEnabled(false);
        tp.setVar("title", "a<b");
        assertEquals("a<b", tp.process("[%title%]"));
    }

    @Test
    void reportsUnsetVariablesAndKeepsByteFF() throws Exception {
        TemplateParser tp = new TemplateParser();
        // In debug mode, which is the default, an unset variable leaves a marker with a leading
        // space. Once debug is off it leaves nothing.
        assertEquals("x [* Variable \"nope\" not set*]y", tp.process("x[%nope%]y"));
        tp.debug(false);
        assertEquals("xy", tp.process("x[%nope%]y"));
        // an unset flag is false, and a value on a line with control tokens keeps the line end
        tp.setVar("v", "V");
        tp.setVar("b", true);
        // "flag" is never set, so it counts as false and the else branch runs.
        assertEquals("no\nV\n", tp.process("[%if flag%]yes[%else%]no[%endif%]\n[%if b%][%v%]\n[%endif%]"));

        tp.setVar("v", "V");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream form works on bytes, so 0xFF must pass through unchanged and not be turned
        // into a replacement character.
        tp.process(new ByteArrayInputStream(new byte[] {'A', (byte) 0xFF, 'B', '[', '%', 'v', '%', ']', 'C'}), out);
        assertArrayEquals(new byte[] {'A', (byte) 0xFF, 'B', 'V', 'C'}, out.toByteArray());
    }
}
