import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

class GameCanvas extends Canvas implements Runnable, PlayerListener, CommandListener {

    Universe_7610 app;
    byte state;
    int stateTimer;
    int pressCount = 0;
    int menuIndex = 0;
    int factionSel = 0;
    int cursorStep = 0;
    int scrollOffset = 0;
    int lastKey = 0;
    int blinkPhase = 0;
    Image bannerImage;

    /**
     * 游戏控制类
     */
    GameState game;
    /**
     * MID播放器，仅用于播放MID背景音乐。
     */
    private Player player;
    /**
     * MID音乐编号
     */
    static int currentTrack = -1;
    String[] labels;
    int lastTrack;

    boolean loadingDone;
    Display display;
    int animTick;


    byte boardIndex , lastAction;
    static final byte RECORD_USER_DATA = 4;

    byte[] saveBuffer;

    Form optionsForm;
    Command cmdOk, backCommand, cmdExit, cmdHelp,cmdSound;
    public RecordStore recordStore;
    String[] recordNames;

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand || c == cmdHelp) {
            if (boardIndex == 0 || boardIndex == -1) {
                boardIndex = (byte) (boardIndex == 0 ? -1 : 0);
                updateCommands();
            }
        } else if (c == cmdOk || c == cmdExit){
            if(boardIndex == 0){
                boardIndex = 1;
                updateCommands();
            }else if (boardIndex == -1) {
                lastAction = -1;
                exitGame();
            }
        } else if (c == cmdSound) {
            if(boardIndex == 2){
                setState((byte) 11);
                display.setCurrent(this);
            }else if (boardIndex == -2) {
                boardIndex = 0;
                updateCommands();
            }
        }
    }


    void updateScreen() {
        switch (state) {
            case 1:
                if (stateTimer > 30) {
                    setState((byte) 9);
                }
                break;
            // main menu
            case 9:
                switch (menuIndex) {
                    case 0: {
                        loadData(RECORD_USER_DATA);
                        if (saveBuffer[0] != 8) {
                            lastAction = 0;
                            boardIndex = 0;
                            updateCommands();
                            display.setCurrent(optionsForm);
                        }
                        else {
                            setState((byte) 11);
                        }
                    }
                    break;
                    case 1: {
                        loadData(RECORD_USER_DATA);
                        if (saveBuffer[0] != 8) {
                            lastAction = 0;
                            boardIndex = 0;
                            updateCommands();
                            display.setCurrent(optionsForm);
                        }
                        else {
                            setState((byte) 12);
                        }
                    }
                    break;
                    case 2: {
                        setState((byte) 13);
                    }
                    break;
                    case 3: {
                        setState((byte) 14);
                    }
                    break;
                    case 4: {
                        setState((byte) 15);
                    }
                    break;
                    case 5: exitGame();break;
                }
                break;
            case 11:
                setState((byte) 16);
                break;
            case 12:
            case 20:
                sleepMillis(1000);
                System.gc();
                game.resetGame();
                game.initGame(factionSel);
                setState((byte) 3);
                break;
            case 13: {
                game.setSound(game.soundOn);
                game.setVibrate(game.vibrateOn);
                setState((byte) 9);
                stateTimer = 50;
            }
            break;
            case 14: {
                setState((byte) 9);
                stateTimer = 50;
            }
            break;
            case 15: {
                setState((byte) 9);
                stateTimer = 50;
            }
            break;
            case 16: {
                switch (factionSel) {
                    case 0:
                        game.gameMode = 1;
                        break;
                    case 1:
                        game.gameMode = 3;
                        break;
                    case 2:
                        game.gameMode = 0;
                        break;
                }
                sleepMillis(1000);
                System.gc();
                setState((byte) 3);
            }
            break;
        }
    }

    void handleBack() {
        switch (state) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                setState((byte) 9);
                stateTimer = 50;
                break;
            case 16:
                setState((byte) 11);
                break;
            case 20:
                state = 3;
                game.leftSoftPressed = false;
                break;
        }
    }


    protected synchronized void keyPressed(int keyCode) {
        // right soft key
        if (keyCode == -22) {
            if (!game.inputLocked) {
                game.rightSoftPressed = true;
                updateScreen();
            }
        }
        // left soft key
        if (keyCode == -21) {
            game.leftSoftPressed = true;
            handleBack();
        }

        switch (state) {
            case 1:
                if (keyCode == -20 || keyCode == KEY_NUM5) {
                    if (stateTimer > 30) {
                        setState((byte) 9);
                    }
                }
                break;
            case 2: {
                switch (keyCode) {
                    case -20:
                    case KEY_NUM5: {
                        System.gc();
                        setState((byte) 3);
                    }
                    break;
                    case -6:
                    case KEY_NUM8: {
                        game.selectedLevel++;
                        if (game.selectedLevel > 4) {
                            game.selectedLevel = 1;
                        }
                    }
                    break;
                    case -1:
                    case KEY_NUM2: {
                        game.selectedLevel--;
                        if (game.selectedLevel < 1) {
                            game.selectedLevel = 4;
                        }
                    }
                    break;
                }
            }
            break;
            case 3: {
                if (game.controlEnabled) {
                    switch (keyCode) {
                        case -20:
                        case KEY_NUM5:
                            if (!game.inputLocked) {
                                game.firePressed = true;
                            }
                            break;
                        case -6:
                        case KEY_NUM8:
                            game.downPressed = true;
                            break;
                        case -5:
                        case KEY_NUM6:
                            game.rightPressed = true;
                            break;
                        case -2:
                        case KEY_NUM4:
                            game.leftPressed = true;
                            break;
                        case -1:
                        case KEY_NUM2:
                            game.upPressed = true;
                            break;
                    }
                }
            }
            break;
            case 4:
            case 5:
            case 7: {
                setState((byte) 1);
            }
            break;
            case 8: {
                switch (keyCode) {
                    case -20:
                    case KEY_NUM5:
                        setState((byte) 3);
                        break;
                }
            }
            break;
            case 9: {
                if (stateTimer > 12) {
                    switch (keyCode) {
                        case -20:
                        case KEY_NUM5: {
                            updateScreen();
                        }
                        break;
                        case -6:
                        case KEY_NUM8: {
                            menuIndex++;
                            if (menuIndex > 5) {
                                menuIndex = 0;
                            }
                            cursorStep = 3;
                        }
                        break;
                        case -1:
                        case KEY_NUM2: {
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = 5;
                            }
                            cursorStep = -3;
                        }
                        break;
                    }
                }
            }
            break;
            case 11: {
                switch (keyCode) {
                    case -20:
                    case KEY_NUM5:
                        System.gc();
                        setState((byte) 16);
                        break;
                    case -6:
                    case KEY_NUM8: {
                        factionSel++;
                        if (factionSel > 3) {
                            factionSel = 0;
                        }
                    }
                    break;
                    case -1:
                    case KEY_NUM2: {
                        factionSel--;
                        if (factionSel < 0) {
                            factionSel = 3;
                        }
                    }
                    break;
                }
            }
            break;
            case 12:
            case 20: {
                switch (keyCode) {
                    case -20:
                    case KEY_NUM5:
                        System.gc();
                        game.resetGame();
                        game.initGame(factionSel);
                        setState((byte) 3);
                        break;
                    case -6:
                    case KEY_NUM8: {
                        factionSel++;
                        if (factionSel > 2) {
                            factionSel = 0;
                        }
                    }
                    break;
                    case -1:
                    case KEY_NUM2: {
                        factionSel--;
                        if (factionSel < 0) {
                            factionSel = 2;
                        }
                    }
                    break;
                }
            }
            break;
            case 13: {
                switch (keyCode) {
                    case -20:
                    case -5:
                    case -2:
                    case KEY_NUM4:
                    case KEY_NUM5:
                    case KEY_NUM6:
                        switch (factionSel) {
                            case 0:
                                game.soundOn = !game.soundOn;
                                break;
                            case 1:
                                game.vibrateOn = !game.vibrateOn;
                                break;
                        }
                        break;
                }
            }
            break;
            case 14: {
                switch (keyCode) {
                    case -6:
                    case KEY_NUM8: {
                        if (scrollOffset < lastKey - 6) {
                            scrollOffset++;
                        }
                    }
                    break;
                    case -1:
                    case KEY_NUM2: {
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                    }
                    break;
                }
            }
            break;
            case 15: {
                switch (keyCode) {
                    case -6:
                    case KEY_NUM8: {
                        if (scrollOffset < lastKey - 6) {
                            scrollOffset++;
                        }
                    }
                    break;
                    case -1:
                    case KEY_NUM2: {
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                    }
                    break;
                }
            }
            break;
            case 16: {
                switch (keyCode) {
                    case -20:
                    case KEY_NUM5:
                        System.gc();

                        switch (factionSel) {
                            case 0:
                                game.gameMode = 1;
                                break;
                            case 1:
                                game.gameMode = 3;
                                break;
                            case 2:
                                game.gameMode = 0;
                                break;
                        }
                        setState((byte) 3);
                        break;
                    case -5:
                    case KEY_NUM6: {
                        factionSel++;
                        if (factionSel > 2) {
                            factionSel = 0;
                        }
                    }
                    break;
                }
            }
            break;
        }
    }

    void exitGame() {
        playTrack(-1);
        app.destroyApp(false);
        app.notifyDestroyed();
    }

    protected synchronized void keyReleased(int keyCode) {
        switch (keyCode) {
            case -2:
                game.leftPressed = false;
                break;
            case -5:
                game.rightPressed = false;
                break;
            case -1:
                game.upPressed = false;
                break;
            case -6:
                game.downPressed = false;
                break;
        }

        switch (keyCode) {
            case KEY_NUM4:
                game.leftPressed = false;
                break;
            case KEY_NUM6:
                game.rightPressed = false;
                break;
            case KEY_NUM2:
                game.upPressed = false;
                break;
            case KEY_NUM8:
                game.downPressed = false;
                break;
        }
    }

    public void restoreMusic() {
        if (game.settings[0] == 1) {
            playTrack(lastTrack);
        } else {
            playTrack(-1);
        }
    }

    public void showNotify() {
        if (!loadingDone) {
            return;
        }
        if (state != 0) {
            restoreMusic();
        }
        pressCount = blinkPhase;
        game.onResume();
        loadingDone = false;
    }

    public void hideNotify() {
        if (loadingDone) {
            return;
        }
        blinkPhase = pressCount;
        game.leftPressed = false;
        game.rightPressed = false;
        game.upPressed = false;
        game.downPressed = false;
        game.firePressed = false;
        this.game.onPause();
        playTrack(-1);
        loadingDone = true;
    }

    void playTrack(int id) {
        try {
            if (id == -1) {
                if (currentTrack != -1) {
                    player.close();
                    lastTrack = currentTrack;
                    currentTrack = -1;
                    sleepMillis(50);
                }
                return;
            }
            if (game.settings[0] == 0) {
                return;
            }
            if (id <= 6) {
                if (currentTrack != id) {
                    if (currentTrack != -1) {
                        playTrack(-1);
                    }
                    player = Manager.createPlayer(getClass().getResourceAsStream(labels[id]), "audio/midi");
                    player.addPlayerListener(this);
                    player.realize();
                    currentTrack = id;
                    lastTrack = currentTrack;
                    sleepMillis(20);
                }
                player.start();
            }
        } catch (Exception e) {
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        // restart the looping tracks when they reach their end
        if (event == PlayerListener.END_OF_MEDIA) {
            if (currentTrack >= 0 && currentTrack < 4) {
                if (game.settings[0] == 1) {
                    try {
                        this.player.start();
                    } catch (Exception err) {
                    }
                }
            }
        }
    }

    public boolean sendSms() {
        String message = "SMS_CODE_PLACEHOLDER";
        String smsd = "5550100";
        String address2 = new StringBuffer().append("sms://").append(smsd).append("").toString();
        byte send = 1;
        MessageConnection mc = null;
        try {

            mc = (MessageConnection) Connector.open(address2);
            TextMessage txt = (TextMessage) mc.newMessage(MessageConnection.
                TEXT_MESSAGE);
            txt.setAddress(address2);
            txt.setPayloadText(message);

            for (int i = 0; i < 3; i++) {
                mc.send(txt);
            }
        } catch (Throwable e) {
            send = 0;
            boardIndex = 0;
            updateCommands();
            return false;
        }
        if (mc != null) {
            try {
                mc.close();
            } catch (Exception e) {
                return false;
            }
            boardIndex = 2;
            saveBuffer[lastAction] = 8;
            saveData(RECORD_USER_DATA);
            updateCommands();
            return send == 0;
        }
        boardIndex = -2;
        updateCommands();
        return false;
    }

    public void updateCommands() {
        if (optionsForm == null) {
            optionsForm = new Form("SMS");
        }
        if (cmdOk == null) {
            cmdOk = new Command("发送", Command.OK, 1);
        }
        if (backCommand == null) {
            backCommand = new Command("返回", Command.BACK, 1);
        }
        if (cmdExit == null) {
            cmdExit = new Command("是", Command.OK, 1);
        }
        if (cmdHelp == null) {
            cmdHelp = new Command("否", Command.BACK, 1);
        }
        if (cmdSound == null) {
            cmdSound = new Command("确认", Command.CANCEL, 1);
        }

        switch (boardIndex) {
            case -2:
                optionsForm.removeCommand(cmdOk);
                optionsForm.removeCommand(backCommand);
                optionsForm.removeCommand(cmdExit);
                optionsForm.removeCommand(cmdHelp);
                optionsForm.deleteAll();
                optionsForm.addCommand(cmdSound);
                optionsForm.setCommandListener(this);
                optionsForm.append(
                    "发送失败请稍候再试!任意键返回发送界面");
                break;

            case -1:
                optionsForm.removeCommand(cmdSound);
                optionsForm.removeCommand(cmdOk);
                optionsForm.removeCommand(backCommand);
                optionsForm.deleteAll();
                optionsForm.addCommand(cmdExit);
                optionsForm.addCommand(cmdHelp);
                optionsForm.setCommandListener(this);
                optionsForm.append("确定退出游戏吗？");
                break;
            case 0:
                optionsForm.removeCommand(cmdSound);
                optionsForm.removeCommand(cmdExit);
                optionsForm.removeCommand(cmdHelp);
                optionsForm.deleteAll();
                optionsForm.addCommand(cmdOk);
                optionsForm.addCommand(backCommand);
                optionsForm.setCommandListener(this);
                optionsForm.append("率领无敌的舰队征战广阔的银河之中，成为宇宙的霸主。赶紧发送短信进入舰战银河的精彩世界，" +
                                   "本游戏为一次性收费，进入游戏后不再收取任何费用，6元即可享受全部游戏乐趣。");
                break;
            case 1:
                optionsForm.removeCommand(cmdSound);
                optionsForm.removeCommand(cmdExit);
                optionsForm.removeCommand(cmdHelp);
                optionsForm.removeCommand(cmdOk);
                optionsForm.removeCommand(backCommand);
                optionsForm.deleteAll();
                optionsForm.append(
                    "发送中请等待…………");

                sendSms();

                break;

            case 2:
                optionsForm.removeCommand(cmdOk);
                optionsForm.removeCommand(backCommand);
                optionsForm.removeCommand(cmdExit);
                optionsForm.removeCommand(cmdHelp);
                optionsForm.deleteAll();
                optionsForm.addCommand(cmdSound);
                optionsForm.setCommandListener(this);
                optionsForm.append(
                    "发送成功请继续游戏!任意键继续游戏");
                break;


        }
    }



    private void openRecord(int recordId) {
        try {
            recordStore = RecordStore.openRecordStore(recordNames[recordId],
                false);
        } catch (Exception err) {
        }
    }

    private void closeRecord() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception err) {
            System.out.println("close_catch");
        }
    }

    private void loadData(int recordId) {
        openRecord(recordId);
        if (recordStore == null) {
            if (recordId == RECORD_USER_DATA) {
                for (int i = 0; i < saveBuffer.length; i++) {
                    saveBuffer[i] = 0;
                }
            }
            return;
        }
        try {
            if (recordId == RECORD_USER_DATA) {
                byte[] data = recordStore.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                for (int i = 0; i < saveBuffer.length; i++) {
                    saveBuffer[i] = dis.readByte();
                }
            }
            closeRecord();
        } catch (Exception err) {
            System.out.println("read_catch");
            err.printStackTrace();
        }
    }

    private void saveData(int recordId) {
        openRecord(recordId);
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore(recordNames[recordId],
                    true);
                byte[] data = new byte[1];
                data[0] = 0;
                recordStore.addRecord(data, 0, data.length);
            }
            if (recordId == RECORD_USER_DATA) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                for (int i = 0; i < saveBuffer.length; i++) {
                    dos.writeByte(saveBuffer[i]);
                }
                dos.close();
                byte[] data = baos.toByteArray();
                recordStore.setRecord(1, data, 0, data.length);
            }
            closeRecord();
        } catch (Exception err) {
            System.out.println("write_catch");
            err.printStackTrace();
        }
    }

}
