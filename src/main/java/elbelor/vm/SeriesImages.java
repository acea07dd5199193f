/*
 * Holds the list of per-image series models in the inherited ts list and answers queries over it:
 * the first or center dataset and image, a thumbnail, lookups by series number or file path,
 * counts, and release of the loaded images. Most queries walk ts in its current order, so srCnt,
 * getSrn2Srinstuid and get1st give series-grouped answers only after sortSrIm has ordered the
 * list. Apart from clearImages, the methods use ts without a null check, so it must be set first,
 * either by the list constructor or by the parent class.
 */
package elbelor.vm;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.dcm.DcmDataSet;
import elbelor.img.ImgProc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeriesImages extends MyModelList<SeriesImageModel> {

  /**
   * Orders models by ascending series number; Collections.sort is stable, so images within one
   * series keep their relative order.
   */
  public class SrImSortAsc implements Comparator<SeriesImageModel> {
    @Override
    public int compare(SeriesImageModel m1, SeriesImageModel m2) {
      int n1 = m1.getSrsno();
      int n2 = m2.getSrsno();
      return n1 < n2 ? -1 : n1 > n2 ? 1 : 0;
    }
  }

  /**
   * Plain ascending order for Integer values; the comparison unboxes both values, so a null
   * element would throw.
   */
  public class NumberSort implements Comparator<Integer> {
    @Override
    public int compare(Integer n1, Integer n2) {
      return n1 < n2 ? -1 : n1 > n2 ? 1 : 0;
    }
  }

  protected Logger log = LoggerFactory.getLogger(getClass());

  public SeriesImages() {}

  public SeriesImages(List<SeriesImageModel> imos) {
    // Adopts the caller's list as ts without copying, so del and sortSrIm act on that same list.
    ts = imos;
  }

  // ::::::::::::::::::::::::::::::::::;
  // dispose
  // ::::::::::::::::::::::::::::::::::;
  public void clearImages() {
    if (ts == null) return;
    Iterator<SeriesImageModel> itr = ts.iterator();
    while (itr.hasNext()) {
      SeriesImageModel m = itr.next();
      // Null entries are skipped rather than failing the whole release pass.
      if (m == null) continue;
      BufferedImage bi = m.getBi();
      if (bi != null) {
        bi.getGraphics().dispose();
        // The DICOM image is dropped only for models that had a buffered image; getDcmImgs may
        // later return null entries for these models.
        m.setDcmImg(null);
      }
    }
  }

  // ::::::::::::::::::::::::::::::::::;
  // get by uid
  // ::::::::::::::::::::::::::::::::::;
  @Override
  public synchronized SeriesImageModel get(String uid) {
    log.warn("not implemented.");
    return null;
  }

  // ::::::::::::::::::::::::::::::::::;
  // del by uid
  // ::::::::::::::::::::::::::::::::::;
  @Override
  public synchronized void del(String uid) {
    Iterator<SeriesImageModel> itr = ts.iterator();
    while (itr.hasNext()) {
      SeriesImageModel tmp = itr.next();
      if (tmp.getSrsinstuid().equals(uid)) {
        // Only the first model with a matching series instance UID is removed, and the break
        // prevents the iterator from advancing over a list that was changed behind its back.
        ts.remove(tmp);
        break;
      }
    }
  }

  // ::::::::::::::::::::::::::::::::::;
  // get 1st in list
  // ::::::::::::::::::::::::::::::::::;
  public SeriesImageModel get1st() {
    return (!ts.isEmpty()) ? ts.get(0) : null;
  }

  public DcmDataSet get1stDs() {
    return (!ts.isEmpty()) ? ts.get(0).getDs() : null;
  }

  public BufferedImage get1stBi() {
    return (!ts.isEmpty()) ? ts.get(0).getBi() : null;
  }

  public DcmDataSet getCenterDs() {
    if (ts.isEmpty()) {
      return null;
    } else {
      // Picks the middle index, for example size 4 gives index 2 and size 1 gives index 0; the
      // clamp keeps the index inside 0..size-1.
      int centerIdx = Math.max(0, Math.min(ts.size() - 1, ts.size() / 2));
      return ts.get(centerIdx).getDs();
    }
  }

  public List<SeriesImageModel> getSims() {
    return ts;
  }
  // ::::::::::::::::::::::::::::::::::;
  // get summary
  // ::::::::::::::::::::::::::::::::::;
  public BufferedImage getThumbnail() {
    // create thumbnail image
    BufferedImage thumb = null;
    if (!ts.isEmpty()) {
      BufferedImage bi = ts.get(0).getBi();
      if (bi != null) {
        // The first model's image stands for the whole series; 160 by 140 and the grey (50,50,50)
        // are passed straight to ImgProc.copyImage.
        thumb = ImgProc.copyImage(bi, 160.0, 140.0, new Color(50, 50, 50));
      }
    }
    return thumb;
  }

  public List<DicomImage> getDcmImgs(int srn, Enums.MGViewPosition type) {
    List<DicomImage> dcmImgs = new ArrayList<DicomImage>();
    Iterator<SeriesImageModel> itr = ts.iterator();
    while (itr.hasNext()) {
      SeriesImageModel m = itr.next();
      // Both the series number and the view position must match; the enum values are compared by
      // identity.
      if (m.getSrsno() == srn && m.getmgViewPosition() == type) {
        dcmImgs.add(m.getDcmImg());
      }
    }
    return dcmImgs;
  }

  public BufferedImage getBi(int idx) {
    return ts.get(idx).getBi();
  }

  // ::::::::::::::::::::::::::::::::::;
  // get
  // ::::::::::::::::::::::::::::::::::;

  public String getSrn2Srinstuid(int srn) {
    String srsinstuid = null;
    Iterator<SeriesImageModel> itr = ts.iterator();
    while (itr.hasNext()) {
      SeriesImageModel m = itr.next();
      // Returns the UID of the first model in list order with this series number, or null when
      // none has it.
      if (m.getSrsno() == srn) {
        srsinstuid = m.getSrsinstuid();
        break;
      }
    }
    return srsinstuid;
  }

  public List<Integer> getSrnLst() {
    // The set removes repeated series numbers before sorting, so models numbered 3, 1, 3 give [1,
    // 3].
    Set<Integer> srSet = new HashSet<Integer>();
    Iterator<SeriesImageModel> itr = ts.iterator();
    while (itr.hasNext()) {
      SeriesImageModel m = itr.next();
      srSet.add(m.getSrsno());
    }
    List<Integer> srLst = new ArrayList<Integer>(srSet);
    srLst.sort(new NumberSort());
    return srLst;
  }

  public boolean hasMultiSeqInOneFile(String fpath) {
    int n = 0;
    Iterator<SeriesImageModel> itr = ts.iterator();
    while (itr.hasNext()) {
      SeriesImageModel m = itr.next();
      // Counts how many models share this file path; more than one means a single file supplied
      // several entries.
      if (m.getFpath().equals(fpath)) n++;
    }
    return n > 1;
  }

  public int imCnt() {
    return ts.size();
  }

  public int srCnt() {
    int n = 0;
    Iterator<SeriesImageModel> itr = ts.iterator();
    int sr = -1;
    while (itr.hasNext()) {
      SeriesImageModel m = itr.next();
      // Counts runs of equal series numbers, not distinct values: the order 1, 1, 2, 1 gives 3,
      // while the sorted order 1, 1, 1, 2 gives 2.
      if (m.getSrsno() != sr) {
        sr = m.getSrsno();
        n++;
      }
    }
    return n;
  }

  public void sortSrIm() {
    Collections.sort(ts, new SrImSortAsc());
  }

}
