/*
 * Paints a StructurePanel into an image and reads pixels to check its titled frame. The frame is
 * drawn half way into the top inset: dark on the left and top, light on the right and bottom, with
 * a gap in the top edge where the title text goes, in the font colour. It also checks that
 * enabling or disabling the panel does the same to its children.
 */
package de.norvania.awt;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.TextField;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class StructurePanelTest {

	/** Paints the panel as AWT does: onto its background colour. */
	private static BufferedImage paint(StructurePanel pnl) {
		// The fixed 200 by 100 image matches the size the test gives the panel. Clearing with the
		// panel's background stands in for the background AWT would paint first.
		BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setBackground(pnl.getBackground());
		g.clearRect(0, 0, 200, 100);
		pnl.paint(g);
		g.dispose();
		return img;
	}

	@Test
	void drawsTitledFrame() {
		StructurePanel pnl = new StructurePanel();
		pnl.setSize(200, 100);
		pnl.setBackground(Color.white);
		pnl.setBorderColor(Color.blue);
		pnl.setBorderFontColor(Color.red);
		pnl.setBorderText("Address");
		int i = pnl.getInsets().top / 2;        // the frame sits half way into the insets
		int dark = Color.blue.darker().getRGB(), light = Color.blue.brighter().getRGB();

		BufferedImage img = paint(pnl);
		assertEquals(dark, img.getRGB(i, 50), "left edge");
		// The right and bottom edges are checked at 199 - i and 99 - i, mirroring the left and top
		// edges at i.
		assertEquals(light, img.getRGB(199 - i, 50), "right edge");
		assertEquals(light, img.getRGB(100, 99 - i), "bottom edge");
		assertEquals(dark, img.getRGB(10, i), "top edge before the title");
		assertEquals(dark, img.getRGB(190, i), "top edge after the title");
		// The title gap is measured from the width of the title in the border font: pixels at 17
		// and 22 + tw are still white, and the edge is drawn again by 26 + tw.
		int tw = pnl.getFontMetrics(pnl.getBorderFont()).stringWidth("Address");
		assertEquals(Color.white.getRGB(), img.getRGB(17, i), "top edge gap before the title");
		assertEquals(Color.white.getRGB(), img.getRGB(22 + tw, i), "top edge gap after the title");
		assertEquals(dark, img.getRGB(26 + tw, i), "top edge goes on");
		int intRed = 0;
		// The title is counted as drawn if more than 20 pixels in the top band, x from 20 to 99
		// and y below 2i, are exactly the font colour.
		for (int x = 20; x < 100; x++)
			for (int y = 0; y < 2 * i; y++)
				if (img.getRGB(x, y) == Color.red.getRGB())
					intRed++;
		assertTrue(intRed > 20, "title text drawn: " + intRed);

		pnl.setFrameVisible(false);
		img = paint(pnl);
		assertEquals(Color.white.getRGB(), img.getRGB(i, 50), "no frame");
		assertEquals(Color.white.getRGB(), img.getRGB(190, i), "no frame");
	}

	@Test
	void enablesAndDisablesChildren() {
		StructurePanel pnl = new StructurePanel();
		Button btn = new Button("OK");
		TextField txt = new TextField();
		pnl.add(btn);
		pnl.add(txt);
		// Disabling the panel must disable its children too, and enabling it must enable them
		// again.
		pnl.setEnabled(false);
		assertFalse(pnl.isEnabled() || btn.isEnabled() || txt.isEnabled());
		pnl.setEnabled(true);
		assertTrue(pnl.isEnabled() && btn.isEnabled() && txt.isEnabled());
	}
}
