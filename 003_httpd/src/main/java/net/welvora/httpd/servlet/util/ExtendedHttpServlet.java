package net.welvora.httpd.servlet.util;

import de.norvania.codecs.HTMLUmlautCodec;
import de.norvania.codecs.WikiFormatCodec;
import de.norvania.ddict.DDict;
import de.norvania.menue.TreeMenu;
import de.norvania.menue.TreeMenuItem;
import de.norvania.sort.ComparatorObject;
import de.norvania.sort.HelperSort;
import de.norvania.template.TemplateParser;
import de.norvania.util.HelperDT;
import de.norvania.util.HelperExtract;
import de.norvania.util.HelperIO;
import de.norvania.util.TimeFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class ExtendedHttpServlet extends HttpServlet
{

	// BEGIN: DDOS-Protection
	//------------------------------------------------------------------------
	// Webservern kommen rasch an Ihre Grenzen wenn sich der Webbrowser eines
	// Clients in eine Endlos-Schleife begibt und staendig wilde Requests
	// absetzt. Auch kommt es vor, dass man einen Link Checker laufen hat
	// um sicherzugehen, dass Intra-Site-Links nicht fehlerhaft sind und somit
	// den Sevrer mit Requests hammert.
	//------------------------------------------------------------------------
	protected int intAccessControlWindow = 5; // Sekunden
	protected int intAccessControlAccesses = 5; // maximale Requests wobei das ganze intAccessControlWindow = Sekunden zurueckgeht FN: ExtendedHttpServlet.block_ddos
	protected String strAccessControlErrorMessage = "Bitte den Server pflegsam behandeln."; // Meldung via sendError FN: ExtendedHttpServlet.block_ddos
	//------------------------------------------------------------------------
	// System Info rein Memory
	//------------------------------------------------------------------------
	class PostStopData
	{
		public long lngLastAccess = 0;
		public int intAccesses = 0;
	}
	/**
	 * Static, so counts are shared by every instance and subclass in the same class loader and are
	 * keyed only by remote address. The synchronized service of one instance does not serialize
	 * access from other instances.
	 */
	private static Hashtable hshAccessControl = new Hashtable ();
	// END: DDOS-Protection

	// BEGIN: Zeug fuer Usersitzungen
	//------------------------------------------------------------------------
	// Jeder Benutzer am Server bekommt eine einzigartige SESSION-ID und auch gespeichert.
	// Diese Klasse koordiniert das recht komfortabel und mit moeglichst wenig Zugriffsoverhead.
	// ACHTUNG: Dieser Hash wird nur zeitgesteuert auf alte Sessions
	//          durchsucht FN: this.session_read
	//------------------------------------------------------------------------
	protected static Hashtable hshSession = new Hashtable ();
	private static long lngLastCleanup = 0;
	/**
	 * Replaced in session_read on each request that sends a session id. Entries kept in hshSession
	 * are the same objects.
	 */
	protected ExtendedHttpServletUser userinfo = null; // Spaeter gefuellt & synced mit hshSession
	// END: Zeug fuer Usersitzungen


	// VANILLA
	// Wenn dieses Servelet nur einen Service bieten soll und keine Logins bzw. Ach-
	// tung: nicht Verwenden wenn ein Menue vorhanden ist! FN: this.mux_main
	private boolean blnVanillaServlet = false; // CONSTRUCTOR


	// Spezielle URL-Kennungen
	private static final String MENUEIMAGEREQUEST = "menueimage";


	// BEGIN: Umgebung
	protected HttpServletRequest req = null; // FN: this.service
	protected HttpServletResponse res = null; // FN: this.service
	protected ServletOutputStream sos = null; // FN: this.service
	protected HttpSession session = null; // FN: this.session_read

	// aus ServletContext FN: this.init
	protected String strREQ_CONFIGDIR = null;
	protected String strREQ_HTDOCS = null;
	protected String strREQ_ZT_ROOT = null;
	protected String strREQ_TEMPDIR = null;

	protected String strAPPLICATIONNAME = ""; // muss im abgeleiteten Servlet ( in WA0000 ) gefuellt werden
	protected String strCONTROLRESDIR = null; // muss nicht gefuellt werden, wird anhand "configdir" im init gesetzt
	protected String strFILERESDIR = null; // muss nicht gefuellt werden, wird anhand "configdir" im init gesetzt
	protected String strDBRESDIR = null; // muss nicht gefuellt werden, wird anhand "configdir" im init gesetzt

	protected TreeMenu tm = new TreeMenu (); // Menue, geladen in FN: this.service
	private boolean blnHasMenu = false; // FN: this.service
	private boolean blnHasToolTip = false; // FN: this.session_read
	// END: Umgebung


	// BEGIN: Flags
	protected int intAccessLevel = 0; // Abgeleitete Module sollen anhand der geladen Benutzerinfo die Zugriffsstufe eintragen
	/**
	 * When false, pages behind mux_main are served without login, though the menu access check
	 * still applies.
	 */
	protected boolean blnLoginRequired = true; // werden die Pagehandler nur aufgerufen wenn der Benutzer eingeloggt ist
	// END: Flags

	
	// BEGIN: Handlerclasses
	protected WikiFormatCodec wikicodec = new WikiFormatCodec ();
	protected HTMLUmlautCodec htmlcodec = new HTMLUmlautCodec ();
	protected TemplateParser tpl = new TemplateParser (); // FN: this.serve_page
	// END: Handlerclasses

	// Locale DateTime-Formatierer
	protected SimpleDateFormat sdfDate = new SimpleDateFormat ();
	protected SimpleDateFormat sdfTime = new SimpleDateFormat ();


	// BEGIN: Session-Indexe
	private static final String SESSION_LOGIN = "loggedin"; // ob dieser Benutzer eingeloggt ist FN: session_read
	private static final String SESSION_ACCESSLEVEL = "accesslevel"; // welche Zugriffsrechte dieser Benutzer hat FN: this.session_read
	private static final String SESSION_MENUE = "menuestatus"; // welche Menuepunkte sind in welcher Reihenfolge offen FN: treemenu.setMenuStatus & treemenu.getMenuStatus & this.service & this.session_write
	private static final String COOKIE_TOOLTIP = "hastooltip"; // ToolTips anzeigen FN: this.session_read & this.session_write
	// END: Session-Indexe


	// BEGIN: Sessiondaten
	private boolean blnSession_LoggedIn = false; // ob dieser Benutzer eingeloggt ist
	// END: Sessiondaten


	// BEGIN: andere Daten
	private static final byte[] bytGIFSpacer = // durchsichtiges 1x1 pixel
	{
		0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 0x01, 0x00, 0x01, 0x00, (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF,
		(byte) 0xFF, (byte) 0xFF, 0x21, (byte) 0xF9, 0x04, 0x01, 0x00, 0x00, 0x01, 0x00, 0x2C, 0x00, 0x00, 0x00, 0x00, 0x01,
		0x00, 0x01, 0x00, 0x00, 0x02, 0x02, 0x4C, 0x01, 0x00, 0x3B
	};
	// Box in grau 17x17 pixel durchsichtiger Hintergrund
	private static final byte[] bytGIFBox =
	{
		0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 0x11, 0x00, 0x11, 0x00, (byte) 0xF9, 0x00, 0x00, (byte) 0xCE, (byte) 0xCE,
		(byte) 0xCE, 0x02, 0x02, 0x02, (byte) 0x82, (byte) 0x82, (byte) 0x82, (byte) 0xFE, (byte) 0xFE, (byte) 0xFE, 0x2C,
		0x00, 0x00, 0x00, 0x00, 0x11, 0x00, 0x11, 0x00, 0x01, 0x02, 0x32, (byte) 0x8C, (byte) 0x8F, 0x79, (byte) 0xC3,
		(byte) 0xED, 0x2E, (byte) 0xCC, (byte) 0x9B, 0x4C, (byte) 0xC4, (byte) 0xC0, (byte) 0x80, (byte) 0xDE, 0x1C,
		0x58, 0x39, 0x74, (byte) 0xE2, (byte) 0x87, (byte) 0x85, 0x22, 0x47, 0x66, (byte) 0xE7, (byte) 0x96, (byte) 0x9A,
		(byte) 0xAB, 0x77, (byte) 0xA9, 0x6F, (byte) 0xFB, 0x6A, 0x74, 0x7D, (byte) 0xCF, (byte) 0xB1, (byte) 0xBB,
		(byte) 0xE6, (byte) 0xFD, 0x6E, 0x09, 0x0A, (byte) 0x85, (byte) 0x92, (byte) 0xA1, 0x31, (byte) 0xA8, 0x48,
		0x26, 0x0A, 0x00, 0x3B
	};
	// Leeres GIF : soll wohl unsichtbar sein
	private static final byte[] bytGIFEmtpy = // durchsichtiges 1x1 pixel
	{
		0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 0x01, 0x00, 0x01, 0x00, (byte) 0xF8, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF,
		(byte) 0xFF, 0x00, 0x00, 0x00, 0x21, (byte) 0xF9, 0x04, 0x01, 0x00, 0x00, 0x00, 0x00, 0x2C, 0x00, 0x00, 0x00, 0x00,
		0x01, 0x00, 0x01, 0x00, 0x00, 0x02, 0x02, 0x44, 0x01, 0x00, 0x3B
	};
	// Minus grau im Kreis 17x17 pixel durchsichtiger Hintergrund
	private static final byte[] bytGIFMinus =
	{
		0x47, 0x49, 0x46, 0x38, 0x37, 0x61, 0x11, 0x00, 0x11, 0x00, (byte) 0xF1, 0x00, 0x00, (byte) 0xCE, (byte) 0xCE,
		(byte) 0xCE, 0x02, 0x02, 0x02, (byte) 0xFE, (byte) 0xFE, (byte) 0xFE, (byte) 0x82, (byte) 0x82, (byte) 0x82, 0x2C,
		0x00, 0x00, 0x00, 0x00, 0x11, 0x00, 0x11, 0x00, 0x01, 0x02, 0x37, (byte) 0x8C, (byte) 0x8F, 0x79, (byte) 0xC2,
		(byte) 0xED, 0x3E, (byte) 0xCC, (byte) 0x9B, 0x6C, (byte) 0xC4, (byte) 0xC0, (byte) 0x80, (byte) 0xDE, 0x1C,
		0x58, 0x29, 0x74, (byte) 0xE2, (byte) 0x87, (byte) 0x85, 0x22, 0x47, 0x66, (byte) 0xE7, (byte) 0x96, (byte) 0x9A,
		(byte) 0x8A, (byte) 0xE1, 0x5D, 0x2A, 0x40, 0x09, (byte) 0xED, (byte) 0xCA, (byte) 0xCA, 0x26, 0x7E, (byte) 0xE3,
		0x31, (byte) 0xE8, (byte) 0xFB, (byte) 0x95, (byte) 0x82, 0x2D, (byte) 0x8B, (byte) 0xF1, 0x78, (byte) 0x94, 0x20,
		(byte) 0x97, (byte) 0xC6, (byte) 0x97, (byte) 0xF3, 0x50, 0x00, 0x00, 0x3B
	};
	// PLus grau im Kreis 17x17 pixel durchsichtiger Hintergrund
	private static final byte[] bytGIFPlus =
	{
		0x47, 0x49, 0x46, 0x38, 0x37, 0x61, 0x11, 0x00, 0x11, 0x00, (byte) 0xF1, 0x00, 0x00, (byte) 0xCE, (byte) 0xCE,
		(byte) 0xCE, 0x02, 0x02, 0x02, (byte) 0xFE, (byte) 0xFE, (byte) 0xFE, (byte) 0x82, (byte) 0x82, (byte) 0x82, 0x2C,
		0x00, 0x00, 0x00, 0x00, 0x11, 0x00, 0x11, 0x00, 0x01, 0x02, 0x3E, (byte) 0x8C, (byte) 0x8F, 0x79, (byte) 0xC2,
		(byte) 0xED, 0x3E, (byte) 0xCC, (byte) 0x9B, 0x6C, (byte) 0xC4, (byte) 0xC0, (byte) 0x80, (byte) 0xDE, 0x1C,
		0x58, 0x29, 0x74, 0x41, (byte) 0xF7, 0x61, 0x21, (byte) 0x87, 0x71, 0x65, (byte) 0x86, (byte) 0x9E, (byte) 0xDA,
		0x7A, 0x2A, (byte) 0x86, 0x77, (byte) 0xB1, 0x00, 0x63, 0x36, (byte) 0xB0, (byte) 0xE8, (byte) 0xD2, 0x20,
		(byte) 0xAF, (byte) 0xAA, (byte) 0xF5, 0x00, (byte) 0xA9, (byte) 0xCD, (byte) 0xAE, (byte) 0xD3, 0x3B, 0x76,
		(byte) 0x82, 0x20, (byte) 0x8B, (byte) 0xF3, (byte) 0xF9, (byte) 0x94, 0x40, (byte) 0xA7, 0x4E, (byte) 0x99,
		(byte) 0xF5, 0x50, 0x00, 0x00, 0x3B
	};
	// Print am Papier haaaa 32x32 pixel durchsichtiger Hintergrund
	private static final byte[] bytGIFPrint =
	{
		0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 0x20, 0x00, 0x20, 0x00, (byte) 0xFA, 0x00, 0x00, 0x00, 0x00,
		0x00, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0xFF, 0x00, 0x00, (byte) 0x80, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, 0x00, 0x00,
		0x00, 0x21, (byte) 0xF9, 0x04, 0x01, 0x00, 0x00, 0x00, 0x00, 0x2C, 0x00, 0x00, 0x00, 0x00, 0x20, 0x00, 0x20, 0x00,
		0x02, 0x03, (byte) 0x94, 0x08, (byte) 0xBA, (byte) 0xDC, (byte) 0xFE, 0x30, (byte) 0xCA, 0x49, (byte) 0xAB, 0x7D, 0x22, (byte) 0xEB, 0x2D, (byte) 0xAE, 0x13,
		0x44, 0x28, 0x12, 0x59, (byte) 0xE0, 0x31, 0x5C, 0x7A, 0x2E, (byte) 0xD9, 0x28, 0x66, (byte) 0xAB, 0x32,
		(byte) 0xA4, (byte) 0xDB, 0x10, 0x03, (byte) 0xAD, 0x4B,
		0x76, 0x37, (byte) 0xBD, (byte) 0xDD, (byte) 0x80, (byte) 0x81, 0x70, 0x48, (byte) 0xB4, 0x05, (byte) 0x85, (byte) 0x94, (byte) 0x80,
		0x72, (byte) 0xC9, 0x6C, 0x2E, 0x05, (byte) 0xC6, (byte) 0x88, 0x6F, (byte) 0x9A, 0x41,
		0x4A, 0x04, (byte) 0xCE, (byte) 0xAC, 0x61, (byte) 0xAB, (byte) 0xB4, 0x4A, (byte) 0xB3, (byte) 0xE0, (byte) 0xA5, 0x17, (byte) 0x82, 0x0D, (byte) 0x83, (byte) 0xC7, 0x18, (byte) 0xF3, 0x39, 0x0A, 0x19,
		(byte) 0xA8, (byte) 0xB3, (byte) 0xEC, 0x51, (byte) 0xA3, 0x48, (byte) 0xAF, 0x37, (byte) 0xE4, (byte) 0xC0, 0x20, (byte) 0x83, 0x00,
		0x08, (byte) 0xE1, 0x68, 0x32, 0x75, 0x45, 0x0C, 0x05, 0x7C,
		0x7C, 0x54, 0x0A, 0x61, 0x68, (byte) 0x85, (byte) 0x89, 0x3F, 0x00, 0x4A, 0x1A, (byte) 0x8F, 0x70, 0x0F, (byte) 0x8C, (byte) 0x90,
		0x01, (byte) 0x91, (byte) 0x92, (byte) 0x97, 0x0E, 0x6C, 0x0B, 0x05, 0x0A, (byte) 0x9E, (byte) 0x8D, (byte) 0x97, (byte) 0x98, 0x73, 0x01,
		(byte) 0x9C, (byte) 0x84, 0x0F, 0x4C, 0x3E, (byte) 0xA5, 0x37, (byte) 0x82, 0x68, 0x79, (byte) 0xAF,
		(byte) 0xB0, (byte) 0xB1, (byte) 0xB2, (byte) 0xB3, 0x31, 0x09, 0x00, 0x3B
	};
	// END: andere Daten


	// Es genuegt SUPER.INIT im abgeleiteten Servlet aufzurufen und die Anwendung ist
	// gestartet
	public ExtendedHttpServlet ()
	{
		super ();
	}


	// Wenn dieses Servelet nur einen Service bieten soll und keine Logins bzw. Ach-
	// tung: nicht Verwenden wenn ein Menue vorhanden ist! FN: this.mux_main
	public ExtendedHttpServlet (boolean VANILLA)
	{
		super ();
		// true makes service hand every request to HttpServlet.service, without menu, login or
		// page dispatch.
		blnVanillaServlet = VANILLA;
	}


	/** Einfache Zeige-Prozedur haha etwas grafischer als eine Meldung dargestellt
	 */
	protected void alert (String strText)
	{
		tpl.setVar ("alert", strText);
	}


	/** Blockierung eines Zugriffs wenn zu viele Requests pro Zeiteinheit
	 */
	protected boolean block_ddos ()
			throws java.io.IOException
	{
		String strIP = req.getRemoteAddr ();
		long lngNow = TimeFactory.getTime ();
		long lngGone = lngNow - 1000L * intAccessControlWindow;
		// Aufraeumen:
		Enumeration e = ExtendedHttpServlet.hshAccessControl.keys ();
		while (e.hasMoreElements ())
		{
			String strKey = (String) e.nextElement ();
			PostStopData ps = (PostStopData) ExtendedHttpServlet.hshAccessControl.get (strKey);
			if (ps.lngLastAccess < lngGone)
			{
				ExtendedHttpServlet.hshAccessControl.remove (strKey);
			}
		}
		// Abchecken:
		PostStopData ps = (PostStopData) ExtendedHttpServlet.hshAccessControl.get (strIP);
		// Entweder existiert der Hash, dann wurde gerade das Loeschen durchgefuehrt
		// & zu testen ist ob er innerhalb des Zeitfensters zu oft aufgerufen wurde oder
		// ob das eine Normaluserichtigkeit ist
		// ODER == NULL dann koennen wir diesen Hash initialisieren
		if (ps == null)
		{
			ps = new PostStopData ();
			ps.intAccesses = 0;
			ExtendedHttpServlet.hshAccessControl.put (strIP, ps);
		}
		else
		{
			ps.intAccesses++;
		}
		// Refreshed on every request, rejected ones included, so the window slides. An entry only
		// expires after intAccessControlWindow seconds with no request from that address, and a
		// client that keeps sending stays blocked.
		ps.lngLastAccess = lngNow;
		// Test ob zuviele Requests pro Zeiteinheit:
		if (ps.intAccesses > intAccessControlAccesses)
		{
			res.sendError (500, strAccessControlErrorMessage);
			return false;
		}
		return true;
	}


	/** Hook holds data for display
	 */
	protected void cb_display ()
			throws java.io.IOException
	{
	}


	/** Hook for storing login info
	 */
	protected boolean cb_login (String strUSER, String strPASS)
			throws java.io.IOException
	{
		boolean blnLogin = false;
		// Empty name or password is rejected before the init parameters are read, with its own
		// message.
		if (strUSER.length () != 0 && strPASS.length () != 0)
		{
			// Abchecken des Benutzers:
			String strINI_USER = getInitParameter ("username");
			String strINI_PASS = getInitParameter ("password");
			// The user name is compared ignoring case, and the password exactly. A missing init
			// parameter is null, and equals with null is false, so login then fails.
			if (strUSER.equalsIgnoreCase (strINI_USER) && strPASS.equals (strINI_PASS))
			{
				blnLogin = true;
			}
			else
			{
				tpl.setVar ("error", "Benutzer/Kennwort falsch");
			}
		}
		else
		{
			tpl.setVar ("error", "Benutzer/Kennwort leer");
		}
		return blnLogin;
	}


	/** Hook for displaying specific data
	 */
	protected void cb_logout ()
			throws java.io.IOException
	{
	}


	/** First call on a new service
	 */
	protected boolean cb_service ()
			throws java.io.IOException, ServletException
	{
		return true; // Weiterarbeiten
	}


	/** Prueft, ob die im Parameter stehende Action von der Gruppe, welcher der
	 *  Nutzer angehoert, ausgefuehrt werden kann
	 */
	private boolean checkMenuAccess (String strPage)
	{
		if (strPage.length () == 0)
		{
			return true; // Keine Seite angegeben -> Seite 1000 zulassen
		}
		if (strPage.equals ("WA0000"))
		{
			return true; // LoginPage erlauben
		}
		for (int i = 0; i < tm.size (); i++)
		{
			TreeMenuItem mi = tm.getMenuItem (i);
			if (mi.objAction != null)
			{
				// Pruefung ob exakt Page uebereinstimmt bzw. ob die Page einen
				// Parameter hat
				String strAction = HelperExtract.getLeft ((String) mi.objAction, "&");
				if (strAction.equalsIgnoreCase (strPage))
				{
					// Wenn Page im Menu gefunden wurde muss nun noch gueltiger Zugriffslevel geprueft werden
					if (intAccessLevel >= mi.intAccessLevelMin && intAccessLevel <= mi.intAccessLevelMax)
					{
						// Side effect: the successful check records the page as the user's last
						// activity.
						userinfo.strLAST_ACTIVITY_WA = strPage + " / " + mi.strDisplay;
						return true; // Treffer Seite + Level erlaubt Weiterarbeiten
					}
				}
			}
		}
		return false; // Zugriff verweigert
	}


	/** Delete a specific cookie
	 */
	protected void cookieDel (String strCookie)
	{
		Cookie co = new Cookie (strCookie, "");
		// Max age 0 tells the browser to drop the cookie. It only hits a cookie set with the same
		// name and default path.
		co.setMaxAge (0); // Loeschen
		res.addCookie (co);
	}


	/** Get a specific cookie
	 */
	protected String cookieGet (String strCookie, String strDefault)
	{
		Cookie[] co = req.getCookies ();
		if (co != null)
		{
			for (int i = 0; i < co.length; i++)
			{
				Cookie c = co[i];
				// The first cookie with a matching name wins.
				if (c.getName ().equals (strCookie))
				{
					return c.getValue ();
				}
			}
		}
		else
		{
			return strDefault;
		}
		return strDefault;
	}


	/** Set a specific Cookie
	 */
	protected void cookieSet (String strCookie, String strValue)
	{
		Cookie co = new Cookie (strCookie, strValue);
		// 365 * 24 * 3600 = 31536000 seconds, one year.
		co.setMaxAge (365 * 24 * 3600);
		res.addCookie (co);
	}


	/** Query data from page and feed fields of a class with them
	 */
	protected void copy_req_class (Object objTarget)
	{
		// Only fields declared by the runtime class itself are candidates, not inherited ones.
		Field[] fields = objTarget.getClass ().getDeclaredFields ();
		Enumeration parameterNames = req.getParameterNames ();
		while (parameterNames.hasMoreElements ())
		{
			String strVar = (String) parameterNames.nextElement ();
			String strVal = req.getParameter (strVar);
			int pp = strVar.indexOf (".");
			if (pp == -1)
			{
				continue;
			}
			// The prefix up to the first dot is dropped: "form.name" sets field "name". Parameters
			// without a dot are skipped.
			strVar = strVar.substring (pp + 1);
			// Locate field
			for (int i = 0; i < fields.length; i++)
			{
				Field fld = fields[i];
				if (fld.getName ().equals (strVar))
				{
					// Determine type and set value
					try
					{
						Class cls = fld.getType ();
						if (cls == String.class)
						{
							fld.set (objTarget, strVal);
						}
						if (cls == Boolean.TYPE)
						{
							fld.setBoolean (objTarget, strVal.equals ("1"));
						}
						if (cls == Integer.TYPE)
						{
							fld.setInt (objTarget, Integer.parseInt (strVal));
						}
						if (cls == Long.TYPE)
						{
							fld.setLong (objTarget, Long.parseLong (strVal));
						}
						if (cls == Float.TYPE)
						{
							fld.setFloat (objTarget, Float.valueOf (strVal).floatValue ());
						}
						if (cls == Double.TYPE)
						{
							fld.setDouble (objTarget, Double.valueOf (strVal).doubleValue ());
						}
					}
					catch (Throwable t)
					{
						throw new RuntimeException (t.getMessage ());
					}
				}
			}
		}
	}


	/** Query data from page and feed fields of data dictionary with them
	 */
	protected void copy_req_ddict (DDict dd)
	{
		Enumeration e = req.getParameterNames ();
		while (e.hasMoreElements ())
		{
			String strVar = (String) e.nextElement ();
			String strDDVar = strVar; // Kuerzer fuer DDICT
			if (strDDVar.indexOf (".") != -1)
			{
				strDDVar = strDDVar.substring (strDDVar.indexOf (".") + 1); // Kuerzen des Prefix
			}
			// Nur fuer das Datendictionary zurecht gemurkselte Variablen akzeptieren ( DB_....... )
			if (strDDVar.length () < 6 || strDDVar.substring (3, 6).equals ("DB_") == false)
			{
				continue;
			}
			String strVal = req.getParameter (strVar);
			dd.setByName (strDDVar, strVal);
		}
	}


	/** Generate menu scale
	 */
	protected String generate_scale (int intLwbRow, int intCurrRow, int intUpbRow, int SELECTBAR_ELEMENTS, int PAGE_ROWS,
			String PAGE)
	{
		// Generate a scale
		final int RANGE = SELECTBAR_ELEMENTS * PAGE_ROWS;
		int intUpb = Math.min (intCurrRow + RANGE / 2, intUpbRow);
		int intLwb = Math.max (intCurrRow - RANGE / 2, intLwbRow);
		// Adjust
		if (intUpb - intLwb < RANGE)
		{
			intLwb = Math.max (intUpb - RANGE, intLwbRow);
		}
		if (intUpb - intLwb < RANGE)
		{
			intUpb = Math.min (intLwb + RANGE, intUpbRow);
		}
		StringBuffer strb = new StringBuffer ();
		// 1st entry = higest possible number
		strb.append ("<a href=\"?page=" + PAGE + "&start=" + intUpbRow + "\">Beginn</a>&nbsp;");
		// 2nd entry = next page
		if (intCurrRow < intUpbRow)
		{
			strb.append (
					"<a href=\"?page=" + PAGE + "&start=" + (intCurrRow + PAGE_ROWS) + "\">&lt;&lt;&lt;</a>&nbsp;");
		}
		else
		{
			strb.append ("&lt;&lt;&lt;&nbsp;");
		}
		// 3rd..Nth = loop page numbers DOWN (!)
		for (int i = intUpb; i > intLwb; i -= PAGE_ROWS)
		{
			String strNumber = String.valueOf (i / PAGE_ROWS);
			if (strNumber.length () == 1)
			{
				strNumber = " " + strNumber;
			}
			if (i / PAGE_ROWS != intCurrRow / PAGE_ROWS)
			{
				strb.append ("<a href=\"?page=" + PAGE + "&start=" + i + "\">");
				strb.append (strNumber);
				strb.append ("</a>&nbsp;");
			}
			else
			{
				strb.append (strNumber + "&nbsp;");
			}
		}
		// finally = previous page
		if (intCurrRow > PAGE_ROWS)
		{
			strb.append (
					"<a href=\"?page=" + PAGE + "&start=" + (intCurrRow - PAGE_ROWS) + "\">&gt;&gt;&gt;</a>&nbsp;");
		}
		else
		{
			strb.append ("&gt;&gt;&gt;&nbsp;");
		}
		// Lowest possible number
		strb.append ("<a href=\"?page=" + PAGE + "&start=" + (intLwbRow + PAGE_ROWS) + "\">Ende</a>&nbsp;");
		return strb.toString ();
	}


	/** Returns parameter from INI-file interpreted as double
	 */
	protected double getInitParameterDouble (String strParam)
	{
		// NaN is passed as the fallback so a missing or non-numeric parameter can be told apart
		// from 0.
		return HelperExtract.getNumeric (getInitParameter (strParam), Double.NaN);
	}


	/** Returns parameter from INI-file interpreted as integer
	 */
	protected int getInitParameterInt (String strParam)
	{
		return HelperExtract.getNumeric (getInitParameter (strParam), 0);
	}


	/** Initialize path
	 */
	public void init ()
			throws ServletException
	{
		// Default-Dir's setzen:
		ServletContext ct = getServletContext ();
		strREQ_CONFIGDIR = (String) ct.getAttribute ("configdir");
		strREQ_HTDOCS = (String) ct.getAttribute ("htdocs");
		strREQ_TEMPDIR = (String) ct.getAttribute ("tempfiles");
		strREQ_ZT_ROOT = (String) ct.getAttribute ("zt_root");
		// With a null "configdir" these become "null" plus the suffix, and service refuses
		// requests anyway.
		strCONTROLRESDIR = strREQ_CONFIGDIR + File.separator + "appl_controls";
		strFILERESDIR = strREQ_CONFIGDIR + File.separator + "appl_files";
		strDBRESDIR = strREQ_CONFIGDIR + File.separator + "appl_databases";
	}


	/** Maintains open & close status of each menu element
	 */
	private void menue_click (String strClick, String strDirection)
			throws java.io.IOException
	{
		if (strClick.length () == 0 || strDirection.length () == 0)
		{
			return;
		}
		// Direction "1" opens and any other number closes. Non-numeric values throw
		// NumberFormatException out of service.
		if (Integer.parseInt (strDirection) == 1)
		{
			tm.clickOpen (Integer.parseInt (strClick));
		}
		else
		{
			tm.clickClose (Integer.parseInt (strClick));
		}
	}


	/** Generate menu
	 */
	private String menue_generate ()
			throws java.io.IOException
	{
		StringBuffer strb = new StringBuffer ();
		strb.append ("<table border=\"0\" cellpadding=\"2\" cellspacing=\"0\">\n");
		for (int i = 0; i < tm.size (); i++)
		{
			TreeMenuItem mi = tm.getMenuItem (i);
			String strLink = "<a href=\"#\" onClick='execmenu(\"?";
			if (mi.objAction != null)
			{
				strLink += "page=" + mi.objAction + "&";
			}
			// Open items get -1, so the next click on the same entry closes it.
			strLink += "clicked=" + String.valueOf (i) + "&direction=" + (mi.isOpen
					? "-1"
					: "1");
			strLink += "\");'>";
			if (mi.isVisible)
			{
				// The index i counts hidden items too, so it matches the indices used by
				// clickOpen, clickClose and setClickedMenuIndex.
				if (i == tm.getClickedMenuIndex ())
				{
					strb.append ("<tr><td class=\"menu_generate_selected\">");
				}
				else
				{
					strb.append ("<tr><td class=\"menu_generate_unselected\">");
				}
				// Indent spacer: 3 + 12 * indentation pixels, so indentation 2 gives 27.
				strb.append (menue_image ("empty", 3 + 12 * mi.intIndentation, 1));
				strb.append (strLink);
				if (mi.strIconFile == null)
				{
					if (mi.isBranchNode)
					{
						if (mi.isOpen)
						{
							strb.append (menue_image ("minus"));
						}
						else
						{
							strb.append (menue_image ("plus"));
						}
					}
					else
					{
						strb.append (menue_image ("box"));
					}
				}
				else
				{
					strb.append (menue_image (mi.strIconFile));
				}
				strb.append ("</a>");
				strb.append ("&nbsp;");
				strb.append (strLink + mi.strDisplay + "</a>");
				strb.append (menue_image ("empty", 3, 1));
				strb.append ("</td></tr>\n");
			}
		}
		strb.append ("</table>");
		return strb.toString ();
	}


	/** Add menu icon/style
	 */
	private String menue_image (String strImage)
	{
		return "<img class=\"menu_image\" src=\"?" + MENUEIMAGEREQUEST + "=" + strImage + "\">";
	}


	/** Add menu image
	 */
	private String menue_image (String strImage, int intWidth, int intHeigth)
	{
		return "<img class=\"menu_image\" src=\"?" + MENUEIMAGEREQUEST + "=" + strImage + "\" height=\""
				+ String.valueOf (intHeigth) + "\" width=\"" + String.valueOf (intWidth) + "\">";
	}


	/** Menu image stream
	 */
	private void menue_image_serve (String strImage)
			throws java.io.IOException
	{
		// Versuch es aus einer Datei zu lesen
		if (strImage == null)
		{
			return;
		}
		File fl = new File (strCONTROLRESDIR + File.separator + strImage);
		if (!fl.exists ())
		{
			fl = new File (strCONTROLRESDIR + File.separator + strImage + ".gif");
		}
		// Nur Dateien innerhalb des Kontrollverzeichnisses ausliefern
		String strBase = new File (strCONTROLRESDIR).getCanonicalPath () + File.separator;
		// Same containment rule as in WA0000: the name or name plus ".gif" must resolve inside
		// strCONTROLRESDIR. Otherwise only the five built-in names below produce output, and any
		// other name yields an empty response.
		if (fl.exists () && fl.getCanonicalPath ().startsWith (strBase))
		{
			// The request name is passed as download name, so a file found here is sent with an
			// attachment Content-Disposition.
			serve_file_raw (fl.getPath (), strImage);
			return;
		}
		byte[] buffer = null;
		// Fixe Symbole
		if (strImage.equals ("box"))
		{
			buffer = bytGIFBox;
		}
		if (strImage.equals ("empty"))
		{
			buffer = bytGIFEmtpy;
		}
		if (strImage.equals ("minus"))
		{
			buffer = bytGIFMinus;
		}
		if (strImage.equals ("plus"))
		{
			buffer = bytGIFPlus;
		}
		if (strImage.equals ("print"))
		{
			buffer = bytGIFPrint;
		}
		if (buffer != null)
		{
			try
			{
				sos.write (buffer);
				sos.flush ();
			}
			catch (IOException e)
			{
			}
		}
	}


	/** Update intern navigation structures
	 */
	protected void menue_set (String strPage, String strAction)
			throws java.io.IOException, ServletException
	{
		if (strPage.length () == 0)
		{
			return;
		}
		String strCmp = strPage; // zum Vergleichen zweck
		if (strAction.length () > 0)
		{
			// Builds a string such as "WA2000&action=edit" for comparison with the menu action.
			strCmp += "&action=" + strAction; // Seite beinhaltet Parameter
		}
		// If the current menu item already matches, it keeps its highlight. Otherwise an exact
		// match with page and action wins over a match on the page alone.
		TreeMenuItem mi = tm.getMenuItem (tm.getClickedMenuIndex ());
		if (strCmp.equals ((String) mi.objAction))
		{
			return;
		}
		// Page Action + Parameter pruefen
		for (int i = 0; i < tm.size (); i++)
		{
			mi = tm.getMenuItem (i);
			if (strCmp.equals ((String) mi.objAction))
			{
				tm.setClickedMenuIndex (i);
				return;
			}
		}
		// Seitenname weitersuchen
		for (int i = 0; i < tm.size (); i++)
		{
			mi = tm.getMenuItem (i);
			if (strPage.equals ((String) mi.objAction))
			{
				tm.setClickedMenuIndex (i);
				return;
			}
		}
	}


	/** Perform navigation based on current page
	 */
	private void mux_main (String strPage, String strAction)
			throws java.io.IOException, ServletException
	{
		// Sicherheitscheck gegen unautorisierten Zugriff
		if (checkMenuAccess (strPage) == false)
		{
			tm.closeAll ();
			// zur verbietenden Seite
			WA0001 (strAction);
			return;
		}
		if (blnSession_LoggedIn == false && blnLoginRequired == true)
		{
			WA0000 (strAction);
			return;
		}
		if (strPage.length () == 0)
		{
			// 1000 ist Standard-Seite
			WA1000 (strAction);
			return;
		}
		if (strPage.equals ("WA1000"))
		{
			tm.closeAll (); // Vorbereitung fuer Menueaufbau
			WA1000 (strAction);
			return;
		}
		if (strPage.equals ("WA0000"))
		{
			WA0000 (strAction);
			return;
		}
		// Handler-Methode zur Seite suchen:
		Method mth = null;
		try
		{
			Class c = getClass ();
			// Only methods taking exactly one String are found, first on the runtime class and
			// then on its direct superclass. A handler declared further up, or with another
			// signature, is reported as unknown.
			mth = c.getDeclaredMethod (
					strPage, new Class[]
							{
									String.class
							});
		}
		catch (NoSuchMethodException e)
		{
			// Wahrscheinlich in der abgeleiteten Klasse nicht vorhanden
			try
			{
				Class c = getClass ();
				mth = c.getSuperclass ().getDeclaredMethod (
						strPage, new Class[]
								{
										String.class
								});
			}
			catch (NoSuchMethodException e1)
			{
				// Hmm der wa???? steht weder in diesem noch im aufrufendem Servlet
			}
		}
		// Prueft ob Methode uebergeben wurde
		if (mth == null)
		{
			res.sendError (HttpServletResponse.SC_NOT_FOUND, "'" + strPage + "' ist eine unbekannte Seite");
		}
		else
		{
			try
			{
				// Non-public handlers in another class fail here with IllegalAccessException.
				// Every failure, including an exception thrown inside the handler, is answered
				// with 404.
				mth.invoke (this, new Object[]
						{
								strAction
						});
			}
			catch (IllegalAccessException e)
			{
				log ("Illegal Access", e);
				res.sendError (HttpServletResponse.SC_NOT_FOUND, "'" + strPage + "' kann nicht zugegriffen werden");
			}
			catch (InvocationTargetException e)
			{
				log ("Error in target", e.getTargetException ());
				res.sendError (HttpServletResponse.SC_NOT_FOUND,
						"'" + strPage + "' konnte wegen eines Fehlers nicht ausgefuehrt werden");
			}
		}
	}


	/** Fetch parameter from request or preset
	 */
	protected String reqGetParameter (String strParam, String strPreset)
	{
		String s = req.getParameter (strParam);
		if (s == null)
		{
			s = strPreset;
		}
		return s;
	}


	/** Fetch parameter from request or preset
	 */
	protected boolean reqGetParameterBoolean (String strParam, boolean blnPreset)
	{
		String s = reqGetParameter (strParam, blnPreset
				? "true"
				: "false");
		// Only the exact text "true" counts. A missing parameter falls back to the preset, which
		// is turned into "true" or "false" first.
		return s.equals ("true");
	}


	/** Fetch parameter from request or preset
	 */
	protected double reqGetParameterDouble (String strParam, double dblPreset)
	{
		String s = reqGetParameter (strParam, "");
		return HelperExtract.getNumeric (s, dblPreset);
	}


	/** Fetch parameter from request or preset
	 */
	protected int reqGetParameterInt (String strParam, int intPreset)
	{
		String s = reqGetParameter (strParam, "");
		return HelperExtract.getNumeric (s, intPreset);
	}


	/** Serve raw file
	 */
	protected void serve_file_raw (String strFile, String strDownloadName)
			throws java.io.IOException
	{
		File fl = new File (strFile);
		// Berechnet Millis auf Sekunde normalisiert:
		long lngLastModified = ((fl.lastModified () / 1000) * 1000);
		// Wenn die Datei nicht neuer is als der Browser, dann was zum essen bitte.
		if (lngLastModified <= req.getDateHeader ("if-modified-since"))
		{
			res.setStatus (HttpServletResponse.SC_NOT_MODIFIED, "Not modified");
			res.setHeader ("Connection", "close");
			res.setContentLength (-1);
			res.setContentType ("");
			res.setDateHeader ("Last-Modified", -1);
		}
		else
		{
			try
			{
				// Mime-Erkennung vornehmen wenn Umgebung das unterstuetzt
				res.setContentType (getServletContext ().getMimeType (strFile));
			}
			catch (Throwable e)
			{
			}
			res.setContentLength ((int) fl.length ());
			res.setDateHeader ("Last-Modified", fl.lastModified ());
			// Wenn der Download gewuenscht wird
			if (strDownloadName != null)
			{
				res.setHeader ("Content-Disposition", "attachment; filename=\"" + strDownloadName + "\"");
			}
			// Now Transfer the file
			InputStream is = null;
			try
			{
				is = new FileInputStream (fl);
			}
			catch (IOException e)
			{
				HelperIO.close (is);
				res.sendError (HttpServletResponse.SC_NOT_FOUND, "Cannot open file '" + strFile + "'");
				return;
			}
			byte[] buffer = new byte[2048];
			int i = -1;
			try
			{
				// Lese und gib direkt an den Client weiter
				while ((i = is.read (buffer)) != -1)
				{
					sos.write (buffer, 0, i);
				}
				// Flush the socket
				sos.flush ();
			}
			// Eine SocketException mit definiertem Fehlertext
			// sieht den Koch aus dem Topf springen
			// interessiert uns nicht
			catch (SocketException e)
			{
			}
			// die Transmitierung ist leider nicht richtig verlaufen
			catch (IOException e)
			{
				res.sendError (HttpServletResponse.SC_NOT_FOUND, "Cannot load file '" + strFile + "'");
			}
			finally
			{
				HelperIO.close (is);
			}
		}
	}


	/** Serve a page
	 */
	protected void serve_page (String strPage)
			throws java.io.IOException
	{
		serve_page (strPage, "");
	}


	/** Serve a page
	 */
	protected void serve_page (String strPage, String strComment)
			throws java.io.IOException
	{
		// Default-Inhalt auffuellen
		cb_display ();
		// Read Content
		ByteArrayOutputStream baosContent = new ByteArrayOutputStream ();
		tpl.process (new FileInputStream (strCONTROLRESDIR + File.separator + strPage + ".html"), baosContent);
		// Generate menue from treemenu it "menue" cannot contain any TLTs
		tpl.setVar ("menue", menue_generate ());
		// Feed Data into template
		tpl.setVar ("content", baosContent.toString ());
		// Finally
		serve_page_raw ("main.tpl", strComment);
	}


	/** Serve a page with no content
	 */
	protected void serve_page_raw (String strPage)
			throws java.io.IOException
	{
		serve_page_raw (strPage, "");
	}


	/** Serve a page without any content - only based on variables brought
	 *  in by template itself
	 */
	protected void serve_page_raw (String strPage, String strComment)
			throws java.io.IOException
	{
		tpl.setVar ("title", strAPPLICATIONNAME);
		tpl.setVar ("comment", strComment);
		tpl.setVar ("menuelevelnumber", tm.getClickedMenuNumber ());
		tpl.setVar ("menuelevelpath", tm.getClickedMenuPath ());
		tpl.setVar ("menuelevelname", tm.getClickedMenuName ());
		tpl.setVar ("tab_current", reqGetParameter ("tab_current", "0"));
		tpl.setVar ("hastooltip", blnHasToolTip);
		// Must run before the template writes to sos. Session attributes and the tooltip cookie
		// are headers, and a response that has started its body may already be committed.
		this.session_write ();
		String strTemplate = strCONTROLRESDIR + File.separator + strPage;
		try
		{
			tpl.process (new FileInputStream (strTemplate), sos);
		}
		catch (SocketException e)
		{
			// SCHEIXXYYYYYYYY TOMCAT
			// schrammt den Socket bei der Verwendung des Template-Parsers
		}
	}


	/** Prozedurserviceeinstieig (einziges oeffentliches)
	 */
	protected synchronized void service (HttpServletRequest req, HttpServletResponse res)
			throws java.io.IOException, ServletException
	{
		// defaults & specifics for this run
		this.req = req;
		this.res = res;
		sos = res.getOutputStream ();
		// The parser is reused, so variables from the previous request are cleared first.
		tpl.clearVars ();
		// Wurde serve in super initialisiert?
		if (strREQ_CONFIGDIR == null)
		{
			res.sendError (HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "super.init() not called");
			return;
		}
		session_read ();
		// Locale lesen, zum handeln braucht der Client halt andere Datumsformate als der Server! freu -.-
		Locale loc = (Locale) req.getLocales ().nextElement ();
		String[] pat = HelperDT.getLocalizedPattern (loc);
		sdfDate.applyPattern (pat[6]);
		sdfTime.applyPattern (pat[2]);
		// Wenn Vanilla-servlet -> Methode der basisklasse direkt aufrufen
		if (blnVanillaServlet == true)
		{
			// Vanilla servlets skip menu, login and page dispatch and let HttpServlet route to
			// doGet, doPost and the like.
			super.service (req, res);
			this.session_write ();
			return;
		}
		if (cb_service () == false)
		{
			return;
		}
		// Roh - Daten ausliefern zu lassen, wird vorher abgefackelt
		String strImage = reqGetParameter (MENUEIMAGEREQUEST, null);
		if (strImage != null)
		{
			menue_image_serve (strImage);
			return;
		}
		// ToolTip bearbeiten - ToolTipp alias Hilfe muss direkt von der Agentensicht (aktuelle Seite) beeinflussbar sein
		if (reqGetParameter ("tt_on", null) != null)
		{
			blnHasToolTip = true;
			WA1000 ("");
			return;
		}
		if (reqGetParameter ("tt_off", null) != null)
		{
			blnHasToolTip = false;
			WA1000 ("");
			return;
		}
		// Standard-Variablen fuellen
		tpl.setVar ("alert", "");
		tpl.setVar ("tab_current", reqGetParameter ("tab_current", "0"));
		tpl.setVar ("hastooltip", blnHasToolTip == true
				? true
				: false);
		// Variablen in Templates bringen wenn Benutzer eingeloggt oder nicht
		tpl.setVar ("loggedin", blnSession_LoggedIn == true
				? true
				: false);
		tpl.setVar ("accesslevel", intAccessLevel);
		// Zeichensaetze
		tpl.setTextCodecEnabled (true);
		tpl.setTextCodec (htmlcodec);
		// Menue nachladen & Standards setzen wenn es uns das Filesystem erlaubt haha
		tm.setAccessLevel (intAccessLevel);
		// The menu status from the session and the click must be applied after this load. The menu
		// is reloaded on every request.
		blnHasMenu = tm.load (new File (strCONTROLRESDIR, "menu.txt"));
		// weitere Pruefungen nur wenn ein Menue verwendet wird
		if (blnHasMenu == true)
		{
			tm.setMenuStatus ((String) session.getAttribute (SESSION_MENUE));
			// Menueklick abarbeiten, erst jetzt ist das Menue im Template eingebaut - muss direkt nach Menuload stehen
			String strMenuClick = reqGetParameter ("clicked", "");
			String strMenuDirection = reqGetParameter ("direction", "");
			menue_click (strMenuClick, strMenuDirection);
			// Scroll Position im IntraMenu behalten
			tpl.setVar ("menu_scroll_left", reqGetParameterInt ("scx", 0));
			tpl.setVar ("menu_scroll_top", reqGetParameterInt ("scy", 0));
		}
		// Parameter lesen aus der URL haha
		String strPage = reqGetParameter ("page", "").toUpperCase ();
		String strAction = reqGetParameter ("action", "").toLowerCase ();
		// Navigation aktualisieren und Seite ausliefern
		this.menue_set (strPage, strAction);
		mux_main (strPage, strAction);
		// Resets the menu after each request because tm is an instance field shared by all
		// requests to this servlet.
		tm.reset ();
	}


	/** Load session variables
	 */
	private void session_read ()
	{
		// freu: Dieses Modul behandelt das Erkennen und erstmalige Anlegen einer Usersession
		// und ist universell nutzbar :)
		long lngTimeCurrent = TimeFactory.getTime ();
		// These flags are instance fields that outlive the request, so they are reset before
		// reading the session. Tooltips default to on and are only turned off by the cookie when
		// it holds something other than "1".
		blnSession_LoggedIn = false;
		blnHasToolTip = true; // Hilfe nicht deaktivieren da sonst fuer User bloed
		session = req.getSession ();
		String s = (String) session.getAttribute (SESSION_LOGIN);
		if (s != null)
		{
			if (s.equals ("1") == true)
			{
				blnSession_LoggedIn = true;
			}
		}
		// welches Level
		intAccessLevel = 0;
		Integer IntAccessLevel = (Integer) session.getAttribute (SESSION_ACCESSLEVEL);
		if (IntAccessLevel != null)
		{
			intAccessLevel = IntAccessLevel.intValue ();
		}
		// Erkennen ob User neu oder neuerlich (auch von anderem Client) unterwegs
		// Wenn User noch nicht eingetragen ist:
		String strID = req.getRequestedSessionId ();
		if (strID != null)
		{
			userinfo = (ExtendedHttpServletUser) ExtendedHttpServlet.hshSession.get (strID);
			if (userinfo == null)
			{
				// dann neu initialisieren
				userinfo = new ExtendedHttpServletUser ();
				userinfo.strSESSION_ID = strID;
				userinfo.datCREATED = new Date (lngTimeCurrent);
				userinfo.strSERVLET = this.getServletName ();
				// hshSession is static and shared by every servlet deriving from this class, so
				// the servlet name is stored for WA0002 to filter on.
				ExtendedHttpServlet.hshSession.put (strID, userinfo);
			}
			// Auszulesende Felder updaten und Uebergang auf nie verschwindende Klasse
			// Felder auf meine nicht immer aktuelle Klasse in Bezug auf Logins
			userinfo.strIP = req.getRemoteHost ();
			userinfo.datLAST_ACTIVITY.setTime (lngTimeCurrent);
		}
		if (userinfo == null)
		{
			userinfo = new ExtendedHttpServletUser ();
		}
		synchronized (ExtendedHttpServlet.hshSession)
		{
			// Cleanup von alten Hash-Dateien - Timeout ist eine Stunde
			if (lngTimeCurrent - lngLastCleanup > 30000)
			{
				Enumeration e = ExtendedHttpServlet.hshSession.elements ();
				while (e.hasMoreElements ())
				{
					ExtendedHttpServletUser ui = (ExtendedHttpServletUser) e.nextElement ();
					// Millisekunden * 60 = Minute * 60 = Stunde
					if (lngTimeCurrent - ui.datLAST_ACTIVITY.getTime () > 1000 * 60 * 60)
					{
						ExtendedHttpServlet.hshSession.remove (ui.strSESSION_ID);
					}
				}
				lngLastCleanup = lngTimeCurrent;
			}
		}
		// Admin-Daten
		Cookie[] co = req.getCookies ();
		if (co == null)
		{
			return;
		}
		for (int i = 0; i < co.length; i++)
		{
			// Vielleicht vielleich Tool-Tip
			Cookie c = co[i];
			if (c.getName ().equals (COOKIE_TOOLTIP))
			{
				blnHasToolTip = (c.getValue ().equals ("1") == true
						? true
						: false);
			}
		}
	}


	/** Save session variables
	 */
	private void session_write ()
	{
		// Session
		if (session != null)
		{
			if (blnSession_LoggedIn == true)
			{
				session.setAttribute (SESSION_LOGIN, "1");
				session.setAttribute (SESSION_ACCESSLEVEL, new Integer (intAccessLevel));
				// Only stored while logged in. Logging out removes the level and menu status and
				// writes "0" for the login flag.
				session.setAttribute (SESSION_MENUE, tm.getMenuStatus ());
			}
			else
			{
				// Kill
				session.setAttribute (SESSION_LOGIN, "0");
				session.removeAttribute (SESSION_ACCESSLEVEL);
				session.removeAttribute (SESSION_MENUE);
			}
		}
		// Cookies
		if (blnHasMenu == true)
		{
			// The tooltip cookie is only set by servlets that loaded a menu.
			cookieSet (COOKIE_TOOLTIP, (blnHasToolTip == true
					? "1"
					: "0"));
		}
	}


	/** LoginPage
	 */
	public void WA0000 (String strAction)
			throws java.io.IOException
	{
		tpl.setVar ("error", "");
		// Wurde die Login Seite mit Parameter aufgerufen so wird auf diese dann zurueckgesprungen
		// NACH dem einloggen
		String strReturnPage = reqGetParameter ("return", null);
		// After login or logout the client is redirected back to this URI, carrying the return
		// page when one was given.
		String strRedirect = req.getRequestURI () + (strReturnPage != null
				? "?page=" + strReturnPage
				: "");
		if (strAction.equals ("logout") == true)
		{
			tm.setAccessLevel (0);
			tm.closeAll ();
			if (blnSession_LoggedIn == true)
			{
				cb_logout ();
			}
			// Logout clears every session attribute, not only those written by session_write.
			Enumeration e = session.getAttributeNames ();
			while (e.hasMoreElements ())
			{
				String strAttribute = (String) e.nextElement ();
				session.removeAttribute (strAttribute);
			}
			res.sendRedirect (strRedirect);
			return;
		}
		if (strAction.equals ("login") == true)
		{
			blnSession_LoggedIn = cb_login (reqGetParameter ("username", ""), reqGetParameter ("password", ""));
			if (blnSession_LoggedIn == true)
			{
				// Written before sendRedirect, which ends the response, so the login flag and
				// level are stored in the session.
				session_write ();
				res.sendRedirect (strRedirect);
				return;
			}
		}
		// The return page is only served when its canonical path lies inside the control
		// directory. The trailing separator keeps a sibling such as "appl_controls2" from passing
		// the prefix test.
		if (strReturnPage != null && new File (strCONTROLRESDIR, strReturnPage + ".html").getCanonicalPath ()
				.startsWith (new File (strCONTROLRESDIR).getCanonicalPath () + File.separator))
		{
			serve_page (strReturnPage);
		}
		else
		{
			serve_page_raw ("wa0000.html");
		}
	}


	/** NO-ACCESS-PAGE
	 */
	public void WA0001 (String strAction)
			throws java.io.IOException
	{
		serve_page_raw ("wa0001.html");
	}


	/** Sessionliste
	 */
	public void WA0002 (String strAction)
			throws java.io.IOException
	{
		// Sessions korrekt ausmachen - NUR die vom aktuellen Servlet
		ExtendedHttpServletUser[] usr = new ExtendedHttpServletUser[ExtendedHttpServlet.hshSession.size ()];
		int ii = 0;
		Enumeration e = ExtendedHttpServlet.hshSession.elements ();
		while (e.hasMoreElements ())
		{
			ExtendedHttpServletUser u = (ExtendedHttpServletUser) e.nextElement ();
			if (u.strSERVLET.equals (this.getServletName ()) == false)
			{
				continue;
			}
			usr[ii++] = u;
		}
		ExtendedHttpServletUser[] usrAll = usr;
		usr = new ExtendedHttpServletUser[ii];
		System.arraycopy (usrAll, 0, usr, 0, ii);
		// Sort
		HelperSort.quick (usr, new ComparatorObject ());
		// Output
		tpl.setVar ("users", usr);
		serve_page ("wa0002");
	}


	/** START
	 */
	public void WA1000 (String strAction)
			throws java.io.IOException
	{
		serve_page ("wa1000");
	}


}
