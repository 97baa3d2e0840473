/*
 * Runs the menu and intro pages of a billiards game on a MIDP canvas: the main menu, high-score
 * list, mode choice, story scroll, hero dialogue, hero selection, round splash, and scrolling help
 * and about pages. One gameState byte picks the page. onKeyPressed and onKeyReleased change that
 * state and the cursor fields, and render draws the current page while advancing its timed steps,
 * such as the story climb, the next dialogue line or the splash countdown. attach must run before
 * render or key handling, because it fetches the sprites from the canvas, builds the score table
 * and wraps the story; release clears the sprites and closes the table. Practice and versus play
 * leave through the canvas loadingView into hitBallScreen, handing over a start state and the
 * computer's hero through static HitBallScreen fields.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Extends Scene: the constructor fills the inherited items list, and attach sets canvas and the
 * static screen sizes and centre that Scene holds.
 */
public class BilliardsScreen extends Scene
{
    //////////////////////////////////////////////////
    Font font = null;
    static final int CUE_SIZE = 25;
    static final int SPACING = 8;      

    // 标志位
    static boolean practiceMode = false;
    /**
     * versusMode and practiceMode are always assigned as a pair, so at most one of them is true.
     * attach clears both.
     */
    static boolean versusMode = false;
	
 	// 游戏资源

    private SpriteImage backgroundSprite = null;
	private SpriteImage arrowSprite = null;
	private SpriteImage spareSprite1 = null;
	private SpriteImage groundSprite = null;
	private SpriteImage leftHand = null;
	private SpriteImage rightHand = null;
	private SpriteImage entryFrame = null;
	/**
	 * Seven menu entry images indexed by menuIndex in file order: 0 start, 1 and 2 the two sound
	 * entries, 3 score, 4 help, 5 about, 6 exit. render also reuses index 3 as the high-score
	 * title.
	 */
	private SpriteImage [] entrySprites = null;
	private SpriteImage spareSprite2 = null;
	private SpriteImage spareSprite3 = null;
	private SpriteImage spareSprite4 = null;
	/**
	 * Drawn in 6 by 6 pieces to build the hero stat meters on the selection page.
	 */
	private SpriteImage pipSprite = null;
	private SpriteImage spareSprite5 = null;
	private SpriteImage spareSprite6 = null;
	private SpriteImage liuBeiSprite = null;
	private SpriteImage sunQuanSprite = null;
	private SpriteImage caoCaoSprite = null;
	private SpriteImage dialogBackground = null;
	private SpriteImage mainBackground = null;
	private SpriteImage panelSprite = null;
	private SpriteImage speakerBar = null;
	private SpriteImage logoSprite = null;

	private SpriteImage spareSprite7 = null;

    //////////////////////////////////////////////////////// 文本资源

    // 开场故事
    private static String storyText =
        "    话说三国鼎立、群雄逐鹿，经过多年的打打杀杀之后，战局形式仍不明朗，还是分不出个所以然。于是乎，当时的三大天王--曹操、刘备、孙权决定用一种特殊的方式来一决雌雄，台球桌上定天下，一场恶战随即在台球室里展开了。" ;

  // 帮助信息
    private static String helpText =
        "三国台球\n\n" +
        "[游戏描述]\n" +
        "本产品是运行在手机KJAVA平台的一款体育类游戏，把经典的台球游戏又重新搬到了手机上。游戏除了保留台球游戏的耐玩精髓以外，又把三国的三位枭雄请到了台球室，一杆定江山，三国硝烟在台球界被重新燃起。游戏中穿插了大量的幽默对白，使整个游戏显得既轻松又诙谐，而且游戏界面精美、规则简单，采用了大众都熟悉的传统台球规则，使玩家可以立刻上手，从中体验到其他台球游戏所没有的特殊乐趣。\n\n" +
        "[游戏规则]\n" +
        "游戏分为练习模式和对战模式，练习模式中，可击打任意颜色球入洞，直到黑色球入洞，练习完毕。对战模式中,用户瞄准屏幕右上角所示颜色球，击打入洞，最先将最后的黑色球击打入洞者为胜利方。中途将黑色球击打入洞一方，宣告为负。游戏中，首先调整瞄准线的方向，待确定好方向后，按下确认键，选中母球图标调整球杆着力点，待调整好后，进行击球力量选择，此时需按住确认键一段时间以积累力量，待松开按键后母球即被击打出去。胜利后，游戏根据用户的有效击入球的数量为用户核算分数，让用户不断挑战自我。\n\n" +
        "[操作方法]\n" +
        "菜单操作:\n" +
        "  方向--导航键,4,6;\n" +
        "  选择--左软键;\n" +
        "  返回--右软键;\n" +
        "游戏操作:\n" +
        " 调整瞄准线方向--(左、右)方向导航键;\n" +
        "微调瞄准线方向--(上、下)方向导航键;\n" +
        "选中母球--导航确认键,左软键;\n" +
        "调整母球着力点--导航键,2,4,6,8;\n" +
        "选中力量槽--导航确认键,左软键;\n\n" +
        "[客服信息]\n" +
        "客服电话:\n" +
        "12345678\n" +
        "E-mail:\n" +
        "  support@game.example\n";

   // 关于
    private static String aboutText =
        "游戏名称：三国台球\n" +
        "版本：1.0\n\n" +
        "提供商：示例游戏公司\n" +
        "客服电话：12345678\n" +
        "客服邮箱：support@game.example";
    ////////////////////////////////////////////////////////////
	private int blinkFrame = 0;
	/**
	 * Main menu focus, from 0 to 6. Entries 1 and 2 are the two faces of the sound toggle, and the
	 * arrow keys only land on the one that matches GameData.soundOn.
	 */
	public int menuIndex = 0;

    /**
     * Used only to pick the computer's hero in versus setup.
     */
    Random random = new Random();
    /**
     * 0 is practice and 1 is versus. The up and down keys wrap it between the two.
     */
    private int modeIndex = 0; // 操作选单索引

    /**
     * Help or about lines built by splitText. render states 10 and 11 draw from this list, and the
     * scroll bounds come from its size.
     */
    private Vector textLines = null; // 页面文本行 向量对象

    // 字体
    public static Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
    public static Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM);// 粗体
    static final Font fontTitle = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE);// 标题字体
    /**
     * The story, dialogue, help and about text are all measured and wrapped with this font.
     */
    static final Font fontSmall = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);// 小字体
    /**
     * Read once from fontSmall. Every text pitch here is fontHeight + 3, and the scroll area
     * begins at y 10 + fontHeight.
     */
    static final int fontHeight = fontSmall.getHeight();
    /**
     * Holds the story lines from attach and the current dialogue line, which state 5 rewraps on
     * every frame. It is cleared in place, replaced only in attach, and set to null when the
     * dialogue runs out.
     */
    private Vector messageLines = null; // 页面文本行 向量对象

    /**
     * Ten labels, one for each row that loadStrings fills and render draws.
     */
    String[] rankLabels = {"1...","2...","3...","4...","5...","6...","7...","8...","9...","10..."};
    String[] scoreTexts;
    String[] scoreNames;
    /**
     * Created in attach and closed and dropped in release; loadStrings reads from it.
     */
    HighScores table;

    /**
     * Colour phase of the high-score list. scrollStep adds 64 to it on each 300 ms redraw and
     * changes sign at either end.
     */
    private int scrollOffset;
    private int scrollStep;
    // 文本滚动
    private byte visibleLines = 0; 
    /**
     * maxScroll is the number of help or about lines that do not fit, and the highest value
     * scrollIndex may take. At 0 no thumb is drawn. thumbStep is the number of pixels the thumb
     * moves for each line scrolled.
     */
    private byte maxScroll = 0; 
    private int thumbStep = 0;
    /**
     * First visible line of help or about, kept within 0 to maxScroll.
     */
    private byte scrollIndex = 0; 
    /**
     * 0 when idle, 1 while up is held, 2 while down is held; render repeats the step every 300 ms.
     */
    private byte scrollDirection = 0; 

    /**
     * Y value at which the climbing story stops and holds.
     */
    private int messageTop = 0;// 翻屏时动画 最上面的



    /**
     * Current bottom y of the first story line; it drops by 5 every 200 ms.
     */
    private int messageY =0; // 翻屏时动画 现在 一屏的位置
    /**
     * Timer for the swaying hands in drawMainMenu, kept apart from animTime.
     */
    private long lastFrameTime = 0;
    /**
     * Hero indexes from 0 to 2 into GameData.playerNames, GameData.strength and the portraits.
     * cpuPlayer always differs from selectedPlayer, and thirdPlayer is the index left over.
     */
    public byte selectedPlayer = 0; 
    public byte cpuPlayer = 0;
    public byte thirdPlayer = 0;
    public boolean flagSet = false;
    /**
     * One timestamp shared by every timed page (states 1, 4, 5, 6, 10 and 11). It is not reset
     * when the state changes, so the first step after a switch can happen at once.
     */
    private long animTime = 0; 
    /**
     * Index into GameData.dialogSpeakers and dialogTexts, running from 0 to 16.
     */
    private byte dialogLine = 0; 
    /**
     * Counts the hold ticks at the top of the story, and the ticks of the round splash.
     */
    private byte animCounter = 0; 
    /**
     * Page selector: 0 menu, 1 high scores, 2 mode choice, 3 hero selection, 4 story, 5 dialogue,
     * 6 round splash, 10 help, 11 about.
     */
    public byte gameState = 0; 

    /**
     * Last line length returned by measureLine during splitText.
     */
    int lineLength = 0;

	/**
	 * Only records the image paths; no canvas is set and no sprite is fetched until attach.
	 */
	public BilliardsScreen()
	{
		super();
	
		// 图片文件
		items = new Vector();
		// Keep this list in the same order and count as the nextSprite calls in attach. LoadingView
		// loads them, and the twenty names here line up with the twenty fields read in order;
		// liubei, sunquan and caocao meet their portrait fields.
		items.addElement("/res/main.png");
        items.addElement("/res/left_arrow.png"); 
		items.addElement("/res/right_arrow.png");
		items.addElement("/res/face.png");
		items.addElement("/res/start.png");
		items.addElement("/res/soundopen.png");
		items.addElement("/res/soundclose.png");
		items.addElement("/res/score.png");
		items.addElement("/res/help.png");
		items.addElement("/res/about.png");
		items.addElement("/res/exit.png");
		items.addElement("/res/ui.png");
		items.addElement("/res/liubei.png");
		items.addElement("/res/sunquan.png");
		items.addElement("/res/caocao.png");
        items.addElement("/res/back.png");
        items.addElement("/res/win.png");
		items.addElement("/res/title.png");
        items.addElement("/res/introduce.png");
        items.addElement("/res/dialog.png");
	}
	

	
   /**
    * 进入菜单界面
    */
    public void attach(GameCanvas canvas)
	{
		// Resets every page cursor, so each visit starts on the main menu with the first entry,
		// the first hero and practice mode in focus.
		gameState = 0;
        this.scrollIndex = 0;
        this.scrollDirection = 0;
        thumbStep =0;
        maxScroll = 0;
        visibleLines = 0; 
        // A new Vector is needed before wrapMessage runs, because wrapMessage only clears and
        // appends, and the end of the dialogue leaves this field null.
        messageLines = new Vector();
        selectedPlayer = 0;

		table = new HighScores();
		scoreTexts = new String[10];
        scoreNames = new String[10];
        scrollOffset=0;
        // Starts the high-score colour phase rising from 0.
        scrollStep=64;
        selectedPlayer = 0;
        modeIndex = 0;
        // Small proportional font that render selects at the start of every frame and uses for the
        // score list.
        font = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		this.canvas = canvas;

		blinkFrame = 0;
		menuIndex = 0;
		versusMode = false;
		practiceMode = false;


        // Wraps the story into messageLines at the screen width minus 20, so the line count is
        // known when messageTop is computed below.
        wrapMessage(storyText, fontSmall, 20);

        // The story scrolls up until it is (lines+3) rows above its start. Example: 10 lines with
        // fontHeight 12 give a 156-pixel climb from screenHeight - 10.
        messageTop = GameCanvas.screenHeight - 10 - (messageLines.size()+3) *fontHeight;
        messageY = GameCanvas.screenHeight - 10;

        Scene.screenWidth = GameCanvas.screenWidth;
        // GameCanvas.screenHeight is what this scene takes as its screen height; visibleLines,
        // thumbStep and the story start position all derive from it.
        Scene.screenHeight = GameCanvas.screenHeight;
		// Centre values are derived from the size just copied, so they change with it.
		Scene.centerX = Scene.screenWidth / 2;
		Scene.centerY = Scene.screenHeight / 2;

        //  加载 背景图片

		entrySprites = new SpriteImage[7];
		// Each call takes the next loaded image, so the field an image lands in depends only on
		// its position in the list: main.png goes to groundSprite, face.png to entryFrame,
		// start.png to exit.png fill entrySprites, ui.png goes to pipSprite, back.png to
		// dialogBackground, win.png to mainBackground, title.png to logoSprite, introduce.png to
		// panelSprite and dialog.png to speakerBar.
		groundSprite = this.canvas.nextSprite();
		leftHand = this.canvas.nextSprite();
		rightHand = this.canvas.nextSprite();
		entryFrame = this.canvas.nextSprite();
		entrySprites[0] = this.canvas.nextSprite();
		entrySprites[1] = this.canvas.nextSprite();
		entrySprites[2] = this.canvas.nextSprite();
		entrySprites[3] = this.canvas.nextSprite();
		entrySprites[4] = this.canvas.nextSprite();
		entrySprites[5] = this.canvas.nextSprite();
		entrySprites[6] = this.canvas.nextSprite();
		pipSprite = this.canvas.nextSprite();
		liuBeiSprite = this.canvas.nextSprite();
		sunQuanSprite = this.canvas.nextSprite();
		caoCaoSprite = this.canvas.nextSprite();
		dialogBackground = this.canvas.nextSprite();
		mainBackground = this.canvas.nextSprite();
		logoSprite = this.canvas.nextSprite();
		panelSprite = this.canvas.nextSprite();
		speakerBar = this.canvas.nextSprite();
		System.out.println("test logo here 3");


	}
	/**
	 * 释放场景资源
	 */
    //////////////////////////////////////////////////////// 
	public void release()
	{
        //////////////////////////////

		if(this.canvas!=null)
		{
            this.canvas.clearSprites();
		}

        //////////////////////////////
		
        table.close(); // 关闭高分表
        // table is only created in attach, so every release must follow an attach of its own.
        table = null;// 释放该对象
        System.out.println("test logo here 4");
	}
    /**
     * Left empty; every timed step in this scene compares System.currentTimeMillis against its own
     * stored time inside render.
     */
    public void handleTimer(byte milliseconds)
    {
    }
 
	/**
	 * Copies the ten score texts and names out of the HighScores table into the arrays that attach
	 * allocates. It must run before state 1 is drawn.
	 */
	public void loadStrings()
	{
		// Ten rows, matching rankLabels and the two arrays attach allocates.
		for(int x=0;x<10;x++)
			{
                // 取得相应的分数文本
			scoreTexts[x] = table.getScoreText(x);

			// 取得相应的姓名
			scoreNames[x] = table.getName(x);
			}
	}
	/**
	 * Draws the menu: a backdrop over a 220-pixel area, a ground strip at its bottom, a centred
	 * logo, the entry frame at 5/7 of the height plus 25, the focused entry image, and two hands
	 * on either side that sway.
	 */
	public void drawMainMenu()
	{
		this.canvas.drawSpriteInRect(0,0,Scene.screenWidth,220,0,0,mainBackground);
		this.canvas.drawSpriteInRect(0,220-groundSprite.height,Scene.screenWidth,220,0,0,groundSprite);
		this.canvas.drawSpriteInRect((Scene.screenWidth-logoSprite.width)/2,3,logoSprite.width,logoSprite.height,0,0,logoSprite);
        this.canvas.drawSpriteInRect((Scene.screenWidth-entryFrame.width)/2,Scene.screenHeight*5/7+25,
        entryFrame.width,entryFrame.height,0,0,entryFrame);

        // Centres the focused entry's image inside entryFrame.
        this.canvas.drawSpriteInRect((Scene.screenWidth-entryFrame.width)/2+
        (entryFrame.width-entrySprites[menuIndex].width)/2,
        Scene.screenHeight*5/7+5+25,
        entrySprites[menuIndex].width,
        entrySprites[menuIndex].height,0,0,entrySprites[menuIndex]);
    
        // The left hand sits 18 pixels left of the frame and moves 2 more pixels out for each
        // blinkFrame step; the right hand mirrors it about the centre. Example: width 176, frame
        // width 100, blinkFrame 2: left x = 38 - 18 - 4 = 16, and right x = 176 - 16 -
        // rightHand.width.
        this.canvas.drawSpriteInRect((Scene.screenWidth-entryFrame.width)/2-18-blinkFrame*2,
        Scene.screenHeight*5/7+8+25,leftHand.width,leftHand.height,0,0,leftHand);
        this.canvas.drawSpriteInRect(Scene.screenWidth-
        ((Scene.screenWidth-entryFrame.width)/2-18-blinkFrame*2)-rightHand.width,
        Scene.screenHeight*5/7+8+25,rightHand.width,rightHand.height,0,0,rightHand);
        // Steps blinkFrame through 0, 1, 2, 0 at most once every 100 ms, so the sway speed does
        // not depend on the frame rate.
        if(System.currentTimeMillis()-lastFrameTime>100)
        {
            lastFrameTime = System.currentTimeMillis();
            blinkFrame ++;
            if(blinkFrame>2)
            {
                blinkFrame = 0;
            }
        }

	}
    /**
     * 处理一次按键信息
     * @param keyCode 按键码
     */
    public void onKeyPressed(int keyCode)
    {
        // 高分画面下，任意键返回
        if(menuIndex==3&&gameState == 1)
        {
            gameState = 0;
            return;
        }
        //  跳过开场故事
        if(gameState == 4)
        {
            // Any key ends the story scroll early. animCounter is cleared because the story uses
            // it to time its hold at the top.
            gameState = 5;
            animCounter = 0;
            return;
        }
        // 帮助或关于画面下，除上下键外的任意键返回
        if((keyCode!=GameCanvas.KEY_DOWN)&&(keyCode!=GameCanvas.KEY_UP)&&(gameState == 10||gameState == 11))
        {
            // Clearing the scroll bounds means the next opening of help or about starts at its
            // first line.
            gameState = 0;

            visibleLines = 0; 
            maxScroll = 0; 
            thumbStep = 0;
            scrollIndex = 0; 
            return;
        }

        // Past the checks above, only states 0, 2, 3, 5 and 6 remain, plus up and down in help or
        // about.
        switch(keyCode)
        {
            // 返回
            case GameCanvas.KEY_SOFT_RIGHT:
            /////////////////////////////
            try
            {
            // The right soft key acts only on hero selection: it drops the versus setup and hands
            // control to the canvas menu scene through loadingView. On any other page it does
            // nothing.
            if(gameState == 3)
            {


                /////////////////////////////
                practiceMode = false;
                versusMode = false;
                gameState = 0;
                try
                    {


                    this.canvas.loadingView.enterScene(this,this.canvas.menu);
                    }
                catch(Exception err)
                    {}



                return;

            }
            }catch(Exception err){}
            break;
            //////////////////////////////////////////////////// 执行操作
            case GameCanvas.KEY_SOFT_LEFT:
            case GameCanvas.KEY_FIRE:
            // In the dialogue, select skips the remaining lines and goes straight to hero
            // selection, with dialogLine rewound for the next viewing.
            if(gameState == 5)
            {
                gameState = 3;
                dialogLine = 0;
                return;
            }
            //////////////////////////////////////// 显示游戏帮助
            if(menuIndex == 4)
            {



            // Help wraps at a fixed 156 pixels. The rows that fit are the screen height minus
            // fontHeight and two 10-pixel margins, divided by the line pitch. Example: height 208
            // and fontHeight 12 give 176 / 15 = 11 rows.
            this.splitText(helpText,156,fontSmall);
            this.visibleLines = (byte)((this.canvas.screenHeight
                -fontHeight-10-10) / (fontHeight+3));

            // maxScroll counts the lines below the first screen. Example: 31 lines with 11 visible
            // give 20, and a text that fits gives 0.
            maxScroll = (byte)this.textLines.size() > this.visibleLines? (byte)(this.textLines.size()
                    - visibleLines):(byte)0;
                    
            if(maxScroll !=0)
            {
                // Track length divided by maxScroll, computed with 10 fractional bits and then
                // truncated. Example: height 208, fontHeight 12 and maxScroll 20 give (152 << 10)
                // / 20 = 7782, and 7782 >> 10 = 7 pixels per line.
                thumbStep = (this.canvas.screenHeight-fontHeight-10-24-10<<10)/(maxScroll)>>10;
            }else{
                thumbStep = 0;
            }


            gameState = 10;

            

            return;

            }
            //////////////////////////// 关于
            if(menuIndex == 5)
            {


            // Same sizing as help, applied to the about text, and it leads to state 11.
            this.splitText(aboutText,156,fontSmall);
            this.visibleLines = (byte)((this.canvas.screenHeight-fontHeight-10-10) / (fontHeight+3));

            maxScroll = (byte)this.textLines.size() > visibleLines ? (byte)(this.textLines.size() 
                    - visibleLines):(byte)0;
            if(maxScroll !=0)
            {
                thumbStep = (this.canvas.screenHeight-fontHeight-10-24-10<<10)/(maxScroll)>>10;
            }else{
                thumbStep = 0;
            }


            gameState = 11;

            



            return;
            }
            /////////////////////////////////////////////////
            if(menuIndex == 6)
            {
            ///////////////////////////////////////////// 退出游戏
                this.canvas.app.quit();

                return;

            }
            ////////////////////////////////////////   切换系统声音设置
            if((menuIndex==1)||(menuIndex==2))
            {

                // soundIndex is 1 when sound is off and 0 when on. menuIndex follows, so the menu
                // shows the entry for the new setting.
                if(GameData.soundOn==true)
                {
                menuIndex = 2;

				GameData.soundOn = false;

                GameData.soundIndex = 1;

                }else{

                menuIndex = 1;
				GameData.soundIndex = 0;

                GameData.soundOn = true;

                }

                break;
            }
            //////////////////////////////////////// 显示高分选单界面
            if(menuIndex == 3)
            {
                // render reads scoreTexts and scoreNames in state 1, so they are filled before the
                // state changes.
                loadStrings();// 加载游戏记录 显示文本

                gameState = 1;

                

                break;

            }
            // Select on the start entry walks through the setup pages in turn: menu to mode
            // choice, mode choice to practice or to the versus story, hero selection to the
            // splash, and splash to the match.
            if(menuIndex == 0)
            {
            //////////////////////////////////// 选择游戏模式
                if(gameState == 0)
                {

                gameState =2;

                

                break;

                }
                // The practiceMode check stops a repeated press from entering twice.
                // HitBallScreen.gameState is set before enterScene, so the match scene starts with
                // 0 here and with 3 for versus.
                if((gameState == 2)&&(modeIndex == 0)&&(practiceMode == false))
                {

                ///////////////////////////////////////////// 进入游戏练习模式
                practiceMode = true;
                versusMode = false;
                gameState = 0;

                ///////////////////////////////
                try
                    {
                    HitBallScreen.gameState = 0;

                    this.canvas. loadingView.enterScene(this,this.canvas.hitBallScreen);
                    }
                catch(Exception err)
                    {}
                return;
                }
                //////////////////////////////////// 对战模式
                if((gameState == 2)&&(modeIndex == 1)&&(versusMode == false))
                {
                // Versus goes through the story (4), the dialogue (5) and hero selection (3)
                // before the match begins.
                versusMode = true;
                practiceMode = false;

                gameState = 4;

                

                break;

                }


                //////////////////////////////////////////// 为CPU随机选择与玩家不同的角色
                if((gameState ==3)&&(versusMode ==true))
                {
                gameState = 6;
                // The win text is the base text and the picked hero's closing line, once.
                 GameData.winText=GameData.winBase +GameData.playerNames[selectedPlayer]+
                        "成为最后的赢家，从此一统天下，结束了三足鼎立的动荡历史，天下太平，老百姓过上了安居乐业的生活。";



                // The remainder of nextInt() by 3 lies in -2 to 2, so Math.abs always yields 0, 1
                // or 2.
                cpuPlayer = (byte)Math.abs(random.nextInt()%3);

                // A clash with the player's hero is replaced by the lowest other index: player 0
                // gets CPU 1, and players 1 and 2 get CPU 0.
                if(selectedPlayer == 0)
                {
                    if(cpuPlayer == 0)
                    {
                        cpuPlayer = 1;
                        thirdPlayer = 2;
                    }
                }else if(selectedPlayer == 1)
                {
                    if(cpuPlayer == 1)
                    {
                        cpuPlayer = 0;
                        thirdPlayer = 2;
                    }
                }else if(selectedPlayer == 2)
                {
                    if(cpuPlayer == 2)
                    {
                        cpuPlayer = 0;
                        thirdPlayer = 1;
                    }
                }
                // Exactly one index belongs to neither side, so this loop always sets thirdPlayer
                // and overrides the values assigned above. Example: player 2 and a random 1 give
                // CPU 1 and third 0.
                for(int j=0;j<3;j++)
                {
                    if((j != selectedPlayer)&&(j != cpuPlayer))
                    {
                        thirdPlayer = (byte)j;
                    }
                }

                // The match scene receives the computer's hero here. The match itself starts from
                // the splash, either by select or by the timeout in render.
                HitBallScreen.playerIndex = cpuPlayer;
                return;

                }
                ////////////////////////////////////////////////// 对战开场画面：追加结语并进入对战
                if((gameState == 6)&&(versusMode == true))
                {
                // Select on the splash starts the match at once, as the splash does when it
                // times out in render.
                gameState = 0;
                animCounter = 0;




                //////////////////////////////
                try
                    {
                    // Versus start state for the match scene, the same value the splash timeout in
                    // render sets.
                    HitBallScreen.gameState = 3;

                    this.canvas. loadingView.enterScene(this,this.canvas.hitBallScreen);
                    }
                catch(Exception err)
                    {}
                return;

                }
            }
            break;


            //////////////////////////////////////////////////////// 右方向导航键
            case GameCanvas.KEY_RIGHT:
            //////////////////////////////////////////// 播放 背景言语时，会暂停
            if((gameState == 2)||(gameState == 4)||(gameState == 5)||
            (gameState == 6))
            {
                return;
            }

            //////////////////////////////////////// 改变 所选角色
            if(gameState ==3)
            {




                // The hero index stops at 2 instead of wrapping, and render dims the right arrow
                // at that end.
                selectedPlayer++;
                if(selectedPlayer>2)
                {
                    selectedPlayer = 2;
                }

                
 
                
                return;
            }
            ////////////////////////////////////// 操作主菜单焦点
            if(menuIndex ==1)
            {
                // Moving right from sound-on (1) skips over sound-off (2). After the wrap, landing
                // on 1 turns into 2 when sound is off. Example with sound off: 0 goes to 1 and
                // then becomes 2, and 2 goes to 3.
                menuIndex = 3;

            }else
            {
                menuIndex++;
            }
            if(menuIndex>6)
            {
                menuIndex = 0;


            }
            ///////////////////////////////////////////   调整 声音状态
            if(menuIndex ==1)
            {
                if(GameData.soundOn==false)
                {
                    menuIndex=2;

					
				
                }else{
                    menuIndex = 1;

				
                }
            }

            break;

            ////////////////////////////////////// 左方向导航键
            case GameCanvas.KEY_LEFT:
            //////////////////////////////////////////// 播放 背景言语时，会暂停
            if((gameState == 2)||(gameState == 4)||(gameState == 5)||
            (gameState == 6))
            {
                return;
            }
            //////////////////////////////////////// 改变 所选角色
            if(gameState ==3)
            {



                // selectedPlayer is a byte, so 0 minus 1 gives -1, and the clamp holds it at 0.
                selectedPlayer--;
                if(selectedPlayer<0)
                {
                    selectedPlayer = 0;
                }



                

                return;

            }
            ////////////////////////////////////// 操作主菜单焦点
            if(menuIndex ==2)
            {
                // Mirror of the right key: from 2 it jumps over 1 to 0, and landing on 2 turns
                // into 1 when sound is on. Example with sound on: 3 goes to 2 and becomes 1, and 1
                // goes to 0.
                menuIndex = 0;

            }else{
                menuIndex --;
            }
            if(menuIndex<0)
            {
                menuIndex = 6;

            }
            ///////////////////////////////////////////   调整 声音 状态
            if(menuIndex ==2)
            {
                if(GameData.soundOn==false)
                {
	
                    menuIndex=2;
				
                }else{
                    menuIndex = 1;

				
                }
            }
            break;

            ////////////////////////////////////////////////////// 下方向导航键
            case GameCanvas.KEY_DOWN:
            if(((gameState == 10)||(gameState == 11)))
            {

                // Down moves one line at once and sets direction 2, so render keeps stepping every
                // 300 ms while the key stays down. The clamp keeps it at maxScroll.
                scrollDirection = 2;
                scrollIndex++;
                if(scrollIndex>maxScroll)
                {
                    scrollIndex = maxScroll;
                }

            }
            /////////////////////////////////////////  改变 游戏模式 设置
            if(gameState ==2)
            {
                // There are only two modes, so the index wraps between 0 and 1 in both directions.
                modeIndex++;
                if(modeIndex >1)
                {
                    modeIndex = 0;

                }

                return;
            }
            break;

            ////////////////////////////////////// 上方向导航键
            case GameCanvas.KEY_UP:
            if(((gameState == 10)||(gameState == 11)))
            {

            scrollDirection = 1;
            scrollIndex--;
            if(scrollIndex<0)
            {
                scrollIndex = 0;
            }
            }
            /////////////////////////////////////////  改变 游戏模式 设置
            if(gameState ==2)
            {
                modeIndex--;
                if(modeIndex <0)
                {
                    modeIndex = 1;

                }

                return;
            }

            break;
            default:
            break;
    }


    }
   /**
    * 绘制带阴影的文字
    */
    public static void drawShadowText(Graphics g, String text, int x, int y,
			int foregroundColour, int backgroundColour, int txtAnchor)
	{
		// The shadow is drawn first, offset 2 pixels right and down, so the foreground text is
		// painted over it.
		g.setColor(backgroundColour);
		g.drawString(text, x + 2, y + 2, txtAnchor);
		g.setColor(foregroundColour);
		g.drawString(text, x, y, txtAnchor);
	}
	/**
	 * 松开上下键时停止文字卷屏
	 * @param keyCode 按键码
	 */
	public void onKeyReleased(int keyCode)
	{
        //  恢复正常状态
        switch(keyCode)
        {
            case GameCanvas.KEY_DOWN:
            // Releasing either arrow stops the repeat that render runs. Only the help and about
            // pages scroll.
            if((gameState ==10)||(gameState ==11))
                scrollDirection = 0;
            break;
            case GameCanvas.KEY_UP:
            if((gameState ==10)||(gameState ==11))
                scrollDirection = 0;
            break;
            default:
            break;
        }
	}

	public void render()
	{
		// Each frame starts with the small font and a pale blue colour, and the page branches then
		// set their own.
		this.canvas.graphics.setFont(font);
		this.canvas.graphics.setColor(0xccccff);
		switch(gameState)
		{
		case 0:
			drawMainMenu();
			break;
        case 1:
        // The score page only draws once 300 ms have passed since the last draw, and it advances
        // the colour phase each time.
        if((System.currentTimeMillis()-animTime)>300)
        {
            animTime = System.currentTimeMillis();
		this.canvas.graphics.setColor(140,180,40);
		this.canvas.drawSpriteInRect(0,0,Scene.screenWidth,220,0,0,dialogBackground);
        this.canvas.graphics.setFont(font);
        scrollOffset+=scrollStep;
        // The phase runs 64, 128, 192, then 256 folds back to 192 with the step reversed, and it
        // falls to 0, where the step turns positive again. The fold keeps each colour channel at
        // or below 0xc0.
        if(scrollOffset==256)
            {
            scrollOffset = 192;
            scrollStep=-64;
            }
        if(scrollOffset==0)
            {
            scrollStep=64;
            }
        int curFontDelta = scrollOffset;
        int curFontDeltaInc = scrollStep;
        // The phase sets red and green equally over full blue. Example: a phase of 192 gives
        // 0xc0c0ff.
        int initialColour = 0x0000ff+scrollOffset*0x000100+scrollOffset*0x010000;
        this.canvas.graphics.setColor(initialColour );
		this.canvas.drawSpriteInRect((this.canvas.screenWidth-54)/2,8,54,13,0,0,entrySprites[3]);

		// Each row's colour is set after that row is drawn, so the first row uses initialColour
		// and each later row uses the phase advanced one more step. This makes a moving gradient
		// down the list.
		for(int x=0;x<10;x++)
        {
            // Rows are 14 pixels apart from y 52: the rank is centred on x 20, the score
            // right-aligned at 85 and the name centred on 129.
            this.canvas.graphics.drawString(rankLabels[x],20,52+x*14,Graphics.TOP | Graphics.HCENTER);
            this.canvas.graphics.drawString(scoreTexts[x],85,52+x*14,Graphics.TOP | Graphics.RIGHT);
            this.canvas.graphics.drawString(scoreNames[x],129,52+x*14,Graphics.TOP | Graphics.HCENTER);
            curFontDelta+=curFontDeltaInc;
            if(curFontDelta==256)
                {
                curFontDelta=192;
                curFontDeltaInc=-64;
                }
            if(curFontDelta==0)
                {
                curFontDeltaInc=64;
                }
            int r;
            int g;
            int b;
            r = curFontDelta*0x010000;
            g = curFontDelta*0x000100;
            b = 0x0000ff;
            this.canvas.graphics.setColor(r+g+b);
            }
        }
        break;
		case 2:
		this.canvas.drawSpriteInRect(0,0,Scene.screenWidth,220,0,0,mainBackground);
		this.canvas.drawSpriteInRect(0,220-groundSprite.height,Scene.screenWidth,220,0,0,groundSprite);
        int textColour = 0xffffdf;
        int ghostColour = 0x000020;
        this.canvas.graphics.setFont(fontTitle);
			// Both labels are centred across the width, at 40 and 58 pixels below the middle of
			// the height.
			drawShadowText(this.canvas.graphics,"练习模式",(Scene.screenWidth-fontTitle.stringWidth("练习模式"))/2,
				Scene.screenHeight/2+50-10,textColour,ghostColour,
				Graphics.TOP | Graphics.LEFT);
			drawShadowText(this.canvas.graphics,"对战模式",(Scene.screenWidth-fontTitle.stringWidth("对战模式"))/2,
				Scene.screenHeight/2+18+50-10,textColour,ghostColour,
				Graphics.TOP | Graphics.LEFT);

		// Both labels are first drawn in the plain colours; the focused one is then drawn again in
		// place in the highlight colours.
		if(modeIndex == 0)
		{
			drawShadowText(this.canvas.graphics,"练习模式",(Scene.screenWidth-fontTitle.stringWidth("练习模式"))/2,
				Scene.screenHeight/2+50-10,0x7fff7f,0xaf0000,Graphics.TOP
				| Graphics.LEFT);
		}else{
			drawShadowText(this.canvas.graphics,"对战模式",(Scene.screenWidth-fontTitle.stringWidth("对战模式"))/2,
				Scene.screenHeight/2+18+50-10,0x7fff7f,0xaf0000,
				Graphics.TOP | Graphics.LEFT);
		}
		break;


		case 3:
		this.canvas.graphics.setFont(fontSmall);
		this.canvas.drawSpriteInRect(0,0,Scene.screenWidth,220,0,0,dialogBackground);
        drawShadowText(this.canvas.graphics,"选择肖像",(Scene.screenWidth-fontSmall.stringWidth("选择肖像"))/2,
				Scene.screenHeight/4,0xff0000,0xaf0000,
				Graphics.TOP | Graphics.LEFT);
		if(selectedPlayer ==0 )
			{
            // The portrait sits in a 33 by 33 box centred across the width, 30 pixels below a
            // quarter of the height. The name under it is placed using liuBeiSprite's height for
            // all three heroes.
            this.canvas.drawSpriteInRect((Scene.screenWidth-32-1)/2,Scene.screenHeight/4+30,
                32+1,32+1,0,
                0,liuBeiSprite);

			this.canvas.graphics.setFont(fontSmall);
            this.canvas.graphics.setColor(0x4e4ef5);
            this.canvas.graphics.drawString("刘  备"
                ,(Scene.screenWidth-32-1)/2,Scene.screenHeight/4+30+liuBeiSprite.height,Graphics.TOP | Graphics.LEFT);

			}else if(selectedPlayer ==1 )
			{
            this.canvas.drawSpriteInRect((Scene.screenWidth-32-1)/2,Scene.screenHeight/4+30,
                32+1,32+1,0,
                0,sunQuanSprite);

			this.canvas.graphics.setFont(fontSmall);
            this.canvas.graphics.setColor(0x4e4ef5);
            this.canvas.graphics.drawString("孙  权",(Scene.screenWidth-32-1)/2,Scene.screenHeight/4+30+liuBeiSprite.height,Graphics.TOP | Graphics.LEFT);

			}else if(selectedPlayer ==2 )
			{
            this.canvas.drawSpriteInRect((Scene.screenWidth-32-1)/2,Scene.screenHeight/4+30,
                32+1,32+1,0,
                0,caoCaoSprite);

			this.canvas.graphics.setFont(fontSmall);
            this.canvas.graphics.setColor(0x4e4ef5);
            this.canvas.graphics.drawString("曹  操",(Scene.screenWidth-32-1)/2,Scene.screenHeight/4+30+liuBeiSprite.height,Graphics.TOP | Graphics.LEFT);
			}



			this.canvas.graphics.setFont(fontBold);
            
            // Each arrow turns dark green when the hero index is at its end: 0 for the left arrow,
            // 2 for the right.
            int leftCursor = 0x7fff7f;
			if(selectedPlayer ==0 )
			{
			leftCursor = 0x007f00;
			}
			drawShadowText(this.canvas.graphics,"<",(Scene.screenWidth-32)/2-30,Scene.screenHeight/4+30+
				10,leftCursor,0,Graphics.TOP | Graphics.HCENTER);

			int rightCursor = 0x7fff7f;
			if(selectedPlayer ==2 )
			{
			rightCursor = 0x007f00;

			}
			drawShadowText(this.canvas.graphics,">",(Scene.screenWidth-32)/2+32+30,Scene.screenHeight/4+30+
				10,rightCursor,0,Graphics.TOP | Graphics.HCENTER);



			this.canvas.graphics.setFont(fontMedium);
			// Three stat rows one fontMedium line apart, starting 92 pixels below a quarter of the
			// height (30 + 32 + 30).
			int power = Scene.screenHeight/4+30+32+30;
			int precision = power +fontMedium.getHeight();
			int spin = precision + fontMedium.getHeight();
			int powerColour = 0x7fff7f;
			int precisionColour = 0x7fff7f;
			int spinColour = 0x7fff7f;

			drawShadowText(this.canvas.graphics,"力量",Scene.screenWidth>>2,power,powerColour,0,Graphics.TOP | Graphics.HCENTER);
			drawShadowText(this.canvas.graphics,"精确度",Scene.screenWidth>>2,precision,precisionColour,0,Graphics.TOP | Graphics.HCENTER);
			drawShadowText(this.canvas.graphics,"灵活度",Scene.screenWidth>>2,spin,spinColour,0,Graphics.TOP | Graphics.HCENTER);
			// Each meter first draws eight pips from pipSprite with the 6 offset, then draws over
			// the first GameData.strength[stat][hero] of them with the 0 offset. Strength rows 0,
			// 1 and 2 feed the power, precision and flexibility rows.
			for(int z=0;z<8;z++)
			{
            this.canvas.drawSpriteInRect(70+z*9,power+2,6,6,6,0,pipSprite);
			}
			for(int z=0;z<GameData.strength[0][selectedPlayer];z++)
			{
            this.canvas.drawSpriteInRect(70+z*9,power+2,6,6,0,0,pipSprite);
			}
			for(int z=0;z<8;z++)
			{
            this.canvas.drawSpriteInRect(70+z*9,precision+2,6,6,6,0,pipSprite);
			}
			for(int z=0;z<GameData.strength[1][selectedPlayer];z++)
			{
            this.canvas.drawSpriteInRect(70+z*9,precision+2,6,6,0,0,pipSprite);
			}
			for(int z=0;z<8;z++)
			{
            this.canvas.drawSpriteInRect(70+z*9,spin+2,6,6,6,0,pipSprite);
			}
			for(int z=0;z<GameData.strength[2][selectedPlayer];z++)
			{
            this.canvas.drawSpriteInRect(70+z*9,spin+2,6,6,0,0,pipSprite);
			}

		break;
		case 4:
		// The story page draws the panel backdrop with the wrapped story lines over it.
		this.canvas.drawSpriteInRect(0,0,Scene.screenWidth,220,0,0,panelSprite);
		this.canvas.graphics.setColor(245,23,23);
		this.canvas.graphics.setFont(fontSmall);

        // Every 200 ms the story climbs 5 pixels. Once it passes messageTop it is pinned there,
        // and animCounter counts six ticks, about 1.2 seconds, before the dialogue starts.
        if((System.currentTimeMillis()-animTime)>200)
        {
            animTime = System.currentTimeMillis();
            messageY-=5;
			if(messageY< messageTop)
			{
                animCounter++;
                messageY = messageTop;

				if(animCounter>5)
				{
				animCounter = 0;
				gameState = 5;
				}
			}
        }

        // Clips to y 10 to 210, so lines still below that band or already above it are cut off.
        this.canvas.graphics.setClip(0,10,this.canvas.screenWidth,200);
		for(int h=0;h<messageLines.size();h++)
		{
        // Each line is centred across the width and bottom-anchored at messageY plus its index
        // times the line pitch.
        this.canvas.graphics.drawString((String)messageLines.elementAt(h),
            (this.canvas.screenWidth-fontSmall.stringWidth((String)messageLines.elementAt(h)))/2,
            messageY +h*(fontHeight +3),Graphics.BOTTOM | Graphics.LEFT);
		}

		break;
		case 5:
		if(dialogLine<=6)
		{
		this.canvas.drawSpriteInRect(0,0,Scene.screenWidth,220,0,0,panelSprite);
		}else{
		this.canvas.drawSpriteInRect(0,175-groundSprite.height,Scene.screenWidth,220,0,0,groundSprite);
		}
		// The speaker bar sits at x 4 against the bottom of the 220-pixel area; the name and
		// portrait below are placed over it.
		this.canvas.drawSpriteInRect(4,220-speakerBar.height,speakerBar.width,speakerBar.height,0,0,speakerBar);
		this.canvas.graphics.setColor(24,23,235);
		this.canvas.graphics.setFont(fontSmall);

		// The speaker is dialogSpeakers[dialogLine] % 3: 0 Liu Bei, 1 Sun Quan, 2 Cao Cao.
		if(GameData.dialogSpeakers[dialogLine]%3 ==0 )
		{
		this.canvas.graphics.drawString("刘 备",11,179,Graphics.BOTTOM | Graphics.LEFT);
        this.canvas.drawSpriteInRect(10,182,speakerBar.width,speakerBar.height,0,0,liuBeiSprite);
		}else if(GameData.dialogSpeakers[dialogLine]%3 ==1 )
		{
		this.canvas.graphics.drawString("孙 权",11,179,Graphics.BOTTOM | Graphics.LEFT);
        this.canvas.drawSpriteInRect(10,182,speakerBar.width,speakerBar.height,0,0,sunQuanSprite);
		}else if(GameData.dialogSpeakers[dialogLine]%3 ==2 )
		{
		this.canvas.graphics.drawString("曹 操",11,179,Graphics.BOTTOM | Graphics.LEFT);
        this.canvas.drawSpriteInRect(10,182,speakerBar.width,speakerBar.height,0,0,caoCaoSprite);

		}
		this.canvas.graphics.setColor(24,23,35);
		this.canvas.graphics.setFont(fontSmall);
		// Rewraps the current line every frame at the screen width minus 54. Only one-line and
		// two-line results are laid out: centred in a 120-pixel strip from x 44, at y 190 for one
		// line, or at 182 and 200 for two.
		wrapMessage(GameData.dialogTexts[dialogLine],fontSmall, 120-66);
		if(messageLines.size() ==1)
		{
        this.canvas.graphics.setClip(0,0,Scene.screenWidth,220);
		this.canvas.graphics.drawString((String)messageLines.elementAt(0),44+(120-fontSmall.stringWidth((String)messageLines.elementAt(0)))/2,
																					190,Graphics.TOP | Graphics.LEFT);
		}else if(messageLines.size() ==2)
		{
        this.canvas.graphics.setClip(0,0,Scene.screenWidth,220);
		this.canvas.graphics.drawString((String)messageLines.elementAt(0),44+(120-fontSmall.stringWidth((String)messageLines.elementAt(0)))/2,
																					182,Graphics.TOP | Graphics.LEFT);
		this.canvas.graphics.drawString((String)messageLines.elementAt(1),44+(120-fontSmall.stringWidth((String)messageLines.elementAt(1)))/2,
																					200,Graphics.TOP | Graphics.LEFT);
		}

         if((System.currentTimeMillis()-animTime)>1600)
        {
            animTime = System.currentTimeMillis();
         dialogLine++;
         if(dialogLine>=17)
         {
            dialogLine = 0;
			gameState = 3;
		//////////////////////////////

     
			messageLines.removeAllElements();
			messageLines = null;
         }
        }
		break;
		case 6:
		 // The splash counts 100 ms ticks, and the eleventh tick starts the match the same way
		 // select does.
		 if((System.currentTimeMillis()-animTime)>100)
        {
            animTime = System.currentTimeMillis();
            animCounter++;
			if(animCounter>10)
			{
			gameState = 0;
            animCounter = 0;
			try
			{
			HitBallScreen.gameState = 3;
			this.canvas.loadingView.enterScene(this,this.canvas.hitBallScreen);
			}catch(Exception err){}
			}
        }
		this.canvas.drawSpriteInRect(0,0,Scene.screenWidth,220,0,0,dialogBackground);
		this.canvas.graphics.setFont(fontTitle);
		// Round title and the two hero names, each centred across the width around the middle of
		// the height.
		this.canvas.graphics.drawString("第一回合",(Scene.screenWidth-fontTitle.stringWidth("第一回合"))/2,Scene.screenHeight/2-18,Graphics.TOP | Graphics.LEFT);
		this.canvas.graphics.drawString(GameData.playerNames[selectedPlayer]+"---"+
			GameData.playerNames[cpuPlayer],(Scene.screenWidth-fontTitle.stringWidth(GameData.playerNames[selectedPlayer]+
			"---"+GameData.playerNames[cpuPlayer]))/2,
			Scene.screenHeight/2-18+fontTitle.getHeight()+4,Graphics.TOP | Graphics.LEFT);
		break;

        case 10:
        // While an arrow is held, scrolls one more line every 300 ms, kept within 0 to maxScroll.
        if(scrollDirection==1)
        {
            if((System.currentTimeMillis()-animTime)>300)
            {
                animTime = System.currentTimeMillis();

                scrollIndex--;

                if(scrollIndex<0)
                {
                    scrollIndex = 0;
                }
            }

        }else if(scrollDirection==2)
        {
            if((System.currentTimeMillis()-animTime)>300)
            {
                animTime = System.currentTimeMillis();

                scrollIndex++;
                if(scrollIndex>this.maxScroll)
                {
                scrollIndex = maxScroll;
                }

            }

        }
        // Filled rounded panel over the 220-pixel area with an orange inner border and two black
        // outlines.
        int frameColour = 0x896eff;
        int otherColour = 0xff8b00;
        this.canvas.graphics.setColor(frameColour);
        this.canvas.graphics.fillRoundRect(0,0,this.canvas.screenWidth-1,219,5,5);
        this.canvas.graphics.setColor(otherColour);
        this.canvas.graphics.drawRoundRect(1,1,this.canvas.screenWidth-3,217,8, 8);
        this.canvas.graphics.setColor(0x000000);
        this.canvas.graphics.drawRoundRect(0,0,this.canvas.screenWidth-1,219,9, 9);
        this.canvas.graphics.drawRoundRect(2,2,this.canvas.screenWidth-5,215,7,7);

        this.canvas.graphics.setColor(0xffffee);
        this.canvas.graphics.drawString("游戏帮助",this.canvas.screenWidth/2,8,Graphics.TOP | Graphics.HCENTER);

        this.canvas.graphics.setColor(0xbbbbbb);
        this.canvas.graphics.setStrokeStyle(1);
        // The track is thumbStep*maxScroll + 26 pixels long, so the 24-pixel thumb reaches its
        // end when scrollIndex equals maxScroll.
        this.canvas.graphics.drawLine(this.canvas.screenWidth-9,10+fontHeight,this.canvas.screenWidth-9,10+fontHeight+this.thumbStep*this.maxScroll+24+2);
        this.canvas.graphics.setStrokeStyle(0);
        if(this.maxScroll>0)
        {
            this.canvas.graphics.setColor(0xdd8830);
            this.canvas.graphics.fillRect(this.canvas.screenWidth-9,10+fontHeight+this.scrollIndex*this.thumbStep,1,24);
            this.canvas.graphics.setColor(0x333333);
            this.canvas.graphics.drawRect(this.canvas.screenWidth-10,10-1+fontHeight+this.scrollIndex*this.thumbStep,2,24+2);
        }


        this.canvas.graphics.setColor(0xdd8830);

        // Clips to the area between the title and the bottom margin. Each line is drawn at 10 +
        // fontHeight + (index - scrollIndex) * (fontHeight + 3), so the lines before scrollIndex
        // fall above the clip.
        this.canvas.graphics.setClip(0,10+fontHeight,this.canvas.screenWidth,220-(10+fontHeight+10));
        for(int y=0;y<textLines.size();y++)
        {
        this.canvas.graphics.drawString((String)textLines.elementAt(y),5,10+fontHeight-this.scrollIndex*(this.fontHeight+3)+y*(fontHeight+3),Graphics.TOP | Graphics.LEFT);
        }
        break;
        // Same layout and scrolling as help, with the about title.
        case 11:
        if(scrollDirection==1)
        {
            if((System.currentTimeMillis()-animTime)>300)
            {
                animTime = System.currentTimeMillis();

                scrollIndex--;

                if(scrollIndex<0)
                {
                    scrollIndex = 0;
                }
            }

        }else if(scrollDirection==2)
        {
            if((System.currentTimeMillis()-animTime)>300)
            {
                animTime = System.currentTimeMillis();

                scrollIndex++;
                if(scrollIndex>this.maxScroll)
                {
                scrollIndex = maxScroll;
                }

            }

        }
        int rectColour = 0x896eff;
        int ovalColour = 0xff8b00;
        this.canvas.graphics.setColor(rectColour);
        this.canvas.graphics.fillRoundRect(0,0,this.canvas.screenWidth-1,219,5,5);
        this.canvas.graphics.setColor(ovalColour);
        this.canvas.graphics.drawRoundRect(1,1,this.canvas.screenWidth-3,217,8, 8);
        this.canvas.graphics.setColor(0x000000);
        this.canvas.graphics.drawRoundRect(0,0,this.canvas.screenWidth-1,219,9, 9);
        this.canvas.graphics.drawRoundRect(2,2,this.canvas.screenWidth-5,215,7,7);

        this.canvas.graphics.setColor(0xffffee);
        this.canvas.graphics.drawString("关于",this.canvas.screenWidth/2,8,Graphics.TOP | Graphics.HCENTER);

        this.canvas.graphics.setColor(0xbbbbbb);
        this.canvas.graphics.setStrokeStyle(1);
        this.canvas.graphics.drawLine(this.canvas.screenWidth-9,10+fontHeight,this.canvas.screenWidth-9,10+fontHeight+this.thumbStep*this.maxScroll+24+2);
        this.canvas.graphics.setStrokeStyle(0);
        if(this.maxScroll>0)
        {
            this.canvas.graphics.setColor(0xdd8830);
            this.canvas.graphics.fillRect(this.canvas.screenWidth-9,10+fontHeight+this.scrollIndex*this.thumbStep,1,24);
            this.canvas.graphics.setColor(0x333333);
            this.canvas.graphics.drawRect(this.canvas.screenWidth-10,10-1+fontHeight+this.scrollIndex*this.thumbStep,2,24+2);
        }


        this.canvas.graphics.setColor(0xdd8830);
        this.canvas.graphics.setClip(0,10+fontHeight,this.canvas.screenWidth,220-(10+fontHeight+10));
        for(int d=0;d<textLines.size();d++)
        {
        this.canvas.graphics.drawString((String)textLines.elementAt(d),5,10+fontHeight-this.scrollIndex*(this.fontHeight+3)+d*(fontHeight+3),Graphics.TOP | Graphics.LEFT);
        }
        break;
		default:
		break;
		}
	}
	
	/**
	 * Counts the leading characters whose width stays within width by measuring longer and longer
	 * prefixes from the start, so the cost grows with the square of the length. Example: 12-pixel
	 * characters and a width of 50: a prefix of 4 (48 pixels) fits and 5 (60 pixels) does not, so
	 * it returns 4.
	 */
	public static final int fitLength(String text, int width, Font font)
	{
		int fitLength;
		for (fitLength = 0; fitLength < text.length(); fitLength++) {
			if (font.substringWidth(text, 0, fitLength) > width) {
				fitLength--;
				break;
			}
		}
		return fitLength;
	}

	/**
	 * Cuts source into textLines using measureLine without word breaks, dropping the newline that
	 * ended each line. A leading newline gives an empty line, and a text that ends in a newline
	 * leaves an empty last line. Example: "ab\ncd" gives "ab" and then "cd".
	 */
	private void splitText(String source, int width, Font font) {
            
            textLines = null;
				textLines = new Vector();
	 while(true){
                lineLength = measureLine(source, font, width, false);
                // A zero means the rest fits on one line, so it is added whole and the loop ends.
                if (lineLength==0) {
                    textLines.addElement(source);
                    return;
                } else {
                    String dest;
                    if (source.charAt(lineLength-1)=='\n') {
                        dest = source.substring(0, lineLength-1);
                    } else {
                        dest = source.substring(0, lineLength);
                    }

                    textLines.addElement(dest);
                    source = source.substring(lineLength, source.length());
                }	
				}
		}

	/** 
	 * Measures the number of characters that fit on a single line using the given constraints.
	 * A newline character ends the line early.
	 * @param str The text to be word wrapped.
	 * @param font the font to use
	 * @param width The maximum horizontal pixel the text can span.
	 * @param wrapWords If true then the break is moved back to the last character below '0' or outside ASCII.
	 * @return The number of characters on the line, or 0 if the whole text fits.
	 */
	private static int measureLine(String str, Font font, int width, boolean wrapWords) {
		int chCount = str.length();
		int lastSpace = 0;
		int pWidth = 0;

		char ch;
		for (int i = 0; i < chCount; i++) {
			ch = str.charAt(i);
			pWidth += font.charWidth(ch);
			if (ch == '\n')  {
				// lastSpace holds i - 1 here, so the count is i + 1 and includes the newline with
				// the line. At i 0 the count is 1, a lone newline.
				return (i == 0) ? lastSpace + 1 : lastSpace + 2;
			}
                        
			// The character at i is the first that overflows, so the line is i characters long
			// (lastSpace + 1), or 1 when even the first character overflows.
			if (pWidth > width) {
				if (wrapWords) {
					// If no such character is found, the break stays after lastSpace.
					for (int j = lastSpace; j >= 0; j--)
						if((str.charAt(j) < 48)||(str.charAt(j) >= 128))
						{
							lastSpace = j;
							break;
						}
				}
				return lastSpace + 1;
			}
			lastSpace = i;
		}
		return 0;

	}
	/**
	 * Greedy wrap of text into textLines at the screen width minus border, measured with fitLength
	 * and always with fontSmall, whatever font is passed. Empty text yields one empty line.
	 * Example: a width of 176 and a border of 20 measure against 156 pixels.
	 */
	public void wrapText(String text, Font font, int border)
	{
	textLines = null;
		 textLines = new Vector();
		 textLines.removeAllElements();
		int fitLength = 0;	
		int textLength = text.length();
		if (0 == textLength) {
			textLines.addElement(text);
		} else {
			do {
				fitLength = fitLength(text, Scene.screenWidth - border,
						fontSmall);

				textLines.addElement(text.substring(0, fitLength));
				// A fit equal to the remaining length means the last piece has been taken, which
				// ends the loop.
				if (fitLength == textLength) {
					textLength = 0;
				} else {
					text = text.substring(fitLength);
					textLength -= fitLength;
				}
			} while (0 < textLength);
		}
	}
	/**
	 * Same greedy wrap as wrapText, but into messageLines, which must already exist because it is
	 * cleared rather than replaced.
	 */
	public void wrapMessage(String text, Font font, int border)
	{

   messageLines.removeAllElements();
		int fitLength = 0;
		int textLength = text.length();
		if (0 == textLength) {
			messageLines.addElement(text);
		} else {
			do {
				fitLength = fitLength(text, Scene.screenWidth - border,
						fontSmall);
				messageLines.addElement(text.substring(0, fitLength));
				if (fitLength == textLength) {
					textLength = 0;
				} else {
					text = text.substring(fitLength);
					textLength -= fitLength;
				}
			} while (0 < textLength);
		}

	}
}
