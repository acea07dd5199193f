// Stand-in replacement for the dcm4che class org.dcm4che3.image.PaletteColorModel,
// written from the project's callers (not from dcm4che sources).
package org.dcm4che3.image;

import java.awt.image.ColorModel;

/**
 * Color model of PALETTE COLOR images. The project only tests images with
 * instanceof; nothing in this stand-in decodes images, so no instance exists.
 */
public abstract class PaletteColorModel extends ColorModel {

	protected PaletteColorModel(int bits) {
		super(bits);
	}
}
