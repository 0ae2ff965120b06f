/*
 * Holds every user-visible string of the game in one array, which PilliardMIDlet reaches as
 * texts[n] without a qualifier by implementing this interface.
 */
package com.gk.pilliards;

	public interface Messages {

		/**
		 * Callers pick entries by literal index, matching the numbered comments, so inserting or
		 * reordering an entry shifts every later reference; new strings belong at the end. Entries
		 * 25 and 26 are joined around the version and device id to form the About text, and 31 and
		 * 32 get a percentage appended.
		 */
		final static String texts[] = new String[] {
                /*0*/   "Exit",
                /*1*/   "Play",
                /*2*/   "Move your bat up\n" +
			"and down to keep\n" +
                        "all three balls in\n" +
                        "play.\n" +
			"First to 5 wins\n"+
                        "frame",
                /*3*/   "Help",
                /*4*/   "About",
                /*5*/   "(c)2002 Sample Studio.\n" +
                        "All Rights Reserved.\n"+
			"Version 1.0.",
                /*6*/   "Error",
                /*7*/   "Screen too small",
                /*8*/   "Main",
                /*9*/   "Easy",
                /*10*/  "Hard",
                /*11*/  "Player:",
                /*12*/  "Device:",
                /*13*/  "Scores",
                /*14*/  "You Win",
		/*15*/  "You Lose",
		/*16*/  "Player:",
		/*17*/  "Frames",
		/*18*/  "Main",
		/*19*/  "Menu",
		/*20*/  "Continue",
		/*21*/  "PiLLiARDS",
		/*22*/  "Select",
		/*23*/  "Back",
		/*24*/  "Options",
		/*25*/  "PiLLiARDS\nVersion: ",
		/*26*/  "\n\u00A9Sample Studio.\n"+
			"All rights\n"+
			"reserved.\n"+
			"For support\n"+
		        "information, go to\n"+
		        "www.samplestudio.\n"+
		        "example",
		/*27*/  "Sound: ",
		/*28*/  "On",
		/*29*/  "Off",
		/*30*/  "Scores",
		/*31*/  "Percentage wins\n"+
			"Easy Level:  ",
		/*32*/  "\nPercentage wins\n"+
			"Hard Level:  ",
		/*33*/  "The game has been paused, hit Cont to continue",
		/*34*/  "Cont"		
	};

}
