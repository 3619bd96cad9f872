/*
 * Runs a MIDP game on a fixed 240x320 canvas as a scene state machine: logo, loading, main menu,
 * route map, intro and closing movies, the level itself and a results screen. run, as a Runnable,
 * advances the current scene once per tick and then waits until paint has drawn that tick's frame.
 * All state is static and is shared by the loop, the paint callback and the key callbacks, which
 * all synchronize on the canvas instance. Scene changes go through setScene, most often by way of
 * pushScene, which first shows a loading scene that calls computeStep in 5% steps. Popup dialogs
 * stop game time and take over input, and their results are handled in the loop; progress is kept
 * in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly every field and most methods are static. The one instance is kept in instance so that
 * static code such as clearKeyState can reach the instance method handleSceneKey. It is also the
 * monitor that run, paint, keyPressed, keyReleased and hideNotify synchronize on.
 */
public final class RouteGameCanvas extends Canvas implements Runnable {
    
    /**
     * Ссылка на класс, представляющий MIDlet.
     */
    private static MIDlet midlet;
    /**
     * Set by the constructor and read by clearKeyState, so the constructor must run before any
     * scene change or dialog that clears the key state.
     */
    private static RouteGameCanvas instance;

    /**
     * Loop condition of run. It is cleared when dialog 12 closes with choice 0, by stopLoop, or
     * when waiting for paint throws. The loop finishes its current tick before it sees the change.
     */
    private static boolean running;
    
    /**
     * Признак того, что кадр отрисован методом <code>paint</code>.
     */
    private static boolean frameDrawn;
    
    /**
     * Текущий режим обработки ввода.
     */
    private static byte inputMode;
    
    /**
     * sceneParams[0] is the current scene id; the other four slots mean different things per
     * scene. In the loading scene 2 they hold the target id, the progress percent and two flags,
     * and [4] == 1 makes paint clear the screen dark. In the route map scene 8, [1] and [2] hold
     * the x and y the map scroll glides from. sceneStartTimes[0] is the game time the scene began,
     * and [1] and [2] are the start times of those glides.
     */
    private static final int[] sceneParams = new int[5],
        sceneStartTimes = new int[sceneParams.length];
    /**
     * Queue of popups stored as flat records of four ints. addDialogEntry appends to it and
     * buildQueuedDialog reads record dialogIndex, so its length stays a multiple of 4.
     */
    private static int[] dialogItems = new int[0];
    /**
     * Names of the four sounds loaded at step 15 of scene 9, each prefixed with "/". Entries 2 and
     * 3 get a third argument of -1 and the rest get 1. The array is set to null after that step,
     * so the step can run only once.
     */
    private static String[] soundNames = new String[] {
        "win", "lose", "menu", "map"
    };
    
    /**
     * Up to two held keys, with 0x7FFFFFFA marking an empty slot. The same marker in keyDownCode
     * and keyUpCode means no key event happened this tick.
     */
    private static int[] pressedKeys = new int[2];
    
    /**
     * Коды нажатой и отпущенной клавиш.
     */
    private static int keyDownCode, keyUpCode;

    /**
     * Кэши сцен.
     */
    private static SpriteSheet spriteSheet;
    /**
     * Full-screen image of the current scene: the logo in scene 1, the cover behind the menu, or
     * the world map that scene 8 scrolls and clamps against. setScene drops it when leaving those
     * scenes.
     */
    private static Image backgroundImage;

    // Прогресс игрока.
    private static int currentLevel, maxUnlockedLevel;
    /**
     * Persisted flag. When set, the new-game action shows dialog 4 instead of dialog 10; dialog 4
     * and menu action 0x10 both clear it and save.
     */
    private static boolean hasSavedRoute = false;
    /**
     * Two shorts per level for the 13 rows of levelTable. Slot 2*level holds the best score
     * (results[3]) and slot 2*level+1 holds the results[4] value stored with it, which picks the
     * medal shown on the map. saveProgress writes it as 52 bytes.
     */
    private static final short[] levelScores = new short[0x1A];
    /**
     * Main menu built at loading step 15 of the menu. handleSceneKey cycles it with keys 4 and 6
     * and fires its value with key 5 or the left soft key.
     */
    private static OptionSelector menuPanel;
    
    // Состояние диалогов.
    private static Popup dialog;
    /**
     * Input mode to restore when the current dialog closes. startDialog captures it before
     * clearing the key state.
     */
    private static byte dialogReturnMode;
    /**
     * Value of dialogPending from before the dialog opened, restored on close. A dialog opened
     * over another one therefore keeps game time stopped after it closes.
     */
    private static boolean dialogSavedFlag;

    // Очередь диалогов и имена роликов.
    private static int dialogIndex = -1;
    /**
     * Indexed by levelTable columns 0 and 2 through movieNameFor. Each name is passed to
     * AnimationPlayer together with "mult.mov3".
     */
    private static final String[] movieNames = {
        "02_1", "02_2", "03_1", "03_2", "04_1", "04_2", "05_1",
        "05_2", "06_1", "06_2", "07_1", "07_2", "08_1", 
        "08_2", "09_1", "09_2", "10_1", "10_2", "11_1", 
        "11_2", "12_1", "12_2", "13_1", "13_2"
    };

    /**
     * One row of four ints per level, 13 rows in all. Column 0 is the intro movie index into
     * movieNames (-1 for none). Column 1 is the level number given to LevelController.loadLevel
     * and added to 76 for the level name string. Column 2 is the closing movie index. Column 3 is
     * the route id matched against the numbers in the "pointN" and "routeN" keys (-1 means no map
     * stop).
     */
    private static final int[] levelTable = new int[] {
        -1, 0, -1, -1, //   1
        0, 1, 1, 1, //      2
        2, 2, 3, 2, //      3
        4, 3, 5, 3, //      4
        6, 4, 7, 4, //      5
        8, 5, 9, 5, //      6
        10, 6, 11, 6, //    7
        12, 7, 13, 7, //    8
        14, 8, 15, 8, //    9
        16, 9, 17, 9, //    10
        18, 10, 19, 10, //  11
        20, 11, 21, 11, //  12
        22, 12, 23, 12, //  13
    };

    // Состояние карты маршрутов.
    private static Screen mapViewport;
    /**
     * Flat list of records [type, payload length, level, payload...]. Type 1 is a map point with
     * payload x, y; type 2 is a route with payload n followed by n x, y pairs. computeStep builds
     * it for scene 8, and paint and drawRouteLayer walk it by the length field.
     */
    private static int[] routePoints;
    /**
     * Level selected on the route map in scene 8. In the movie scenes 4 and 6 it is reused as the
     * index of the next cue to fire, and it is reset to 0 at loading step 0x50.
     */
    private static int routeCursor;
    /**
     * Map scroll computed by paint for the current frame. moveRouteCursor copies it into
     * sceneParams[1] and [2] so that the next glide starts from where the map is shown.
     */
    private static int mapScrollX, mapScrollY;
    
    // Настройки звука и музыки.
    private static boolean soundOn = false, soundEnabled;
    
    // Игровой таймер.
    private static long startTimeMillis;
    /**
     * All are measured from startTimeMillis. frameTimeMillis is all the wall time consumed so far.
     * Each tick adds its share either to elapsedMillis, the game time that scenes and animations
     * use, or to pausedMillis.
     */
    private static int elapsedMillis, pausedMillis, frameTimeMillis;
    /**
     * True while a dialog is open. run then adds time to pausedMillis instead, so scene timers
     * freeze.
     */
    private static boolean dialogPending;

    /**
     * Инициализация класса.
     * 
     * @param mid
     *            ссылка на <code>MIDlet</code>.
     */
    RouteGameCanvas(MIDlet mid) {
        // Only stores references; resources and the first scene are set up in run.
        midlet = mid;
        instance = this;
    }
    
    /**
     * Switches the current scene. It drops any dialog without running its result handler, releases
     * the key state, frees what the old scene loaded, stops audio and stamps the start time, then
     * sets up the new scene. Scenes that need loading are normally reached through pushScene, so
     * their resources already exist when this runs.
     */
    private static final void setScene(int id) {

        // Отключить диалог.
        if (dialog != null) {
            // The dialog is discarded rather than closed, so the result switch in run never sees
            // its id. dialogPending is cleared so game time resumes in the new scene.
            dialog = null;
            dialogPending = false;
        }
        
        // Сбросить состояние клавиш.
        clearKeyState();
        
        // Очистка кэшей прежней сцены.
        switch (sceneParams[0]) {
            // Releases by old scene: 3 is the menu, 4 and 6 the movies, 5 the level and 8 the
            // route map. Scene 2 releases nothing, so whatever computeStep loaded for the target
            // survives the switch.
            case 3:
                OptionSelector.unload();
                menuPanel = null;
                backgroundImage = null;
                break;
            case 4:
            case 6:
                AnimationPlayer.releaseAnimations();
                AnimationPlayer.releaseImages();
                mapViewport = null;
                break;
            case 5:
                LevelController.unload();
                break;
            case 8:
                // routePoints becomes null, so the map data is rebuilt at step 0x23 the next time
                // scene 8 loads.
                routePoints = null;
                mapViewport = null;
                backgroundImage = null;
                AnimationPlayer.releaseImage("world_map.jpg");               
                break;
        }      
        
        // Each scene starts silent; scenes 3, 7 and 8 start their own sound below.
        AudioController.stop();

        sceneParams[0] = id;
        // Timers of the new scene count from here, for example the 2000 ms logo delay and the 1500
        // ms minimum loading time.
        sceneStartTimes[0] = elapsedMillis;
        
        switch (id) {
            case 1:
                // Scene 1 is entered straight from scene 0 rather than through the loading scene.
                // The loading screen draws text with the font and strings that scene 1 itself
                // loads.
                backgroundImage = null;
                backgroundImage = UiRenderer.loadImage("logo_shamrock.png");
                break;
            case 3:
                // Each case that sets inputMode calls clearKeyState just before. clearKeyState
                // resets inputMode to -1, so calling it afterwards would leave input disabled.
                clearKeyState();
                inputMode = 3;
                AudioController.play(2);
                break;
            case 4:
            case 6:
                clearKeyState();
                // Input mode 7 only lets the right soft key skip the movie. The movie name is
                // taken from the levelTable row of currentLevel, so currentLevel must be set
                // first.
                inputMode = 7;
                AnimationPlayer.startMovie("mult.mov3", movieNameFor(id), 
                    elapsedMillis);
                break;
            case 5:
                clearKeyState();
                inputMode = 2;
                LevelController.start(elapsedMillis);
                break;
            case 7:
                clearKeyState();
                // Input mode 6 has no branch in handleSceneKey; run reads keyDownCode for the
                // results scene directly.
                inputMode = 6;
                AudioController.play(0);
                break;
            case 8:
                clearKeyState();
                inputMode = 4;
                // The cursor starts on the current level. If that level has no route id, the
                // cursor steps forward to the next level that has one, wrapping to 0 past the last
                // unlocked level.
                routeCursor = currentLevel;
                if (levelTableValue(routeCursor, 3) < 0) {
                    moveRouteCursor(true);
                }
                // A scroll start of 0, 0 with a fresh start time makes the map glide from its
                // top-left corner to the selected point over 750 ms.
                sceneParams[1] = sceneParams[2] = 0;
                sceneStartTimes[1] = sceneStartTimes[2] = elapsedMillis;
                AudioController.play(3);
                break;
            case 9:
                // Scene 9 is only a loading target: its steps read the save and load the audio and
                // menu resources, and on arrival it switches to the menu. Because the scene id is
                // already 9, the nested call releases nothing, and the menu keeps what the loading
                // steps built.
                setScene(3);
                break;
            case 500:
                // Scene 500 shows the choice dialog with id 7, whose result turns sound on or off.
                // The loop moves on to pushScene(9) once dialog is null again.
                showDialog(1, 7, 
                    StringTable.get(15), 
                    StringTable.get(0x5B));
                break;
        }            
    }

    /**
     * Выполняет очередной шаг загрузки сцены.
     * 
     * @param param  код загружаемой сцены
     * @param end     текущий процент загрузки
     * @return новый процент загрузки
     */
    private final int computeStep(int param, int end) {
        
        // Шаг прогресса загрузки.
        final int step = 5; 

        // Called once per tick by the loading scene with the target scene id and the progress so
        // far. It does the work tied to that exact percentage and returns the next one. For most
        // targets progress runs 0, 5, 10 ... 95, 100, so the case labels below must be multiples
        // of 5 to be reached.
        switch (param) {
            case 3:
                switch (end) {
                    case 0:
                        /* Предварительная загрузка ресурсов меню. */
                        OptionSelector.load();
                        break;

                    case 15: {
                        String[] labels;
                        int[] ids;

                        // Определить состав меню.
                        final boolean has_previous =
                                (maxUnlockedLevel > 1) &&
                                (maxUnlockedLevel < (levelTable.length / 4));
                        // has_previous needs more than level 1 unlocked but not all 13 levels.
                        // has_map holds once all levels are unlocked, or when the highest unlocked
                        // level has a route id.
                        final boolean has_map =
                                (maxUnlockedLevel >= (levelTable.length / 4))
                                || (levelTableValue(maxUnlockedLevel, 3) > -1);
                        // Five fixed items plus up to two optional ones. With maxUnlockedLevel 3,
                        // whose route id is 3, both optional items are added, giving seven. With
                        // maxUnlockedLevel 0, whose route id is -1, only the five fixed items
                        // remain.
                        int itemCount = 5 + (has_previous ? 1 : 0) +
                                (has_map ? 1 : 0);
                        labels = new String[itemCount];
                        ids = new int[labels.length];
                        // itemCount is reused as the write position. Each action id doubles as the
                        // string id of its label.
                        itemCount = 0;
                        
                        // Пункты меню, добавленные к стандартным.
                        if (has_previous) {
                            ids[itemCount] = 10;
                            // ids[0] is the id just written, since this is always the first slot.
                            labels[itemCount++] = StringTable.get(ids[0]);
                        }
                        
                        if (has_map) {
                            ids[itemCount] = 21;
                            labels[itemCount++] = StringTable.get(ids[itemCount - 1]);
                        }
                        
                        // стандартные пункты меню
                        ids[itemCount] = 11;
                        labels[itemCount++] = StringTable.get(ids[itemCount - 1]);
                        
                        ids[itemCount] = 0x10;
                        labels[itemCount++] = StringTable.get(ids[itemCount - 1]);
                        
                        ids[itemCount] = 15;
                        labels[itemCount++] = StringTable.get(ids[itemCount - 1]);
                        
                        ids[itemCount] = 17;
                        labels[itemCount++] = StringTable.get(ids[itemCount - 1]);
                        
                        ids[itemCount] = 20;
                        // itemCount is not advanced for the last item, so it indexes the final
                        // slot directly.
                        labels[itemCount] = StringTable.get(ids[itemCount]);
                        menuPanel = new OptionSelector(1, labels, ids,
                                240, 0);
                        break;
                    }

                    case 0x32:
                        backgroundImage = null;
                        // Cover image that paint draws behind the menu.
                        backgroundImage = UiRenderer.loadImage("cover.jpg");
                        break;
                }
                break;

            case 4:
            case 6:
                // Пошаговая загрузка ролика.
                switch (end) {
                    case 0x23:
                        AnimationPlayer.loadMovie("mult.mov3");
                        break;

                    case 0x41:
                        // The viewport fills the screen above the bottom bar (frame 3 of the
                        // interface sheet). The movie is prepared at that size and drawn centred
                        // in it.
                        mapViewport = new Screen(
                                0, 0, 240, 320 - 
                                spriteSheet.frames[3].height);
                        AnimationPlayer.prepareScene(movieNameFor(param), mapViewport.width, 
                            mapViewport.height);
                        ViewportController.setActive(true);
                        ViewportController.setPaused(false);
                        break;
                        
                    case 0x50:
                        // routeCursor becomes the cue index of the movie scene, starting at its
                        // first cue.
                        routeCursor = 0;
                        break;
                }
                
                break;
            case 5:
                switch (end) {
                    case 0:
                        // Step 0 chooses the level from column 1 of levelTable. Every step,
                        // including step 0, is then passed on to LevelController.loadStep.
                        LevelController.loadLevel(levelTableValue(currentLevel, 1));
                        break;
                }
                LevelController.loadStep(end);
                break;

            case 8:
                switch (end) {
                    case 20:
                        // Loads the geo data whose "route" table is read at the next step.
                        StringTable.loadGeo("route.geo");
                        break;

                    case 0x23:
                        // Rebuilds routePoints from the "pointN" and "routeN" entries, skipping
                        // levels above maxUnlockedLevel. The map therefore shows stops only as far
                        // as the player has reached.
                        routePoints = new int[0];
                        Hashtable route = StringTable.getTable("route");
                        
                        for (Enumeration keys = route.keys();
                                keys.hasMoreElements();) {
                            String key = (String) keys.nextElement();
                            int[] values = (int[]) route.get(key), geo_data;
                            if (key.startsWith("point")) {
                                // The number after the prefix is a route id; indexOfRouteId turns
                                // it into the level whose column 3 matches.
                                int levelIndex = Integer.valueOf(
                                        key.substring("point".length()));
                                levelIndex = indexOfRouteId(levelTable, levelIndex);
                                if (levelIndex > maxUnlockedLevel) {
                                    continue;
                                }
                                // Point record: type 1, payload length 2, the level, then x =
                                // values[1] and y = values[2].
                                geo_data = new int[5];
                                geo_data[2] = levelIndex;
                                geo_data[0] = 1;
                                geo_data[1] = geo_data.length - 3;
                                geo_data[0x3] = values[1];
                                geo_data[0x4] = values[2];
                                appendRoute(geo_data);
                                continue;
                                
                            } else if (key.startsWith("route")) {
                                int levelIndex = Integer.valueOf(key.substring(
                                        "route".length()));
                                levelIndex = indexOfRouteId(levelTable, levelIndex);
                                if (levelIndex > maxUnlockedLevel) {
                                    continue;
                                }
                                // Route record sized for values[9] points. For example, 3 points
                                // give 4 + 6 = 10 ints and a payload length of 7 (the count plus 6
                                // coordinates).
                                geo_data = new int[0x4 + (values[0x9] << 1)];
                                geo_data[2] = levelIndex;
                                geo_data[0] = 2;
                                geo_data[1] = geo_data.length - 3;
                                geo_data[0x3] = values[0x9];
                                // levelIndex is reused as the offset in values where the packed
                                // points start.
                                levelIndex = values[0xB];
                                for (int i = 0; i < values[0x9]; ++i) {
                                    // Each packed value is split with StringTable.unpackX and
                                    // unpackY and shifted by the route's origin values[1],
                                    // values[2]. This gives map image coordinates, the same as the
                                    // point records use.
                                    geo_data[0x4 + (i << 1)] = StringTable.unpackX(values[levelIndex + i]);
                                    geo_data[0x4 + (i << 1)] += values[1];
                                    geo_data[0x4 + (i << 1) + 1] = StringTable.unpackY(values[levelIndex + i]);
                                    geo_data[0x4 + (i << 1) + 1] += values[2];
                                }
                                appendRoute(geo_data);
                                continue;
                            }
                        }
                        StringTable.releaseTables();  
                        // The map viewport lies between the top bar (frame 2 height) and the
                        // bottom bar (frame 3 height).
                        mapViewport = new Screen(
                            0, spriteSheet.frames[2].height, 240, 
                            320 - spriteSheet.frames[2].height - 
                            spriteSheet.frames[3].height);
                        break;
                    
                    case 60:
                        AnimationPlayer.loadAnimation("map1.anm3");
                        break;
                    
                    case 80:
                        backgroundImage = null;
                        backgroundImage = UiRenderer.loadImage("world_map.jpg");
                        break;
                }
                break;

            case 9:
                switch (end) {
                    case 10:
                        // Reads the first saved record in the same order saveProgress writes it:
                        // soundOn, soundEnabled, hasSavedRoute, maxUnlockedLevel, then 26 shorts
                        // as 52 bytes. The store is opened without creating it, so when no store
                        // exists the open throws and the defaults stay.
                        RecordStore records = null;

                        try {
                            records = 
                                RecordStore.openRecordStore(
                                "sd_14HFF24_xy8", false,
                                RecordStore.AUTHMODE_PRIVATE, false);
                            
                            if (records.getNumRecords() > 0) {
                                RecordEnumeration recordsEnum = records.enumerateRecords(
                                        null, null, false);
                                byte[] data = recordsEnum.nextRecord();
                                DataInputStream dis = new DataInputStream(
                                        new ByteArrayInputStream(data));
                                soundOn = dis.readBoolean();
                                soundEnabled = dis.readBoolean();
                                hasSavedRoute = dis.readBoolean();
                                maxUnlockedLevel = dis.readInt();
                                byte[] scoresData = new byte[levelScores.length << 1];
                                dis.readFully(scoresData);
                                
                                for (int i = 0; i < levelScores.length; ++i) {
                                    levelScores[i] = StringTable.readShort(scoresData, i << 1);
                                }
                            }
                        } catch (Exception e) {
                            // no-op
                        } finally {                            
                            if (records != null) {
                                try {
                                    records.closeRecordStore();
                                } catch (RecordStoreException rse) {
                                            // no-op
                                }
                            }
                        }
                        // Загрузить информацию о текущем уровне.
                        currentLevel = maxLevelIndex();
                        // The sound flag just read from the save is replaced by AudioController's
                        // own state.
                        soundEnabled = AudioController.isEnabled();
                        break;
                        
                    case 15:
                        /* Загрузить аудио. */
                        AudioController.init(soundNames.length);
                        for (int i = 0; i < soundNames.length; ++i) {
                            // setScene plays sound 2 in the menu and sound 3 on the map, the two
                            // entries loaded with -1 here.
                            AudioController.load("/" + soundNames[i], 0, 
                                (i == 2) || (i == 3) ? -1 : 1);
                        }
                        soundNames = null;
                        break;
                }
                
                // From 20 on, the rest of the progress drives the menu's own loading steps. The
                // part past 20 is turned into a percentage of 80 with FixedMath.toPercent and
                // rounded down to a multiple of 5, so that it lands on the case labels of
                // computeStep(3, ...). That step's return value is scaled back with fromPercent
                // and offset by 20.
                if (end >= 20) {
                    // Остаток загрузки занимают шаги загрузки меню.
                    int percent = FixedMath.toPercent(end - 20, 0x50);
                    int scaled = FixedMath.fromPercent(0x50, computeStep(3, percent - (percent % 5)));
                    int next = 20 + scaled;
                    // If the scaled value would not move past end, it is raised by one so that
                    // loading always advances. The result is capped at 100.
                    if (next <= end) {
                        ++next;
                    }
                    return next > 0x64 ? 0x64 : next;
                }

                break;
        }

        // Other targets advance 5 points per tick while below 96. With steps of 5, 95 becomes 100,
        // and from then on the value stays.
        return end < 96 ? end + step : end;
    }

    /**
     * Grows routePoints by one record, making a fresh copy each time. routePoints must be
     * non-null, as set at step 0x23 before the loop starts.
     */
    private static final void appendRoute(int[] data) {
        int[] buffer = new int[routePoints.length + data.length];
        System.arraycopy(routePoints, 0, buffer, 0, routePoints.length);
        System.arraycopy(data, 0, buffer, routePoints.length, data.length);
        routePoints = buffer;
    }

    /**
     * Переходит к сцене загрузки, после которой будет установлена сцена id.
     * Текущие параметры сцены сохраняются.
     * 
     * @param id
     *            код сцены.
     */
    private static final void pushScene(short id, boolean saveFlag, 
        boolean showDialog) {
        
        // setScene(2) releases the old scene first. Params 1 to 4 are then saved and replaced by
        // the loading state: target id, progress 0 and flags 1, 1. The loading scene copies the
        // saved values back just before it switches to the target.
        setScene(2);
        System.arraycopy(sceneParams, 1, savedSceneParams, 0, 
            savedSceneParams.length);
        sceneParams[1] = id;
        sceneParams[2] = 0;
        sceneParams[3] = 1;
        sceneParams[4] = 1;
    }
    
    /**
     * Builds a popup from queued record number offset. Each record is four ints: [type, text id,
     * icon frame, softkey id]. Type 2 uses 35% of the height and other types use 55%. A negative
     * icon frame or softkey id leaves that feature unset.
     */
    private static final Popup buildQueuedDialog(int offset) {
        Popup popup = null;
        // Converts the record number to an int index; for example, record 2 starts at index 8.
        offset <<= 2;
        popup = new Popup(dialogItems[offset], 
            FixedMath.fromPercent(0x140, dialogItems[offset] == 2 ? 0x23 : 0x37));
        
        // addDialogEntry always stores -1 here, so queued popups get no labels.
        if (dialogItems[offset + 3] > -1) {
            popup.setLabels(StringTable.get(dialogItems[offset + 3]),
                    null);
        }
            popup.setText(StringTable.get(dialogItems[offset + 1]));
            if (dialogItems[offset + 2] >= 0) {
                popup.setIcon(dialogItems[offset + 2]);
            }            
            return popup;
    }

    /**
     * Показывает диалог с сообщением, сбрасывая очередь диалогов.
     * 
     * @param type
     *            тип диалога.
     * @param id
     *            код диалога.
     * @param caption
     *            заголовок диалога.
     * @param message
     *            текст сообщения.
     */
    public static final void showDialog(int type, int id, String caption, 
        String message) {
        showDialogWithIcon(type, id, caption, message, -1);
    }

    /**
     * Replaces any current dialog with a new Popup 0x37 percent of the screen high. Type 1 turns
     * on choice and falls through to type 2, which sets the message and the left label string
     * 0x16; other types set neither.
     */
    public static final void showDialogWithIcon(int type, int id, String caption, 
        String message, int icon) {
        // Сбросить очередь диалогов, если она активна.
        if (dialogIndex >= 0) {
            // Leaving dialogIndex at 0 with an empty queue means the next confirm key finds no
            // further record. It then sets dialogIndex to -1 and closes this dialog, the same as
            // for an unqueued one.
            dialogIndex = 0;
            dialogItems = new int[0];
        }
        
        dialog = new Popup(id, FixedMath.fromPercent(0x140, 0x37));
        
        switch (type) {
            case 1:
                dialog.enableChoice(true);
            case 2:
                dialog.setText(message);
                dialog.setLabels(StringTable.get(0x16), null);
                break;
        }
        
        dialog.setTitle(caption);
        dialog.setIcon(icon);
        startDialog();
    }
    
    /**
     * Last step shared by every way of opening a dialog; dialog must already be set.
     */
    private static final void startDialog() {
        
        // Синхронизация с текущим игровым тиком.
        dialog.showOpened(frameTimeMillis);
        // inputMode is saved before clearKeyState sets it to -1. run switches input to mode 1 once
        // the dialog reports that it is shown.
        dialogReturnMode = inputMode;
        clearKeyState();
        // Saving the previous dialogPending lets a nested dialog restore a still-pending state on
        // close. Setting it to true stops game time in run.
        dialogSavedFlag = dialogPending;
        dialogPending = true;

    }
    
    /**
     * Queues a popup record [2, textId, icon, -1]. When no queue is active, the current dialog is
     * dropped and dialogIndex starts at 0. The caller builds and starts the first record.
     */
    private static final void addDialogEntry(int type, int textId, 
            int icon, int softkey) {
            
        if (dialogIndex < 0) {
            dialog = null;
            dialogIndex = 0;
        }
        
        int[] buffer = new int[dialogItems.length + 4];
        System.arraycopy(dialogItems, 0, buffer, 0, dialogItems.length);
        buffer[dialogItems.length] = 2;
        buffer[dialogItems.length + 1] = textId;
        buffer[dialogItems.length + 2] = icon;
        buffer[dialogItems.length + 3] = -1;
        dialogItems = buffer;
    }

    /**
     * Показывает диалог со списком вариантов.
     * 
     * @param id
     *            код диалога.
     * @param caption
     *            подпись диалога.
     * @param values
     *            коды пунктов меню.
     * @param labels
     *            тексты пунктов меню.
     */
    private static void showListDialog(int id, String caption, 
        int[] values, String[] labels) {
        // Если очередь диалогов активна, очистить её.
        if (dialogIndex >= 0) {
            dialogIndex = 0;
            dialogItems = new int[0];
        }        
        
        // Same queue reset and height as showDialogWithIcon, but with a menu of values and labels
        // and both soft key labels, 0x16 and 0x06. run reads the chosen value through
        // getSelectedValue.
        dialog = new Popup(id, FixedMath.fromPercent(0x140, 0x37));
        dialog.setTitle(caption);
        dialog.setMenu(values, labels);
        dialog.setLabels(StringTable.get(0x16),
                StringTable.get(0x06));
        startDialog();
    }

    /**
     * Фоновый игровой цикл.
     */
    public final void run() {
        // Takes the whole screen and makes this canvas current before the first tick.
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
        
        // Инициализация игровых объектов.
        clearKeyState();
        frameDrawn = false;
        running = true;
        dialogPending = false;
        // All timers are measured from here.
        startTimeMillis = System.currentTimeMillis();
        elapsedMillis = pausedMillis = frameTimeMillis = 0;

        while (running) {
            // Синхронизация с событиями рисования
            // и с событиями клавиатуры.
            synchronized (this) {
                // Wall time since the previous tick: total wall time since start minus what
                // earlier ticks already consumed.
                int dt = (int) (System.currentTimeMillis()
                    - startTimeMillis - frameTimeMillis);

                // Игровое время не идёт, пока открыт диалог
                // или при большом разрыве между кадрами.
                if (!dialogPending && (dt <= 2000)) {
                    elapsedMillis += dt;
                } else {
                    // For example, coming back after 5000 ms away adds 5000 to pausedMillis and
                    // nothing to elapsedMillis, so no scene timer jumps.
                    pausedMillis += dt;
                }
                
                // frameTimeMillis always advances, so the next dt measures only the next interval.
                // Dialogs are drawn on this clock, so they keep animating while game time is
                // stopped.
                frameTimeMillis += dt;
                
                // Обработка диалогов и ожиданий после их закрытия.
                if (dialog != null) {
                    // Input moves to the dialog only once it reports isShown. Until then inputMode
                    // stays -1 from startDialog, so keys do nothing.
                    if ((inputMode != 1) && dialog.isShown()) {
                        clearKeyState();
                        inputMode = 1;
                    }
                    
                    if (dialog.isHidden()) {
                        Popup returnedDialog = dialog;
                        dialog = null;
                        // The dialog is detached before its result is handled, so a handler can
                        // open a new dialog without it being cleared right after.
                        // Восстановление режима ввода
                        // после закрытия диалога.
                        clearKeyState();
                        inputMode = dialogReturnMode;
                        dialogPending = dialogSavedFlag;
                        
                        // Dispatches on the closed dialog's id. Handlers may open a new dialog or
                        // push a scene, and these survive because dialog is already null.
                        switch (returnedDialog.getId()) {
                            case 1:
                                if (returnedDialog.getChoice() == 0) {
                                    // Choice 0 resets progress to level 1, saves, and repeats the
                                    // new-game action. That action now skips this dialog because
                                    // maxUnlockedLevel is no longer above 1.
                                    maxUnlockedLevel = 1;
                                    saveProgress();
                                    handleMenuAction(1, 11);
                                }
                                break;
                                
                            case 3:
                                // Result of the options list from showOptionsMenu: the selected
                                // value picks a follow-up dialog or a hint.
                                switch (returnedDialog.getSelectedValue()) {
                                    case 20:
                                        showDialog(1, 6, null, 
                                            StringTable.get(13));
                                        break;
                                    
                                    case 15:
                                        showDialog(1, 11, null, 
                                            StringTable.get(91));
                                        break;
                                        
                                    case 24:
                                        showDialog(1, 13, null, 
                                            StringTable.get(25));
                                        break;
                                        
                                    case 0:
                                        LevelController.showHint();
                                        break;
                                }
                                break;
                                
                            case 4:
                                // Clears the saved-route flag and repeats the new-game action,
                                // which then reaches dialog 10.
                                hasSavedRoute = false;
                                saveProgress();
                                handleMenuAction(1, 11);
                                break;
                                
                            case 6:
                                if (returnedDialog.getChoice() == 0) {
                                    pushScene((short) 3, false, true);
                                }
                                break;

                            case 7:
                                // Dialog 7 is the sound question from scene 500; choice 0 enables
                                // sound.
                                AudioController.setEnabled(soundEnabled = 
                                    (returnedDialog.getChoice() == 0));
                                break;
                                
                            case 8:
                                if (returnedDialog.getSelectedValue() > -1) {
                                    // -1 means no level was picked. Otherwise the list value is a
                                    // level index, and that level starts at phase 0.
                                    selectLevel(returnedDialog.getSelectedValue(), 0);
                                }
                                break;
                                
                            case 9:
                                // selectLevel shows dialog 9 past the last level; closing it
                                // returns to the menu.
                                pushScene((short) 3, false, true);
                                break;
                            
                            case 10:
                                if (returnedDialog.getChoice() == 0) {
                                    // Choice 0 starts at level 0 and any other choice at level 1.
                                    currentLevel = 0;
                                } else {
                                    currentLevel = 1;
                                }
                                selectLevel(currentLevel, 0);
                                break;
                                
                            case 11:   
                                if (returnedDialog.getChoice() > -1) {
                                    AudioController.setEnabled(soundEnabled = 
                                        (returnedDialog.getChoice() == 0));
                                    if (! soundEnabled) {
                                        AudioController.stop();
                                    } else {
                                        // After sound is enabled, only the menu and map scenes
                                        // restart their sound; other scenes stay silent until
                                        // their next start.
                                        switch (sceneParams[0]) {
                                            case 3:
                                                AudioController.play(2);
                                                break;
                                                
                                            case 8:
                                                AudioController.play(3);
                                                break;
                                        }
                                    }
                                }
                                break;
                                
                            case 12:
                                if (returnedDialog.getChoice() == 0) {
                                    // Ends the loop; run then saves and ends the MIDlet.
                                    running = false;
                                }
                                break;    
                                
                            case 13:
                                if (returnedDialog.getChoice() == 0) {
                                    LevelController.start(elapsedMillis);
                                }
                                break;
                                
                            case 14:
                                if (sceneParams[0] != 3) {
                                    pushScene((short) 3, false, true);
                                }
                                break;
                        }
                        
                        // The level scene receives every closed dialog after the handlers above
                        // have run.
                        switch (sceneParams[0]) {
                            case 5:
                                LevelController.onDialogClosed(returnedDialog);
                                break;
                        }
                    }
                }
                
                switch (sceneParams[0]) {
                    
                    case 0:
                        // Scene 0 is the start state, and run also sets it on exit; here it moves
                        // straight to the logo.
                        setScene(1);
                        break;
                        
                    case 1:
                        /* Обработка состояния эмблемы. */
                        if (sceneParams[1] == 0) {
                            // Загрузить ресурсные данные.
                            spriteSheet = UiRenderer.loadSheet(
                                    "interface.obj", "interface.png");
                            UiRenderer.acquire(spriteSheet);
                            /* Шрифт. */
                            SpriteSheet fontSheet = UiRenderer.loadSheet(
                                    "font.obj", "font.png");
                            UiRenderer.acquire(fontSheet);
                            UiRenderer.setFontSheet(fontSheet);
                            /* Строки. */
                            StringTable.loadStrings("ru" + ".str");
                            Popup.load(new Screen(0, 0, 240, 320));
                            // Marks the interface sheet, font, strings and popup layout as loaded.
                            // Later ticks only wait for 2000 ms of game time before scene 500.
                            sceneParams[1] = 1;
                        } else if ((elapsedMillis - 
                            sceneStartTimes[0]) > 2000) {
                            setScene(500);                            
                        }
                        break;

                    case 2:
                        // Loading runs one step per tick until progress reaches 100. It then holds
                        // the screen until at least 1500 ms have passed since loading began.
                        if (sceneParams[2] >= 0x64) {
                            if ((elapsedMillis - 
                                sceneStartTimes[0]) > 1500) {
                                // The target id is read before the restore overwrites
                                // sceneParams[1].
                                int id = sceneParams[1];
                                System.arraycopy(savedSceneParams, 0, sceneParams, 
                                        1, savedSceneParams.length);
                                setScene(id);
                            }
                        } else {
                            sceneParams[2] = computeStep(sceneParams[1],
                                    sceneParams[2]);
                        }
                        break;

                    case 4:
                    case 6:
                        // Looks up the playing movie and its cue times. t50 is the scene time
                        // rounded down to 50 ms; for example, 1234 becomes 1200.
                        AnimationPlayer anim = 
                            AnimationPlayer.find("mult.mov3", movieNameFor(sceneParams[0]));
                        
                        int t = elapsedMillis - sceneStartTimes[0],
                                t50 = t - (t % 50),
                                cueTimes[] = AnimationPlayer.getCueTimes(anim);
                        
                        // At most one cue fires per tick, in order.
                        if ((routeCursor < cueTimes.length) && (cueTimes[routeCursor] <= t50)) {
                            String cueData = AnimationPlayer.getCueData(anim)[routeCursor];
                            // A cue's data is a comma list of entries "n" or "n_i". Each entry
                            // queues a popup with text id 0x5D+n and an optional icon frame i. All
                            // of them are queued, and the first is shown at once.
                            int commaCursor;
                            do {
                                String entry;
                                if ((commaCursor = cueData.indexOf(",")) < 0) {
                                    commaCursor = cueData.length();
                                }
                                entry = cueData.substring(0, commaCursor);
                                if (commaCursor == cueData.length()) {
                                    cueData = "";
                                } else {
                                    cueData = cueData.substring(commaCursor + 1);
                                }
                                if ((commaCursor = entry.indexOf('_')) > -1) {
                                    addDialogEntry(2, 0x5D + Integer.valueOf(entry.substring(0, commaCursor)).intValue(), 
                                        Integer.valueOf(entry.substring(commaCursor + 1)).intValue(), -1);
                                } else {
                                    addDialogEntry(2, 0x5D + Integer.valueOf(entry).intValue(), -1, -1);
                                }    
                            } while (cueData.length() > 0);
                            
                            // Отобразить информационное сообщение.
                            dialog = buildQueuedDialog(0);
                            startDialog();
                            ++routeCursor;
                        }
                        // Once the movie's duration has passed, the intro (scene 4) continues to
                        // the level and the closing movie (scene 6) to the results phase.
                        if ((elapsedMillis - sceneStartTimes[0]) >= anim.getDuration()) {
                            if (sceneParams[0] == 4) {
                                selectLevel(currentLevel, 2);
                            } else {
                                selectLevel(currentLevel, 4);
                            }
                        }
                        break;

                    case 5:
                        // update returns true when the level run ends; isCompleted tells a won
                        // level from one that restarts.
                        if (LevelController.update(elapsedMillis)) {
                            if (LevelController.isCompleted()) {
                                // Completing the highest level unlocks the next one; replaying an
                                // earlier level never lowers the value.
                                if (currentLevel >= maxUnlockedLevel) {
                                    maxUnlockedLevel = currentLevel + 1;
                                }
                                
                                // The best score only grows. Both slots are replaced when
                                // results[3] beats the stored score, for example 120 over 90.
                                if ((LevelController.getResults() != null) && 
                                        (levelScores[currentLevel << 1] < LevelController.getResults()[3])) {
                                    levelScores[currentLevel << 1] = 
                                        (short) LevelController.getResults()[3];
                                    levelScores[(currentLevel << 1) + 1] = 
                                        (short) LevelController.getResults()[4];
                                }
                                saveProgress();
                                // Phase 3 shows the closing movie if the level has one.
                                selectLevel(currentLevel, 3);
                            } else {                                    
                                LevelController.start(elapsedMillis);
                            }
                        }


                        break;

                    case 7:
                        // Scene 7 uses input mode 6, which handleSceneKey ignores, so its confirm
                        // keys are read here. With no dialog open they start the next level at
                        // phase 0.
                        switch (keyDownCode) {
                            case -6:
                            case 53:
                                if (dialog == null) {
                                    selectLevel(currentLevel + 1, 0);
                                }
                                break;
                        }
                        break;
                        
                    case 500:
                        if (dialog == null) {
                            // Scene 500's dialog has closed, so the real start-up loading (scene
                            // 9) begins.
                            pushScene((short) 9, false, true);
                        }
                        break;
                }

                // Keys are passed on only when something was pressed or released this tick.
                // keyPressed and keyReleased set these codes between ticks, under the same
                // monitor.
                if (!((keyDownCode == 0x7FFFFFFA) && (keyUpCode == 0x7FFFFFFA))) {
                    handleSceneKey(keyDownCode, keyUpCode);
                }

                // Сбрасываем коды клавиш после обработки.
                keyDownCode = keyUpCode = 0x7FFFFFFA;
                // Lets paint draw this tick's state.
                frameDrawn = false;
            }

            // Заказ на перерисовку.
            repaint();

            // Ожидание сигнала к продолжению, который должен поступить из
            // процедуры отрисовки, после ее вызова.
            synchronized (this) {
                try {
                    // Polls every 50 ms until paint sets frameDrawn; paint's notifyAll ends each
                    // wait early.
                    while (!frameDrawn) {
                        wait(0x32);
                    }
                } catch (Exception e) {
                    // В случае исключения при ожидании
                    // отрисовки останавливаем игровой цикл.
                    running = false;
                }
            }
        }
        
        // After the loop: save, release the current scene through setScene(0), unload popups and
        // end the MIDlet.
        saveProgress();
        setScene(0);
        Popup.unload();
        midlet.notifyDestroyed();
    }
    
    /**
     * Sends input to the current input mode (inputMode). clearKeyState calls this with keyCode
     * 0x7FFFFFFA and the held key as the second argument.
     */
    private final void handleSceneKey(int keyCode, int releasedCode) {            
        // Modes: 3 is the menu, 2 the level, 1 a dialog, 4 the route map and 7 a movie. Mode -1,
        // set by clearKeyState, and mode 6 match no branch and do nothing.
        switch (inputMode) {
            case 3:
                switch (keyCode) {
                    case 54:
                        menuPanel.cycle(true, elapsedMillis - sceneStartTimes[0]);
                        break;

                    case 52:
                        menuPanel.cycle(false, elapsedMillis - sceneStartTimes[0]);
                        break;

                    case -6:
                    case 53:
                        handleMenuAction(menuPanel.getId(), 
                            menuPanel.getValue());
                        break;
                }
                break;
            case 2:
                // The left soft key in a level opens the options list instead of reaching the
                // level.
                if (keyCode == -6) {
                    showOptionsMenu();
                    return;
                }
                LevelController.handleKey(keyCode, releasedCode);
                break;
            case 1:
                Popup popup = dialog;
                
                switch (keyCode) {
                    case 53:
                    case -6:
                        // Key 5 on a dialog with a text input edits the input. Otherwise, and for
                        // the left soft key, it confirms the dialog.
                        if ((popup.getInput() != null) && (keyCode == 53)) {
                            popup.editInput(true);
                            break;
                        }
                        // Without a queue the dialog closes. With a queue the next record replaces
                        // it, and after the last record the queue is reset and the dialog closes.
                        // For example, with three records, two confirms show records 1 and 2 and
                        // the third confirm closes.
                        if (dialogIndex < 0) {
                            popup.close(frameTimeMillis);
                        } else {
                            if (++dialogIndex < (dialogItems.length / 4)) {
                                (dialog = buildQueuedDialog(dialogIndex))
                                    .open(frameTimeMillis);
                            } else {
                                dialogIndex = -1;
                                dialogItems = new int[0];
                                popup.close(frameTimeMillis);
                            }
                        }
                        // Clears held keys so the same press does not act again on the next popup.
                        clearKeyState();
                        break;
                        
                    case 50:
                        if (popup.getInput() != null) {
                            // 0x80000000 and 0x7FFFFFFF are Integer.MIN_VALUE and MAX_VALUE,
                            // passed as the largest cursor moves for up and down in text input.
                            popup.moveCursor(0x80000000);
                        } else {
                            // Without a text input, up and down switch the choice and scroll the
                            // text.
                            popup.toggleChoice();
                            popup.scroll(false);
                        }
                        break;
                        
                    case 56:
                        if (popup.getInput() != null) {
                            popup.moveCursor(0x7FFFFFFF);
                        } else {
                            popup.toggleChoice();
                            popup.scroll(true);
                        }
                        break;
                        
                    case 52:
                        if (popup.getInput() != null) {
                            popup.moveCursor(-1);
                        }
                        break;
                    case 54:
                        if (popup.getInput() != null) {
                            popup.moveCursor(1);
                        }
                        break;
                    case -7:
                        if (popup.getInput() != null) {
                            popup.editInput(false);
                        } else if (dialog.getRightLabel(false) != null) {
                            dialog.dismiss(frameTimeMillis);
                        }
                        break;
                }
                break;
            case 4:
                switch (keyCode) {
                    case 52:
                        // Left and right move between map stops. Confirm starts the selected level
                        // at phase 1, skipping the map, and the right soft key returns to the
                        // menu.
                        moveRouteCursor(false);
                        return;
                    case 54:
                        moveRouteCursor(true);
                        return;
                    case -6:
                    case 53:
                        selectLevel(routeCursor, 1);
                        return;
                    case -7:
                        pushScene((short) 3, false, true);
                        break;
                }
                break;
            case 7:
                if (keyCode == -7) {
                    // Skips the movie by moving its start time back so that elapsed scene time is
                    // duration + 1. run then ends the movie on its next tick.
                    sceneStartTimes[0] = elapsedMillis - 
                        AnimationPlayer.find("mult.mov3", movieNameFor(sceneParams[0])).getDuration() - 1;
                }
                break;
        }
    }
    
    /**
     * Steps the map cursor with wrap-around over 0..maxLevelIndex and repeats the step while the
     * level has no route id. For example, with 3 levels unlocked and the cursor on 1, stepping
     * back gives 0, whose route id is -1. It steps again to -1, which wraps to 3.
     */
    private static final void moveRouteCursor(boolean increment) {
        routeCursor += increment ? 1 : -1;
        
        if (routeCursor > maxLevelIndex()) {
            routeCursor = 0;
        } else if (routeCursor < 0) { 
            routeCursor = maxLevelIndex();
        }
        if (levelTableValue(routeCursor, 3) < 0) {
            moveRouteCursor(increment);
        }
        // Restarts both scroll glides from the scroll last drawn, so paint moves the map from
        // there to the new point.
        sceneStartTimes[1] = sceneStartTimes[2] = elapsedMillis;
        sceneParams[1] = mapScrollX;
        sceneParams[2] = mapScrollY;
    }

    /**
     * Builds the options list as dialog 3, with values 10, 15 and 20, plus 0 and 24 while a level
     * (scene 5) runs. Each label is the string with the same id.
     */
    private final void showOptionsMenu() {
        int itemCount = 3;
        if (sceneParams[0] == 5) {
            itemCount += 2;
        }
        
        int[] options = new int[itemCount];
        String[] optionNames = new String[itemCount];
        
        itemCount = 0;
        options[0] = 10;
        optionNames[itemCount++] = StringTable.get(options[itemCount - 1]);
        
        if (sceneParams[0] == 5) {
            options[1] = 0;
            optionNames[itemCount++] = StringTable.get(options[itemCount - 1]);
            options[2] = 24;
            optionNames[itemCount++] = StringTable.get(options[itemCount - 1]);
        }
        
        options[itemCount] = 15;
        optionNames[itemCount++] = StringTable.get(options[itemCount - 1]);
        options[itemCount] = 20;
        optionNames[itemCount] = StringTable.get(options[itemCount]);
        
        showListDialog(3, "", options, optionNames);
    }
    
    /**
     * Actions of menu 1, the main menu. The dialog 1 and dialog 4 handlers also call it to retry
     * the new-game action.
     */
    private final void handleMenuAction(int menuId, int action) {
        switch (menuId) {
            case 1:
                switch (action) {
                    case 10:
                        // Continue starts the highest unlocked level at phase 1, skipping the map.
                        selectLevel(maxUnlockedLevel, 1);
                        break;
                    case 11:
                        // New game first asks for confirmation when progress beyond level 1
                        // exists, then when a route is saved. Only after that does it show dialog
                        // 10, whose choice picks level 0 or level 1.
                        if (maxUnlockedLevel > 1) {
                            showDialog(1, 1, null, 
                                StringTable.get(12));
                            break;
                        }
                        if (hasSavedRoute) {
                            showDialog(2, 4,
                                StringTable.get(16),
                                StringTable.get(0x59));
                            break;
                        }
                        showDialog(1, 10, null,
                            StringTable.get(92));
                        break;
                    case 0x0E:
                        int[] levels;
                        String[] levelNames;
                        
                        // One entry per levelTable row; the names are strings 76 onward.
                        levels = new int[(levelTable.length / 4)];
                        levelNames = new String[levels.length];
                        
                        for (int i = 0; i < levels.length; ++i) {
                            levels[i] = i;
                            levelNames[i] = StringTable.get(76 + levels[i]);                            
                        }

                        showListDialog(8, 
                            "", levels, levelNames);
                        break;
                        
                    case 15:
                        showDialog(1, 11, null, 
                            StringTable.get(91));
                        break;
                        
                    case 0x10:
                        if (hasSavedRoute) {
                            hasSavedRoute = false;
                            saveProgress();
                        }
                        showDialog(2, 0,
                            StringTable.get(16),
                            StringTable.get(0x59));
                        break;
                        
                    case 0x11:
                        showDialog(2, 0,
                            StringTable.get(17),
                            StringTable.replace(StringTable.get(0x12), '$', 
                                midlet.getAppProperty("MIDlet-Version")));
                        break;
                    case 0x26:
                        // '$' in string 0x27 is replaced by the DemoSmsPrice application property.
                        String price = midlet.getAppProperty("DemoSmsPrice");
                        showDialog(1, 15, 
                                null,
                                StringTable.replace(StringTable.get(0x27), '$', price));
                        break;
                    case 0x15:
                        pushScene((short) 8, false, true);
                        break;
                        
                    case 0x14:
                        showDialog(1, 12, 
                                null, 
                                StringTable.get(13));
                        break;
                }
            
                break;
        }
    }
    
    /**
     * Moves a level through its phases; each phase falls through to the next when it has nothing
     * to show. Phase 0 is the route map if the level has a route id, 1 the intro movie if any, 2
     * the level itself, 3 the closing movie if any, and 4 the results if LevelController has any,
     * then the next level at phase 0. Each shown phase goes through pushScene, and the scene that
     * ends calls this again with the next phase.
     */
    private static final void selectLevel(int index, int levelPhase) {
        // Past the last row, the end dialog 9 is shown; closing it returns to the menu.
        if (index >= (levelTable.length / 4)) {
            showDialog(2, 9, null, StringTable.get(0x5A));
            return;
        }
        // currentLevel must be set before movieNameFor, which reads it. For example, level 0 has
        // no route and no intro, so phase 0 falls to 1, then to 2, and the level loads directly.
        currentLevel = index;
        if (maxUnlockedLevel < index) {
            maxUnlockedLevel = index;
        }
        switch (levelPhase) {
            case 0:
                if (levelTableValue(index, 3) > -1) {
                    pushScene((short) 8, false, true);
                    return;
                }
                selectLevel(index, 1);
                return;
            case 1:
                if (movieNameFor(4) != null) {
                    pushScene((short) 4, false, true);
                    return;
                }
                selectLevel(index, 2);
                return;
            case 2:
                pushScene((short) 5, false, true);
                return;
            case 3:
                if (movieNameFor(6) != null) {
                    pushScene((short) 6, false, true);
                    return;
                }
                selectLevel(index, 4);
                return;
            case 4:
                if (LevelController.getResults() != null) {
                    pushScene((short) 7, false, true);
                    return;
                }
                selectLevel(index + 1, 0);
                return;
        }
    }
    
    /**
     * Sends a release for each held key to the current handler, then disables input (inputMode -1)
     * and empties the held-key list. The caller sets the new input mode after this.
     */
    private static final void clearKeyState() {
        // Stops at the first marker slot. Each held key reaches the current mode's handler as a
        // release, so a level sees its held keys let go before input changes.
        for (int i = 0; 
                (i < pressedKeys.length) && 
                (pressedKeys[i] != 0x7FFFFFFA); 
                ++i) {
            instance.handleSceneKey(0x7FFFFFFA, pressedKeys[i]);
        }
        
        inputMode = -1;
        keyUpCode = keyDownCode = 0x7FFFFFFA;
        StringTable.fill(pressedKeys, 0x7FFFFFFA);        
    }

    /**
     * Обработка нажатий клавиш.
     * 
     * @param keyCode
     *            код клавиши.
     * @see javax.microedition.lcdui.Canvas#keyPressed(int)
     */
    protected final synchronized void keyPressed(int keyCode) {
        // Codes are normalized first, so keyReleased, which normalizes the same way, finds the
        // same entry.
        keyCode = mapKeyCode(keyCode);

        // A key counts as pressed only when StringTable.insert returns an index above -1. Only the
        // last such key before a tick stays in keyDownCode.
        if (StringTable.insert(pressedKeys, keyCode, 0x7FFFFFFA) > -1) {
            keyDownCode = keyCode;
        }
    }

    /**
     * Обработка событий отжатия клавиш.
     * 
     * @param keyCode
     *            код клавиши.
     * @see javax.microedition.lcdui.Canvas#keyReleased(int)
     */
    protected final synchronized void keyReleased(int keyCode) {
        keyCode = mapKeyCode(keyCode);
        // Releases of keys not in the list are ignored, for example keys pressed before
        // clearKeyState emptied it.
        int keyIndex = StringTable.indexOf(pressedKeys, keyCode);
        if (keyIndex > -1) {
            StringTable.removeAt(pressedKeys, keyIndex, 0x7FFFFFFA);
            keyUpCode = keyCode;
        }
    }

    /**
     * Отрисовка игровой графики. Является колбэк-функцией и потому вызов метода
     * можно отслеживать в методе run.
     * 
     * @param gh
     *            графика.
     * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
     */
    public final synchronized void paint(Graphics gh) {
        // Draws at most once per tick. Further paint calls before the loop runs again draw nothing
        // but still notify.
        if (!frameDrawn) {

            gh.translate(0, 0);
            gh.setClip(0, 0, 240, 320);

            switch (sceneParams[0]) {
                case 1:
                    fillBackground(gh, false);
                    gh.drawImage(backgroundImage, (240 -
                        backgroundImage.getWidth()) >> 1,
                        (320 - backgroundImage.getHeight()) >> 1,
                        0x14);
                    break;

                case 2:
                    // Flag set by pushScene; it clears the screen dark behind the progress bar.
                    if (sceneParams[4] == 1) {
                        fillBackground(gh, true);
                    }

                    // The bar is FixedMath.fromPercent(240, 80) wide and one font line plus 2
                    // pixels tall, centred on the screen.
                    final int bx = FixedMath.fromPercent(240, 80), fontId = 0,
                            sy = (UiRenderer.fontHeight(fontId) + 2),
                            x = (240 - bx) >> 1,
                            y = (320 - sy) >> 1;

                    gh.setColor(0xFBFEFE);
                    gh.fillRect(x, y, bx, sy);

                    // String 4 with '$' replaced by the progress percent.
                    String s = StringTable.replace(StringTable.get(4), '$', new StringBuffer()
                            .append("").append(sceneParams[2]).toString());
                    UiRenderer.drawString(gh, (
                        (bx - UiRenderer.stringWidth(s, fontId)) >> 1) + x, y + 1,
                            s, fontId);
                    break;

                case 500:
                    fillBackground(gh, true);
                    break;

                case 3:
                    gh.setColor(0x407AEA);
                    gh.fillRect(0, 0, 240, 320);
                    gh.drawImage(backgroundImage, (240 -
                        backgroundImage.getWidth()) >> 1,
                        (320 - backgroundImage.getHeight()) >> 1,
                        0x14);
                    // The menu row sits at the bottom, centred, and animates on scene time.
                    menuPanel.paint(gh, 
                        (240 - menuPanel.getWidth()) >> 1,
                        320 - OptionSelector.getRowHeight(),
                        elapsedMillis - sceneStartTimes[0]);
                    break;

                case 4:
                case 6:
                    String[] meta_data;
                    meta_data = AnimationPlayer.getMetadata(
                        AnimationPlayer.find("mult.mov3", movieNameFor(sceneParams[0])));
                    // Black unless the movie metadata has an entry "COLOR_" followed by a value
                    // for FixedMath.parseColor; the first such entry wins.
                    int fillColor = 0x000000;

                    for (int i = 0; i < meta_data.length; ++i) {
                        if (meta_data[i].startsWith("COLOR_")) {
                            meta_data[i] = meta_data[i].substring(
                                    "COLOR_".length());
                            fillColor = FixedMath.parseColor(meta_data[i]);
                            break;
                        }
                    }

                    gh.setColor(fillColor);
                    gh.fillRect(0, 0, 240, 320);

                    AnimationPlayer.draw(gh, movieNameFor(sceneParams[0]),
                        "mult.mov3", false, mapViewport.x + (mapViewport.width >> 1),
                        mapViewport.y + (mapViewport.height >> 1), elapsedMillis,
                        sceneStartTimes[0], false, true);
                    drawTiledBackground(gh, false, true);

                    // Right label string 1 is shown when there is no dialog; with a dialog open,
                    // the left label 22 is shown instead.
                    int menuY = menuTopY();
                    if (dialog == null) {
                        UiRenderer.drawString(gh, 239 - 
                                UiRenderer.stringWidth(StringTable.get(1), 0),
                                menuY, StringTable.get(1), 0);
                    } else {  
                        UiRenderer.drawString(gh, 1, menuY, StringTable.get(22), 0);
                    }
                    break;

                case 5:
                    LevelController.paint(gh);
                    break;

                case 7:
                    fillBackground(gh, false);

                    /* Тайлим фон и рисуем кнопки. */
                    drawTiledBackground(gh, true, true);
                    UiRenderer.drawString(
                            gh, 1, menuTopY(),
                            StringTable.get(0x16), 0);
                    String result_text = StringTable.get(0x17);
                    int bar_height = spriteSheet.frames[2].height,
                            result_text_metrics = UiRenderer.fontHeight(0);
                    // The title string 0x17 is centred vertically in the top bar.
                    final int v_inset_top = (bar_height - result_text_metrics) / 2;
                    UiRenderer.drawString(gh, (
                        240 - UiRenderer.stringWidth(result_text, 0)) / 2,
                        v_inset_top, result_text, 0);

                    /* Текстовые поля. */
                    int field_row_count = 5,
                            result_panel_height = (320 - spriteSheet.frames[2].height) -
                            spriteSheet.frames[3].height,
                            item_offset_y = ((result_panel_height) -
                            (field_row_count * (UiRenderer.fontHeight(0) + 2) -
                            2)) / 2;
                    // Five rows of font height + 2, minus the last gap, are centred in the panel
                    // between the bars. For example, with 20-pixel bars and a 12-pixel font, the
                    // panel is 280 high and the rows take 68, so the first row starts at (280 -
                    // 68) / 2 + 20 = 126.
                    item_offset_y += spriteSheet.frames[2].height;
                    String result_item_text = new StringBuffer().append("").
                            append(LevelController.getResults()[0])
                            .toString();
                    // The rows span x 10 to 230.
                    final int kInitialMarginX = 10, kRowWidth = 220;
                    
                    // Новая строка.
                    drawLabelRow(gh, kInitialMarginX, kRowWidth,
                            item_offset_y, StringTable.get(0x1A), 
                            result_item_text, 0);
                    result_item_text = new StringBuffer().append("").
                            append(LevelController.getResults()[1])
                            .toString();
                    
                    // Новая строка.
                    drawLabelRow(gh, kInitialMarginX, kRowWidth,
                            item_offset_y += (UiRenderer.fontHeight(0) + 2),
                            StringTable.get(0x1B), result_item_text, 0);
                    // results[2] is shown through StringTable.formatTime.
                    result_item_text = StringTable.formatTime(LevelController.getResults()[2]);
                    
                    // Новая строка.
                    drawLabelRow(gh, kInitialMarginX, kRowWidth,
                            item_offset_y += (UiRenderer.fontHeight(0) + 2), 
                            StringTable.get(0x1C), result_item_text, 0);
                    result_item_text = new StringBuffer().append("").
                            append(LevelController.getResults()[3])
                            .toString();
                    
                    // Новая строка.
                    drawLabelRow(gh, kInitialMarginX, kRowWidth,
                            item_offset_y += (UiRenderer.fontHeight(0) + 2), 
                            StringTable.get(0x1E), result_item_text, 0);
                    // results[4] selects a text from string 0x1F onward.
                    result_item_text = StringTable.get(0x1F +
                        LevelController.getResults()[4]);
                    
                    // Новая строка.
                    drawLabelRow(gh, kInitialMarginX, kRowWidth,
                        item_offset_y += (UiRenderer.fontHeight(0) + 2), 
                        StringTable.get(0x1D), result_item_text, 0);
                    break;

                case 8:
                    fillBackground(gh, false);

                    /* Находим точку и маршрут выбранного уровня. */
                    final int[] rdata = routePoints;

                    // rbase is the payload of the point for routeCursor and rroute the payload of
                    // its route. Both must be found, since rbase is dereferenced below without a
                    // check.
                    int rroute = -1, rbase = -1;

                    // Finds the payloads of the point and of the route whose level field equals
                    // routeCursor; the level field sits just before each payload.
                    for (int rcursor = 0; rcursor < rdata.length;) {
                        final int rtype = rdata[rcursor], rstart = rcursor + 3;
                        rcursor = rstart + rdata[rcursor + 1];

                        if ((rtype == 1) && (rbase < 0) &&
                                (rdata[rstart - 1] == routeCursor)) {
                            rbase = rstart;
                        } else if ((rtype == 2) && (rroute < 0) &&
                                (rdata[rstart - 1] == routeCursor)) {
                            rroute = rstart;
                        }

                        if ((rbase > -1) && (rroute > -1)) {
                            break;
                        }
                    }

                    /* Плавная прокрутка карты к выбранной точке. */
                    final int bound_x = rdata[rbase] - mapViewport.width / 2;
                    // The target scroll centres the point in the viewport. While it differs from
                    // the glide start in sceneParams[1], FixedMath.interpolate moves toward it
                    // over 750 ms from sceneStartTimes[1]. Once the result equals the target, the
                    // start is set to the target, and later frames skip interpolation. The y axis
                    // below works the same way.
                    mapScrollX = bound_x;
                    if ((bound_x != sceneParams[1]) && ((mapScrollX = FixedMath.interpolate(
                            elapsedMillis, sceneStartTimes[1], sceneParams[1], 
                            bound_x, 750)) == bound_x)) {
                        sceneParams[1] = bound_x;
                    }

                    final int bound_y = rdata[rbase + 1] - mapViewport.height / 2;
                    mapScrollY = bound_y;
                    if ((bound_y != sceneParams[2]) && ((mapScrollY = FixedMath.interpolate(
                            elapsedMillis, sceneStartTimes[2], sceneParams[2], 
                            bound_y, 750)) == bound_y)) {
                        sceneParams[2] = bound_y;
                    }

                    /* Ограничиваем границы экрана. */
                    if (mapScrollX < 0) {
                        // Clamped so the viewport stays inside the map image; for example, a point
                        // at x 50 in a 240-wide viewport gives -70, which is clamped to 0.
                        mapScrollX = 0;
                    }
                    if ((mapScrollX + mapViewport.width) > 
                            backgroundImage.getWidth()) {
                        mapScrollX = backgroundImage.getWidth() - 
                            mapViewport.width;
                    }
                    
                    if (mapScrollY < 0) {
                        mapScrollY = 0;
                    }
                    if ((mapScrollY + mapViewport.height) > 
                            backgroundImage.getHeight()) {
                        mapScrollY = backgroundImage.getHeight() - 
                            mapViewport.height;
                    }

                    // Screen position of the map image's origin; map coordinates from routePoints
                    // are added to it.
                    final int s_routemap_screen_x = mapViewport.x - mapScrollX,
                            s_routemap_screen_y = mapViewport.y - mapScrollY;
                    gh.drawImage(backgroundImage,
                            s_routemap_screen_x, s_routemap_screen_y, 0x14);

                    /* Рисуем маршруты остальных уровней. */
                    drawRouteLayer(
                            gh, rdata, 2, s_routemap_screen_x, 
                            s_routemap_screen_y, rroute);

                    /* Рисуем точки остальных уровней. */
                    drawRouteLayer(
                            gh, rdata, 1, s_routemap_screen_x, 
                            s_routemap_screen_y, rbase);

                    /* Мигающий маршрут выбранного уровня. */
                    if ((rroute > -1) && ((elapsedMillis % 500) < 250)) {
                        // The selected route blinks: it is drawn during the first 250 ms of every
                        // 500 ms.
                        drawRouteDots(gh, rroute, rdata, 
                            s_routemap_screen_x, s_routemap_screen_y);
                    }

                    // The float animation on the selected point runs from scene start. Other
                    // points pass elapsedMillis as both times.
                    final int s_point_x = s_routemap_screen_x + rdata[rbase],
                            s_point_y = s_routemap_screen_y + rdata[rbase + 1];
                    AnimationPlayer.draw(gh, "float", "map1.anm3",
                            false, s_point_x, s_point_y,
                            elapsedMillis, sceneStartTimes[0], true, false);

                    if (routeCursor != currentLevel) {
                        // The medal name is "medal" plus 3 minus the stored second score slot; for
                        // example, a stored 1 draws "medal2". No medal is drawn while the cursor
                        // is on currentLevel.
                        AnimationPlayer.draw(gh, "medal" +
                                (3 - levelScores[(routeCursor << 1) + 1]),
                                 "map1.anm3",
                                false, s_point_x, s_point_y,
                                elapsedMillis,
                                sceneStartTimes[0], true, false);
                    }

                    /* Рисуем рамку с названием выбранного уровня. */
                    final String s_level_name = StringTable.get(76 +
                            levelTableValue(rdata[rbase - 1], 1));
                    // The label is the text width plus the widths of the left cap (frame 31) and
                    // right cap (frame 33) wide. It sits 10 pixels below the point, centred, and
                    // is kept inside the viewport.
                    final int s_level_font_id = 0,
                            s_level_frame = spriteSheet.frames[31].width,
                            s_level_frame_width = spriteSheet.frames[33].width,
                            s_level_label_height = spriteSheet.frames[31].height,
                            s_level_label_width = 
                                UiRenderer.stringWidth(s_level_name, s_level_font_id) +
                                s_level_frame + s_level_frame_width;
                    int s_screen_x = s_point_x - (s_level_label_width >> 1),
                            s_screen_y = s_point_y + 0xA;

                    /* Проверяем, выходит ли рамка за границы
                     * viewport. */
                    if (s_screen_x < mapViewport.x) {
                        s_screen_x = mapViewport.x;
                    } else if ((s_screen_x + s_level_label_width) > 
                            mapViewport.width) {
                        s_screen_x = mapViewport.width - s_level_label_width;
                    }
                    if (s_screen_y < mapViewport.y) {
                        s_screen_y = mapViewport.y;
                    } else if ((s_screen_y + s_level_label_height) > 
                        (mapViewport.y + mapViewport.height)) {
                        s_screen_y = mapViewport.y + mapViewport.height - 
                                s_level_label_height;
                    }

                    /*  Левая граница.*/
                    UiRenderer.drawFrame(gh, spriteSheet,
                            31, false,
                            s_screen_x, s_screen_y);

                    /* Тайлим средний модуль. */
                    for (int tileX = (s_screen_x + s_level_frame);
                            tileX < (s_screen_x + s_level_label_width -
                            s_level_frame_width);
                            tileX += spriteSheet.frames[32].width) {
                        // Middle frame 32 repeats from the left cap; clipping cuts the last tile
                        // at the right cap's edge.
                        UiRenderer.drawFrameClipped(
                                gh, spriteSheet,
                                32, false,
                                tileX, s_screen_y,
                                s_screen_x, s_screen_y, 
                                s_level_label_width - s_level_frame_width,
                                spriteSheet.frames[32].height);
                    }

                    /*  Правая граница.*/
                    UiRenderer.drawFrame(gh,
                            spriteSheet,
                            33, false,
                            s_screen_x + s_level_label_width -
                            s_level_frame_width, 
                            s_screen_y);
                    UiRenderer.drawString(
                            gh, 
                            s_screen_x + s_level_frame, 
                            s_screen_y + 
                            ((spriteSheet.frames[32].height -
                            UiRenderer.fontHeight(s_level_font_id)) >> 1),
                            s_level_name, 
                            s_level_font_id);

                    /* Рисуем панели, подписи софт-клавиш и счёт уровня. */
                    drawTiledBackground(gh,true,true);
                    // Soft key labels: 0x16 on the left and 0x06 on the right, in the bottom bar.
                    final int s_corner_text_v_inset = menuTopY();
                    String s_corner_text = StringTable.get(0x16);
                    UiRenderer.drawString(gh, 1, s_corner_text_v_inset,
                            s_corner_text, 0);
                    s_corner_text = StringTable.get(0x06);
                    UiRenderer.drawString(gh, 
                            240 - 
                            UiRenderer.stringWidth(s_corner_text, 0) - 1,
                            s_corner_text_v_inset, s_corner_text, 0);
                    
                    // The top bar shows string 0x1E, ": " and the best score of the level under
                    // the cursor.
                    if (routeCursor != currentLevel) {
                        s_corner_text = new StringBuffer().
                            append(StringTable.get(0x1E)).
                                append(": ").append(
                                levelScores[routeCursor << 1]).
                                    toString();
                        UiRenderer.drawString(gh, 1, 
                                (spriteSheet.frames[2].height - 
                                UiRenderer.fontHeight(0)) >> 1, 
                                s_corner_text, 0);
                    }
                    break;
                    
                case 1000:
                    fillBackground(gh, true);
                    break;
            }

            if (dialog != null) {
                // A dialog with id 2 is given half of 35% of the screen height as its position;
                // other dialogs are given 160.
                if (dialog.getId() == 2) {
                    dialog.paint(gh, frameTimeMillis, FixedMath.fromPercent(320, 0x23) >> 1);
                } else {              
                    dialog.paint(gh, frameTimeMillis, 160);
                } 
            }
            
            /* Значки софт-клавиш. */
            if ((inputMode != -1) && (spriteSheet != null)) {
                // The right soft key icon (frame 23) appears on the map, on dialogs with a right
                // label, and in movies without a dialog. The left icon appears everywhere except
                // in a movie with no dialog. Neither is drawn while input is disabled or before
                // the interface sheet is loaded.
                if ((inputMode == 4) || 
                    ((dialog != null) && 
                    (dialog.getRightLabel(false) != null)) ||
                    ((inputMode == 7) && (dialog == null))) {
                    UiRenderer.drawFrame(
                        gh, spriteSheet, 23, false,
                        239 - spriteSheet.frames[23].width, 319 - spriteSheet.frames[23].height);
                }
                if ((inputMode != 7) || ((dialog != null))) {
                    UiRenderer.drawFrame(gh, spriteSheet, 23, false,
                        1, 319 - spriteSheet.frames[23].height); 
                }
            }

            /* Кадр отрисован, игровой цикл может продолжаться. */
            frameDrawn = true;
        }
        // Wakes run's wait whether or not this call drew anything.
        notifyAll();
    }

    /**
     * Draws every record of type ftype except the one whose payload starts at ignored_cursor,
     * which is the selected point or route, drawn separately. rcursor jumps from the header to the
     * payload, then over the payload by the length stored two slots back.
     */
    private static final void drawRouteLayer(Graphics g, int[] rdata, 
            int ftype, int offset_x, int offset_y, int ignored_cursor) {
        for (int rcursor = 0; rcursor < rdata.length;) {
            int rtype = rdata[rcursor];
            rcursor += 3;

            if ((rtype == ftype)
                    && ((ignored_cursor <= -1) || (ignored_cursor != rcursor))) {
                switch (rtype) {
                    case 1:
                        AnimationPlayer.draw(g, "float", "map1.anm3",
                            false, rdata[rcursor] + offset_x,
                            rdata[rcursor + 1] + offset_y,
                            elapsedMillis, elapsedMillis, true, false);
                        break;
                        
                    case 2:
                        drawRouteDots(g, rcursor, rdata, offset_x, offset_y);
                        break;
                }
            }

            rcursor += rdata[rcursor - 2];
            
        }
    }

    private static final void drawRouteDots(Graphics g, int rcursor, int[] rdata, 
        int offset_x, int offset_y) {
        g.setColor(0xFA0204);
        // Only odd-numbered points of a route get a 3x3 red dot, so the line appears dotted; for
        // example, a route of 5 points draws dots at points 1 and 3.
        for (int i = 0, ncount = rdata[rcursor++]; i < ncount; ++i) {
            if ((i & 1) != 0) {
                g.fillArc(rdata[rcursor] - 1 + offset_x,
                    rdata[rcursor + 1] -
                    1 + offset_y,
                    3,3, 0, 360);
            }
            rcursor += 2;
        }
    }

    private static final void drawTiledBackground(Graphics g, boolean top, 
            boolean bottom) {
        // Tiles bar frames 2 (top, only when top is set) and 3 (bottom) across the 240-pixel
        // width, stepping by frame 2's width for both rows.
        final int bar_tile_width = spriteSheet.frames[2].width;
        final int bar_tile_height = spriteSheet.frames[3].height;
        final int screen_width = 240;
        for (int symbol_index = 0; symbol_index < screen_width; symbol_index += bar_tile_width) {
            if (top) {
                UiRenderer.drawFrame(g, spriteSheet,
                        2, false, symbol_index, 0);
            }
            
            // Нижняя панель рисуется всегда.
            UiRenderer.drawFrame(g,
                spriteSheet,
                3, false, symbol_index,
                320 - bar_tile_height);
        }
    }

    private static int levelTableValue(int level, int kind) {
        // Reads column kind of row level in the 4-column table; for example, (2, 3) reads index
        // 11, route id 2.
        return levelTable[(level << 2) + kind];
    }

    private static final void drawLabelRow(Graphics g, int left, 
            int width, int y, String caption, String details, int special) {
        // Fills the gap between caption and details with dots. The dot count is the free width
        // divided by one dot plus letter spacing, for example (220 - 150) / (3 + 1) = 17. Caption
        // and dots are drawn from left, and details are right-aligned at left + width.
        final StringBuffer buffer = new StringBuffer(caption);
        buffer.append(details);
        final int dotMetrics = 0,
            dotCount = (width - UiRenderer.stringWidth(buffer.toString(), dotMetrics)) /
                (UiRenderer.stringWidth(".", dotMetrics) + UiRenderer.letterSpacing[dotMetrics]);
        
        buffer.delete(0, buffer.length());
        buffer.append(caption);
        
        for (int i = 0; i < dotCount; ++i) {
            buffer.append(".");
        }
        
        UiRenderer.drawString(g, left,
            y, buffer.toString(), dotMetrics);
        UiRenderer.drawString(
            g, left + (width - UiRenderer.stringWidth(details, 0)),
            y, details, 0);
    }

    private final int mapKeyCode(int keyCode) {
        // Digits, '#', '*' and the soft keys -6 and -7 pass through unchanged. Other keys go
        // through getGameAction onto the digit codes the handlers use: left 4, right 6, up 2, down
        // 8, fire 5. Other game actions return getGameAction's own value, and a failure keeps the
        // raw code.
        if (((keyCode >= 0x30) && (keyCode <= 0x39)) ||
                ((keyCode == 0x23) || (keyCode == 0x2A)) ||
                ((keyCode == -6) || (keyCode == -7))) {
            return keyCode;
        }

        try {
            switch (keyCode = getGameAction(keyCode)) {
                case LEFT:
                    keyCode = 0x34;
                    break;
                case RIGHT:
                    keyCode = 0x36;
                    break;
                case UP:
                    keyCode = 0x32;
                    break;
                case DOWN:
                    keyCode = 0x38;
                    break;
                case FIRE:
                    keyCode = 0x35;
            }
        } catch (Throwable rex) {
            //  Ошибки в устройстве можно игнорировать.
        }

        return keyCode;
    }

    /*
     * Реакция на потерю фокуса: открывает меню паузы.
     * 
     * @see
     * javax.microedition.lcdui.Canvas#hideNotify()
     */
    protected final synchronized void hideNotify() {
        // Losing focus during a movie or a level opens the options list, which stops game time,
        // unless a dialog is already visible.
        switch (sceneParams[0]) {
            case 4:
            case 5:
            case 6:
                if ((dialog == null) ||
                        (dialog.isHidden())) {
                    showOptionsMenu();
                    dialog.open(frameTimeMillis);
                }
                break;
        }
    }

    protected final void showNotify() {
        // no-op
    }

    /**
     * Writes all progress as one record. The store is deleted first, so reopening it with creation
     * gives an empty store, and the new record is the only one. The layout must match the reader
     * at loading step 10 of scene 9, and any failure is ignored.
     */
    private static final void saveProgress() {
        try {
            RecordStore.deleteRecordStore("sd_14HFF24_xy8");
        } catch (RecordStoreException rse) {
                // no-op
        }

        RecordStore records = null;
        try {
            records =  RecordStore.openRecordStore(
                    "sd_14HFF24_xy8", true, 
                    RecordStore.AUTHMODE_PRIVATE, true);
            ByteArrayOutputStream bos = 
                    new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeBoolean(soundOn);
            dos.writeBoolean(soundEnabled);
            dos.writeBoolean(hasSavedRoute);
            dos.writeInt(maxUnlockedLevel);
            // 26 shorts become 52 bytes, two per score.
            byte[] scoresData = new byte[
                    levelScores.length << 1];
            
            for (int i = 0; i < levelScores.length; ++i) {
                StringTable.writeShort(levelScores[i], 
                        scoresData, i << 1);
            }

            dos.write(scoresData);
            byte[] data = bos.toByteArray();
            bos.close();
            records.addRecord(data, 0, data.length);
        } catch (Exception recex) {
            // no-op
        } finally {
            if (records != null) {
                try {
                    records.closeRecordStore();
                } catch (RecordStoreException rstex) {
                    // no-op
                }
            }
        }
    }

    private static final void fillBackground(Graphics g, boolean useDark) {
        if (useDark) {
            g.setColor(0x010204);
        } else {
            g.setColor(0xFEFDFE);
        }
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Kind 4 reads the intro column 0 and any other kind reads the closing column 2, for
     * currentLevel; -1 gives null. For example, level 1's row is 0, 1, 1, 1, so its intro is
     * "02_1" and its closing movie "02_2".
     */
    private static final String movieNameFor(int kind) {
        int id;

        if ((id = levelTableValue(currentLevel, kind == 4 ? 0 : 2)) < 0) {
            return null;
        }

        return movieNames[id];
    }
    
    private static final int indexOfRouteId(int[] data, int routeId) {
        // Returns the level whose route id (column 3) equals routeId, or -1.
        for (int i = 0, j = 0; i < data.length; i += 4, ++j) {
            if (data[i+3] == routeId) {
                return j;
            }
        }
        return -1;
    }

    /**
     * maxUnlockedLevel reaches 13 after the last level is completed; this clamps it to the last
     * row index, 12.
     */
    private static final int maxLevelIndex() {
        return (maxUnlockedLevel >= (levelTable.length / 4)) ? 
            ((levelTable.length / 4) - 1) : maxUnlockedLevel;
    }
    
    static final boolean isLoopRunning() {
        return running;
    }
    
    /**
     * Lets other code stop the game; the loop ends after its current tick, then saves.
     */
    static final void stopLoop() {
        running = false;
    }
    
    /**
     * Baseline for text centred vertically in the bottom bar.
     */
    private static final int menuTopY() {
        return (320 - spriteSheet.frames[3].height) +
            ((spriteSheet.frames[3].height - 
                UiRenderer.fontHeight(0)) / 2);
    }

    /**
     * Holds sceneParams[1..4] as they were when pushScene ran. The loading scene restores them
     * before switching to its target.
     */
    private static final int[] savedSceneParams = new int[4];
}
