/*
 * Samples the JVM heap total and free sizes each time the timer runs it, keeps them for the
 * getters and forwards them to an optional listener.
 */
package elbelor.etc;

import java.util.TimerTask;

public class HeapSizeTmChk extends TimerTask  {
	
	private long heapSz = 0;
	private long freeSz = 0;
	
	public long getHeapSz() { return heapSz; };
	public long getFreeSz() { return freeSz; };
	public long getUsageSz() { return heapSz - freeSz; };
	
	/**
	 * Returns a fraction from 0 to 1, not a percentage, e.g. 0.25 when a quarter is used; 0 before
	 * the first run.
	 */
	public double getUsagePercent() {
		if(0 == getHeapSz()) return 0;

		return ((double)getUsageSz()) / ((double)getHeapSz());	
	}
	
	IHeapSizeTmChkListener lsnr = null;
	
	public void setListener(IHeapSizeTmChkListener lsnr) {
		this.lsnr = lsnr;
	}
	@Override
	public void run() {
		heapSz = Runtime.getRuntime().totalMemory();
		freeSz = Runtime.getRuntime().freeMemory();
		
		String.format("heap : %.02f(MB), ",  (float) heapSz/(float)(1024 * 1000));	
		String.format("usage : %.02f(MB), ", (float) (heapSz-freeSz)/(float)(1024 * 1000));	
		String.format("free : %.02f(MB), ",  (float) freeSz/(float)(1024 * 1000));
		
		if(null != lsnr) {
			lsnr.onCheck(heapSz, heapSz - freeSz, freeSz);
		}
	}
	
	public interface IHeapSizeTmChkListener {
		public void onCheck(long heapSize, long usedSize, long freeSize);
	}
}
