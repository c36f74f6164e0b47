package de.norvania.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HelperValidateTest {

    @Test
    void validatesDomainsUsersIpsNumbersAndFileNames() {
        assertEquals("x.org", HelperValidate.validateRFC822_Domain("x.org"));
        assertEquals("mail.example.com", HelperValidate.validateRFC822_Domain(" Mail.Example.COM "));
        assertEquals("[10.0.0.1]", HelperValidate.validateRFC822_Domain("[10.0.0.1]"));
        assertNull(HelperValidate.validateRFC822_Domain("a_b.org"));
        assertNull(HelperValidate.validateRFC822_Domain("localhost"));
        assertNull(HelperValidate.validateRFC822_Domain("x.o"));
        assertEquals("foo@x.org", HelperValidate.validateRFC822_User("Foo@X.org"));
        assertEquals("foo@x.org", HelperValidate.validateRFC822_User("foo%x.org"));
        assertNull(HelperValidate.validateRFC822_User("f\u00f6o@x.org"));
        assertTrue(HelperValidate.isIP("192.168.0.1"));
        assertFalse(HelperValidate.isIP("256.1.1.1"));
        assertFalse(HelperValidate.isIP("1.2.3"));
        assertTrue(HelperValidate.isNumeric("8080"));
        assertFalse(HelperValidate.isNumeric("80a"));
        assertEquals("a.txt", HelperValidate.validateFileName(" a.txt "));
        assertNull(HelperValidate.validateFileName("a\u0001b"));
    }
}
