/*
 * Runs the MIDlet. It checks the screen size and shows a splash, then a main menu from which the
 * player starts an easy or hard game or views help, scores, about text and a sound option. This
 * one object receives the splash callbacks, menu selections and soft-key commands, and switches
 * the Display among the game canvas, a shared text canvas, the menu and a pause form. Pausing
 * stops the game thread and remembers the interrupted canvas so Cont can return to it; scores and
 * the sound flag go through ScoreStore.
 */
package com.gk.pilliards;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.gk.j2me.ui.ItemActionListener;
import com.gk.j2me.ui.MenuCanvas;
import com.gk.j2me.ui.SplashCanvas;
import com.gk.j2me.ui.SplashListener;

public class PilliardMIDlet extends MIDlet implements CommandListener,
		SplashListener, ItemActionListener, Messages {

	private Display display;
	public BilliardCanvas game;
	private boolean ready = true;
	/**
	 * Mirrors stats[SOUND_INDEX] from ScoreStore; it is set in onIntroFinished and flipped in the
	 * options menu.
	 */
	public boolean soundOn;
	
	public MenuCanvas menu = null;
	private Command selectCommand;
	private Command backCommand;
	private Command exitCommand;
    private Command menuCommand; 
    private Command playCommand; 

	/**
	 * One text canvas is reused for help, scores and about, and is handed to the game as its
	 * message box; it is reset before each new text.
	 */
	public PilliardCanvas textView;
	
	protected static String versionInfo = null;

	private int minWidth = 96;
	private int minHeight = 63;
    private Form pauseForm;
    private Command continueCommand;
    private boolean paused = false;
    private Canvas resumeCanvas;

	/**
	 * Only the game and the commands that need no later screen are made here; the Display is
	 * fetched in startApp.
	 */
	public PilliardMIDlet() { 
		this.game = new BilliardCanvas(this);
        this.exitCommand = new Command(texts[0], Command.EXIT, 60);
        this.playCommand = new Command(texts[1], Command.BACK, 1);
        this.menuCommand = new Command(texts[18], Command.BACK, 1); 
	}

    public void commandAction(Command c, Displayable s) { 
 
        // Play and Main are removed from the text canvas before leaving it, so they are not shown
        // on its next use for help or scores.
        if (c == this.playCommand) { 
        	this.textView.removeCommand(this.playCommand);
        	this.textView.removeCommand(this.menuCommand);
            this.game.startThread(); 
            this.display.setCurrent(this.game); 
        } else if (c == this.menuCommand) { 
        	this.textView.removeCommand(this.playCommand);
        	this.textView.removeCommand(this.menuCommand);        	
            this.game.stopThread();
            this.game.startRound();
            this.game.resetGame();
			showMenu(0);            
        } else if (c == this.exitCommand) {
			destroyApp(false);
			notifyDestroyed();
		} else if (c == this.backCommand) {
			this.textView.removeCommand(this.backCommand);
			this.menu.removeCommand(this.backCommand);
			showMenu(0);
		} else if (c == this.selectCommand) {
			this.menu.activateSelected();
		} else if (c == this.continueCommand) {
			// Cont does nothing outside a pause. The text canvas and menu always resume, but the
			// game thread restarts only when the game itself was the interrupted canvas.
			if (this.paused) {
			 	this.paused = false;	 	
			 	this.textView.start();
			 	this.menu.resume();			 		
				if (this.resumeCanvas == this.game) {
					this.game.startThread();
				}	
				this.display.setCurrent(this.resumeCanvas);
			}	
		}
    }
    
    public boolean isPaused() {
    	return this.paused;
    }

    /**
     * Needs textView and menu, which exist only after onIntroFinished. The caller's canvas is
     * stored so that Cont returns to it.
     */
    public void pause(Canvas canvas) {
    	this.paused = true;
		this.game.stopThread();
    	this.textView.pause();
    	this.menu.pause();
    	this.resumeCanvas = canvas;
    	
    }
    
    public void createPauseForm() {
    	this.pauseForm = new Form("");
    	this.pauseForm.append(texts[33]);
    	this.continueCommand = new Command(texts[34], Command.BACK, 1);
    	this.pauseForm.addCommand(this.continueCommand);
    	this.pauseForm.setCommandListener(this);
    }
    
    public final void showPauseForm() {
    	if (this.pauseForm == null) {
    		createPauseForm();
    	}    		
    	this.display.setCurrent(this.pauseForm);    		   	
    }

	public void startNewGame() {
        this.game.stopThread();
        this.game.startRound();
        this.game.resetGame();
		showMenu(0);
	}

	public void destroyApp(boolean unconditional) {
		// The screen is cleared before the game is stopped and released; game is null afterwards,
		// so no later call may use it.
		this.display.setCurrent(null);
		this.game.stopThread();
		this.game.release();
		this.game = null;
	}

	public void pauseApp() {
		// Only a game on screen is paused; other screens are left as they are.
		if (this.display.getCurrent() == this.game) {
			pause(this.game);
		}
	}

	public void startApp() {
		// The first start fetches the Display. Any later call is a resume and returns early,
		// showing the pause form if a game was paused.
		if (this.display == null) {
			this.display = Display.getDisplay(this);
			this.game.setDisplay(this.display);
		} else {
			// resumed: the screen stays, a paused game offers Cont
			if (this.paused) {
				showPauseForm();
			}
			return;
		}
		if (game.getHeight() < minHeight || game.getWidth() < minWidth) {
            this.exitCommand = new Command(texts[0], Command.SCREEN, 1);		    
			Form form = new Form(texts[6]);
			form.append(texts[7]);
			form.addCommand(this.exitCommand);
            form.setCommandListener(this);
			this.display.setCurrent(form);
		} else {
			this.display.setCurrent(new SplashCanvas(this));
		}
	}
	
	/**
	 * Opens the main menu, which relies on onIntroFinished having already created menu, textView
	 * and the commands.
	 */
	public void onSplashDismissed() {
		showMenu(0);
	}

	public void onIntroFinished() {
		// The About text is texts[25], the version, the device id in parentheses, then texts[26].
		StringBuffer sb = new StringBuffer();
		sb.append(texts[25]);
		sb.append(getAppProperty("MIDlet-Version"));
		sb.append("\n(");
		sb.append(getAppProperty("Device-id"));
		sb.append(")\n");
		sb.append(texts[26]);
		versionInfo = sb.toString();
		
		// Stats are loaded first so soundOn reflects the saved setting; any nonzero value means
		// on.
		ScoreStore.load();
		soundOn = ScoreStore.stats[ScoreStore.SOUND_INDEX] != 0;	
		
		this.selectCommand = new Command(texts[22], Command.OK, 1);
		this.backCommand = new Command(texts[23], Command.CANCEL, 1);

		createMenu();
		// Created after createMenu because it borrows the menu's background image.
		this.textView = new PilliardCanvas(20, 20, 2, null, menu.backgroundImage, 0x0, null, this);
		this.textView.setCommandListener(this);
		this.game.setMessageBox(this.textView);	
	}
	 
	public void onSelect(int id, int currentIndex, String currentLabel, String currentSubLabel, Image currentIcon) {
		// id 0 is the main menu and id 1 the options menu. currentIndex 0 is the title row, so
		// choices start at 1 in the order showMenu adds them.
		switch(id) {
		case 0:    // Main menu
			switch(currentIndex) {
			case 1:    // Easy
				this.game.setDifficulty(1);
				this.game.startThread();
				this.display.setCurrent(this.game);	
				break;
			case 2:    // Hard
				this.game.setDifficulty(2);
				this.game.startThread();
				this.display.setCurrent(this.game);
				break;
			case 3:   // Help
				this.textView.reset();
				this.textView.addText(texts[3],0,1, 0, 0);
				this.textView.addText(texts[2],0,1, 1, 0);
				this.textView.launch();
				this.textView.addCommand(this.backCommand);
		        this.display.setCurrent(this.textView);
				break;				
			case 4:  // Scores
				this.textView.reset();
				this.textView.addText(texts[30], 0, 1, 0, 0);
				int easyGamesPct = 0;
				if (ScoreStore.stats[ScoreStore.EASY_GAMES_INDEX] != 0) {
					// The percentage is truncated by integer division: 3 wins in 7 easy games
					// gives 300 / 7 = 42. With zero games it shows 0 instead of dividing by zero.
					easyGamesPct = (ScoreStore.stats[ScoreStore.EASY_WINS_INDEX] * 100) / ScoreStore.stats[ScoreStore.EASY_GAMES_INDEX];
				}
				this.textView.addText(texts[31]+easyGamesPct+"\n", 0,1, 1, 0);
				int hardGamesPct = 0;
				if (ScoreStore.stats[ScoreStore.HARD_GAMES_INDEX] != 0) {
					hardGamesPct = (ScoreStore.stats[ScoreStore.HARD_WINS_INDEX] * 100) / ScoreStore.stats[ScoreStore.HARD_GAMES_INDEX];
				}
				this.textView.addText(texts[32]+hardGamesPct+"\n", 0,1, 1, 0);
				this.textView.launch();
				this.textView.addCommand(this.backCommand);
		        this.display.setCurrent(this.textView);				
				break;
			case 5:           // About
				this.textView.reset();
				this.textView.addText(texts[4],0,1, 0, 0);
				this.textView.addText(versionInfo,0,1, 1, 0);
				this.textView.launch();
				this.textView.addCommand(this.backCommand);
		        this.display.setCurrent(this.textView);
				break;
			case 6:          // Options
				// Replaces the main menu's rows with a title and a sound row whose sub-label shows
				// the current state.
				this.menu.clearItems();				
				this.menu.addItem(texts[24], 64, 2, -2, null,
						1, null, 1, 7, 0, 0, 0);
				this.menu.addItem(texts[27], 64, 2, 0, soundOn?texts[28]:texts[29],
						4, null, 1, -7, 0, 0, 0);	

				this.display.setCurrent(this.menu);
				this.menu.addCommand(this.backCommand);
				this.menu.resetSelection();
				this.menu.beginAt(1);
				this.menu.start();
				break;				
			case 7:    // Exit
				notifyDestroyed();
				break;
			}
			break;
		case 1:   // Option menu
			switch(currentIndex) {
			case 1:   // Sound On/Off
				// Each toggle is saved at once so the setting survives a restart, and the
				// sub-label is updated in place.
				if (this.soundOn) {
					this.soundOn = false;
					ScoreStore.stats[ScoreStore.SOUND_INDEX] = 0;
					ScoreStore.save();
					this.menu.setSubLabel(currentIndex,texts[29]);
				} else {
					this.soundOn = true;
					ScoreStore.stats[ScoreStore.SOUND_INDEX] = 1;
					ScoreStore.save();
					this.menu.setSubLabel(currentIndex,texts[28]);
				}
				break;
			case 2:   // Exit 
				this.menu.startExit();
				break;
			}
			break;
		}
	}
	
	public void onOptionOne(int id, int currentIndex, String currentLabel, String currentSubLabel, Image currentIcon) {
	}

	public void onOptionTwo(int id, int currentIndex, String currentLabel, String currentSubLabel, Image currentIcon) {
	}

	public void onItemActivated(int id, int currentIndex, String currentLabel, String currentSubLabel, Image currentIcon) {
	}

	public void showGameCanvas(Canvas canvas) {
		canvas.setCommandListener(this);		
		// Play and Main are added here and removed again in commandAction when either is pressed.
		canvas.addCommand(this.playCommand); 
		canvas.addCommand(this.menuCommand);
		this.textView.launch();
		this.display.setCurrent(canvas);		
	}
	
	private final void createMenu() {
		Image menuBackground = null;
		Image menuIcon = null;
		try {
			// If loading throws, the remaining image is not attempted and any unset image stays
			// null for the menu.
			menuBackground = Image.createImage("/menu.png");
			menuIcon = Image.createImage("/icon.png");
		} catch(Exception ex) {
		}
		this.menu = new MenuCanvas(this, 16, null, null,
				0, 0x00fff21d, 0x00c0c0c0,
				0x00ff5757, menuBackground,
				0x00ffffff, menuIcon, null);
		this.menu.addCommand(this.selectCommand);
		this.menu.setCommandListener(this);
	}

	/**
	 * Rebuilds the eight main-menu rows each time, title first, so the indices in onSelect stay
	 * valid; menuId is the start position passed to beginAt.
	 */
	private final void showMenu(int menuId) {
		this.menu.clearItems();				
		this.menu.addItem(texts[21], 64, 2, -2, null,
				1, null, 1, 7, 0, 0, 0);
		this.menu.addItem(texts[9], 64, 2, 0, null,
				1, null, 1, -7, 0, 0, 0);
		this.menu.addItem(texts[10], 64, 2, 0, null,
				1, null, 1, 7, 0, 0, 0);	
		this.menu.addItem(texts[3], 64, 2, 0, null,
				1, null, 1, -7, 0, 0, 0);	
		this.menu.addItem(texts[30], 64, 2, 0, null,
				1, null, 1, 7, 0, 0, 0);	
		this.menu.addItem(texts[4], 64, 2, 0, null,
				1, null, 1, -7, 0, 0, 0);	
		this.menu.addItem(texts[24], 64, 2, 0, null,
				1, null, 1, 7, 0, 0, 0);
		this.menu.addItem(texts[0], 64, 2, 0, null,
				1, null, 1, -7, 0, 0, 0);	
		this.display.setCurrent(this.menu);
		this.menu.resetSelection();
		this.menu.beginAt(menuId);
		this.menu.start();
	}

}
