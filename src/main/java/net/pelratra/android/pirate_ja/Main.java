/*
 * Starts the game, runs its main form loop and handles any error that escapes it. run sets the
 * canvas background, pushes the saved start form and loads soft key and text tables from a bundled
 * archive. It then runs forms from FormManager until the stack is empty, clearing a finished
 * jingle on the way. An escaped Throwable shows a dialog, may append to the saved error log and
 * may show a WrappedThrowable form before terminate is called.
 */
package net.pelratra.android.pirate_ja;

import android.os.Bundle;

import data.Persistent;

import game.FormManager;
import game.WrappedThrowable;

import ralrarex.android.form.BaseFormManager;
import ralrarex.android.resource.AssetLoader;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.TaskException;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Jingle;
import ralrarex.android.util.Archive;
import ralrarex.android.util.TextTable;
import ralrarex.android.util.TextUtil;

public class Main extends IApplication{

    /**
     * Shared by setJingle and the run loop: jingle is the current jingle, and jingleCountdown
     * counts loop passes before a finished one is cleared.
     */
    public static Jingle jingle = null;
    public static int jingleCountdown = 0;

    /**
     * The cast assumes the registered current app is a Main.
     */
    public static Main getInstance(){
        return (Main) IApplication.getCurrentApp();
    }

    /**
     * Sets the jingle that is playing; the BGM is muted while one is set
     * and restored to the configured volume when cleared.
     * @param j
     */
    public static void setJingle(Jingle j){
        Persistent persistent = Persistent.getInstance();
        SoundPlayer snd = SoundPlayer.getInstance();
        jingle = j;
        // Every call resets the countdown, so a new jingle gets the full 20 passes once it ends.
        jingleCountdown = 20;
        // Clearing sets channel 0 to settings.values[3] times 51, so a setting of 2 gives 102.
        if(jingle == null){
            snd.setVolume(0, persistent.settings.values[3] * 51);
        }else{
            snd.setVolume(0, 0);
        }
    }

    public static Jingle getJingle(){
        return jingle;
    }

    @Override
    public BaseFormManager getFormManager(){
        return FormManager.getInstance();
    }   

    public Main(){
        // Registers this instance with IApplication, which getInstance reads back through
        // getCurrentApp.
        register(this);
    }

    @Override
    public void resume() {
        FormManager man = FormManager.getInstance();

        // On resume the current forms are refreshed instead of rebuilt.
        man.refresh();
    }
    
    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
    }    
       
    @Override
    protected void run() {
        Persistent persistent = Persistent.getInstance();
        Canvas canvas = Canvas.getInstance();
        canvas.setBackground(Graphics.rgb(0x46, 0x1c, 0x8e));
        
        FormManager man = FormManager.getInstance();
        canvas.setDisplayCurrent(this);

        // The start form is pushed before the archive loads, but nothing runs until the loop
        // below.
        man.push(persistent.startForm);

        // load soft key labels and text tables from the bundled archive
        Archive arc = null;
        try{
            // Any failure while loading is ignored, and a file that reads as null leaves its table
            // unset.
            arc = new Archive(AssetLoader.open(1, 0));
            String[] sk = TextUtil.readLines(arc, "softkey.txt");
            if(sk != null){
                String[][] skt = new String[sk.length][];
                for(int i=0;i<skt.length;i++){
                    skt[i] = TextUtil.split(sk[i], "\t", false, false, false);
                }
                TextTable.setSoftkeys(skt);
            }
            String[] text = TextUtil.readLines(arc, "text.txt");
            if(text != null){
                String[][] textTable = new String[text.length][];
                for(int i=0;i<textTable.length;i++){
                    // Turns each two-character backslash-n sequence into a real newline before the
                    // line is split into tab-separated cells.
                    text[i] = TextUtil.replace(text[i], "\\n", "\n");
                    textTable[i] = TextUtil.split(text[i], "\t", false, false, false);
                }
                TextTable.setTexts(textTable);
            }
        }catch(Exception e){
        }finally{
            if(arc != null){
                arc.close();
            }
        }

        boolean showThrowable = false;
        try{
            while(man.size() > 0){
                try{
                    // The next id is read before runCurrent and then opened after it returns.
                    int k = man.getNextId();
                    man.runCurrent();
                    man.open(k);

                }catch(TaskException e){
                }

                // clear the jingle a while after it has stopped
                if(jingle != null && 
                        (jingle.getState() == 3 || 
                        jingle.getState() == 0)){
                    // Post-decrement checks the value before lowering it, so from 20 the jingle
                    // clears on the 21st pass after it stops.
                    if(jingleCountdown-- <= 0){
                        setJingle(null);
                    }
                }
            }
        }catch(Throwable e){
            e.printStackTrace();
            // With no save slot, only the dialog is shown and nothing is logged.
            if(persistent.saveSlot == null){
                MessageDialog dialog = new MessageDialog(
                        0, "\uff74\uff97\uff70");
                dialog.setText("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002");
                dialog.show();
            }else{
                // append the error and form stack to the saved error log, keeping the last 1024 chars
                String frames = "";
                for(int i=0;i<man.size();i++){
                    frames += man.getName(i) + "\n";
                }
                persistent.settings.strings[6] +=
                        e.toString() + ":" + frames;
                // A log of 1100 characters becomes substring(76), its last 1024.
                if(persistent.settings.strings[6].length() > 1024){
                    persistent.settings.strings[6] =
                            persistent.settings.strings[6].substring(
                            persistent.settings.strings[6].length() - 1024);
                }
                // A failed save is ignored so the dialog still appears.
                try{
                    persistent.save();
                }catch(Exception ex){
                }
                MessageDialog dialog = new MessageDialog(
                        0, "\uff74\uff97\uff70");
                dialog.setText("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002");
                dialog.show();
            }
            // The throwable form is shown only when bit 0x800 of the keypad state is set.
            if((canvas.getKeypadState() & 0x800) != 0){
                showThrowable = true;
            }
            if(showThrowable){
                // Replaces the whole stack with one WrappedThrowable form and runs it until the
                // stack empties, ignoring its exceptions.
                man.clear();
                man.add(new WrappedThrowable(e));
                while(man.size() > 0){
                    try{
                        man.runCurrent();
                    }catch(Exception ex){
                    }
                }
            }
        }
        
        // Reached after a normal empty stack or after error handling.
        terminate();
    }

}
