/*
 * Checks SeparatorPanel three ways: by painting it into an image and reading pixels, by inspecting
 * it as a JavaBean with its custom property editor, and by serializing SeparatorPanelProperties.
 * The bean test follows a value's full path: read the "properties" property, hand it to the editor
 * found for its type, change a field in the editor's own panel, then write the editor's value back
 * into the panel. Each pixel test paints a white background first, so any pixel the panel does not
 * draw reads as white.
 */
package de.norvania.awt;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.image.BufferedImage;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SeparatorPanelTest {

	/**
	 * The image takes the component's current size, so setSize must run before each call. It is
	 * filled white before paint so margins and empty areas can be told apart from the line.
	 */
	private static BufferedImage paint(SeparatorPanel sep) {
		BufferedImage img = new BufferedImage(sep.getWidth(), sep.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		sep.paint(g);
		g.dispose();
		return img;
	}

	@Test
	void drawsItsLine() {
		// The panel is expected to draw its line in this colour, so the test compares exact RGB
		// values against it.
		int line = SystemColor.activeCaptionBorder.darker().getRGB(), white = Color.white.getRGB();
		SeparatorPanel sep = new SeparatorPanel();
		// With 100 by 20 and a margin of 10, the line runs across y = 10 from about x = 10 to x =
		// 90. So (5, 10) falls inside the left margin and (50, 5) lies above the line.
		sep.setSize(100, 20);
		sep.setMargine(10);
		BufferedImage img = paint(sep);
		assertEquals(line, img.getRGB(50, 10), "horizontal line across the middle");
		assertEquals(white, img.getRGB(5, 10), "margin left free");
		assertEquals(white, img.getRGB(50, 5));

		// The sizes are swapped for the vertical case, so the line runs down x = 10, and (10, 5)
		// falls inside the top margin.
		sep.setSize(20, 100);
		sep.setOrientation(SeparatorPanel.VERTICAL);
		img = paint(sep);
		assertEquals(line, img.getRGB(10, 50), "vertical line down the middle");
		assertEquals(white, img.getRGB(10, 5), "margin top free");
		assertEquals(white, img.getRGB(5, 50));
	}

	@Test
	void isAJavaBeanWithPropertyEditor() throws Exception {
		BeanInfo bi = Introspector.getBeanInfo(SeparatorPanel.class);
		assertEquals(SeparatorPanel.class, bi.getBeanDescriptor().getBeanClass());
		assertEquals(SeparatorPanelPropertiesEditor.class, bi.getBeanDescriptor().getCustomizerClass());
		Map<String, PropertyDescriptor> props = new HashMap<>();
		for (PropertyDescriptor pd : bi.getPropertyDescriptors())
			props.put(pd.getName(), pd);
		// Both spellings of the width and height properties must be present; the failure message
		// prints every property name found.
		assertTrue(props.keySet().containsAll(java.util.List.of("margine", "orientation", "preferredWidth",
				"prefferedWidth", "preferredHeigth", "prefferedHeigth", "properties")), props.keySet().toString());

		SeparatorPanel sep = new SeparatorPanel();
		// The property is set and read only through the descriptor's reflected methods, as a
		// builder tool would do it.
		props.get("margine").getWriteMethod().invoke(sep, 7);
		assertEquals(7, props.get("margine").getReadMethod().invoke(sep));

		// the editor found for the "properties" type edits all of them at once
		PropertyDescriptor pd = props.get("properties");
		PropertyEditor ed = PropertyEditorManager.findEditor(pd.getPropertyType());
		assertInstanceOf(SeparatorPanelPropertiesEditor.class, ed);
		ed.setValue(pd.getReadMethod().invoke(sep));
		assertEquals(sep.getProperties(), ed.getValue());
		// The editor's panel is searched for the text field named txtWidth. Typing 300 there must
		// change what ed.getValue() returns later.
		for (Component c : ((SeparatorPanelPropertiesEditor) ed.getCustomEditor()).getComponents())
			if ("txtWidth".equals(c.getName()))
				((TextField) c).setText("300");     // the user types a width
		// The value written back carries every field, not just the width, so the margin of 7 set
		// earlier survives.
		pd.getWriteMethod().invoke(sep, ed.getValue());
		assertEquals(300, sep.getPrefferedWidth());
		assertEquals(7, sep.getMargine());
		// Building properties from the editor's text must give an object equal to the one the
		// panel now holds.
		assertEquals(new SeparatorPanelProperties(ed.getAsText()), sep.getProperties());
		assertEquals("new SeparatorPanelProperties(\"0\u00ad300\u00ad0\u00ad7\")", ed.getJavaInitializationString());
	}

	@Test
	void propertiesSurviveSerialization() throws Exception {
		// This text holds four fields, one of them negative. The round trip is checked by
		// comparing text forms, not objects.
		SeparatorPanelProperties prop = new SeparatorPanelProperties("1000\u00ad300\u00ad1\u00ad-2");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(prop);
		}
		Object obj = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject();
		assertEquals(prop.getAsText(), ((SeparatorPanelProperties) obj).getAsText());
	}
}
