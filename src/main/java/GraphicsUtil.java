import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Graphics のラッパークラス
 */
public final class GraphicsUtil {

	/**
	 * none transform
	 */
	public static final int TRANS_NONE = 0;

	/**
	 * mirror transform
	 */
	public static final int TRANS_MIRROR = 1 << 3;

	/**
	 * A single saved slot. A second lock overwrites the first.
	 */
	private static int keepClipX;
	private static int keepClipY;
	private static int keepClipWidth;
	private static int keepClipHeight;

	private GraphicsUtil(){
	}

	/**
	 * 引数の領域を描画する。
	 *
	 * @param src 描画元イメージ
	 * @param xSrc 描画元での x 座標 (ピクセル単位)
	 * @param ySrc 描画元での y 座標 (ピクセル単位)
	 * @param width 描画する幅
	 * @param height 描画する高さ
	 * @param trans 変換の種類
	 * @param xDest 描画先での x 座標 (ピクセル単位)
	 * @param yDest 描画先での y 座標 (ピクセル単位)
	 * @param anchor 指定された点から画像を配置する場合の規則
	 */
	public static void drawRegion(Graphics g, Image src,
		int xSrc, int ySrc, int width, int height, int trans, int xDest, int yDest, int anchor)
		throws NullPointerException, IllegalArgumentException {

		// TRANS_NONE draws a sub-rectangle by clipping to the destination and offsetting the whole
		// image by the source origin.
		if(src != null) {
			if(trans == TRANS_NONE) {
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				// The anchor is converted to a top-left corner. HCENTER with width 32 moves xDest
				// left 16.
				if((anchor & Graphics.HCENTER) != 0) {
					xDest -= width >> 1;
				} else if((anchor & Graphics.RIGHT) != 0) {
					xDest -= width;
				}
				if((anchor & Graphics.VCENTER) != 0) {
					yDest -= height >> 1;
				} else if((anchor & Graphics.BOTTOM) != 0) {
					yDest -= height;
				}
				// The rectangle is intersected with the caller's clip, so setClip never widens it.
				// xDest -5 against clipX 0 shifts xSrc by 5 and shrinks width by 5.
				if(xDest < clipX) {
					xSrc += clipX - xDest;
					width -= clipX - xDest;
					xDest = clipX;
				}
				if(xDest + width > clipX + clipWidth) {
					width = clipX + clipWidth - xDest;
				}
				if(yDest < clipY) {
					ySrc += clipY - yDest;
					height -= clipY - yDest;
					yDest = clipY;
				}
				if(yDest + height > clipY + clipHeight) {
					height = clipY + clipHeight - yDest;
				}
				// An empty intersection draws nothing and leaves the clip untouched.
				if(width <= 0 || height <= 0) {
					return;
				}
				g.setClip(xDest, yDest, width, height);
				g.drawImage(src, xDest - xSrc, yDest - ySrc, Graphics.LEFT | Graphics.TOP);
				// The caller's clip is restored after each call on this path.
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			} else {
				// MIDP 2.0 draws the mirrored region itself and keeps the caller's clip.
				g.drawRegion(src, xSrc, ySrc, width, height, Sprite.TRANS_MIRROR, xDest, yDest, anchor);
			}
		} else {
			if((anchor & Graphics.LEFT) != 0) {
			    xDest += width >> 1;
		    } else if((anchor & Graphics.RIGHT) != 0) {
			    xDest -= width >> 1;
		    }
		    if((anchor & Graphics.TOP) != 0) {
			    yDest += height >> 1;
		    } else if((anchor & Graphics.BOTTOM) != 0) {
			    yDest -= height >> 1;
		    }
		    g.setClip(xDest, yDest, width, height);
		    g.drawImage(src, xSrc, ySrc, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * 引数の領域を描画する。
	 *
	 * @param src 描画元イメージ
	 * @param xSrc 描画元での x 座標 (ピクセル単位)
	 * @param ySrc 描画元での y 座標 (ピクセル単位)
	 * @param width 描画する幅
	 * @param height 描画する高さ
	 * @param xDest 描画先での x 座標 (ピクセル単位)
	 * @param yDest 描画先での y 座標 (ピクセル単位)
	 * @param anchor 指定された点から画像を配置する場合の規則
	 */
	public static void drawRegionFast(Graphics g, Image src,
		int xSrc, int ySrc, int width, int height, int xDest, int yDest, int anchor)
		throws NullPointerException, IllegalArgumentException {

		if((anchor & Graphics.HCENTER) != 0) {
		    xDest -= width >> 1;
	    } else if((anchor & Graphics.RIGHT) != 0) {
		    xDest -= width;
	    }
	    if((anchor & Graphics.VCENTER) != 0) {
		    yDest -= height >> 1;
	    } else if((anchor & Graphics.BOTTOM) != 0) {
		    yDest -= height;
	    }
		// The clip is neither intersected nor restored here. Callers bracket these calls with
		// lockDrawRegionFast and unlockDrawRegionFast.
		g.setClip(xDest, yDest, width, height);
		g.drawImage(src, xDest - xSrc, yDest - ySrc, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * 現在のクリップ領域を保存する。
	 */
	public static void lockDrawRegionFast(Graphics g)
		throws NullPointerException {

		keepClipX = g.getClipX();
		keepClipY = g.getClipY();
		keepClipWidth = g.getClipWidth();
		keepClipHeight = g.getClipHeight();
	}

	/**
	 * 保存したクリップ領域に戻す。
	 */
	public static void unlockDrawRegionFast(Graphics g)
		throws NullPointerException {

		g.setClip(keepClipX, keepClipY, keepClipWidth, keepClipHeight);
	}
}
