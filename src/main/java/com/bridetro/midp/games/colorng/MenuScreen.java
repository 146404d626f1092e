/*
 * Builds and drives the game's menu screens from numbered texts and settings held by GameMidlet: a
 * main list, an options list, about, help and score forms, and a confirm form for starting over.
 * The constructor reads settings, creates the commands, loads the icons and builds every form
 * except the main list, which buildMainList must create before showMainList or any main-list
 * selection. commandAction routes each command or list choice, mostly through startWorker.
 * startWorker stores pendingState and starts a thread on this object, so that run can tell the
 * worker apart and call setState there instead of the base run.
 */
package com.bridetro.midp.games.colorng;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import com.bridetro.midp.games.GameMidlet;

/**
 * Abstract; subclasses may override getExtraItems and onExtraItem to add their own main-list
 * entries and react to them.
 */
public abstract class MenuScreen extends ScreenBase{

    public Command continueCommand;
    public Command newGameCommand;
    public Command okCommand;
    public Command aboutCommand;
    public Command helpCommand;

    public Command backCommand;
    public Command cancelCommand;
    public Command optionsCommand;
    public Command scoresCommand;
    public Command exitCommand;
    public Command extraCommand;

    Form helpForm;
    Form aboutForm;
    Form confirmForm;
    public List optionsList;
    public List mainList;
    Image menuIcons[];
    boolean showHelpItem = true;
    boolean hasSavedGame;
    boolean showScoresItem = true;


    /**
     * createCommands must run before createConfirmForm and the forms below, because they attach
     * backCommand and cancelCommand.
     */
    public MenuScreen(AppContext midlet_) throws IOException{

        super(midlet_);

        // A saved game is assumed only when setting 5033 equals exactly 1.
        hasSavedGame = ((GameMidlet)midlet_).getSetting(5033)==1;

        // -1 means the value is not configured, so the scores item stays shown.
        int scores = getConfigInt(5047);

        if (scores!=-1){
            showScoresItem = (scores==1);
        }
        
        createCommands();
        // newGameCommand and confirmForm exist only on this path; otherwise both stay null, and
        // buildMainList and commandAction check newGameCommand for null.
        if (hasSavedGame){
            newGameCommand = new Command(((GameMidlet)midlet_).getText(40), Command.SCREEN, 0);
            createConfirmForm();
        }


        
        // Icons are loaded from indices 6 to 12. Slot 0 serves continue and new game, 1 about and
        // help, 2 options, 3 scores, 4 exit, and 5 and 6 mark an option as off and on.
        menuIcons = new Image[7];

        // loadMenuIcon yields null on failure, so any slot may be null; List.append and List.set
        // accept a null image.
        for (int i=0; i<menuIcons.length; i++){
            menuIcons[i] = loadMenuIcon(6+i);
        }


        aboutForm = new Form(((GameMidlet)midlet_).getText(2));
        aboutForm.append(((GameMidlet)midlet_).getText(200));
        aboutForm.setCommandListener(this);
        aboutForm.addCommand(backCommand);


        helpForm = new Form(((GameMidlet)midlet_).getText(10));
        helpForm.append(((GameMidlet)midlet_).getText(42));
        helpForm.setCommandListener(this);
        helpForm.addCommand(backCommand);




        optionsList = new List(((GameMidlet)midlet_).getText(19), List.IMPLICIT);

        // Options are appended only when their index is set, so list positions close up. If the
        // first is skipped, text 4 sits at position 0, and the selected position is what
        // commandAction passes to setOption.
        if (firstOptionIndex!=-1)
        optionsList.append(((GameMidlet)midlet_).getText(3),null);

        if (secondOptionIndex!=-1)
        optionsList.append(((GameMidlet)midlet_).getText(4),null);

        if (thirdOptionIndex!=-1)
        optionsList.append(((GameMidlet)midlet_).getText(5),null);

        if (fourthOptionIndex!=-1)
        optionsList.append(((GameMidlet)midlet_).getText(6),null);

        if (extraOptionNames!=null){
            for (int i=0; i<extraOptionNames.length; i++)
            optionsList.append(extraOptionNames[i],null);
        }
        
        optionsList.setCommandListener(this);
        
        // Setting 5053 equal to 1 gives the options list backCommand, which leads to state 1. Any
        // other value gives it cancelCommand, which returns to returnState.
        if (((GameMidlet)midlet_).getSetting(5053)==1)
        optionsList.addCommand(backCommand);
        else
        optionsList.addCommand(cancelCommand);

        // When created, extraCommand is attached to the main list in buildMainList.
        if (((GameMidlet)midlet_).getSetting(5052)==1)
        extraCommand = new Command(((GameMidlet)midlet_).getText(44), Command.OK, 0);

    }


    /**
     * On this form backCommand confirms, creating a new game and moving to state 2, while
     * cancelCommand goes back to returnState.
     */
    public void createConfirmForm(){
        confirmForm = new Form(((GameMidlet)midlet).getText(40));
        confirmForm.append(((GameMidlet)midlet).getText(41));
        confirmForm.addCommand(backCommand);
        confirmForm.addCommand(cancelCommand);
        confirmForm.setCommandListener(this);
    }
    

    /**
     * backCommand has type OK and cancelCommand type BACK; commandAction reacts to each by
     * identity, not by type.
     */
    public void createCommands(){

        okCommand = new Command(((GameMidlet)midlet).getText(0), Command.SCREEN, 0);
        aboutCommand = new Command(((GameMidlet)midlet).getText(2), Command.SCREEN, 1);
        optionsCommand = new Command(((GameMidlet)midlet).getText(19), Command.SCREEN, 2);
        scoresCommand = new Command(((GameMidlet)midlet).getText(1), Command.SCREEN, 5);
        helpCommand = new Command(((GameMidlet)midlet).getText(10), Command.SCREEN, 6);
        exitCommand = new Command(((GameMidlet)midlet).getText(9), Command.STOP, 7);
        backCommand = new Command(((GameMidlet)midlet).getText(35), Command.OK, 0);
        cancelCommand = new Command(((GameMidlet) midlet).getText(12), Command.BACK, 0);

    }
    

    /**
     * The continue entry's text is 0 once a game is started, otherwise 13 when a saved game and
     * saved state both exist, otherwise 31. For example, with nothing started and a save present,
     * it shows text 13.
     */
    public void buildMainList(){

        boolean continueGame = hasSavedGame&&hasSavedState();

        mainList = new List(((GameMidlet) midlet).getText(201), List.IMPLICIT);
        // continueCommand is recreated on every call, so commandAction compares against the label
        // from the latest build.
        continueCommand = new Command(((GameMidlet) midlet).getText(gameStarted?0:continueGame?13:31), Command.SCREEN, 0);
        mainList.append(continueCommand.getLabel(), menuIcons[0]);

        // without setting 5033 there is no newGameCommand, so no new game item
        if (newGameCommand!=null&&(continueGame||gameStarted))
        mainList.append(newGameCommand.getLabel(), menuIcons[0]);

        // extra items come in triples: label, icon, flags
        Vector extraItems = getExtraItems();
        if (extraItems!=null) {
            // Integer division drops an incomplete trailing triple. Flag bit 1 shows an item
            // before a game starts and bit 2 after, so flags 3 shows it in both cases.
            for (int i=0; i<extraItems.size()/3; i++) {
                int flags = ((Integer)extraItems.elementAt(i*3+2)).intValue();
                if ((!gameStarted&&(flags&1)==1)||
                    (gameStarted&&(flags&2)==2)) {
                    mainList.append(
                        (String)extraItems.elementAt(i*3),
                        (Image)extraItems.elementAt(i*3+1)
                    );
                }
            }
        }
        // About and help share icon slot 1.
        mainList.append(aboutCommand.getLabel(), menuIcons[1]);
        if (optionsEnabled)
        mainList.append(optionsCommand.getLabel(), menuIcons[2]);
        
        if (showScoresItem)
        mainList.append(scoresCommand.getLabel(), menuIcons[3]);

        if (showHelpItem)
        mainList.append(helpCommand.getLabel(), menuIcons[1]);

 
        mainList.append(exitCommand.getLabel(), menuIcons[4]);
        mainList.setCommandListener(this);

        if (extraCommand!=null)
        mainList.addCommand(extraCommand);

    }


    public Vector getExtraItems(){
        return null;
    }


    /**
     * Any exception from loadImage gives a null icon, not a failed constructor.
     */
    Image loadMenuIcon(int index){

        try{

            return loadImage(index);
        } catch (Exception ex){}
        return null;
    }


    public void setMode(int mode){

        loadProgress = mode;
        flush();

    }


   /**
    * Builds one text block with a line such as "1. name value" for each of scoreCount entries.
    * With zero scores the form gets an empty string.
    */
   public void showScoreList(){
       Form infoForm = new Form(((GameMidlet)midlet).getText(1));
       String info = "";
       for (int i=0; i<((GameMidlet)midlet).scoreCount; i++)
       info += (i + 1) + ". " + ((GameMidlet)midlet).scoreNames[i] + " " + ((GameMidlet)midlet).scoreValues[i] + "\n";
       infoForm.append(info);
       infoForm.addCommand(backCommand);
       infoForm.setCommandListener(this);
       setDisplayable(infoForm);

   }


    public void showMainList(){

        setDisplayable(mainList);

    }

    
       public void showCurrentScreen(){
       setDisplayable(this);
       }

    public void showAboutForm(){
        setDisplayable(aboutForm);
    }

    public void showHelpForm(){
        setDisplayable(helpForm);
    }

    

    /**
     * applyOptions receives the current optionValues after the list is shown.
     */
    public void showOptionsList(){

        setDisplayable(optionsList);
        applyOptions(optionValues);

    }

    /**
     * Keeps the entry's text and swaps only its icon, slot 6 for on and slot 5 for off.
     */
    public void setOption(int i, boolean set){

        super.setOption(i,set);
        optionsList.set(i,optionsList.getString(i), set?menuIcons[6]:menuIcons[5]);

    }

    public void onExtraItem(String name){


    }




    /**
     * The base handler runs first. The command chain and the screen checks below are separate, so
     * one event can pass through both.
     */
    public void commandAction(Command c, Displayable s){

        super.commandAction(c,s);

        if (c==exitCommand){

        } else
            if (c==cancelCommand){

                startWorker(returnState);
            } else
        if (c==backCommand){

            if (s==confirmForm){
                createNewGame();
                startWorker(2);
            }
            else
            startWorker(1);

        }

        if (s==optionsList){

            if (c==List.SELECT_COMMAND){
                int i = optionsList.getSelectedIndex();
                setOption(i,!getOption(i));
                saveOptions();
            }

        } else
        if (s==mainList){

            // The selected text is matched against each label in turn, and anything unmatched is
            // passed to onExtraItem.
            String selected = mainList.getString(mainList.getSelectedIndex());

            if (selected==continueCommand.getLabel())
                startWorker(2);
            else if (newGameCommand!=null&&selected==newGameCommand.getLabel()){
                // Setting returnState to 1 makes cancel on the confirm form return to state 1.
                returnState = 1;
                setDisplayable(confirmForm);
            }
            else if (selected==aboutCommand.getLabel())
                startWorker(4);
            else if (selected==scoresCommand.getLabel())
                startWorker(3);
            else if (selected==helpCommand.getLabel())
                startWorker(5);
            else if (selected==optionsCommand.getLabel())
                setState(6);
            else if (selected==exitCommand.getLabel())
                midlet.destroyApp(true);
            else
            onExtraItem(selected);
        }

    }

    /**
     * pendingState is set before the thread starts, so run reads the new value. Each call replaces
     * worker with a fresh thread.
     */
    void startWorker(int pendingState_){
        pendingState = pendingState_;
        worker = new Thread(this);
        worker.start();
    }

    Thread worker;
    int pendingState;

    /**
     * Only the thread made by startWorker applies pendingState; any other thread falls through to
     * the base run.
     */
    public void run(){

        Thread t = Thread.currentThread();

        if (t==worker){
            setState(pendingState);
        } else
        super.run();
    }

}
