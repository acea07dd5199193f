/*
 * Copies a list of files into a second directory tree. Each file is read whole into a buffer
 * through an asynchronous file channel, and the read's completion handler writes that buffer to a
 * path made by swapping one directory name for another. Channels run on the thread pool created in
 * the constructor, so handlers finish out of order on pool threads. They report through the
 * synchronized endProc and errProc, which share the counters. Once finished files reach the total,
 * the listener's end is called and the pool is shut down. copy_one does a single file
 * synchronously instead.
 */
package elbelor.etc;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NioFileChannelsCopy {
	protected Logger						log         = LoggerFactory.getLogger(this.getClass());
	
	private INioFChsCopyListener	nioCpyLsner	= null;
	/**
	 * Carries a file's serial number, path, size, position and open channel into a completion
	 * handler, which uses it to close that channel and label results.
	 */
	public class MyAttachment {
		private int											sn			= 0;
		private Path										fpath		= null;
		private long										fsize		= 0;
		private long										fp			= 0;
		private AsynchronousFileChannel	afc			= null;		
		
		public int getSn() {
			return sn;
		}
		public Path getFpath() {
			return fpath;
		}
		public long getFsize() {
			return fsize;
		}
		public long getFp() {
			return fp;
		}
		public AsynchronousFileChannel getAfc() {
			return afc;
		}
		public MyAttachment(int sn, Path fpath, long fsize, long fp,
				AsynchronousFileChannel afc) {
			super();
			this.sn = sn;
			this.fpath = fpath;
			this.fsize = fsize;
			this.fp = fp;
			this.afc = afc;
		}
	}

	/**
	 * Callbacks for copy(): beg once before any file is submitted, run after each finished file
	 * with finished and total counts, err on each failure, cancel on interrupt, and end with the
	 * finished paths.
	 */
	public interface INioFChsCopyListener{
		void beg();
		void run(int endCnt, int totCnt, Path fpath);
		void err(String type, Path fpath, Throwable e);
		void cancel();
		void end(List<Path> endfs);
	}
	
	private ExecutorService esvc = null;
	/**
	 * Holds finished paths, including destinations that already existed and sources whose mapped
	 * path equals the source.
	 */
	private List<Path>			endfs	= new ArrayList<Path>();
	private List<Path>			errfs	= new ArrayList<Path>();
	
	public NioFileChannelsCopy() {
		// The pool is twice the processor count and also runs the channels' completion handlers;
		// once it is shut down, isAlive reports false.
		int cpuCnt = Runtime.getRuntime().availableProcessors();
		esvc = Executors.newFixedThreadPool(cpuCnt * 2);
		log.trace("NioFileChannelsCopy service is started... : tr-pool cnt = "+(cpuCnt * 2));
	}
	
	/**
	 * totCnt counts existing sources and drops by one on each error; endCnt rises per finished
	 * file. For example, 3 sources with one failed read end after 2 writes.
	 */
	int		totCnt			= 0;
	int		endCnt			= 0;
	
	
	public void copy(List<String> srsFiles, String replaceFrDirNm, String replaceToDirNm, boolean bOverwrite, INioFChsCopyListener nioCpyLsner) {
		this.nioCpyLsner = nioCpyLsner;

		List<Path> spaths = new ArrayList<Path>();
		for (String sf : srsFiles) {
			// A doubled dollar sign collapses to one; paths that do not exist are skipped and not
			// counted.
			sf = sf.replace("$$", "$");
			Path spath = Paths.get(sf);

			if(!spath.toFile().exists()) {
				continue;
			}
			
			spaths.add(spath);
			totCnt++;
		}

		// 원본이 하나도 없으면 short_sav 경로로 다시 찾음
		if(totCnt <= 0) {
			// This fallback runs only when no listed source exists. It retries each path with
			// Long_Sav replaced by Short_Sav, and maps from the short_sav directory name instead.
			replaceFrDirNm = replaceFrDirNm.replace("long_sav", "short_sav");
			for (String sf : srsFiles) {
				sf = sf.replace("$$", "$");
				sf = sf.replace("Long_Sav", "Short_Sav");
				Path spath = Paths.get(sf);

				if(!spath.toFile().exists()) {
					continue;
				}

				spaths.add(spath);
				totCnt++;
			}
		}
		
		if(totCnt <= 0) {
			// With nothing to copy, only err is called, with a null path; beg and end are never
			// reached.
			esvc.shutdown();
			log.trace("NioFileChannelsCopy.copy() : No Source Files!!! "+"NioFileChannelsCopy service has been terminated...");
			nioCpyLsner.err("NioFileChannelsCopy.copy() : No Source Files!!!", null, new Exception("NioFileChannelsCopy.copy() : No Source Files!!!"));
			return;
		}
		
		int							sn_				= 0;
		final String		replaceFrDirNm2	= replaceFrDirNm;
		nioCpyLsner.beg();
		
		for (Path spath : spaths) {
			// Checked before submitting each file; this clears the interrupt flag, calls cancel
			// instead of end and returns.
			if(Thread.interrupted()) {
				esvc.shutdown();
				nioCpyLsner.cancel();
				log.trace("NioFileChannelsCopy.copy cancelled");
				return;
			}
			// 이미 같은 이름의 타겟파일이 존재하면 건너뜀
			if(!bOverwrite) {
				String sspath = spath.toString();
				// Uppercasing both the path and the names makes the match ignore case, and the
				// destination string comes out uppercase. An existing destination counts as
				// finished, not as an error.
				String sdpath = sspath.toUpperCase().replace(replaceFrDirNm.toUpperCase(), replaceToDirNm.toUpperCase());
				Path dpath = Paths.get(sdpath);
				if(dpath.toFile().exists()) {
					endProc(sn_, "EXIST", dpath);
					continue;
				}
			}
			
			AsynchronousFileChannel	r_afc = null;
			try {
				r_afc = AsynchronousFileChannel.open(spath, EnumSet.of(StandardOpenOption.READ), esvc);
			} catch (IOException e1) {
				log.trace("AsynchronousFileChannel.open : "+ e1.getMessage());
				e1.printStackTrace();
				// A source that cannot be opened is reported as an error, which lowers totCnt so
				// the run can still complete.
				errProc(sn_++, "OPEN", spath, e1);
				continue;
			}

			long fsize = spath.toFile().length();
			MyAttachment r_atc = new MyAttachment(sn_, spath, fsize, 0, r_afc);

			// The buffer holds the whole file, and one read at offset 0 fills it. The read returns
			// at once; the rest of the copy happens in the handler.
			final ByteBuffer rbuf = ByteBuffer.allocate((int) fsize);
			r_afc.read(rbuf, 0, r_atc, new CompletionHandler<Integer, MyAttachment>() {
				@Override
				public void completed(Integer r, MyAttachment ra) {
					try {	ra.getAfc().close();} catch (IOException e1) {	log.trace("completed : "+ e1.getMessage()); e1.printStackTrace();	}

					String sspath = ra.getFpath().toString().toUpperCase();
					String sdpath = sspath.replace(replaceFrDirNm2.toUpperCase(), replaceToDirNm.toUpperCase());
					// An unchanged mapping would copy the file onto itself, so it is counted
					// finished without writing.
					if(!sspath.equals(sdpath)) {
						Path dpath = Paths.get(sdpath);

						// 필요하면 디렉토리 생성
						Path ddir = dpath.getParent();
						if(!ddir.toFile().exists())
							ddir.toFile().mkdirs();
						
						AsynchronousFileChannel	w_afc = null;
						try {
							// TRUNCATE_EXISTING makes the write replace any contents already at
							// the destination.
							w_afc = AsynchronousFileChannel.open(dpath, EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING), esvc);
						} catch (IOException e1) {
							log.trace("AsynchronousFileChannel.open : "+ e1.getMessage());
							e1.printStackTrace();
							errProc(ra.getSn(), "OPEN", dpath, e1);
							return;
						}
						// 파일복사 수행
						MyAttachment	w_atc	= new MyAttachment( ra.getSn(), dpath, ra.getFsize(), 0, w_afc);
						
						// set pos to START in order to write
						rbuf.flip();
						// After flip, the limit equals the bytes read, so the write covers exactly
						// that data from offset 0.
						w_afc.write(rbuf, 0, w_atc, new CompletionHandler<Integer, MyAttachment>() {
							@Override
							public void completed(Integer r, MyAttachment wa) {
								try {	wa.getAfc().close(); } catch (IOException e1) {	log.trace("AsynchronousFileChannel.write : completed : "+ e1.getMessage()); e1.printStackTrace(); }
								// A file counts as finished only here, after its write completes
								// and the channel is closed.
								endProc(wa.getSn(), "WRITE", wa.getFpath());
							}
							@Override
							public void failed(Throwable e, MyAttachment wa) {
								try {	wa.getAfc().close(); } catch (IOException e1) {	log.trace("AsynchronousFileChannel.write : failed : "+ e1.getMessage()); e1.printStackTrace(); }
								errProc(wa.getSn(), "WRITE", wa.getFpath(), e);
							}
						});
					} else {
						endProc(-1, "SAME", Paths.get(sspath));						
					}
				}
				@Override
				public void failed(Throwable e, MyAttachment ra) {
					errProc(ra.getSn(), "READ", ra.getFpath(), e);
					try {	ra.getAfc().close(); } catch (IOException e1) {	log.trace("AsynchronousFileChannel.read : failed : "+ e1.getMessage()); e1.printStackTrace(); }
				}
			});
			
			sn_++;
		}
	}

	/**
	 * Blocks on each Future and returns the destination path string. Returns null if the source is
	 * missing or any open, read or write fails. An existing destination is returned at once
	 * without copying.
	 */
	public String copy_one(String srsFile, String replaceFrDirNm, String replaceToDirNm, boolean bOverwrite) {
		String sspath = srsFile.toUpperCase();
		String sdpath = sspath.replace(replaceFrDirNm.toUpperCase(), replaceToDirNm.toUpperCase());
		Path dpath = Paths.get(sdpath);
		if(dpath.toFile().exists()) {
			return dpath.toString();
		}
		
		// Shuts the shared pool down, so the instance reports not alive afterwards; the channels
		// below pass no executor and use the default pool.
		esvc.shutdown();
		srsFile = srsFile.replace("$$", "$");
		Path spath = Paths.get(srsFile);
		
		if(!spath.toFile().exists()) {
			return null;
		}

		AsynchronousFileChannel r_afc = null;
		try {
			r_afc = AsynchronousFileChannel.open(spath);
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}

		long fsize = spath.toFile().length();

		ByteBuffer rbuf = ByteBuffer.allocate((int) fsize);
		Future<Integer> readResult = r_afc.read(rbuf, 0);

		try {
			readResult.get();
		} catch (Exception e) {
			e.printStackTrace();
			try {	r_afc.close(); } catch (IOException e1) {	e1.printStackTrace(); }
			return null;
		}

		rbuf.flip();

		// 필요하면 디렉토리 생성
		Path ddir = dpath.getParent();
		if(!ddir.toFile().exists())
		ddir.toFile().mkdirs();

		AsynchronousFileChannel	w_afc = null;
		try {
			// Created first because the channel is opened with WRITE only, which does not create
			// the file.
			if(!Files.exists(dpath)) {
				Files.createFile(dpath);
			}

			w_afc = AsynchronousFileChannel.open(dpath, StandardOpenOption.WRITE);
		} catch (IOException e1) {
			e1.printStackTrace();
			try {	r_afc.close(); } catch (IOException e2) {	e2.printStackTrace(); }
			return null;
		}

		// 파일복사 수행
		Future<Integer> writeResult = w_afc.write(rbuf, 0);

		try {
			writeResult.get();
		} catch (Exception e) {
			e.printStackTrace();
			try {	r_afc.close(); } catch (IOException e1) {	e1.printStackTrace(); }
			try {	w_afc.close(); } catch (IOException e1) {	e1.printStackTrace(); }
			return null;
		}

		try {	r_afc.close(); } catch (IOException e1) {	e1.printStackTrace(); }
		try {	w_afc.close(); } catch (IOException e1) {	e1.printStackTrace(); }
	
		return dpath.toString();
	}
		
	/**
	 * Synchronized because completion handlers call it from pool threads; when endCnt reaches
	 * totCnt, it calls end and shuts the pool down gracefully.
	 */
	public synchronized void endProc(int sn, String type, Path fpath) {
		endfs.add(fpath);
		
		endCnt++;
		if(nioCpyLsner != null) {
			nioCpyLsner.run(endCnt, totCnt, fpath);
			if(endCnt >= totCnt) {
				nioCpyLsner.end(endfs);
				exit(false);
			}
		}
	}
	
	/**
	 * Removes the failed file from the total instead of counting it. With totCnt 1, a single
	 * failure makes it 0, and end is called with whatever finished.
	 */
	public synchronized void errProc(int sn, String type, Path fpath, Throwable e) {
		errfs.add(fpath);
		totCnt--;

		log.trace("NioFileChannelsCopy ERR("+ type +") = "+ fpath.toString());
		if(nioCpyLsner != null) {
			nioCpyLsner.err(type, fpath, e);
			if(endCnt >= totCnt) {
				nioCpyLsner.end(endfs);
				exit(false);
			}
		}
	}
	
	/**
	 * Does nothing if the pool is already shut down. When forced, shutdownNow interrupts running
	 * tasks; otherwise queued work may finish.
	 */
	public void exit(boolean forced) {
		if(!esvc.isShutdown()) {
			if(forced)
				esvc.shutdownNow();
			else
				esvc.shutdown();
			log.trace("NioFileChannelsCopy service has been terminated...");
		}
	}
	
	/**
	 * A separate thread sleeps ms and then force-stops the pool; an interrupt only ends the wait
	 * early. For 1500, the log reads 1.5 seconds.
	 */
	public void setTimeout(final long ms) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				log.trace("This NioFileChannelsCopy service will exist after " + ms / 1000.0f + " seconds...");
				try {
					Thread.sleep(ms);
				} catch (InterruptedException e) {
					log.trace("setTimeout : "+ e.getMessage());
					e.printStackTrace();
				}
				exit(true);
			}
		}).start();
	}

	public boolean isAlive() {
		return !esvc.isShutdown();
	}
}
