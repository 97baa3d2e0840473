/*
 * Splash screen that shows two timed pages on its own thread and then hands over to the game.
 * startSplash starts the thread. run shows the stage-50 page for eleven 100 ms steps while a cover
 * over the slogan row shrinks, then shows the stage-100 logo page for 1.5 s. It then frees the
 * images, builds the GameCanvas, makes that canvas current and starts its thread. paint draws both
 * pages inside a 128 by 128 box centred by offsetX and offsetY.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashCanvas extends Canvas implements Runnable {
    Image monternetImage;
    Image sloganImage;
    Image bboxImage;
    Image logoImage;
    int progress;
    int stage;
    GameAppBase app;
    int frame;
    Thread thread;

    int screenWidth;
    int screenHeight;
    int offsetX;
    int offsetY;

    public SplashCanvas(GameAppBase gameAppBase) {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // These offsets centre a 128x128 layout; a 176x220 screen gives 24 and 46. The size is
        // read after full-screen mode is set, so it covers the whole screen.
        offsetX = (screenWidth - 128) / 2;
        offsetY = (screenHeight - 128) / 2;

        app = gameAppBase;
        try {
            logoImage = Image.createImage("/res/logo.png");
            monternetImage = Image.createImage("/res/monternet.png");
            sloganImage = Image.createImage("/res/slogan.png");
            bboxImage = Image.createImage("/res/bbox50.png");
            System.out.println("load menu");

        } catch (Exception ex) {
        }
    }

    public void run() {
        try {
            stage = 50;
            for (progress = 0; progress < 11; progress++) {
                repaint();
                Thread.sleep(100L);
            }

            Thread.sleep(500L);
            stage = 100;
            repaint();
            serviceRepaints();
            Thread.sleep(1500L);
            releaseImages();
        } catch (InterruptedException interruptedException) {
        }
        // This is reached even after an interrupt, so the game still starts.
        serviceRepaints();
        app.gameCanvas = new GameCanvas(app);
        // Recording the game canvas lets startApp restore it after a pause instead of starting
        // another splash.
        app.currentDisplay = app.gameCanvas;
        app.showGameCanvas();
        app.gameCanvas.startThread();
        stopThread();
    }

    public void paint(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Coordinates from here on are relative to the centred box; the translation is undone at
        // the end of paint, so the next paint starts from the origin.
        graphics.translate(offsetX, offsetY);

        if (stage == 50) {
            graphics.drawImage(monternetImage, 64, 25, Graphics.TOP
                    | Graphics.HCENTER);
            graphics.drawImage(sloganImage, 64, 95, Graphics.TOP
                    | Graphics.HCENTER);
            graphics.setColor(255, 255, 255);
            // The white cover runs from progress * 128 / 10 to 128, so progress 5 covers x 64 to
            // 128 and progress 10 covers nothing.
            graphics.fillRect(progress * 128 / 10, 95, 128 - progress * 128 / 10, 20);
        }

        if (stage == 100) {
            graphics.drawImage(bboxImage, 127, 0, Graphics.RIGHT | Graphics.TOP);
            graphics.drawImage(logoImage, 64, 74, Graphics.HCENTER | Graphics.VCENTER);
        }

        graphics.setColor(0);
        graphics.translate(-offsetX, -offsetY);
    }

    public void startSplash() {
        stage = 100;
        thread = new Thread(this);
        thread.start();
    }

    public void stopThread() {
        thread = null;
    }

    public void releaseImages() {
        monternetImage = null;
        sloganImage = null;
        bboxImage = null;
        logoImage = null;
    }
}
