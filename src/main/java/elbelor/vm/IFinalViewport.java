/*
 * Declares the state a cell's viewport carries: its study and series image models, view, series
 * and image indices, segmentation key, pixel spacing and slice thickness. It also declares
 * release, resize and fit hooks.
 */
package elbelor.vm;

import elbelor.cmn.SegKey;

public interface IFinalViewport {

	StudyModel getSmo();
	SeriesImageModel getSi(int sicnt);
	SeriesImageModel getCurrentSi();
	void setVpn(int vpn);
	void setSrn(int srn);
	/**
	 * Image indices are added rather than set, and the indexed getter below reads them back one by
	 * one.
	 */
	void addIin(int iin);
	int getVpn();
	int getSrn();
	int getIin();

	int getIin(int index);
	void setFitVertOnly(boolean vertOnly);
	boolean getFitVertOnly();

	SegKey getSegKey();
	void setSegKey(SegKey sk);
	boolean isMammous2Data();
	double getPixelSpacingX();
	double getPixelSpacingY();
	double getSliceThickness();
	void setPixelSpacingX(double sx);
	void setPixelSpacingY(double sy);
	void setSliceThickness(double st);

	void finalImpl_release();
	void finalImpl_resize(double w, double h, boolean newSize);
	void finalImpl_fit();
}
