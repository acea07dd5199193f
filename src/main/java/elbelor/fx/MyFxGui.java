/*
 * Static helpers for JavaFX screens: building and restyling labels and buttons, placing nodes in
 * an AnchorPane, drawing text with a blurred shadow, sizing and placing stages across monitors,
 * measuring wrapped text, copying table rows to the clipboard and picking colours. The methods
 * share no state apart from the logger and constants, so each can be called on its own. The
 * multi-line text routines measure lines first and then create nodes from those numbers. All of
 * them create or change scene-graph objects, so they belong on the JavaFX application thread.
 */
package elbelor.fx;

import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextBoundsType;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import elbelor.geom.Pt;
import elbelor.geom.Rc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
GUI関係のメソッド群
 */
public class MyFxGui {

	/**
	 * Only shadowMultilineText and calcHeight log, at trace level, when they skip input or when
	 * the word-by-word line count is larger than the width estimate.
	 */
	protected static Logger log = LoggerFactory.getLogger(MyFxGui.class);

	/**
	 * setupStageLocation uses these two sizes for a stage that is not maximised.
	 */
	static public final int WIN_WIDTH_MIN = 640; // ウィンドウの最小幅
	static public final int WIM_HEIGHT_MIN = 480; // ウィンドウの最小高さ

	/**
     * ケリーの色一覧
     */
	private final static Color[] KELLY_COLORS = {
			Color.web("0xFF6800"),Color.web("0x007D34"),Color.web("0xCEA262"),Color.web("0xA6BDD7"),Color.web("0x7F180D")
			,Color.web("0x93AA00"),Color.web("0xC10020"),Color.web("0x817066"),Color.web("0x803E75"),Color.web("0xF6768E")
			,Color.web("0x00538A"),Color.web("0xFF7A5C"),Color.web("0x53377A"),Color.web("0xFF8E00"),Color.web("0xB32851")
			,Color.web("0xF4C800"),Color.web("0x593315"),Color.web("0xF13A13"),Color.web("0x232C16"),Color.web("0xFFB300") };

	/**
	 * シーンの切替処理<br>
	 * <br>
	 * [処理概要]<br>
	 *  ・ステージのサイズを退避<br>
	 *  → 画面の切替<br>
	 *  → ステージのサイズを回復<br>
	 *
	 * @[パラメータ] stg : ステージ<br>
	 * @[パラメータ] scn : シーン<br>
	 */
	static public void sceneChange(Stage stg, Scene scn) {
		// The stage's size is saved before the scene is swapped, because sizeToScene resizes the
		// window to the new scene's preferred size.
		double old_stg_w = stg.getWidth();
		double old_stg_h = stg.getHeight();
		stg.setScene(scn);
		// sizeToScene runs first and the saved width and height are applied afterwards, so the
		// window keeps the size the user had rather than the new scene's preferred size.
		stg.sizeToScene();
		stg.setWidth(old_stg_w);
		stg.setHeight(old_stg_h);
	}

	/**
	 * Label生成メソッド<br>
	 * <br>
	 * [処理概要]<br>
	 *  ・入力パラメータに応じたプロパティの設定<br>
	 *  → オブジェクトを返す<br>
	 * @[パラメータ] imgurl : 画像のURL<br>
	 * @[パラメータ] text : 表示テキスト<br>
	 * @[戻り値] Label : ラベル<br>
	 */
	static public Label makeLabel(URL imgurl,String text) {

		// アイコン付きテキスト
		Label lbl = new Label(text);
		// With mnemonic parsing off, an underscore in the text is shown as written instead of
		// marking a keyboard shortcut.
		lbl.setMnemonicParsing(false);
		lbl.setContentDisplay(ContentDisplay.TOP);	// 画像↓テキスト

		// With a null URL the label gets no graphic. In setLabel this also means any graphic set
		// earlier stays in place.
		if ( imgurl != null ) {
			ImageView iv = new ImageView(imgurl.toString());
			// The image is stretched to the node's size instead of keeping its ratio. Picking on
			// bounds lets clicks on transparent pixels of the icon still count.
			iv.setPreserveRatio(false);
			iv.setPickOnBounds(true);
			lbl.setGraphic(iv);
		}

		return lbl;
	}

	static public void setLabel(Label lbl,URL imgurl,String text) {

		// アイコン付きテキスト
		lbl.setText(text);
		lbl.setMnemonicParsing(false);
		lbl.setContentDisplay(ContentDisplay.TOP);	// 画像↓テキスト

		if ( imgurl != null ) {
			ImageView iv = new ImageView(imgurl.toString());
			iv.setPreserveRatio(false);
			iv.setPickOnBounds(true);
			lbl.setGraphic(iv);
		}

	}


	/**
	 * ボタン生成メソッド<br>
	 * <br>
	 * [処理概要]<br>
	 *  ・入力パラメータに応じたプロパティの設定<br>
	 *  → オブジェクトを返す<br>
	 * @[パラメータ] imgurl : 画像のURL<br>
	 * @[パラメータ] text : 表示テキスト<br>
	 * @[パラメータ] w : 幅<br>
	 * @[パラメータ] h : 高さ<br>
	 *
	 * @[戻り値] Button : ボタン<br>
	 */
	static public Button makeButton(URL imgurl,String text,double w,double h) {

		// アイコン付きテキスト
		Button btn = new Button(text);
		// The preferred size is applied before the width listener is added, so the first layout
		// pass already decides whether the caption is shown.
		btn.setPrefWidth(w);
		btn.setPrefHeight(h);
		btn.setMnemonicParsing(false);
		btn.setContentDisplay(ContentDisplay.TOP);	// 画像↓テキスト
		// The icon-above-text layout is kept only when both an image and non-empty text are given.
		// Otherwise the single item is centred.
		if ( imgurl == null || text == null || text.isEmpty() )
			btn.setContentDisplay(ContentDisplay.CENTER);

		if ( imgurl != null ) {
			ImageView iv = new ImageView(imgurl.toString());
			iv.setPreserveRatio(false);
			iv.setPickOnBounds(true);
			btn.setGraphic(iv);
		}

		// リサイズ
		btn.widthProperty().addListener((obs, oldWidth, newWidth) -> {
            double buttonWidth = newWidth.doubleValue();
            // The listener captured the original text, so below 70 pixels only the icon is left,
            // and widening again puts that text back. For example, at width 60 the text is null,
            // and at 80 the caption returns. A later setText call is overwritten on the next width
            // change.
            btn.setText((buttonWidth >= 70) ? text : null);
		});

		return btn;
	}

	/**
	 * Works like makeButton, including the 70 pixel caption rule, but leaves mnemonic parsing at
	 * its default, so underscores in the text may be treated as shortcut markers.
	 */
	static public ToggleButton makeToggleButton(URL imgurl,String text,double w,double h) {

		// アイコン付きテキスト
		ToggleButton btn = new ToggleButton(text);
		btn.setPrefWidth(w);
		btn.setPrefHeight(h);
		btn.setContentDisplay(ContentDisplay.TOP);	// 画像↓テキスト

		if ( imgurl == null || text == null || text.isEmpty() )
			btn.setContentDisplay(ContentDisplay.CENTER);

		if ( imgurl != null ) {
			ImageView iv = new ImageView(imgurl.toString());
			iv.setPreserveRatio(false);
			iv.setPickOnBounds(true);
			btn.setGraphic(iv);
		}

		// リサイズ
		btn.widthProperty().addListener((obs, oldWidth, newWidth) -> {
            double buttonWidth = newWidth.doubleValue();
            btn.setText((buttonWidth >= 70) ? text : null);
		});

		return btn;
	}

	/**
	 * トグルスプリットメニューボタン生成メソッド<br>
	 * <br>
	 * [処理概要]<br>
	 *  ・入力パラメータに応じたプロパティの設定<br>
	 *  → オブジェクトを返す<br>
	 * @[パラメータ] imgurl : 画像のURL<br>
	 * @[パラメータ] text : 表示テキスト<br>
	 * @[パラメータ] w : 幅<br>
	 * @[パラメータ] h : 高さ<br>
	 *
	 * @[戻り値] ToggleSplitMenuButton : スプリットボタン<br>
	 */
	static public MyFxToggleSplitMenuButton makeToggleSplitMenuButton(URL imgurl,String text,double w,double h) {

		// The text is set after construction instead of through a constructor, and alignment is
		// forced to centre. The rest follows the same image, layout and resize rules as
		// makeButton.
		MyFxToggleSplitMenuButton btn = new MyFxToggleSplitMenuButton();
		btn.setText(text);
		btn.setPrefWidth(w);
		btn.setPrefHeight(h);
		btn.setAlignment(Pos.CENTER);
		btn.setContentDisplay(ContentDisplay.TOP);	// 画像↓テキスト

		if ( imgurl == null || text == null || text.isEmpty() )
			btn.setContentDisplay(ContentDisplay.CENTER);

		if ( imgurl != null ) {
			ImageView iv = new ImageView(imgurl.toString());
			iv.setPreserveRatio(false);
			iv.setPickOnBounds(true);
			btn.setGraphic(iv);
		}

		// リサイズ
		btn.widthProperty().addListener((obs, oldWidth, newWidth) -> {
            double buttonWidth = newWidth.doubleValue();
            btn.setText((buttonWidth >= 70) ? text : null);
		});

		return btn;
	}


	/**
	 * ボタン設定処理<br>
	 * <br>
	 * [処理概要]<br>
	 *  ・入力パラメータに応じたプロパティの設定<br>
	 * @[パラメータ] imgurl : 画像のURL<br>
	 * @[パラメータ] text : 表示テキスト<br>
	 * @[パラメータ] w : 幅<br>
	 * @[パラメータ] h : 高さ<br>
	 * @[パラメータ] imagewidth : 画像の幅<br>
	 * @[パラメータ] imageheight : 画像の高さ<br>
	 */
	static public void setButton(Button btn,URL imgurl,String text,double w,double h,double imagewidth,double imageheight) {

		// A null button is ignored. Unlike the make methods, no width listener is added, so the
		// caption is never hidden on resize.
		if (btn==null) return;

		btn.setText(text);
		btn.setPrefWidth(w);
		btn.setPrefHeight(h);
		btn.setMnemonicParsing(false);
		btn.setAlignment(Pos.CENTER);
		btn.setContentDisplay(ContentDisplay.TOP);	// 画像↓テキスト

		if ( imgurl == null || text == null || text.isEmpty() )
			btn.setContentDisplay(ContentDisplay.CENTER);

		if ( imgurl != null ) {
			ImageView iv = new ImageView(imgurl.toString());
			iv.setPreserveRatio(false);
			iv.setPickOnBounds(true);
			// Only this overload gives the icon a fixed fit size. The other setButton keeps the
			// image's own size.
			iv.setFitWidth(imagewidth);
			iv.setFitHeight(imageheight);
			btn.setGraphic(iv);
		}

	}

	/**
	 * ボタン設定処理<br>
	 * <br>
	 * [処理概要]<br>
	 *  ・入力パラメータに応じたプロパティの設定<br>
	 * @[パラメータ] imgurl : 画像のURL<br>
	 * @[パラメータ] text : 表示テキスト<br>
	 * @[パラメータ] w : 幅<br>
	 * @[パラメータ] h : 高さ<br>
	 */
	static public void setButton(Button btn,URL imgurl,String text,double w,double h) {

		// Same as the overload above but without a fit size for the image.
		if (btn==null) return;

		btn.setText(text);
		btn.setPrefWidth(w);
		btn.setPrefHeight(h);
		btn.setMnemonicParsing(false);
		btn.setAlignment(Pos.CENTER);
		btn.setContentDisplay(ContentDisplay.TOP);	// 画像↓テキスト

		if ( imgurl == null || text == null || text.isEmpty() )
			btn.setContentDisplay(ContentDisplay.CENTER);

		if ( imgurl != null ) {
			ImageView iv = new ImageView(imgurl.toString());
			iv.setPreserveRatio(false);
			iv.setPickOnBounds(true);
			btn.setGraphic(iv);
		}

	}

	/**
	 * There is no null check here, so the button must be non-null.
	 */
	static public void setToggleButton(ToggleButton btn,URL imgurl,String text,double w,double h) {

		btn.setText(text);
		btn.setPrefWidth(w);
		btn.setPrefHeight(h);
		btn.setContentDisplay(ContentDisplay.TOP);	// 画像↓テキスト

		if ( imgurl == null || text == null || text.isEmpty() )
			btn.setContentDisplay(ContentDisplay.CENTER);

		if ( imgurl != null ) {
			ImageView iv = new ImageView(imgurl.toString());
			iv.setPreserveRatio(false);
			iv.setPickOnBounds(true);
			btn.setGraphic(iv);
		}

	}



	/**
	 * スライダーなどノードにフォーカスが来た時に再度他コントロールにフォーカスを設定し直す<br>
	 * <br>
	 * @[パラメータ] node : 対象となるノード<br>
	 * @[パラメータ] focusNode : 設定するノード<br>
	 */
	static public void avoidCtlFocus(Node node, Node focusNode) {

		// Each call adds another focus listener. Calling it twice on the same node makes two
		// redirects fire on every focus gain.
		if (node==null)
			return;

	    node.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// Focus is passed on only when the node gains focus (newValue is true). Losing
				// focus is ignored, and a null target turns the listener into a no-op.
				if (newValue && focusNode!=null) {
					focusNode.requestFocus();
				}
			}

	    });
	}

	/**
	 * 位置調整処理<br>
	 * <br>
	 * [処理概要]<br>
	 *  ・パラメータで指定された距離でアンカー調整<br>
	 * @[パラメータ] apn : アンカーペイン<br>
	 * @[パラメータ] n : アンカーに対する距離<br>
	 */
	static public void setAnchor(AnchorPane apn,Node node,double n) {

		// Anchors are stored on the node itself and take effect only once the node is a child of
		// an AnchorPane. A negative distance leaves all four anchors unchanged.
		if ( apn != null && node != null && n >= 0) {
			AnchorPane.setLeftAnchor(node, n);
			AnchorPane.setTopAnchor(node, n);
			AnchorPane.setRightAnchor(node, n);
			AnchorPane.setBottomAnchor(node, n);
		}

	}

	/**
	 * 位置調整処理<br>
	 * <br>
	 * [処理概要]<br>
	 *  ・パラメータで指定された距離でアンカー調整<br>
	 * @[パラメータ] apn : アンカーペイン<br>
	 * @[パラメータ] 左、上、右、下のアンカーに対する距離<br>
	 */
	static public void setAnchor(AnchorPane apn,Node node,double l,double t,double r,double b) {

		if ( apn != null && node != null ) {
			// Each side is set only when its value is zero or more, so passing -1 leaves that
			// side's existing anchor as it was.
			if (l >= 0)
				AnchorPane.setLeftAnchor(node, l);
			if (t >= 0)
				AnchorPane.setTopAnchor(node, t);
			if (r >= 0)
				AnchorPane.setRightAnchor(node, r);
			if (b >= 0)
				AnchorPane.setBottomAnchor(node, b);
		}

	}


	/**
	 * 位置調整処理(ノードを水平中央に配置する)<br>
	 * <br>
	 * [処理概要]<br>
	 *  ・配置ノードの幅を考慮し水平中央に調整する<br>
	 * @[パラメータ] apn : アンカーペイン<br>
	 * @[パラメータ] node : 配置ノード<br>
	 * @[パラメータ] cw : 配置ノードの幅<br>
	 */
	static public void setCenterX(AnchorPane apn,Node node,double cw) {

		if ( apn != null && node != null ) {
			// The pane's width is read once. Before the first layout it can still be 0, and the
			// position does not follow later resizes. Example: a pane width of 800 and cw of 200
			// give layoutX 300.
			double pw = apn.getWidth();
			node.setLayoutX( pw/2 -cw/2 );
		}

	}

	/**
	 * 中央に調整処理(ノードを垂直中央に配置する)<br>
	 * <br>
	 * [処理概要]<br>
	 *  ・配置ノードの高さを考慮し垂直中央に調整する<br>
	 * @[パラメータ] apn : アンカーペイン<br>
	 * @[パラメータ] node : 配置ノード<br>
	 * @[パラメータ] ch : 配置ノードの高さ<br>
	 */
	static public void setMiddleY(AnchorPane apn,Node node,double ch) {

		if ( apn != null && node != null ) {
			// Vertical version of setCenterX with the same one-shot rule. Example: a pane height
			// of 600 and ch of 100 give layoutY 250.
			double ph = apn.getHeight();
			node.setLayoutY( ph/2 -ch/2 );
		}

	}

	/**
	 * テキスト系のメッセージ付き背景影描画処理(Canvas系)<br>
	 * <br>
	 * [処理概要]<br>
	 *  ・背景にテキストを描画する
	 */
	static public void shadowText(GraphicsContext gc, Color fgcol, Color bgcol, List<PosText> postxs) {
		// All blurred background strokes are drawn before any sharp foreground stroke. Because of
		// this, no shadow lands on top of a neighbouring string's foreground.
		gc.setFill(bgcol);
		gc.setEffect(new GaussianBlur(1));
		for (PosText ptx:postxs ) {
			gc.fillText(ptx.s, ptx.x, ptx.y);
		}

		gc.setFill(fgcol);
		// The effect is cleared so the foreground stays sharp. The context is left with fgcol as
		// its fill and no effect, which later drawing on the same context will inherit.
		gc.setEffect(null);
		for (PosText ptx:postxs ) {
			gc.fillText(ptx.s, ptx.x, ptx.y);
		}
	}
	/**
	 * Mutable holder for a string and its drawing point. Callers change its public fields
	 * directly.
	 */
	public static class PosText {
		public String s;
		public double x;
		public double y;
		public PosText(String str,double xx,double yy) {
			this.s = str;
			this.x = xx;
			this.y = yy;
		}
	}

	/**
	 * Single-string version of the canvas shadow. It draws the blurred background copy and then
	 * the sharp copy at the same point.
	 */
	static public void shadowText(GraphicsContext gc, Color fgcol, Color bgcol, PosText postx) {
		gc.setFill(bgcol);
		gc.setEffect(new GaussianBlur(1));
		gc.fillText(postx.s, postx.x, postx.y);
		gc.setFill(fgcol);
		gc.setEffect(null);
		gc.fillText(postx.s, postx.x, postx.y);
	}

	static public void shadowText(List<Node> listNode, Font font, Color fgcol, Color bgcol, PosText postx) {

		// The background Text is added to the list before the foreground, so when the list is used
		// as children the shadow sits behind. Both nodes are mouse-transparent so clicks reach
		// whatever lies underneath.
		Text txtBg = new Text(postx.x,postx.y,postx.s);
		txtBg.setMouseTransparent(true);
		txtBg.setFill(bgcol);
		txtBg.setEffect(new GaussianBlur(1));
		txtBg.setFont(font);
		listNode.add(txtBg);

		Text txtFg = new Text(postx.x,postx.y,postx.s);
		txtFg.setMouseTransparent(true);
		txtFg.setFill(fgcol);
		txtFg.setEffect(null);
		txtFg.setFont(font);
		listNode.add(txtFg);
	}


	/**
	 * メッセージ付き背景影描画処理(縦書き)<br>
	 * <br>
	 * [処理概要]<br>
	 *  ・背景にテキストを描画する
	 */
	static public void shadowVerticalText(List<Node> listNode, Font font, Color fgcol, Color bgcol, PosText postx) {

		// The text is built at the origin so its visual bounds can be measured before any
		// transform is applied.
		Text txtBg = new Text(0,0,postx.s);
		txtBg.setMouseTransparent(true);
		txtBg.setFill(bgcol);
		txtBg.setEffect(new GaussianBlur(1));
		txtBg.setFont(font);

		// VISUAL bounds cover the drawn glyphs instead of the font's line box, which centres the
		// rotation on the ink.
		txtBg.setBoundsType(TextBoundsType.VISUAL);
		Bounds bound = txtBg.getBoundsInLocal();
		// The transforms act on the text in reverse order of listing. It is shifted so its centre
		// is at the origin, rotated 90 degrees clockwise, and then moved to (x, y). Example: a
		// bounds centre of (40, -8) and a point of (100, 200) put the text's centre at (100, 200).
		txtBg.getTransforms().add(new Translate(postx.x,postx.y));	// 描画位置を決定
		txtBg.getTransforms().add(new Rotate(90));					// 回転
		txtBg.getTransforms().add(new Translate(-bound.getCenterX(),-bound.getCenterY()));	// 回転中心を文字列全体の中央に設定
		listNode.add(txtBg);

		Text txtFg = new Text(0,0,postx.s);
		txtFg.setMouseTransparent(true);
		txtFg.setFill(fgcol);
		txtFg.setEffect(null);
		txtFg.setFont(font);

		txtFg.setBoundsType(TextBoundsType.VISUAL);
		// The foreground reuses the background's measured bounds. This is valid because both use
		// the same string and font.
		txtFg.getTransforms().add(new Translate(postx.x,postx.y));
		txtFg.getTransforms().add(new Rotate(90));
		txtFg.getTransforms().add(new Translate(-bound.getCenterX(),-bound.getCenterY()));
		listNode.add(txtFg);
	}


	/**
	 * メッセージ付き背景影描画処理(横書き 複数行)<br>
	 * <br>
	 * [処理概要]<br>
	 *  ・背景にテキストを描画する
	 *  シャドウ付きのテキストをベース行を拾いながら描画していく
	 */
	static public void shadowMultilineText(List<Node> listNode, Font font, Color fgcol, Color bgcol, String text, Rc rectParent, Pos position) {

		// Blank text, any null argument, or a zero or negative font size or rectangle size makes
		// the method return without adding nodes.
		if (text==null || text.isBlank()) {
			log.trace("shadowMultilineText text is null or empty");
			return;
		}
		if (listNode ==null || font==null || rectParent==null || position==null || fgcol==null || bgcol==null) {
			log.trace("shadowMultilineText parameter is null");
			return;
		}
		if (font.getSize()<=0 || rectParent.w<=0 || rectParent.h<=0) {
			log.trace("shadowMultilineText size is 0");
			return;
		}


		// 高さの補正比率
		final double HEIGHT_CORRECTION_VALUE = 1.2;

		// \R splits on any line-break sequence, such as \n, \r\n or \r, so text from any platform
		// gives the same lines.
		String[] lines = text.split("\\R");	// 改行を除去して配列に展開

		double total_width = 0;	// 行の最長幅
		double total_height = 0;	// 全体の高さ
		double single_height = 0;	// 単一行の高さ
		// First pass: measure every line to get the block's widest width and total height.
		// Placement needs both before any node is created.
		for ( String oneline:lines ) {
			Text theText = new Text(oneline);
			theText.setFont(font);
			theText.maxWidth(rectParent.w);
			Bounds tb = theText.getBoundsInLocal();
			double width = tb.getWidth();
			double height = tb.getHeight() * HEIGHT_CORRECTION_VALUE;
			// single_height keeps the tallest line's corrected height. It is used later to shift
			// the block down by one line.
			if ( single_height < height )
				single_height = height;

			if ( width > rectParent.w ) {
				total_width = rectParent.w;

				// For an over-wide line, two counts are made and the larger is used. The width
				// ratio is rounded up, for example 450/200 gives 3. The second count is a greedy
				// word wrap that starts a new line when adding a word goes past the width.
				double linecount = Math.ceil(width/rectParent.w);
				final String[] words = oneline.split(" ");
				String tempString = "";
				double linec = 1;
				// Words are split only on single spaces. A single word wider than the rectangle
				// still counts as one line.
				for (String word:words) {
					tempString += word;
					tempString += " ";
					theText.setText(tempString);
					if (theText.getBoundsInLocal().getWidth() > rectParent.w) {
						linec++;
						tempString = word;
						tempString += " ";
					}
				}
				if ( linecount < linec ) {
					log.trace("linecount : " + linecount + ", counted line count : " + linec);
					linecount = linec;
				}
				total_height += height * linecount;

			}else {
				total_width = Math.max(total_width, width); // 最長幅のみを対象にする
				total_height += height;
			}

		}
		// 端数分の余白を加える
		total_width += 1;
		// One pixel is added to each total to absorb fractional rounding in the measured bounds.
		total_height += 1;

		//親矩形の補正
		rectParent.y += single_height;
		// This changes the caller's Rc object. A Text y coordinate is its baseline, so moving the
		// box down by one line height keeps the first line inside it.
		rectParent.h -= single_height;

		// JUSTIFY is only a starting value. Every case of the switch replaces it.
		TextAlignment align = TextAlignment.JUSTIFY;
		Pt tl = new Pt();
		switch ( position ) {
		// default shares TOP_LEFT's branch, so any Pos not listed is treated as top-left.
		default:
		case TOP_LEFT:
			tl.x = rectParent.x;
			tl.y = rectParent.y;
			align = TextAlignment.LEFT;
			break;

		case TOP_CENTER:
			tl.x = rectParent.x + (rectParent.w-total_width)/2;
			tl.y = rectParent.y;
			align = TextAlignment.CENTER;
			break;

		case TOP_RIGHT:
			tl.x = rectParent.x + (rectParent.w-total_width);
			tl.y = rectParent.y;
			align = TextAlignment.RIGHT;
			break;

		// The BASELINE positions are placed the same as their CENTER counterparts.
		case CENTER_LEFT:
		case BASELINE_LEFT:
			tl.x = rectParent.x;
			tl.y = rectParent.y + (rectParent.h-total_height)/2;
			align = TextAlignment.LEFT;
			break;

		case CENTER:
		case BASELINE_CENTER:
			// Example: a rectangle with x 0 and width 400 and a block width of 201 give tl.x 99.5.
			tl.x = rectParent.x + (rectParent.w-total_width)/2;
			tl.y = rectParent.y + (rectParent.h-total_height)/2;
			align = TextAlignment.CENTER;
			break;

		case CENTER_RIGHT:
		case BASELINE_RIGHT:
			tl.x = rectParent.x + (rectParent.w-total_width);
			tl.y = rectParent.y + (rectParent.h-total_height)/2;
			align = TextAlignment.RIGHT;
			break;

		case BOTTOM_LEFT:
			tl.x = rectParent.x;
			tl.y = rectParent.y + (rectParent.h-total_height);
			align = TextAlignment.LEFT;
			break;

		case BOTTOM_CENTER:
			tl.x = rectParent.x + (rectParent.w-total_width)/2;
			tl.y = rectParent.y + (rectParent.h-total_height);
			align = TextAlignment.CENTER;
			break;

		case BOTTOM_RIGHT:
			tl.x = rectParent.x + (rectParent.w-total_width);
			tl.y = rectParent.y + (rectParent.h-total_height);
			align = TextAlignment.RIGHT;
			break;

		}

		// オフセットドロップシャドウの描画
		final double GAP = 2;
		// Second pass: create the nodes line by line from the top-left point. posy advances by
		// each line's measured height.
		double posx = tl.x;
		double posy = tl.y;


		for ( String oneline:lines ) {
			Text theText = new Text(oneline);
			theText.setFont(font);
			theText.maxWidth(rectParent.w);

			// The shadow copy is offset by GAP, 2 pixels right and down, and blurred. This gives a
			// drop shadow instead of the halo the single-line versions draw.
			Text theTextBg = new Text(posx+GAP,posy+GAP,oneline);
			theTextBg.setMouseTransparent(true);
			theTextBg.setFont(font);
			theTextBg.maxWidth(total_width);
			// Every line wraps at the block width with the same alignment, so centred or
			// right-aligned lines line up inside the block even though tl.x marks its left edge.
			theTextBg.setWrappingWidth(total_width);
			theTextBg.setTextAlignment(align);
			theTextBg.setFill(bgcol);
			theTextBg.setEffect(new GaussianBlur(1));
			theTextBg.setFont(font);
			listNode.add(theTextBg);

			Text theTextFg = new Text(posx,posy,oneline);
			theTextFg.setMouseTransparent(true);
			theTextFg.setFont(font);
			theTextFg.maxWidth(total_width);
			theTextFg.setWrappingWidth(total_width);
			theTextFg.setTextAlignment(align);
			theTextFg.setFill(fgcol);
			theTextFg.setEffect(null);
			theTextFg.setFont(font);
			listNode.add(theTextFg);

			// The height is taken from the foreground node after wrapping, using the same 1.2
			// factor as the first pass.
			Bounds tb = theTextFg.getBoundsInLocal();
			double width = tb.getWidth();
			double height = tb.getHeight() * HEIGHT_CORRECTION_VALUE;

			// The line count for the step is found as in the first pass. This keeps each line's
			// advance matched to the height reserved for it.
			if ( width > rectParent.w ) {
				double linecount = Math.ceil(width/rectParent.w);
				final String[] words = oneline.split(" ");
				String tempString = "";
				double linec = 1;
				for (String word:words) {
					tempString += word;
					tempString += " ";
					theText.setText(tempString);
					if (theText.getBoundsInLocal().getWidth() > rectParent.w) {
						linec++;
						tempString = word;
						tempString += " ";
					}
				}
				if ( linecount < linec ) {
					log.trace("linecount : " + linecount + ", counted line count : " + linec);
					linecount = linec;
				}
				posy += height*linecount;

			}else {
				posy += height;
			}

		}

	}

	/**
	 * DatePickerにカレンダーファクトリを設定処理<br>
	 * <br>
	 * [処理概要]<br>
	 *  ・日付セルのファクトリと日付の文字列変換を設定する<br>
	 */
	static public void setupDatePicker(DatePicker picker) {

	    // Dates are shown and typed in yyyy-MM-dd form through the converter below.
	    picker.setDayCellFactory(new MyFxGuiClosure2());

		picker.setConverter(new StringConverter<LocalDate>() {
		    String pattern = "yyyy-MM-dd";
		    DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(pattern);
		    {
		        // The instance initializer runs when the converter is constructed, so the prompt
		        // text shows the pattern in lower case, yyyy-mm-dd.
		        picker.setPromptText(pattern.toLowerCase());
		    }

		    @Override
		    public String toString(LocalDate date) {
		        if (date != null) {
		            return dateFormatter.format(date);
		        }
	            return "";
		    }

		    @Override
		    public LocalDate fromString(String string) {
		    	// Null or empty input gives a null date, which clears the picker. Text that does
		    	// not match the pattern makes LocalDate.parse throw DateTimeParseException.
		    	if (string==null || string.isEmpty()) {
		    		return null;
		    	}else {

		    		return LocalDate.parse(string, dateFormatter);
		    	}

		    }
		});

	}

	/**
	 * ステージを指定の位置に配置<br>
	 * <br>
	 * [処理概要]<br>
	 *  ・指定の画面にステージの位置とサイズを設定する<br>
	 */
	static public void setupStageLocation(Stage stage, int screenNumber,boolean fullScreen, boolean  maxSize, boolean  center ) {


		// Only screen numbers at or above the screen count fall back to the primary screen.
		ObservableList<Screen> screens = Screen.getScreens();

		// default primary screen
		Screen screen = screens.size() <= screenNumber ? Screen.getPrimary() : screens.get(screenNumber);
		Rectangle2D bounds = screen.getBounds();
		// When the target is not the primary screen, toFront is called at the end.
		boolean primary = screen.equals(Screen.getPrimary());

		// set size
		if ( maxSize ) {
			// Maximising uses the full screen bounds, not the visual bounds, so the window can
			// overlap task bars.
			stage.setWidth(bounds.getWidth());
			stage.setHeight(bounds.getHeight());
		}else {
			stage.setWidth(MyFxGui.WIN_WIDTH_MIN);
			stage.setHeight(MyFxGui.WIM_HEIGHT_MIN);
		}

		// set location
		if ( center && stage.getWidth()<bounds.getWidth() && stage.getHeight()<bounds.getHeight() ) {
			// Centring needs the stage to be strictly smaller than the screen in both directions,
			// so a maximised stage is always placed at the top-left corner. Example: a screen at
			// minX 1920 that is 1920×1080, with a 640×480 stage, gives (2560, 300).
			double cx = bounds.getMinX() + (bounds.getWidth()-stage.getWidth())/2;
			double cy = bounds.getMinY() + (bounds.getHeight()-stage.getHeight())/2;
			stage.setX(cx);
			stage.setY(cy);
		}else {
			stage.setX(bounds.getMinX());
			stage.setY(bounds.getMinY());
		}

		// Full (PC) screen settings
		stage.setFullScreen(fullScreen);
		// Stages placed on a secondary screen are brought to the front after positioning.
		if ( !primary )
			stage.toFront();

	}

	/**
	 * ステージの画面No(0が基準)を取得する<br>
	 * <br>
	 * [処理概要]<br>
	 *  ステージの中央位置を入力にモニタリストとの位置関係を調べてNoを求める<br>
	 */
	static public int getStageScreenNo(Stage stage) {

		ObservableList<Screen> screens = Screen.getScreens();

		// obtain center location
		double centerX = stage.getX()+stage.getWidth()/2;
		// The monitor is chosen by the stage's centre point, so a window spanning two screens
		// counts for the one holding more than half of it.
		double centerY = stage.getY()+stage.getHeight()/2;
		int primarynumber = 0;

		// get screen number that stage is located
		for ( int n=0 ; n < screens.size() ; n++ ) {
			Screen screen = screens.get(n);
			// The primary screen's index is recorded while looping. It is returned when no screen
			// contains the centre, for example a window dragged off-screen.
			if ( screen == Screen.getPrimary() )
				primarynumber = n;
			Rectangle2D bounds = screen.getBounds();
			// The first screen whose bounds contain the centre wins.
			if ( bounds.contains(centerX, centerY)) {
				return n;
			}
		}

		// default primary
		return primarynumber;
	}

	/**
	 * テキストの高さを計算する<br>
	 */
	static public double calcHeight(String text, Font font, double limitWidth, Boolean  bWarp) {

		// 高さの補正比率
		final double HEIGHT_CORRECTION_VALUE = 1.4;

		// Without wrapping, the whole text is measured as one Text, so embedded line breaks
		// already add to its height. The height is scaled by 1.4. bWarp must not be null, because
		// unboxing it would throw NullPointerException.
		if (!bWarp) {
			Text theText = new Text(text);
			theText.setFont(font);
			theText.maxWidth(limitWidth);
			double width = theText.getBoundsInLocal().getWidth();
			double height = theText.getBoundsInLocal().getHeight() * HEIGHT_CORRECTION_VALUE;
			return height;
		}

		// The wrapping path repeats the first pass of shadowMultilineText with a 1.4 factor. Each
		// over-wide line adds its height times the larger of the ratio-based and word-based line
		// counts.
		String[] lines = text.split("\\R");	// 改行を除去して配列に展開

		double total_width = 0;	// 行の最長幅
		double total_height = 0;	// 全体の高さ
		for ( String oneline:lines ) {
			Text theText = new Text(oneline);
			theText.setFont(font);
			theText.maxWidth(limitWidth);
			Bounds tb = theText.getBoundsInLocal();
			double width = tb.getWidth();
			double height = tb.getHeight() * HEIGHT_CORRECTION_VALUE;

			if ( width > limitWidth ) {
				total_width = limitWidth;

				double linecount = Math.ceil(width/limitWidth);
				final String[] words = oneline.split(" ");
				String tempString = "";
				double linec = 1;
				for (String word:words) {
					tempString += word;
					tempString += " ";
					theText.setText(tempString);
					if (theText.getBoundsInLocal().getWidth() > limitWidth) {
						linec++;
						tempString = word;
						tempString += " ";
					}
				}
				if ( linecount < linec ) {
					log.trace("linecount : " + linecount + ", counted line count : " + linec);
					linecount = linec;
				}
				total_height += height * linecount;

			}else {
				total_width = Math.max(total_width, width); // 最長幅のみを対象にする
				total_height += height;
			}
		}
		// 端数分の余白を加える
		total_width += 1;
		total_height += 1;

		// The result includes the one-pixel allowance. Example: two lines of height 20 that fit
		// give 2 × 28 + 1 = 57.
		return total_height;
	}

	/**
	 * 選択されたテーブルビュー文字列を取得する<br>
	 * <br>
	 * [処理概要]<br>
	 *  選択行の文字列をクリップボードに設定する<br>
	 */
	static public void copySelectionToClipboard(TableView<?> table) {
        // A TreeSet removes duplicate rows when several cells in one row are selected, and it puts
        // the rows in ascending order.
        Set<Integer> rows = new TreeSet<>();
        //	選択されたセルを取得する
        for (TablePosition tablePosition : table.getSelectionModel().getSelectedCells()) {
            rows.add(tablePosition.getRow());
        }
        //	選択セルを走査し文字列化する
        StringBuilder strb = new StringBuilder();
        boolean firstRow = true;
        boolean skipSep = false;
        // Each selected row is copied with all of its columns, not only the selected cells. Rows
        // are joined with line breaks.
        for (Integer row : rows) {
            if (!firstRow) {
                strb.append('\n');
            }
            firstRow = false;
            boolean firstCol = true;
            for (TableColumn<?, ?> column : table.getColumns()) {
                // A space separates values but is skipped after a null cell. Example: "A", null
                // and "C" give "A C".
                if (!firstCol && !skipSep) {
                    strb.append(' ');
                }
                firstCol = false;
                skipSep = false;
                // A parent column is flattened one level into its sub-columns. skipSep is set so
                // no second space is added before the first sub-column.
                if (column.getColumns().size() > 0) {
                	// 親カラム
                    skipSep = true;
                    for (TableColumn<?, ?> subcolumn : column.getColumns()) {
                        if (!firstCol && !skipSep) {
                            strb.append(' ');
                        }
                        skipSep = false;
                        Object cellData = subcolumn.getCellData(row);
                        strb.append(cellData == null ? "" : cellData.toString());
                        // Values come from each column's cell value factory through getCellData
                        // and are written with toString.
                        skipSep = (cellData == null);
                    }
                } else {
                	// 末端カラム
                    Object cellData = column.getCellData(row);
                    strb.append(cellData == null ? "" : cellData.toString());
                    skipSep = (cellData == null);
                }
            }
        }
        //	クリップボードに設定する
        ClipboardContent clipboardContent = new ClipboardContent();
        // The system clipboard's whole content is replaced by this plain string.
        clipboardContent.putString(strb.toString());
        Clipboard.getSystemClipboard().setContent(clipboardContent);
    }


    /**
     * ケリーの20色を色順でガチャガチャさせない着色方法.<br>
     * <p>
     * 構成色です<br>
     * 
     * @Param	order	色順.
     * @Return	色.
     */
	static public Color getColor(int order) {
        while ( order < 0 ) order += KELLY_COLORS.length;
        // Negative orders are first moved into range by adding the palette length, so -1 becomes
        // 19. Then modulo cycles larger values, so 25 picks index 5.
        final int index = order % KELLY_COLORS.length;
		return KELLY_COLORS[index];
	}
	
	/**
     * リージョンに色を適用する。<br>
     * <p>
     * 
     * @Param	rgn		リージョン.
     * @Param	color	色.
     */
	static public void SetBackground(Region rgn, Color color ) {
		// The fill has square corners and no insets. The region's whole background is replaced,
		// including any fills set earlier.
		final BackgroundFill background_fill = new BackgroundFill(color, CornerRadii.EMPTY, Insets.EMPTY );
		final Background background = new Background(background_fill);
		rgn.setBackground(background);
	}

}
