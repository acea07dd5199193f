/*
 * Tracks a cursor over a list of items laid out as a grid tw tiles wide and th tiles high. It
 * derives the page, row and in-page position from that cursor, and moves the cursor by item, row
 * or page while keeping it inside the list.
 */
package elbelor.etc;

import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TilePaging {
	protected Logger	log	= LoggerFactory.getLogger(this.getClass());

	// 타일 사이즈
	private int		tw			= 1;			// 타일 가로 수
	private int		th			= 1;			// 타일 세로 수

	// 아이템 정보
	private int		itemCur	= 0;			// 0, 1, 2, ...
	private int		itemCnt	= 0;

	// 디버깅을 위함
	private boolean	bEnableLog	= false;
	
	public TilePaging() {
	}
	public TilePaging(int w, int h) {
		tw = w;
		th = h;
	}
	
	public void setTile(int w, int h) {
		tw = w;
		th = h;
	}
	public int getTileW() {
		return tw;
	}
	public int getTileH() {
		return th;
	}
	public int getTileCnt() {
		// A zero-sized layout counts as one tile, so the page arithmetic never divides by zero.
		return (tw * th) == 0 ? 1 : (tw * th);
	}
	public int getTileCur() {
		return itemCur % getTileCnt(); 
	}

	public int getScrollCur() {	// current tile's n base row
		// With tw 3, item 4 gives (4+2)/3 = 2 and item 0 gives 0.
		return (itemCur + tw - 1) / tw;
	}
	public int getScrollCnt() {	// max scroll num
		return (itemCnt + tw - 1) / tw;
	}
	
	public void setItemCnt(int n, int cur) {
		itemCnt = n;
		// A negative cur keeps the current cursor, which is not checked against the new count.
		if(cur >= 0)
			itemCur = cur;	
	}
	public void setItemCur(int n) {
		itemCur = n;
	}
	public int getItemCur() {
		return itemCur;
	}
	public void incItemCur() {
		if(itemCur < itemCnt - 1)
			itemCur++;
	}
	public void decItemCur() {
		if(itemCur > 0)
			itemCur--;
	}
	public int getItemCnt() {
		return itemCnt;
	}
	public int getItemBeg() {
		return (getPageCur() - 1) * getTileCnt();
	}
	public int getPageCur() {
		return itemCur / getTileCnt() + 1;
	}
	public int getPageCnt() {
		// At least 1, so an empty list still has one page; 14 items on a 3x2 layout give 13/6+1 =
		// 3 pages.
		return Math.max( 1,  (itemCnt - 1) / getTileCnt() + 1 );
	}
	public boolean isLastPage() {
		return getPageCur() == getPageCnt();
	}
	public int getPageHasItemCnt() {
		if(isLastPage()) {
			// 마지막 페이지가 꽉 찬 경우 나머지는 0 이므로 타일 수를 반환
			int rem = itemCnt % getTileCnt();
			// On that layout, the last page holds 14 % 6 = 2 items; with no items this returns 0.
			return (rem == 0 && itemCnt > 0) ? getTileCnt() : rem;
		}
		else
			return getTileCnt();
	}
	
	public void setTileCurInPage(int n) {
		// n is the offset within the current page; the result is clamped to the list, which with
		// no items leaves -1.
		itemCur = getItemBeg() + n;
		
		// 0 <= itemCur < itemCnt 로 보장
		if(itemCur < 0) {
			itemCur = 0;
		} else if(itemCur >= itemCnt) {
			itemCur = itemCnt - 1;
		}
	}
	
	public void dn() {
		if(bEnableLog)
			log.trace("before dn : {}", toString());

		int	inc = Math.max(1, tw);
		// When the row below has no item at this column, the cursor stays where it is.
		if(getItemCur() + inc < getItemCnt()) {		
			itemCur += inc;
		}
		if(bEnableLog)
			log.trace("after dn : {}", toString());
	}

	public void up() {
		if(bEnableLog)
			log.trace("before up : {}", toString());

		int	inc = Math.max(1, tw);
		if(getItemCur() - inc >= 0) {
			itemCur -= inc;
		}

		if(bEnableLog)
			log.trace("after up : {}", toString());
	}

	public void pgDn() {
		if(bEnableLog)
			log.trace("before pgDn : {}", toString());

		int	inc		= Math.max(1, getTileCnt());
		int	incrow	= Math.max(1, tw);
		// Moves a whole page when that stays inside the list, otherwise one row. On a 3x2 layout
		// with 14 items, item 7 goes to 13 while item 9 goes to 12.
		if(getItemCur() + inc < getItemCnt()) {		
			itemCur += inc;
		} else {
			if(getItemCur() + incrow < getItemCnt()) {		
				itemCur += incrow;
			}
		}
		if(bEnableLog)
			log.trace("after pgDn : {}", toString());
	}
	
	public void pgUp() {
		if(bEnableLog)
			log.trace("before pgUp : {}", toString());
		
		int	inc		= Math.max(1, getTileCnt());
		int	incrow	= Math.max(1, tw);
		// Past the first page, the cursor goes back a full page, clamped to 0; on the first page,
		// it moves up one row only if that row exists.
		if(getPageCur() > 1) {
			itemCur -= inc;
			if(itemCur < 0) {
				itemCur = 0;
			}
		} else {
			if(getItemCur() - incrow >= 0) {
				itemCur -= incrow;
			}
		}

		if(bEnableLog)
			log.trace("after pgUp : {}", toString());
	}
	
	public void home() {
		itemCur = 0;
	}
	
	public void end() {
		// On an empty list this sets -1.
		itemCur = getItemCnt() - 1;
	}


	
	@Override public String toString() {
		StringJoiner sj = new StringJoiner(", ");
		sj.add("Layout: "+ Integer.toString(tw) +"x"+ Integer.toString(th));
		sj.add("Item: "+ Integer.toString(itemCur) +"/"+ Integer.toString(itemCnt));
		sj.add("Tile: "+ Integer.toString(getTileCur()) +"/"+ Integer.toString(getTileCnt()));
		sj.add("Scroll: "+ Integer.toString(getScrollCur()) +"/"+ Integer.toString(getScrollCnt()));
		sj.add("Page: "+ Integer.toString(getPageCur()) +"/"+ Integer.toString(getPageCnt()));
		sj.add("isLastPage:"+ (isLastPage() ? "Y" : "N"));
		
		return sj.toString();
	}
}
