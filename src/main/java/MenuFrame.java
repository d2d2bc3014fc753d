/**
 * 菜单边框/界面渲染类
 * 负责菜单各区域背景边框绘制：
 * - loadTitleLayout()：加载界面布局资源（边角/平铺/标题）
 * - initSmallMenu()：初始化小型弹窗菜单布局
 * - drawMenuFrame()：绘制主菜单背景边框
 * - drawSmallFrame()：绘制小型弹窗菜单背景
 * - drawTexts()：绘制左右软键文字标签
 * - drawTiledBackground()：绘制平铺背景图
 *
 * 依赖 CardGameCanvas 的图片加载和绘制能力
 */
public final class MenuFrame
{
	/** 小型菜单边角图片（四角装饰） */
	public javax.microedition.lcdui.Image smallCorner;
	/** 菜单边框平铺图 - 上边缘 */
	private javax.microedition.lcdui.Image tileTop;
	/** 菜单边框平铺图 - 右边缘 */
	private javax.microedition.lcdui.Image tileRight;
	/** 菜单边框平铺图 - 下边缘 */
	private javax.microedition.lcdui.Image tileBottom;
	/** 菜单边框平铺图 - 左边缘 */
	public javax.microedition.lcdui.Image tileLeft;
	/** 主菜单边角图片 */
	javax.microedition.lcdui.Image corner;
	/** 标题图片 */
	javax.microedition.lcdui.Image title;
	/** 平铺背景图片 */
	javax.microedition.lcdui.Image background;
	/** 宿主画布引用（MenuFrame 是独立的，不继承 CardGameCanvas） */
	public CardGameCanvas host;

	/** 菜单左侧内边距 */
	public int leftInset;
	/** 菜单右侧内边距 */
	public int rightInset;
	/** 菜单顶部内边距 */
	private int topInset;
	/** 菜单底部内边距 */
	private int bottomInset;
	/** 小型菜单宽度 */
	public int width;
	/** 小型菜单高度 */
	public int height;
	/** 小型菜单原点X */
	public int originX;
	/** 小型菜单原点Y */
	public int originY;
	/** 软键文字Y坐标 */
	private int softLabelY;
	/** 主菜单边框左上角X */
	private int frameX;
	/** 主菜单边框左上角Y */
	private int frameY;
	/** 主菜单边框宽度 */
	private int frameWidth;
	/** 主菜单边框高度 */
	private int frameHeight;
	int velocityX;
	int velocityY;
	int accelX;
	int accelY;
	/** 背景水平滚动偏移（定点数，右移 11 位得到像素） */
	int scrollX;
	/** 背景垂直滚动偏移（定点数，右移 11 位得到像素） */
	int scrollY;
	int driftTimer;
	/** 视图裁剪宽度 */
	public int viewWidth;
	/** 视图裁剪高度 */
	public int viewHeight;
	public int panX;
	public int panY;
	/** 标题Y坐标 */
	public int titleY;
	/** 主菜单底部Y坐标 */
	public int menuBottomY;

	/**
	 * 构造函数
	 * @param host 宿主 CardGameCanvas
	 */
	public MenuFrame(CardGameCanvas host)
	{
		// Only the host is stored here; no image is loaded yet, so loadTitleLayout must run before
		// drawMenuFrame or initSmallMenu, because both read the main corner image.
		this.host = host;
	}

	/**
	 * 加载界面布局资源和计算布局参数。
	 * 加载菜单边框图片（边角/平铺），并根据屏幕尺寸计算标题和菜单的 Y 坐标。
	 *
	 * @param withTitle 是否需要绘制标题（true=加载标题图片并计算标题位置）
	 */
	public final void loadTitleLayout(boolean withTitle)
	{
		// All five frame images are reloaded on each call, whatever withTitle is. drawMenuFrame
		// calls getWidth/getHeight on corner, tileTop, tileLeft, tileRight and tileBottom without
		// null checks.
		this.corner = this.host.loadImage("MENUCORNER");
		this.tileLeft = this.host.loadImage("MENUTILESL");
		this.tileTop = this.host.loadImage("MENUTILEST");
		this.tileRight = this.host.loadImage("MENUTILESR");
		this.tileBottom = this.host.loadImage("MENUTILESB");
		// When withTitle is false, titleY and menuBottomY keep whatever values they had before,
		// which is 0 on a fresh instance.
		if (withTitle)
		{
			this.title = this.host.loadImage("TITLE");
			if (this.title != null)
			{
				// Puts the title's bottom edge one lineSpacing above the screen bottom, then
				// nudges it 3 px down. Example: screenHeight 208, lineSpacing 20, title 40 tall
				// gives 208 - 20 - 40 + 3 = 151.
				this.titleY = this.host.screenHeight - this.host.lineSpacing - this.title.getHeight() + 3;
				// Screens shorter than 150 px push the title 7 px down instead of 3.
				if (this.host.screenHeight < 150)
				{
					this.titleY = this.host.screenHeight - this.host.lineSpacing - this.title.getHeight() + 7;
				}
			}
			else
			{
				// With no title image, titleY is placed three line spacings above the bottom of
				// the screen.
				this.titleY = this.host.screenHeight - 3 * this.host.lineSpacing;
				if (this.host.screenHeight < 150)
				{
					this.titleY = this.host.screenHeight - 3 * this.host.lineSpacing;
				}
			}
			if (this.title != null)
			{
				// For a corner 64 px tall, the two terms are 64/4/4 = 4 and 64/16 = 4. With a 40
				// px title on a 208 px screen, menuBottomY = 208 - (4 + 4 + 40) = 160.
				this.menuBottomY = this.host.screenHeight - (this.corner.getHeight() / 4 / 4 + this.corner.getHeight() / 16 + this.title.getHeight());
			}
			else
			{
				// Without a title image, a fixed 20 px is reserved instead of the title height.
				this.menuBottomY = this.host.screenHeight - (this.corner.getHeight() / 4 / 4 + this.corner.getHeight() / 16 + 20);
			}
		}
	}

	/**
	 * 初始化小型弹窗菜单的布局参数。
	 * 加载小型菜单边角图片，设置尺寸和内边距，并计算原点坐标让菜单水平居中。
	 *
	 * @param menuWidth   菜单宽度
	 * @param menuHeight  菜单高度
	 */
	public final void initSmallMenu(int menuWidth, int menuHeight)
	{
		// Reads smallCorner's width without a null check, so the image must load.
		this.smallCorner = this.host.loadImage("MENUSMALLCORNER");
		this.width = menuWidth;
		this.height = menuHeight;
		// Insets are chosen by the corner image's width. A width of 88 gives 9 on all four sides,
		// and 60 or 43 gives 4 on the left and right and 6 on the top and bottom. Any other width
		// leaves the insets at their previous values.
		if (this.smallCorner.getWidth() == 88)
		{
			this.leftInset = this.rightInset = this.topInset = this.bottomInset = 9;
		}
		if (this.smallCorner.getWidth() == 60)
		{
			this.leftInset = this.rightInset = 4;
			this.topInset = this.bottomInset = 6;
		}
		if (this.smallCorner.getWidth() == 43)
		{
			this.leftInset = this.rightInset = 4;
			this.topInset = this.bottomInset = 6;
		}
		// Centres the popup horizontally. Example: screenWidth 176 and width 120 give originX (176
		// - 120) / 2 = 28.
		this.originX = (this.host.screenWidth - this.width) / 2;
		// originY depends on the main corner image from loadTitleLayout, not on smallCorner, so
		// that method must have run first.
		this.originY = this.corner.getHeight() / 16;
	}

	/**
	 * 绘制左右软键文字标签。
	 * 根据当前 leftSoftLabel 和 rightSoftLabel 字符串，在屏幕底部绘制对应的文字。
	 * 左键文字在左侧，右键文字在右侧。
	 *
	 * @param graphics 图形上下文
	 */
	public final void drawTexts(javax.microedition.lcdui.Graphics graphics)
	{
		// Both x positions stay 0 when either side tile is missing, so the right label is then
		// drawn at the left edge.
		int leftTextX = 0;
		int rightTextX = 0;
		if (this.tileLeft != null && this.tileRight != null)
		{
			// The left label starts two thirds of the left tile's width in. A 12 px tile gives (12
			// << 1) / 3 = 8.
			leftTextX = this.tileLeft.getWidth() << 1;
			leftTextX /= 3;
			// The right label is right-aligned. Its measured width is subtracted so the text ends
			// two thirds of the right tile's width before the screen edge.
			rightTextX = this.host.screenWidth - (this.tileRight.getWidth() << 1) / 3 - this.host.measureText(this.host.rightSoftLabel, 0, true);
		}
		if (this.host.leftSoftLabel != "")
		{
			// softLabelY is only computed in drawMenuFrame, so labels drawn before the first frame
			// draw land at y = 0.
			this.host.drawText(graphics, this.host.leftSoftLabel, leftTextX, this.softLabelY, 0, 0, 0, 0);
		}
		if (this.host.rightSoftLabel != "")
		{
			this.host.drawText(graphics, this.host.rightSoftLabel, rightTextX, this.softLabelY, 0, 0, 0, 0);
		}
	}

	/**
	 * 绘制主菜单背景边框。
	 * 先计算平铺所需的列数/行数（不足时多补一列/行），使边框居中，并用纯色填充边框外的区域。
	 * 各边平铺边缘图片：前一半使用图片的上半部分，后一半使用下半部分。
	 * 最后绘制四个边角图片。
	 *
	 * @param graphics 图形上下文
	 */
	public final void drawMenuFrame(javax.microedition.lcdui.Graphics graphics)
	{
		// Floor division first; the check below turns it into a ceiling. Example: screenWidth 176,
		// corner 16 wide and tile 20 wide give (176 - 32) / 20 = 7, and 7 * 20 = 140 < 144 raises
		// it to 8.
		int horizontalTiles = (this.host.screenWidth - (this.corner.getWidth() << 1)) / this.tileTop.getWidth();
		// Vertical steps are half the side tile's height, because each side tile image holds two
		// stacked variants.
		int verticalTiles = (this.host.screenHeight - (this.corner.getHeight() / 4 << 1)) / (this.tileLeft.getHeight() / 2);
		int availableWidth = this.host.screenWidth - (this.corner.getWidth() << 1);
		int availableHeight = this.host.screenHeight - (this.corner.getHeight() / 4 << 1);
		if (horizontalTiles * this.tileTop.getWidth() < availableWidth)
		{
			horizontalTiles++;
		}
		if (verticalTiles * this.tileLeft.getHeight() / 2 < availableHeight)
		{
			verticalTiles++;
		}
		// The frame may end up wider than the screen. In the example above, 32 + 8 * 20 = 192.
		this.frameWidth = (this.corner.getWidth() << 1) + horizontalTiles * this.tileTop.getWidth();
		this.frameHeight = (this.corner.getHeight() / 4 << 1) + verticalTiles * this.tileLeft.getHeight() / 2;
		// Centring can give a negative origin. 192 px on a 176 px screen gives frameX = -8, so the
		// overhang is split evenly.
		this.frameX = (this.host.screenWidth - this.frameWidth) / 2;
		this.frameY = (this.host.screenHeight - this.frameHeight) / 2;
		// bottomEdgeY and rightEdgeX are offsets from the frame origin to the bottom corner row
		// and the right corner column.
		int bottomEdgeY = this.corner.getHeight() / 4 + verticalTiles * this.tileLeft.getHeight() / 2;
		int rightEdgeX = this.corner.getWidth() + horizontalTiles * this.tileTop.getWidth();
		// The soft-key baseline sits half a line spacing plus one big-font height above the
		// bottom, then 3 px higher. drawTexts reads this value.
		this.softLabelY = this.host.screenHeight - this.host.lineSpacing / 2 - this.host.bigFontHeight;
		this.softLabelY -= 3;

		// The clip is reset to the full screen so the margin fills are not limited by a clip left
		// over from earlier drawing.
		graphics.setClip(0, 0, this.host.screenWidth, this.host.screenHeight);
		graphics.setColor(this.host.outsideFrameColor);
		// Margins outside the centred frame are painted in outsideFrameColor. When frameX or
		// frameY is negative, the widths or heights passed here are not positive, and MIDP
		// fillRect then draws nothing.
		graphics.fillRect(0, 0, this.frameX, this.host.screenHeight);
		graphics.fillRect(0, 0, this.host.screenWidth, this.frameY);
		// Because the frame is centred, the right margin is as wide as the left one, frameX, apart
		// from rounding.
		graphics.fillRect(this.frameX + this.frameWidth, 0, this.frameX, this.host.screenHeight);
		graphics.fillRect(0, this.frameY + this.frameHeight, this.host.screenWidth, this.frameY);
		int tileIndex;
		for (tileIndex = 0; tileIndex < horizontalTiles; ++tileIndex)
		{
			// Each tile is clipped to a cell one tile wide and half the image tall, so only one
			// half of the image shows.
			graphics.setClip(this.frameX + this.corner.getWidth() + tileIndex * this.tileTop.getWidth(), this.frameY, this.tileTop.getWidth(), this.tileTop.getHeight() / 2);
			// Tiles in the first half of the run are drawn unshifted and show the image's upper
			// half. The rest are drawn half a tile higher and show the lower half. With 8 tiles,
			// indices 0–3 use the upper half; with 7, indices 0–2 do.
			if (tileIndex < horizontalTiles / 2)
			{
				// Anchor 20 is TOP|LEFT in MIDP Graphics.
				graphics.drawImage(this.tileTop, this.frameX + this.corner.getWidth() + tileIndex * this.tileTop.getWidth(), this.frameY, 20);
			}
			else
			{
				graphics.drawImage(this.tileTop, this.frameX + this.corner.getWidth() + tileIndex * this.tileTop.getWidth(), this.frameY - this.tileTop.getHeight() / 2, 20);
			}
			// Bottom tiles step by tileBottom's width while the count comes from tileTop's width,
			// so both rows line up only when the two images are equally wide.
			graphics.setClip(this.frameX + this.corner.getWidth() + tileIndex * this.tileBottom.getWidth(), this.frameY + this.frameHeight - this.tileBottom.getHeight() / 2, this.tileBottom.getWidth(), this.tileBottom.getHeight() / 2);
			if (tileIndex < horizontalTiles / 2)
			{
				graphics.drawImage(this.tileBottom, this.frameX + this.corner.getWidth() + tileIndex * this.tileBottom.getWidth(), this.frameY + this.frameHeight - this.tileBottom.getHeight() / 2, 20);
			}
			else
			{
				// The image is shifted up by two half-heights in total, so the clipped cell shows
				// the lower half of tileBottom.
				graphics.drawImage(this.tileBottom, this.frameX + this.corner.getWidth() + tileIndex * this.tileBottom.getWidth(), this.frameY + this.frameHeight - this.tileBottom.getHeight() / 2 - this.tileBottom.getHeight() / 2, 20);
			}
		}
		for (tileIndex = 0; tileIndex < verticalTiles; ++tileIndex)
		{
			// Side tiles follow the same scheme vertically. Each row is half a tile tall, and rows
			// in the second half show the lower half of the image.
			graphics.setClip(this.frameX, this.frameY + this.corner.getHeight() / 4 + tileIndex * this.tileLeft.getHeight() / 2, this.tileLeft.getWidth(), this.tileLeft.getHeight() / 2);
			if (tileIndex < verticalTiles / 2)
			{
				graphics.drawImage(this.tileLeft, this.frameX, this.frameY + this.corner.getHeight() / 4 + tileIndex * this.tileLeft.getHeight() / 2, 20);
			}
			else
			{
				graphics.drawImage(this.tileLeft, this.frameX, this.frameY + this.corner.getHeight() / 4 + tileIndex * this.tileLeft.getHeight() / 2 - this.tileLeft.getHeight() / 2, 20);
			}
			// The right column is flush with the frame's right edge, found as frameX + frameWidth
			// minus the tile width.
			graphics.setClip(this.frameX + this.frameWidth - this.tileRight.getWidth(), this.frameY + this.corner.getHeight() / 4 + tileIndex * this.tileRight.getHeight() / 2, this.tileRight.getWidth(), this.tileRight.getHeight() / 2);
			if (tileIndex < verticalTiles / 2)
			{
				graphics.drawImage(this.tileRight, this.frameX + this.frameWidth - this.tileRight.getWidth(), this.frameY + this.corner.getHeight() / 4 + tileIndex * this.tileRight.getHeight() / 2, 20);
			}
			else
			{
				graphics.drawImage(this.tileRight, this.frameX + this.frameWidth - this.tileRight.getWidth(), this.frameY + this.corner.getHeight() / 4 + tileIndex * this.tileRight.getHeight() / 2 - this.tileRight.getHeight() / 2, 20);
			}
		}
		// The corner image stacks four quarter-height variants. Each corner clips one quarter-high
		// cell and shifts the image up by 0, 1, 2 or 3 quarters, giving the top-left, top-right,
		// bottom-left and bottom-right pieces.
		graphics.setClip(this.frameX, this.frameY, this.corner.getWidth(), this.corner.getHeight() / 4);
		graphics.drawImage(this.corner, this.frameX, this.frameY, 0x14);
		graphics.setClip(this.frameX + rightEdgeX, this.frameY, this.corner.getWidth(), this.corner.getHeight() / 4);
		graphics.drawImage(this.corner, this.frameX + rightEdgeX, this.frameY - this.corner.getHeight() / 4, 0x14);
		graphics.setClip(this.frameX, this.frameY + bottomEdgeY, this.corner.getWidth(), this.corner.getHeight() / 4);
		// The image is shifted up two quarters, so the third quarter shows in the bottom-left
		// cell.
		graphics.drawImage(this.corner, this.frameX, this.frameY + bottomEdgeY - (this.corner.getHeight() / 4 << 1), 0x14);
		graphics.setClip(this.frameX + rightEdgeX, this.frameY + bottomEdgeY, this.corner.getWidth(), this.corner.getHeight() / 4);
		graphics.drawImage(this.corner, this.frameX + rightEdgeX, this.frameY + bottomEdgeY - this.corner.getHeight() / 4 * 3, 0x14);
	}

	/**
	 * 绘制小型弹窗菜单的背景框。
	 * 先用纯色填充菜单背景区域（多层色彩），再绘制四个角的边角图片。
	 *
	 * @param graphics 图形上下文
	 */
	public final void drawSmallFrame(javax.microedition.lcdui.Graphics graphics)
	{
		// x and y duplicate originX and originY; they are used for the corner draws at the end.
		int x = originX;
		int y = originY;
		// lowerCornerY is the y of the lower corner row and rightCornerX is the x of
		// the right corner column. With width 120 and a corner 43 wide, the right column starts 77
		// px in.
		int lowerCornerY = height - smallCorner.getHeight() / 4;
		int rightCornerX = width - smallCorner.getWidth();
		int fillLeft = originX;
		int fillTop = originY;
		int fillWidth = width;
		int fillHeight = height;

		// Top edge (multi-layer color fills)
		graphics.setColor(host.smallFrameColor);
		// The top strip is the height of one corner quarter. Fill runs between the two corners,
		// from topInset down to the bottom of the strip.
		graphics.setClip(fillLeft, fillTop, fillWidth, smallCorner.getHeight() / 4);
		graphics.fillRect(fillLeft + smallCorner.getWidth(), fillTop + topInset,
				fillWidth - 2 * smallCorner.getWidth(), smallCorner.getHeight() / 4 - topInset);

		// Four one-pixel lines from topInset downward form the bevel, with bevelColor1 outermost.
		graphics.setColor(host.bevelColor1);
		graphics.fillRect(fillLeft + smallCorner.getWidth(), fillTop + topInset,
				fillWidth - 2 * smallCorner.getWidth(), 1);

		graphics.setColor(host.bevelColor2);
		graphics.fillRect(fillLeft + smallCorner.getWidth(), fillTop + 1 + topInset,
				fillWidth - 2 * smallCorner.getWidth(), 1);

		graphics.setColor(host.bevelColor3);
		graphics.fillRect(fillLeft + smallCorner.getWidth(), fillTop + 2 + topInset,
				fillWidth - 2 * smallCorner.getWidth(), 1);

		graphics.setColor(host.bevelColor4);
		graphics.fillRect(fillLeft + smallCorner.getWidth(), fillTop + 3 + topInset,
				fillWidth - 2 * smallCorner.getWidth(), 1);

		// Side edges (left and right)
		graphics.setColor(host.smallFrameColor);
		// The middle band lies between the top and bottom corner rows and is narrowed by the side
		// insets. Its clip and fill cover the same rectangle.
		graphics.setClip(fillLeft + leftInset, fillTop + smallCorner.getHeight() / 4,
				fillWidth - leftInset - rightInset, fillHeight - 2 * smallCorner.getHeight() / 4);
		graphics.fillRect(fillLeft + leftInset, fillTop + smallCorner.getHeight() / 4,
				fillWidth - leftInset - rightInset, fillHeight - 2 * smallCorner.getHeight() / 4);

		graphics.setColor(host.bevelColor1);
		// Each bevel colour is drawn as a pair of columns that mirror each other. The left one
		// sits at leftInset plus k and the right one at width - 1 - rightInset minus k, so
		// bevelColor1 is outermost on both sides.
		graphics.fillRect(fillLeft + leftInset, fillTop + smallCorner.getHeight() / 4,
				1, fillHeight - 2 * smallCorner.getHeight() / 4);
		graphics.fillRect(fillLeft + fillWidth - 1 - rightInset, fillTop + smallCorner.getHeight() / 4,
				1, fillHeight - 2 * smallCorner.getHeight() / 4);

		graphics.setColor(host.bevelColor2);
		graphics.fillRect(fillLeft + 1 + leftInset, fillTop + smallCorner.getHeight() / 4,
				1, fillHeight - 2 * smallCorner.getHeight() / 4);
		graphics.fillRect(fillLeft + fillWidth - 2 - rightInset, fillTop + smallCorner.getHeight() / 4,
				1, fillHeight - 2 * smallCorner.getHeight() / 4);

		graphics.setColor(host.bevelColor3);
		graphics.fillRect(fillLeft + 2 + leftInset, fillTop + smallCorner.getHeight() / 4,
				1, fillHeight - 2 * smallCorner.getHeight() / 4);
		graphics.fillRect(fillLeft + fillWidth - 3 - rightInset, fillTop + smallCorner.getHeight() / 4,
				1, fillHeight - 2 * smallCorner.getHeight() / 4);

		graphics.setColor(host.bevelColor4);
		graphics.fillRect(fillLeft + 3 + leftInset, fillTop + smallCorner.getHeight() / 4,
				1, fillHeight - 2 * smallCorner.getHeight() / 4);
		graphics.fillRect(fillLeft + fillWidth - 4 - rightInset, fillTop + smallCorner.getHeight() / 4,
				1, fillHeight - 2 * smallCorner.getHeight() / 4);

		// Bottom edge (multi-layer color fills)
		graphics.setColor(host.smallFrameColor);
		// The bottom strip is filled from its top down to height - bottomInset.
		graphics.setClip(fillLeft, fillTop + fillHeight - smallCorner.getHeight() / 4, fillWidth, smallCorner.getHeight() / 4);
		graphics.fillRect(fillLeft + smallCorner.getWidth(),
				fillTop + fillHeight - smallCorner.getHeight() / 4,
				fillWidth - 2 * smallCorner.getWidth(),
				smallCorner.getHeight() / 4 - bottomInset);

		graphics.setColor(host.bevelColor1);
		// The bottom bevel lines go upward from the bottom inset, mirroring the top, so
		// bevelColor1 again lies outermost.
		graphics.fillRect(fillLeft + smallCorner.getWidth(),
				fillTop + fillHeight - 1 - bottomInset,
				fillWidth - 2 * smallCorner.getWidth(), 1);

		graphics.setColor(host.bevelColor2);
		graphics.fillRect(fillLeft + smallCorner.getWidth(),
				fillTop + fillHeight - 2 - bottomInset,
				fillWidth - 2 * smallCorner.getWidth(), 1);

		graphics.setColor(host.bevelColor3);
		graphics.fillRect(fillLeft + smallCorner.getWidth(),
				fillTop + fillHeight - 3 - bottomInset,
				fillWidth - 2 * smallCorner.getWidth(), 1);

		graphics.setColor(host.bevelColor4);
		graphics.fillRect(fillLeft + smallCorner.getWidth(),
				fillTop + fillHeight - 4 - bottomInset,
				fillWidth - 2 * smallCorner.getWidth(), 1);

		// Corners (top-left, top-right, bottom-left, bottom-right)
		graphics.setClip(x, y, smallCorner.getWidth(), smallCorner.getHeight() / 4);
		// Corners use the same four-quarter scheme as drawMenuFrame, here with smallCorner's
		// quarter height.
		graphics.drawImage(smallCorner, x, y, 20);

		graphics.setClip(x + rightCornerX, y, smallCorner.getWidth(), smallCorner.getHeight() / 4);
		graphics.drawImage(smallCorner, x + rightCornerX, y - smallCorner.getHeight() / 4, 20);

		graphics.setClip(x, y + lowerCornerY, smallCorner.getWidth(), smallCorner.getHeight() / 4);
		graphics.drawImage(smallCorner, x, y + lowerCornerY - (smallCorner.getHeight() / 4 << 1), 20);

		graphics.setClip(x + rightCornerX, y + lowerCornerY, smallCorner.getWidth(), smallCorner.getHeight() / 4);
		graphics.drawImage(smallCorner, x + rightCornerX, y + lowerCornerY - smallCorner.getHeight() / 4 * 3, 20);
	}

	/**
	 * 绘制平铺背景图。
	 * 根据 background 图片以全屏平铺的方式绘制，滚动偏移由 scrollX/scrollY 控制。
	 * 如果没有加载 background 图片，则用 baseColor 纯色填充。
	 *
	 * @param graphics 图形上下文
	 */
	public final void drawTiledBackground(javax.microedition.lcdui.Graphics graphics)
	{
		// The fixed-point scroll values become pixels by an arithmetic shift, which floors. A
		// scrollY of 10240 gives 5 px and -1 gives -1.
		int bgOffsetY = this.scrollY >> 11;
		int bgOffsetX = this.scrollX >> 11;
		if (this.background != null)
		{
			// Java's truncating division keeps the remainder's sign. With a 32 px image, 70
			// becomes 6 and -70 becomes -6.
			if (Math.abs(bgOffsetY) / this.background.getHeight() > 0)
			{
				bgOffsetY -= bgOffsetY / this.background.getHeight() * this.background.getHeight();
			}
			if (Math.abs(bgOffsetX) / this.background.getWidth() > 0)
			{
				// The X path also subtracts one width after the remainder. With a width of 32, 70
				// becomes 6 - 32 = -26 and -70 becomes -6 - 32 = -38.
				bgOffsetX = bgOffsetX - bgOffsetX / this.background.getWidth() * this.background.getWidth() - this.background.getWidth();
			}
			// A positive offset would leave a gap at the left edge, so it moves back one tile. For
			// example, 6 becomes -26 with a 32 px image.
			if (bgOffsetX > 0)
			{
				bgOffsetX -= this.background.getWidth();
			}
			if (bgOffsetY > 0)
			{
				bgOffsetY -= this.background.getHeight();
			}
			// Drawing is clipped to viewWidth × viewHeight; both are 0 until assigned.
			graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
			// The loop runs while (tileY - 2) × height is less than screenHeight, which gives up
			// to two spare rows to cover negative offsets. With screenHeight 208 and a 32 px
			// image, rows 0 to 8 are drawn.
			for (int tileY = 0; (tileY - 2) * this.background.getHeight() < this.host.screenHeight; ++tileY)
			{
				for (int tileX = 0; (tileX - 2) * this.background.getWidth() < this.host.screenWidth; ++tileX)
				{
					// The -1 raises every row by one pixel.
					graphics.drawImage(this.background, tileX * this.background.getWidth() + bgOffsetX, tileY * this.background.getHeight() + bgOffsetY - 1, 20);
				}
			}
		}
		else
		{
			// With no background image, the solid fill uses the same clip, so only the view box is
			// painted.
			graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
			graphics.setColor(this.host.baseColor);
			graphics.fillRect(0, 0, this.host.screenWidth, this.host.screenHeight);
		}
	}

}
