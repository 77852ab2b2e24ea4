package ixnolio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import sdk.core.Stage;

/**
 * The game screen: title menu, stage play and its own game thread of about 10 ticks a second.
 * Actors keep world coordinates: posX across, depth into the scene and altitude above it. A box y is
 * baseY - depth - altitude - height, and the screen y is that plus baseY2 + animDelay.
 */
public class MaskCanvas extends Canvas implements Runnable {
    static final int SCREEN_TITLE = 0;
    static final int SCREEN_PLAY = 1;
    static final String[] MENU = { "开始游戏", "声音", "计费验证", "退出游戏" };

    MaskMIDlet appManager;
    int screen = SCREEN_TITLE;
    int menuIndex;
    String stateCode = "";
    boolean soundLine;
    boolean soundOn;
    boolean paused;
    Player hitSound0;
    Player hitSound1;
    Player hitSound2;

    Vector actors = new Vector();
    Vector spritePool = new Vector();
    Vector effectPool = new Vector();
    BattleActor player;
    BattleActor lastTarget;
    String message2;
    int stageNumber = 1;
    /** Script clock: ticks since the stage began. */
    int phaseTimer;
    /** Per-tick x drift that follows the camera scroll. */
    int scrollSpeed;

    // Camera and screen mapping.
    int screenWidth;
    int screenHeight;
    int columnWidth = 16;
    int scrollColumn;
    int animSpeed;
    int animCount;
    int viewLeft;
    int viewRight;
    int baseY;
    int baseY2;
    int animDelay;
    int[][] sectionBounds;
    int sectionIndex;

    // Geometry of the loaded stage, per floor section.
    int[][] mapData;
    int[][] ceilings;
    Vector connections;
    Vector wallList;
    Vector bullets;
    Vector areaList;
    Vector climbLinks;

    // Animation tables.
    byte[][] bitmapData;
    Vector pathList;
    Vector pathNodes;
    Vector attacks;
    Vector frameImages;
    Vector channels;
    Image[] frameSets2;
    Vector cases;
    Image[] digitImages;
    Image crateImage;
    Image effectImage;
    Image bossEffectImage;
    Image shotType;
    Image bossShotType;
    Image dropShotType;
    int[][] waveSlots;
    int[][] fireSlots;
    int[][] flameSlots;

    public MaskCanvas(MaskMIDlet midlet) {
        appManager = midlet;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        try {
            hitSound0 = createSound(0);
            hitSound1 = createSound(1);
            hitSound2 = createSound(2);
            soundLine = true;
        } catch (Exception e) {
            // No sound line on this phone: sound stays off.
            soundLine = false;
        }
        HandInfo info = soundInfo();
        readSetting(info);
        soundOn = soundLine && (info.getValue().equals(info.getDefault()) || info.getValue().equals("1"));
        new Thread(this).start();
    }

    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            repaint();
            long wait = 100 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (screen == SCREEN_TITLE) {
            if (action == UP) {
                menuIndex = (menuIndex + MENU.length - 1) % MENU.length;
            } else if (action == DOWN) {
                menuIndex = (menuIndex + 1) % MENU.length;
            } else if (action == FIRE) {
                chooseMenu();
            }
        }
        repaint();
    }

    void chooseMenu() {
        if (menuIndex == 0) {
            screen = SCREEN_PLAY;
        } else if (menuIndex == 1) {
            if (soundLine) {
                soundOn = !soundOn;
                saveSoundOn();
            }
        } else if (menuIndex == 2) {
            stateCode = "正在验证…";
            new AuthThread(this);
        } else {
            MaskMIDlet.quit();
        }
    }

    public void setStateCode(String code) {
        stateCode = code;
        repaint();
    }

    HandInfo soundInfo() {
        HandInfo info = new HandInfo();
        info.setKey("sound");
        return info;
    }

    public void saveSoundOn() {
        HandInfo info = soundInfo();
        info.setValue(soundOn ? "1" : "0");
        writeSetting(info);
    }

    /**
     * Records hold a key and a value; the value of the record with this key, or the default.
     */
    void readSetting(Stage stage) {
        stage.setValue(stage.getDefault());
        try {
            RecordStore store = RecordStore.openRecordStore(stage.getStoreName(), true);
            try {
                int id = findRecord(store, stage.getKey());
                if (id > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                    in.readUTF();
                    stage.setValue(in.readUTF());
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            message2 = "setting not read";
        }
    }

    void writeSetting(Stage stage) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(stage.getKey());
            out.writeUTF(stage.getValue());
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(stage.getStoreName(), true);
            try {
                int id = findRecord(store, stage.getKey());
                if (id > 0) {
                    store.setRecord(id, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            message2 = "setting not saved";
        }
    }

    int findRecord(RecordStore store, String key) throws Exception {
        int last = store.getNextRecordID();
        for (int id = 1; id < last; id++) {
            try {
                if (new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF().equals(key)) {
                    return id;
                }
            } catch (javax.microedition.rms.InvalidRecordIDException e) {
                // deleted record
            }
        }
        return 0;
    }

    Player createSound(int index) throws Exception {
        Player sound = Manager.createPlayer(getClass().getResourceAsStream("/hit" + index + ".wav"), "audio/x-wav");
        sound.realize();
        sound.prefetch();
        return sound;
    }

    /**
     * The emulator's players close at the end of their sound, so each hit starts a fresh one.
     */
    public void playSound(int index) {
        try {
            Player sound = createSound(index);
            if (index == 0) {
                hitSound0 = sound;
            } else if (index == 1) {
                hitSound1 = sound;
            } else {
                hitSound2 = sound;
            }
            sound.start();
        } catch (Exception e) {
            message2 = "sound " + index + " failed";
        }
    }

    /**
     * A pooled actor that has finished (mode 3) and is no longer in actors, or null.
     */
    PlayerActor freeInPool(Vector pool) {
        for (int i = 0; i < pool.size(); i++) {
            PlayerActor pooled = (PlayerActor) pool.elementAt(i);
            if (pooled.mode == 3 && !actors.contains(pooled)) {
                return pooled;
            }
        }
        return null;
    }

    /**
     * A pooled actor that is not in actors, or a new one, reset and entered.
     */
    public BattleActor obtainSprite(byte kind, int platform, int x, int depth, int altitude, char facing, int mode, int arg) {
        BattleActor actor = (BattleActor) freeInPool(spritePool);
        if (actor == null) {
            actor = new BattleActor(this);
            spritePool.addElement(actor);
        }
        actor.reset();
        actor.enter(kind, platform, x, depth, altitude, facing, mode, arg);
        return actor;
    }

    public Effect spawnEffect(byte type, int x, int depth, int altitude, char facing, Image image, int mode, int which, boolean animNow) {
        Effect effect = (Effect) freeInPool(effectPool);
        if (effect == null) {
            effect = new Effect(this);
            effectPool.addElement(effect);
        }
        effect.init(type, x, depth, altitude, facing, image, mode, which, animNow);
        return effect;
    }

    /**
     * Camera limits from sectionBounds[sectionIndex] = {left x, right x}.
     */
    public void applySection() {
        setCamera(animSpeed + animCount);
    }

    /**
     * Puts the camera onto the player inside the section.
     */
    public void resetView() {
        setCamera(player.centerX() - screenWidth / 2);
    }

    void setCamera(int x) {
        if (sectionBounds != null) {
            x = Math.max(sectionBounds[sectionIndex][0], Math.min(x, sectionBounds[sectionIndex][1] - screenWidth));
        }
        scrollColumn = x / columnWidth;
        animSpeed = scrollColumn * columnWidth;
        animCount = x - animSpeed;
        viewLeft = x;
        viewRight = x + screenWidth;
    }

    /**
     * Whether any part of the box x1..x2, y1..y2 (box coordinates) lies on the screen.
     */
    public boolean isAreaVisible(int x1, int x2, int y1, int y2) {
        int offsetY = baseY2 + animDelay;
        return x2 >= viewLeft && x1 <= viewRight && y2 + offsetY >= 0 && y1 + offsetY <= screenHeight;
    }

    public boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public boolean isOrigin(int width, int height) {
        return width == 0 && height == 0;
    }

    /**
     * flip 'A' draws as is, 'B' mirrored, 'C' upside down and 'D' both.
     */
    public void drawRegionByDir(Graphics g, Image image, int sx, int sy, int w, int h, int x, int y, char flip) {
        int transform = Sprite.TRANS_NONE;
        if (flip == 'B') {
            transform = Sprite.TRANS_MIRROR;
        } else if (flip == 'C') {
            transform = Sprite.TRANS_MIRROR_ROT180;
        } else if (flip == 'D') {
            transform = Sprite.TRANS_ROT180;
        }
        g.drawRegion(image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    protected void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setFont(font);
        if (screen == SCREEN_TITLE) {
            for (int i = 0; i < MENU.length; i++) {
                String item = i == 1 ? MENU[i] + (soundOn ? "：开" : "：关") : MENU[i];
                g.setColor(i == menuIndex ? 0xffff00 : 0xffffff);
                g.drawString(item, screenWidth / 2, 60 + i * (font.getHeight() + 6), Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(0xff8080);
            drawWrapped(g, stateCode, screenHeight - 3 * font.getHeight());
        } else {
            g.setColor(0xffffff);
            g.drawString("STAGE " + stageNumber, screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    void drawWrapped(Graphics g, String text, int y) {
        Font font = g.getFont();
        int start = 0;
        for (int end = 1; end <= text.length(); end++) {
            if (end == text.length() || font.substringWidth(text, start, end + 1 - start) > screenWidth - 8) {
                g.drawSubstring(text, start, end - start, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += font.getHeight();
                start = end;
            }
        }
    }
}
