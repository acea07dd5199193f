/*
 * Models one node of a breast ultrasound report layout tree: each item has a type, display
 * properties, optional DICOM images and child items that link back through parent. Layout code can
 * ask a node whether it has anything to show (isValid, which recurses into the children). It can
 * also ask for its indentation summed over its ancestors, its composed text, a named descendant,
 * or a map of the additional text of every node in the subtree.
 */
package elbelor.rpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringJoiner;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import elbelor.cmn.DicomImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 브래스트 초음파 리포트 구성 요소 클래스
 */
public class RMItem {
	/**
	 * isValid judges BREASTIMAGE, IMAGE and CONTEXT by their own type; any other type counts as
	 * valid only through a valid child.
	 */
	public enum Type {
		UNKNOWN, // 알수없음
		BREASTIMAGE, // 브래스트 쉐마틱 이미지로 리포트 레이아웃중 Title(리포트 타이틀) 상태정보출력 이미지
		IMAGE, // 데이터 이미지
		LABEL, // 레이블
		CONTEXT, // 콘텍스트
		BLANK, // 빈 텍스트
		CONTAINER, // 컨테이너
		TABLE_COL4, // 테이블 4개 
		COLUMN_2
	}

	protected Logger log = LoggerFactory.getLogger(getClass());

	public StringProperty item_name = new SimpleStringProperty("");// 아이템명
	public ObjectProperty<Type> itemType = new SimpleObjectProperty<Type>(Type.UNKNOWN);// 아이템타입
	public BooleanProperty visible = new SimpleBooleanProperty(true);// 화면표시
	public IntegerProperty indent = new SimpleIntegerProperty(0);// 들여쓰기
	public StringProperty prefix = new SimpleStringProperty("");//prefix
	public StringProperty empty = new SimpleStringProperty("");// 빈값
	public StringProperty text = new SimpleStringProperty("");// 내용
	public StringProperty additional_text = new SimpleStringProperty("");// 추가 텍스트
	public ObjectProperty<Font> font = new SimpleObjectProperty<Font>(
	        Font.font("NanumGothic", FontWeight.NORMAL,FontPosture.REGULAR,18)); // 폰트
	public ObjectProperty<Pos> align = new SimpleObjectProperty<Pos>(Pos.CENTER_LEFT);// 폰트정렬

	protected final double BLANK_HEIGHT = 10;

	/**
	 * Set by addChild; null marks the root and ends the walk in totalIndent.
	 */
	RMItem parent = null;
	List<RMItem> children = new LinkedList<RMItem>();

	protected List<DicomImage> images = new ArrayList<>();

	public RMItem(Type type, String name) {
		item_name.set(name);
		itemType.set(type);
		// BLANK spacer items get a 10-point font instead of the default 18.
		if(type==Type.BLANK) {
		    font.set(Font.font("NanumGothic", FontWeight.NORMAL, 10));
		}
	}

	/**
	 * Adds the indent of every ancestor to this one: indent 2 under a parent with 1 and a root
	 * with 0 gives 3.
	 */
	public int totalIndent() {
		int indent = this.indent.get();
		RMItem p = parent;
		while (p != null) {
			indent += p.indent.get();
			p = p.parent;
		}
		return indent;
	}

	/**
	 * Skips null items and items that isValid rejects, so empty sections never enter the tree.
	 */
	public void addValidChild(RMItem item, Boolean bShowEmptyString) {
		if (item == null)
			return;
		if (item.isValid(bShowEmptyString) == false)
			return;
		addChild(item);
	}

	/**
	 * Links in both directions so totalIndent can walk upward; the item is not removed from any
	 * earlier parent.
	 */
	public void addChild(RMItem item) {
		item.parent = this;
		children.add(item);
	}

	public Boolean hasChild() {
		if (children.size() > 0)
			return true;
		return false;
	}

	/**
	 * An invisible item fails at once, even if it has valid children. A visible item is valid if
	 * any child is; otherwise BREASTIMAGE always passes, IMAGE needs images, and CONTEXT needs
	 * text, images, non-blank additional text, or a non-empty placeholder when bShowEmptyString is
	 * true.
	 */
	public Boolean isValid(Boolean bShowEmptyString) {

		if (visible.get() == false)
			return false;

		// children 하위 노드가 존재하는 경우
		if (hasChild()) {
			for (RMItem childCont : children) {

				if (childCont.isValid(bShowEmptyString))
					return true;
			}
			// 유효한 하위 항목이 없으면 자기 자신의 타입으로 판단한다.
		}
		if (itemType.get() == Type.BREASTIMAGE)
			// Breast Image는 visible true 만 체크한다.
			return true;

		if (itemType.get() == Type.IMAGE) {
			if (images.size() != 0)
				return true;
		}
		if (itemType.get() == Type.CONTEXT) {
			if (text.get().isEmpty() == false)
				return true;
			if (images.size() != 0)
				return true;
			// The placeholder counts only when the caller asks for empty strings to be shown.
			if (bShowEmptyString && empty.get().isEmpty() == false)
				return true;
			if(additional_text.get().isBlank() == false)
			    return true;
		}
		assert(itemType.get() == Type.UNKNOWN ||itemType.get() == Type.LABEL || itemType.get() == Type.CONTEXT
		        || itemType.get() == Type.BLANK || itemType.get() == Type.CONTAINER|| itemType.get() == Type.TABLE_COL4 || itemType.get() == Type.COLUMN_2);

		return false;
	}

	// 이미지 설정
	public void setImages(List<DicomImage> imgs) {
		// Keeps the given list itself, so later changes to that list are seen here.
		this.images = imgs;
	}

	// 이미지 추가
	public void addImage(DicomImage img) {
		this.images.add(img);
	}

	// 이미지 목록
	public List<DicomImage> getImages() {
		return this.images;
	}
	
	/**
	 * Falls back to the empty placeholder when text is empty. Prefix "Size: ", text "12 mm" and
	 * additional " (L)" give "Size: 12 mm (L)"; with neither text nor placeholder the result is ""
	 * and the prefix is dropped.
	 */
	public String getText() {
		StringBuilder sb = new StringBuilder();
		if(text.get().isEmpty() && empty.get().isEmpty()==false) {
			sb.append(prefix.get());
			sb.append(empty.get());
			sb.append(additional_text.get());
		}else if(text.get().isEmpty()) {
			return "";
		}else {
			sb.append(prefix.get());
			sb.append(text.get());
			sb.append(additional_text.get());
		}
		return sb.toString();
	}
	
	/**
	 * Same as getText, but without the additional text.
	 */
	public String getOriginalText() {
	    StringBuilder sb = new StringBuilder();
	    if(text.get().isEmpty() && empty.get().isEmpty()==false) {
	        sb.append(prefix.get());
	        sb.append(empty.get());
	    }else if(text.get().isEmpty()) {
	        return "";
	    }else {
	        sb.append(prefix.get());
	        sb.append(text.get());
	    }
	    return sb.toString();
	}
	/**
	 * Depth-first, pre-order search: returns the first node whose name matches, starting with this
	 * one, or null.
	 */
	RMItem find(String item_name) {
		if (this.item_name.get().compareTo(item_name) == 0)
			return this;
		if (hasChild()) {
			for (RMItem child : children) {
				RMItem ret = child.find(item_name);
				if (ret != null)
					return ret;
			}
		}
		return null;
	}
	
	/**
	 * Maps item name to additional text for this node and all its descendants; when names repeat,
	 * the entry added last overwrites earlier ones. A child subtree that reuses this node's name
	 * is logged and trips the assertion when assertions are enabled.
	 */
	public HashMap<String, String> getAdditionalText() {
		HashMap<String,String> additional = new HashMap<String, String>();
		additional.put(item_name.get(), additional_text.get());
		if (hasChild()) {
			for (RMItem child : children) {
				HashMap<String,String> childadditional = child.getAdditionalText();
				if(childadditional.containsKey(item_name.get())) {
					log.trace("item name이 중복됩니다. " + item_name.get());
					assert(false);
				}
				additional.putAll(childadditional);
			}
			return additional;
		}
		return additional;
	}

	@Override
	public String toString()
	{
	  StringJoiner sj = new StringJoiner(", ");

	  sj.add("Type:" + itemType.get().toString());
	  sj.add("Name:" + item_name.get());

	  return sj.toString();
	}

	
}
