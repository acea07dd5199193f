/*
 * Turns a BufferedImage into plain fields that Java serialization can write, and rebuilds an image
 * from them in getBi. Gray byte images keep one raw byte per pixel; any other type is first
 * converted to TYPE_INT_BGR and stored as packed ints, and getBi checks the saved type to pick the
 * matching array.
 */
package elbelor.img;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.Serializable;
import java.nio.ByteBuffer;

@SuppressWarnings("hiding")
public class SerializableBi implements Serializable {
	private static final long serialVersionUID = 1L;
 
	private int bw, bh;
	private int[] pxls = null;
    private byte[] pxls_byte = null;
	private int type;	
		
    public SerializableBi(BufferedImage bi) {
    	this.type = bi.getType();
    	this.bw = bi.getWidth();
    	this.bh = bi.getHeight();
    	if(type == BufferedImage.TYPE_BYTE_GRAY) {
    		ByteBuffer byteBuffer = ByteBuffer.allocate(bw * bh);
    		byte[] pixels = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
	        // A buffer longer than bw*bh would overflow the ByteBuffer, so only the bw by bh
	        // region is copied; a shorter one leaves trailing bytes zero.
	        if(pixels.length <= bw * bh) {
	        	byteBuffer.put(pixels);
	        } else {
	        	byteBuffer.put((byte[]) bi.getRaster().getDataElements(0, 0, bw, bh, null));
	        }
	        pxls_byte = byteBuffer.array();
    	}
    	else { // default TYPE_INT_BGR
    		bi = ImgProc.convert(bi, BufferedImage.TYPE_INT_BGR);
    		pxls = new int[bw*bh];
    		// With scansize bw, pixel (x, y) lands at index y*bw + x.
    		bi.getRGB(0, 0, bw, bh, pxls, 0, bw);
    	}
    }


	public BufferedImage getBi() {
		if(type == BufferedImage.TYPE_BYTE_GRAY) {
			BufferedImage bi = new BufferedImage(bw, bh, BufferedImage.TYPE_BYTE_GRAY);
			if (pxls_byte != null) {
				ByteBuffer byteBuffer = ByteBuffer.wrap(pxls_byte);
				byte[] pixels = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
		        byteBuffer.get(pixels);
		        // Both branches return a TYPE_INT_BGR image once pixels are restored.
		        bi = ImgProc.convert(bi, BufferedImage.TYPE_INT_BGR);
		    }
			return bi;
		}
		else { // default TYPE_INT_BGR
			BufferedImage bi = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_BGR);
			if (pxls != null) bi.setRGB(0, 0, bw, bh, pxls, 0, bw);
			return bi;
       	}
	}
}
